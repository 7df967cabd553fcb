/*
 * Stateless repository for OrganizationUser links between an organization and a user with a
 * manager flag; markUserDeleted is the only method here declared to throw RMsisException.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;

import java.util.List;

public interface OrganizationUserStatelessRepo extends BaseStatelessRepo<OrganizationUser>{
	
	OrganizationUser create(Long organizationId, Long userId, boolean isManager);
	void markUserDeleted(List<User> users, Long organizationId) throws RMsisException;
	void createIfNotExistsOrganizationUser(Long organizationId, Long id,boolean isManager);
}
