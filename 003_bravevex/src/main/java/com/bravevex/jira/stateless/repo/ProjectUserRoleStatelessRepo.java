/*
 * Stateless repository for ProjectUserRole; its delete(Long, Long) overloads the inherited
 * delete(ProjectUserRole), so the argument types decide which one a call reaches.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;

public interface ProjectUserRoleStatelessRepo extends BaseStatelessRepo<ProjectUserRole>{
	void assignRoles(List<ProjectUser> projectUsers, Long orgId);
	void create(Long userId, Long roleId);
	void delete(Long userId, Long orgId);
}
