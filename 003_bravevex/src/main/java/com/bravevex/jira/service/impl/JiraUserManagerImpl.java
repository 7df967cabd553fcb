/*
 * Service for Jira user records that forwards every call to the JiraUserDao given to the
 * constructor, which is also shared with GenericManagerImpl for generic operations on JiraUser.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.jira.dao.JiraUserDao;
import com.bravevex.jira.model.JiraUser;
import com.bravevex.jira.service.JiraUserManager;

import java.util.List;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraUserManagerImpl extends GenericManagerImpl<JiraUser, Long> implements JiraUserManager {
	private JiraUserDao jiraUserDao;

	public JiraUserManagerImpl(JiraUserDao jiraUserDao) {
		super(jiraUserDao);
		this.jiraUserDao = jiraUserDao;
	}

	@Override
	public Long getUserIdByJiraIdAndPrincipal(Long jiraId, String principal) {
		return jiraUserDao.getUserIdByJiraIdAndPrincipal(jiraId, principal);
	}

	@Override
	public JiraUser fillData(JiraUser ju, Long jiraId, String key, String email, String name) {
		return jiraUserDao.fillData(ju, jiraId, key, email, name);
	}

	@Override
	public void saveOrUpdateAll(List<JiraUser> jus) {
		jiraUserDao.saveOrUpdateAll(jus);
	}

	@Override
	public void saveOrUpdateAll(List<JiraUser> jus, Boolean flush) {
		jiraUserDao.saveOrUpdateAll(jus, flush);
	}

	@Override
	public void removeAll(List<JiraUser> jiraUsers) {
		jiraUserDao.removeAll(jiraUsers);
	}
}
