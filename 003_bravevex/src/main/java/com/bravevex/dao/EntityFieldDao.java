/*
 * Generic data access for custom-field values stored per entity, where one pair of entity and
 * field id can hold several string values. Reads return raw rows or MultiValueMap views from Long
 * keys to strings, for one entity or for a list of entities. Writes create one value or many,
 * remove values by entity, field or value, and copy values onto new entity ids. Filter methods
 * return the matching entity ids directly or as a Hibernate DetachedCriteria.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.util.MultiValueMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;

public interface EntityFieldDao<T extends EntityField, PK extends Serializable> extends BaseDao<T, PK> {
	MultiValueMap<Long, String> getMapByEntityId(Long entityId) throws RMsisException;
	List<T> getByEntityIds(Collection<Long> entityIds);
	List<T> getByEntityIdsStateless(Collection<Long> entityIds);
	List<T> getByEntityIdsAndFieldId(List<Long> entityIds, Long fieldId);
	List<T> get(Long entityId, Long fieldId);
	Map<Long, MultiValueMap<Long, String>> getMapByEntityIds(List<Long> entityIds) throws RMsisException;
	T create(Long entityId, Long fieldId, String value) throws RMsisException;
	List<T> create(Long entityId, Long fieldId, List<String> values) throws RMsisException;
	boolean removeByEntityIds(Collection<Long> entityIds) throws RMsisException;
	boolean remove(Long entityId, Long fieldId) throws RMsisException;
	boolean remove(Long entityId, Long fieldId, List<String> values) throws RMsisException;
	/**
	 * Takes the CustomField with a field-type string, plus addHistory and changeGroupId for the
	 * change records.
	 */
	T updateSingleValueFieldIfNotExists(Long projectId, Long entityId, CustomField cf, String fType, String newValue, boolean addHistory, Long changeGroupId) throws RMsisException;
	List<T> copyCustomAttributes(List<Long> entityIds, Map<Long, Long> oldNewIdMap) throws RMsisException;
	void updateEntityCustomAttribute(Long projectId, Long entityId, Long fieldId, String fieldValue, boolean addCustomFieldValue) throws RMsisException;
	List<Long> getEntityIdsByCustomFieldFilter(Long projectId, Map<Long, List<String>> customFieldFilter, List<Long> entityIds) throws RMsisException;
	void removeByFieldIds(Collection<Long> fieldIds);
	boolean isFieldsAssociatedWithEntities(List<Long> fieldIds) throws RMsisException;
	void removeFieldValuesForDeletedEntities(List<Long> fieldIds) throws RMsisException;
	/**
	 * Unlike the list variant above, this returns an unexecuted DetachedCriteria, which Hibernate
	 * runs only once it is attached to a session; customFieldFilter maps Long keys to lists of
	 * strings.
	 */
	DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> customFieldFilter, List<Long> entityIds) throws RMsisException;
	DetachedCriteria getEntityIdsBySearch(Long projectId, String search);
}
