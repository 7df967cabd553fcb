/*
 * Service for Jira server records that wraps JiraDao and adds an argument check in front of
 * createIfNotExists.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.dao.JiraDao;
import com.bravevex.jira.model.Jira;
import com.bravevex.jira.service.JiraManager;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraManagerImpl extends GenericManagerImpl<Jira, Long> implements JiraManager {
	private JiraDao jiraDao;

	public JiraManagerImpl(JiraDao jiraDao) {
		super(jiraDao);
		this.jiraDao = jiraDao;
	}

	@Override
	public Jira createIfNotExists(String serverId, String organizationName) throws RMsisException {
		// Both values must be non-null; for example a serverId with a null organizationName never
		// reaches the DAO and throws RMsisException with ET.INVALID_ARGS.
		if(serverId != null && organizationName != null) {
			return jiraDao.createIfNotExists(serverId, organizationName);
		}
		
		throw new RMsisException(ET.INVALID_ARGS, null);
	}
}
