/*
 * Data access for operations, which are looked up by name within a resource type.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Operation;

public interface OperationDao extends BaseDao<Operation, Long> {
	Operation getByName(String name, String resourceType);
}
