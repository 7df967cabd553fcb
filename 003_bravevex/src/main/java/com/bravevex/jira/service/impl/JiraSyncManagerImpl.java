/*
 * Service for JiraSync records: generic operations come from GenericManagerImpl, and create
 * forwards a Jira id, time consumed and status string to JiraSyncDao, returning its result.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.jira.dao.JiraSyncDao;
import com.bravevex.jira.model.JiraSync;
import com.bravevex.jira.service.JiraSyncManager;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraSyncManagerImpl extends GenericManagerImpl<JiraSync, Long> implements JiraSyncManager {
	private JiraSyncDao jiraSyncDao;

	public JiraSyncManagerImpl(JiraSyncDao jiraSyncDao) {
		super(jiraSyncDao);
		this.jiraSyncDao = jiraSyncDao;
	}

	@Override
	public JiraSync create(Long jiraId, Long timeConsumed, String status) {
        return jiraSyncDao.create(jiraId, timeConsumed, status);
	}
}
