/*
 * Manages roles scoped by name, resource type name and organization id, forwarding each call to
 * the RoleDao that the constructor also hands to GenericManagerImpl.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RoleDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;
import com.bravevex.service.RoleManager;

import java.util.List;

public class RoleManagerImpl extends GenericManagerImpl<Role, Long> implements RoleManager {

	private final RoleDao roleDao;

	public RoleManagerImpl(RoleDao roleDao) {
		super(roleDao);
		this.roleDao = roleDao;
	}

	/**
	 * Creation and the lookups below take the same three values, role name, resource type name and
	 * organization id, and pass them to the DAO in that order.
	 */
	public Role createIfNotExists(String name, String resourceTypeName, Long organizationId) throws RMsisException {
		return roleDao.createIfNotExists(name, resourceTypeName, organizationId);
	}

	public Role getByName(String rolename, String resourceTypeName, Long organizationId) {
		return roleDao.getByName(rolename, resourceTypeName, organizationId);
	}

	public List<Role> getDefaultAssignableRoles(Long orgId) {
		return roleDao.getDefaultAssignableRoles(orgId);
	}

	public Long getIdByName(String roleName, String resourceTypeName, Long organizationId) {
		return roleDao.getIdByName(roleName, resourceTypeName, organizationId);
	}

	public List<RoleOperation> getRoleOperationsByRoleId(Long roleId) {
		return roleDao.getRoleOperationsByRoleId(roleId);
	}

	public List<Role> getRolesByResourceType(String resourceTypeName, Long organizationId) {
		return roleDao.getRolesByResourceType(resourceTypeName, organizationId);
	}

	/**
	 * Unlike the other methods, renaming takes only the old and new names, with no resource type
	 * or organization id to narrow it.
	 */
	public void renameRole(String oldName, String newName) {
		roleDao.renameRole(oldName, newName);
	}
}
