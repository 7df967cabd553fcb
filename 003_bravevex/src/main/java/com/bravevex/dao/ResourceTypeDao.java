/*
 * Declares a BaseDao contract for ResourceType with Long keys, addressed by name.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ResourceType;

public interface ResourceTypeDao extends BaseDao<ResourceType, Long> {
	ResourceType create(String name);
	ResourceType createIfNotExists(String name);
	ResourceType getByName(String name);
	Long getIdByName(String name);
}
