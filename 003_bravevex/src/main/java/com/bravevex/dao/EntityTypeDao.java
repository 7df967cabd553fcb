/*
 * Data access for named entity types. It offers create, create-if-absent and lookup by name. It
 * also builds name-to-id maps in both directions, including one limited to a given list of names.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.EntityType;

import java.util.List;
import java.util.Map;

public interface EntityTypeDao extends BaseDao<EntityType, Long> {
	EntityType create(String name);
	EntityType createIfNotExists(String name);
	EntityType getByName(String name);
	Map<String,Long> getEntityTypeNameIdMapByNames(List<String> names);
	Long getIdByName(String name);
	Map<Long,String> getIdNameHash();
	String getNameById(Long id);
	Map<String,Long> getNameIdHash();
}
