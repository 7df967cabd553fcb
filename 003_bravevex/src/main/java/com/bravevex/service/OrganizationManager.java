/*
 * Extends the external name-description contract for Organization, adding creation with an
 * external id, admin checks and admin lookup, and the operation lists for organization and project
 * admins.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.User;

import java.util.List;

public interface OrganizationManager extends ExternalNameDescriptionEntityManager<Organization, Long> {
	Organization create(String name, String externalId, String description);
	
	Organization getOrganization();
	
	Boolean isAdmin(Long organizationId, Long userId);
    User getAdmin(Long organizationId);
	
	List<Operation> getAdminOperations(Long organizationId);

    List<Operation> getProjectAdminOperations(Long organizationId);
}
