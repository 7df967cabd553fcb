/*
 * Persists JiraSync records; create builds one from a Jira id, a project id and a status string.
 */
package com.bravevex.jira.dao;

import com.bravevex.jira.model.JiraSync;

import com.bravevex.dao.GenericDao;

public interface JiraSyncDao extends GenericDao<JiraSync, Long>{
	public JiraSync create(Long jiraId, Long projectId, String status);
}
