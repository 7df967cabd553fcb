/*
 * Data access for entities that carry a string external id alongside the internal Long id. It maps
 * between the two kinds of id, syncs one entity or many from raw maps, and creates an entity from
 * a map if it is absent. It also lists or removes entities, leaving out those marked deleted.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ExternalEntityDao<T, PK extends Serializable> extends BaseDao<T, PK> {
	Map<String, Long> getExternalIdInternalIdHash();
	Long getInternalIdByExternalId(String externalId) throws RMsisException;
	T getByExternalId(String externalId) throws RMsisException;
	List<T> getByExternalIds(List<String> externalIds);
	List<Long> getInternalIdsByExternalIds(List<String> externalIds);
	List<T> sync(List<Map> externalEntitiesMap) throws RMsisException;
	T sync(Map externalEntityMap) throws RMsisException;
	List<T> getAllExceptDeleted();
	List<String> getAllExternalIdsExceptDeleted();
	List<Long> getAllInternalIdsExceptDeleted();
	T createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException;
	void remove(T obj);
	void removeByInternalIds(List<Long> internalIds);
}
