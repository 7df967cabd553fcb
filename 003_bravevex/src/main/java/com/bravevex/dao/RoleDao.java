/*
 * Declares a BaseDao contract for Role with Long keys; the name-based members combine a role name
 * with a resource type name and an organization id.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;

import java.util.List;

public interface RoleDao extends BaseDao<Role, Long> {
	Role createIfNotExists(String name, String resourceTypeName, Long organizationId) throws RMsisException;
	Role getByName(String rolename, String resourceTypeName, Long organizationId);
	List<Role> getDefaultAssignableRoles(Long orgId);
	Long getIdByName(String roleName, String resourceTypeName, Long organizationId);
	List<RoleOperation> getRoleOperationsByRoleId(Long roleId);
	List<Role> getRolesByResourceType(String resourceTypeName, Long organizationId);
	/**
	 * Takes only an old and a new name, with no resource type or organization id.
	 */
	void renameRole(String oldName, String newName);
}
