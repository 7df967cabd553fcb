/*
 * Service for links between a Jira project and a Project record; each method forwards to the
 * JiraProjectDao given to the constructor, which GenericManagerImpl also uses for its generic
 * operations on JiraProject.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.jira.dao.JiraProjectDao;
import com.bravevex.jira.model.JiraProject;
import com.bravevex.jira.service.JiraProjectManager;
import com.bravevex.rmsis.Value;
import com.bravevex.rmsis.model.Project;

import java.util.List;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraProjectManagerImpl extends GenericManagerImpl<JiraProject, Long> implements JiraProjectManager {
	private JiraProjectDao jiraProjectDao;

	public JiraProjectManagerImpl(JiraProjectDao jiraProjectDao) {
		super(jiraProjectDao);
		this.jiraProjectDao = jiraProjectDao;
	}

	@Override
	public JiraProject create(Long jiraId, Long jiraProjectId, Project project) {
		return jiraProjectDao.create(jiraId, jiraProjectId, project);
	}

	@Override
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId,
			Boolean isManager, String projectName, String projectDescription, Integer eventSourceId) throws Exception {
		return jiraProjectDao.createIfNotExists(jiraId, jiraProjectId, orgId, userId, isManager, projectName, projectDescription, eventSourceId);	
	}

	/**
	 * Same as the overload above plus an isNew holder that is handed to the DAO as is; whatever it
	 * holds after the call is set there, not in this method.
	 */
	@Override
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId,
			Boolean isManager, String projectName, String projectDescription, Integer eventSourceId, Value<Boolean> isNew) throws Exception {
		return jiraProjectDao.createIfNotExists(jiraId, jiraProjectId, orgId, userId, isManager, projectName, projectDescription, eventSourceId, isNew);	
	}

	@Override
	public void saveOrUpdateAll(List<JiraProject> jps) {
		jiraProjectDao.saveOrUpdateAll(jps);
	}

	@Override
	public void saveOrUpdateAll(List<JiraProject> jps, Boolean flush) {
		jiraProjectDao.saveOrUpdateAll(jps, flush);
	}
	
	@Override
	public void removeAll(List<JiraProject> jiraProjects) {
		jiraProjectDao.removeAll(jiraProjects);
	}
}
