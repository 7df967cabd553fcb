/*
 * Generic manager for JiraProject entities with create, two createIfNotExists overloads, list
 * saves with an optional flush flag and list removal.
 */
package com.bravevex.jira.service;

import com.bravevex.jira.model.JiraProject;
import com.bravevex.rmsis.Value;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.GenericManager;

import java.util.List;

public interface JiraProjectManager extends GenericManager<JiraProject, Long> {
	JiraProject create(Long jiraId, Long jiraProjectId, Project project);

	JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId, Boolean isManager, String projectName, String projectDescription, Integer eventSourceId) throws Exception;

	/**
	 * Same arguments as the overload above, plus a Value<Boolean> argument named isNew.
	 */
	JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId, Boolean isManager, String projectName, String projectDescription, Integer eventSourceId, Value<Boolean> isNew) throws Exception;

	void saveOrUpdateAll(List<JiraProject> jps);

	void saveOrUpdateAll(List<JiraProject> jps, Boolean flush);

	void removeAll(List<JiraProject> jiraProjects);
}
