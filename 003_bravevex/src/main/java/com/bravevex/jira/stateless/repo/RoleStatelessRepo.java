/*
 * Stateless repository for Role that looks up an id by name, organization and project.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Role;

public interface RoleStatelessRepo extends BaseStatelessRepo<Role> {
	Long getIdByName(String name, String organizationId, Long projectId);
}
