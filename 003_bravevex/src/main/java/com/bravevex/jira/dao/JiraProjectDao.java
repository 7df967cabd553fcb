/*
 * Persists JiraProject records, which associate a Jira server id, a Jira project id and an RMsis
 * project id with sync settings, key, name and version. Records are created singly or only when
 * absent, and batches can be saved or removed together.
 */
package com.bravevex.jira.dao;

import com.bravevex.jira.model.JiraProject;
import com.bravevex.rmsis.Value;
import com.bravevex.rmsis.model.Project;

import java.util.List;

import com.bravevex.dao.GenericDao;

public interface JiraProjectDao extends GenericDao<JiraProject, Long>{
	/**
	 * Builds a record from the Jira id and project id together with the RMsis Project entity.
	 */
	public JiraProject create(Long jiraId, Long projectId, Project externalEntity);
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long projectId,
			Long jiraSyncId, Boolean isSyncEnabled, String key, String name, Integer version) throws Exception;
	/**
	 * Same as the overload above, plus a Value<Boolean> holder named createProjectLinking.
	 */
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long projectId,
			Long jiraSyncId, Boolean isSyncEnabled, String key, String name, Integer version,
			Value<Boolean> createProjectLinking) throws Exception;
	public void saveOrUpdateAll(List<JiraProject> jiraProjects);
	/**
	 * Takes an extra isMicroService flag.
	 */
	public void saveOrUpdateAll(List<JiraProject> jiraProjects, Boolean isMicroService);
	public void removeAll(List<JiraProject> jiraProjects);
}
