/*
 * Generic manager for Jira entities, adding createIfNotExists by server id and organization name,
 * which may throw RMsisException.
 */
package com.bravevex.jira.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.model.Jira;
import com.bravevex.service.GenericManager;

public interface JiraManager extends GenericManager<Jira, Long> {
	Jira createIfNotExists(String serverId, String organizationName) throws RMsisException;
}
