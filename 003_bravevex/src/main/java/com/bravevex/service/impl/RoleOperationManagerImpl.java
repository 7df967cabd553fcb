/*
 * Builds and copies links between roles and operations, passing each call to the RoleOperationDao
 * that also backs the inherited GenericManagerImpl operations.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RoleOperationDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;
import com.bravevex.service.RoleOperationManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;

public class RoleOperationManagerImpl extends GenericManagerImpl<RoleOperation, Long> implements RoleOperationManager {

	private final RoleOperationDao roleOperationDao;

	public RoleOperationManagerImpl(RoleOperationDao roleOperationDao) {
		super(roleOperationDao);
		this.roleOperationDao = roleOperationDao;
	}

	/**
	 * Hands the raw String[][] rows and the role, permission and resource-type lookup maps to the
	 * DAO in one call; the maps are passed as given and are neither filled nor checked here.
	 */
	public void bulkCreateIfNotExists(String[][] roleOperationList, MultiKeyMap roleMap, MultiKeyMap permissionMap, Map<String,Long> rtMap) {
		roleOperationDao.bulkCreateIfNotExists(roleOperationList, roleMap, permissionMap, rtMap);
	}

	public Role copyOrganizationLevelRoleAndOperations(String roleName, String resourceTypeName, Long organizationId) throws RMsisException {
		return roleOperationDao.copyOrganizationLevelRoleAndOperations(roleName, resourceTypeName, organizationId);
	}

	/**
	 * Plural form of the copy above, taking only the organization id and returning the DAO's
	 * untyped Map.
	 */
	public Map copyOrganizationLevelRolesAndOperations(Long organizationId) throws RMsisException {
		return roleOperationDao.copyOrganizationLevelRolesAndOperations(organizationId);
	}

	public RoleOperation createIfNotExists(Long roleId, Long operationId, Long organizationId) {
		return roleOperationDao.createIfNotExists(roleId, operationId, organizationId);
	}

	/**
	 * Removes the listed operation ids from one role within an organization in a single DAO call.
	 */
	public void removeOperationsFromRole(Long organizationId, Long roleId, List<Long> opIds) {
		roleOperationDao.removeOperationsFromRole(organizationId, roleId, opIds);
	}
}
