/*
 * Declares a BaseDao contract for RoleOperation records that join a role id and an operation id
 * within an organization.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;

public interface RoleOperationDao extends BaseDao<RoleOperation, Long> {
	/**
	 * Takes the rows as a String[][] plus lookup tables: two Apache Commons MultiKeyMaps, each
	 * keyed by several values at once, and a String-to-Long map.
	 */
	void bulkCreateIfNotExists(String[][] roleOperationList, MultiKeyMap roleMap, MultiKeyMap permissionMap, Map<String,Long> rtMap);
	Role copyOrganizationLevelRoleAndOperations(String roleName, String resourceTypeName, Long organizationId) throws RMsisException;
	Map copyOrganizationLevelRolesAndOperations(Long organizationId) throws RMsisException;
	RoleOperation createIfNotExists(Long roleId, Long operationId, Long organizationId);
	void removeOperationsFromRole(Long organizationId, Long roleId, List<Long> opIds);
}
