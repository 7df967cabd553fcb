/*
 * Declares Operation entities identified by a name together with a resource type string; creation,
 * update, lookup and removal all take that pair. It also answers whether a user may perform an
 * operation within a project and builds id-to-name maps. Bulk updates come from a two-dimensional
 * String array and return an Apache Commons MultiKeyMap.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Operation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import com.bravevex.service.GenericManager;

public interface OperationManager extends GenericManager<Operation, Long> {
	Operation create(String name, String resourceType, Boolean isActive, String description);
	Operation createIfNotExists(String name, String resourceType, Boolean isActive, String description);
	
	Operation update(Operation operation, String name, String resourceType, Boolean isActive, String description);
	Operation updateIfNotExists(String name, String resourceType, Boolean isActive, String description);
	
	Long getIdByName(String name, String resourceType);
	Operation getByName(String name, String resourceType);
	
	List<Operation> getOperationsByResourceType(String resourceType);
	List<Operation> getOperationsByResourceType(String resourceType, Boolean active);
	/**
	 * This is the only method in this interface that declares RMsisException.
	 */
	boolean hasPermission(Long loggedInUserId, Long projectId, String operationName) throws RMsisException;
	Map<Long, String> getIdNameHash();
	Map<Long, String> getIdNameHash(Collection<Long> ids);
	
	MultiKeyMap bulkUpdate(String[][] data, Map<String, Long> namedFilterHash);
	
	void remove(String oldName, String resourceType);
}
