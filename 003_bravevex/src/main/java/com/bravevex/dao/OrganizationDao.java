/*
 * Data access for organizations through the external name-and-description entity contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Organization;

public interface OrganizationDao extends ExternalNameDescriptionEntityDao<Organization, Long> {
}
