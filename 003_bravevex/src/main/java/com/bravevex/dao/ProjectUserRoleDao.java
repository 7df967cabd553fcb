/*
 * Data access for the roles held by a project membership. It covers create, create-if-absent,
 * lookup and removal by membership and role id, and bulk removal by membership ids. It also copies
 * one root membership's roles onto others.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;

public interface ProjectUserRoleDao extends BaseDao<ProjectUserRole, Long> {
	void cloneRoles(ProjectUser rootProjectUser, List<ProjectUser> projectUsers);
	ProjectUserRole create(Long projectUserId, Long roleId);
	ProjectUserRole createIfNotExists(Long projectUserId, Long roleId);
	ProjectUserRole get(Long projectUserId, Long roleId);
	void remove(Long projectUserId, Long roleId);
	void removeByProjectUserIds(List<Long> ids);
}
