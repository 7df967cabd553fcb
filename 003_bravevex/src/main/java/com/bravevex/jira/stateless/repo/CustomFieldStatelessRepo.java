/*
 * Stateless repository for CustomField that also returns the ids of fields enabled by default for
 * one organization.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.CustomField;

import java.util.List;

public interface CustomFieldStatelessRepo extends BaseStatelessRepo<CustomField>{
	List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long organizationId);
}
