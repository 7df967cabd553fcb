/*
 * Declares a generic store of custom field values of type T, attached to entities by a Long entity
 * id and a Long custom field id. Reads return value lists, a Stateless-named list variant, or
 * MultiValueMap groupings from field id to one or more strings. Writes create, remove, copy or
 * update values per entity and field. Two methods build Hibernate DetachedCriteria so that callers
 * can fold a custom-field filter or a text search into their own queries.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.util.MultiValueMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;
import org.hibernate.criterion.DetachedCriteria;

/**
 * 
 * @param <T> Custom field value object type.
 * @param <PK> ID type.
 */
public interface EntityFieldManager<T, PK extends Serializable> extends GenericManager<T, PK> {
	List<T> getByEntityIds(Collection<Long> entityIds);
	List<T> getByEntityIdsStateless(Collection<Long> entityIds);
	List<T> getByEntityIdsAndFieldId(List<Long> entityIds, Long fieldId);

	MultiValueMap<Long, String> getMapByEntityId(Long entityId) throws RMsisException;
	/**
	 * Batch form of getMapByEntityId: the outer map is keyed by entity id, and each value maps
	 * field ids to possibly several strings.
	 */
	Map<Long, MultiValueMap<Long, String>> getMapByEntityIds(List<Long> entityIds) throws RMsisException;
	
	List<T> create(Long entityId, Long customFieldId, List<String> values) throws RMsisException;
	boolean remove(Long entityId, Long customFieldId) throws RMsisException;
	boolean remove(Long entityId, Long customFieldId, List<String> values) throws RMsisException;
	/**
	 * Removal by a collection of entity ids, for clearing every value of many entities in one
	 * call; returns a boolean.
	 */
	boolean removeByEntityIds(Collection<Long> entityIds) throws RMsisException;
	
	T updateSingleValueFieldIfNotExists(Long entityId, Long customFieldId, CustomField customField, String value, String type, boolean includeRemoved, Long projectId) throws RMsisException;
	/**
	 * idMap is a Long-to-Long map used to translate entity ids for the copies; the returned list
	 * holds the created value objects.
	 */
	List<T> copyCustomAttributes(List<Long> entityIds, Map<Long, Long> idMap) throws RMsisException;
	void updateEntityCustomAttribute(Long entityId, Long projectId, Long customFieldId, String value, boolean singleValueField) throws RMsisException;
	
	/**
	 * Returns criteria, not results, so the caller decides when and how to run the query built
	 * from the per-field value filter and the selected entity ids.
	 */
	DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> filter, List<Long> selectedEntityIds) throws RMsisException;
	List<Long> getEntityIdsByCustomFieldFilter(Long projectId, Map<Long, List<String>> filter, List<Long> count) throws RMsisException;
	List<T> get(Long entityId, Long customFieldId);
	DetachedCriteria getEntityIdsBySearch(Long projectId, String searchText);
}
