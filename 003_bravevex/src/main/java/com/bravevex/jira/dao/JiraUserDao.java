/*
 * Persists JiraUser records, which tie an account on a given Jira server to an RMsis User. Users
 * can be looked up by Jira id and principal, created singly or only when absent, and saved or
 * removed in batches.
 */
package com.bravevex.jira.dao;

import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.model.JiraUser;
import com.bravevex.rmsis.model.User;

import java.util.List;

import com.bravevex.dao.GenericDao;

public interface JiraUserDao extends GenericDao<JiraUser, Long>{
	/**
	 * Returns only the RMsis user id, not the whole record.
	 */
	public Long  getUserIdByJiraIdAndPrincipal(Long jiraId, String principal);
	public JiraUser create(Long jiraId, String principal, User user);
	/**
	 * Identifies the Jira account by accountId and may fail with JiraSyncException.
	 */
	public JiraUser createIfNotExists(Long jiraId, String accountId, String name,
			Long userId, Boolean active, int version) throws JiraSyncException;
	/**
	 * Copies the given values, including the email address, onto the supplied instance.
	 */
	public JiraUser fillData(JiraUser jiraUser, Long jiraId, String accountId, String name, String emailAddress);
	public void saveOrUpdateAll(List<JiraUser> jiraUsers);
	public void saveOrUpdateAll(List<JiraUser> jiraUsers, Boolean isMicroService);
	public void removeAll(List<JiraUser> jiraUsers);
}
