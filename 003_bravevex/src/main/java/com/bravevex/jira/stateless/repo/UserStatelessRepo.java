/*
 * Stateless repository for User on the external-id contract, adding listing by organization and
 * creation from raw fields including externalId.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.User;

import java.util.List;

public interface UserStatelessRepo extends ExternalStatelessRepo<User>{
	
	List<User> getByOrganizationId(Long organizationId);
	User create(String email, String userName, String firstName, String lastName, Integer status, String externalId);

}
