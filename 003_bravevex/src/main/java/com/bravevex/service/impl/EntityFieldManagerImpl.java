/*
 * Gives service access to custom-field values attached to entities, generic in the EntityField
 * type T and key type PK, by forwarding every call to one EntityFieldDao. That same DAO is also
 * handed to GenericManagerImpl. Reads return values either as lists of T or as MultiValueMap
 * instances keyed by Long. Writes create, remove, copy or update values for an entity and custom
 * field. Apart from that DAO reference the class holds no state, and every checked RMsisException
 * from the DAO passes through unchanged.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.EntityFieldDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityFieldManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;

public class EntityFieldManagerImpl<T extends EntityField, PK extends Serializable> extends GenericManagerImpl<T, PK> implements EntityFieldManager<T, PK> {

	/**
	 * Typed as EntityFieldDao<T, PK>, so lists and single values come back as T without casts
	 * whatever entity field type the instance was built for.
	 */
	private final EntityFieldDao<T, PK> entityFieldDao;

	public EntityFieldManagerImpl(EntityFieldDao<T, PK> entityFieldDao) {
		super(entityFieldDao);
		this.entityFieldDao = entityFieldDao;
	}

	public List<T> getByEntityIds(Collection<Long> entityIds) {
		return entityFieldDao.getByEntityIds(entityIds);
	}

	public List<T> getByEntityIdsStateless(Collection<Long> entityIds) {
		return entityFieldDao.getByEntityIdsStateless(entityIds);
	}

	public List<T> getByEntityIdsAndFieldId(List<Long> entityIds, Long fieldId) {
		return entityFieldDao.getByEntityIdsAndFieldId(entityIds, fieldId);
	}

	public MultiValueMap<Long, String> getMapByEntityId(Long entityId) throws RMsisException {
		return entityFieldDao.getMapByEntityId(entityId);
	}

	public Map<Long, MultiValueMap<Long, String>> getMapByEntityIds(List<Long> entityIds) throws RMsisException {
		return entityFieldDao.getMapByEntityIds(entityIds);
	}

	public List<T> create(Long entityId, Long customFieldId, List<String> values) throws RMsisException {
		return entityFieldDao.create(entityId, customFieldId, values);
	}

	public boolean remove(Long entityId, Long customFieldId) throws RMsisException {
		return entityFieldDao.remove(entityId, customFieldId);
	}

	public boolean remove(Long entityId, Long customFieldId, List<String> values) throws RMsisException {
		return entityFieldDao.remove(entityId, customFieldId, values);
	}

	public boolean removeByEntityIds(Collection<Long> entityIds) throws RMsisException {
		return entityFieldDao.removeByEntityIds(entityIds);
	}

	public T updateSingleValueFieldIfNotExists(Long entityId, Long customFieldId, CustomField customField, String value, String type, boolean includeRemoved, Long projectId) throws RMsisException {
		return entityFieldDao.updateSingleValueFieldIfNotExists(entityId, customFieldId, customField, value, type, includeRemoved, projectId);
	}

	public List<T> copyCustomAttributes(List<Long> entityIds, Map<Long, Long> idMap) throws RMsisException {
		return entityFieldDao.copyCustomAttributes(entityIds, idMap);
	}

	public void updateEntityCustomAttribute(Long entityId, Long projectId, Long customFieldId, String value, boolean singleValueField) throws RMsisException {
		entityFieldDao.updateEntityCustomAttribute(entityId, projectId, customFieldId, value, singleValueField);
	}

	/**
	 * Returns a Hibernate DetachedCriteria rather than ids. The returned criteria runs only when
	 * the caller binds it to a session or uses it as a subquery in a larger query.
	 * getEntityIdsByCustomFieldFilter takes the same project id and filter map but returns a plain
	 * list of ids instead.
	 */
	public DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> filter, List<Long> selectedEntityIds) throws RMsisException {
		return entityFieldDao.getEntityIdsByCustomFieldFilterCriteria(projectId, filter, selectedEntityIds);
	}

	public List<Long> getEntityIdsByCustomFieldFilter(Long projectId, Map<Long, List<String>> filter, List<Long> count) throws RMsisException {
		return entityFieldDao.getEntityIdsByCustomFieldFilter(projectId, filter, count);
	}

	public List<T> get(Long entityId, Long customFieldId) {
		return entityFieldDao.get(entityId, customFieldId);
	}

	/**
	 * Like the filter criteria method, this hands back a DetachedCriteria, which itself runs only
	 * when the caller executes it against a session.
	 */
	public DetachedCriteria getEntityIdsBySearch(Long projectId, String searchText) {
		return entityFieldDao.getEntityIdsBySearch(projectId, searchText);
	}
}
