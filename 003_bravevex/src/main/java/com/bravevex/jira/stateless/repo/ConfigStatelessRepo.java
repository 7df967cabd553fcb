/*
 * Stateless repository for Config, adding a default role lookup per organization and an
 * argument-free new-user flag check.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Config;

public interface ConfigStatelessRepo extends BaseStatelessRepo<Config> {
	Long getDefaultRoleIdForNewUser(Long organizationId);
	boolean isActiveDefaultNewUser();
}
