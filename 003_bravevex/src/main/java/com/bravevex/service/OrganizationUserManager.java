/*
 * Declares the join between organizations and users: each OrganizationUser is created, fetched or
 * removed by the pair of organization id and user id, with a syncExternalOrganization flag on
 * creation.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.OrganizationUser;

import java.util.List;

import com.bravevex.service.GenericManager;

public interface OrganizationUserManager extends GenericManager<OrganizationUser, Long> {
	OrganizationUser create(Long organizationId, Long userId, Boolean syncExternalOrganization);
	
	OrganizationUser createIfNotExists(Long organizationId, Long userId, Boolean syncExternalOrganization);
	
	OrganizationUser get(Long organizationId, Long userId);
	
	void remove(Long organizationId, Long userId);

    void saveOrUpdateAll(List<OrganizationUser> organizationUsers);
}
