/*
 * Persists Jira server records; createIfNotExists works from a server id and a system code and may
 * throw RMsisException.
 */
package com.bravevex.jira.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.model.Jira;

import com.bravevex.dao.GenericDao;

public interface JiraDao extends GenericDao<Jira, Long>{
	public Jira createIfNotExists(String serverId, String systemCode) throws RMsisException;
}
