/*
 * Declares user sync operations for an organization: creating users from external user maps with
 * an email notification flag, updating users from such maps, and removing users by external id;
 * each may throw RMsisException.
 */
package com.bravevex.jira.stateless.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.User;

import java.util.List;
import java.util.Map;

public interface StatelessUserSyncManager {
	public List<User> createExternalUsers(Long organizationId, List<Map> userList, int emailNotificationFlag) throws RMsisException;
	public void removeExternalUsers(List<String> externalIds, Long organizationId) throws RMsisException;
	public List<User> updateExternalUsers(Long organizationId, List<Map> userList) throws RMsisException;
}
