/*
 * Service layer for entities that carry an external string id next to their internal Long id. Each
 * method passes its arguments unchanged to an ExternalEntityDao and returns that DAO's result. The
 * constructor hands the same DAO up to GenericManagerImpl, so the inherited get, save and
 * remove(PK) and the external-id calls here all act on one DAO object.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ExternalEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.service.ExternalEntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ExternalEntityManagerImpl<T, PK extends Serializable> extends GenericManagerImpl<T, PK> implements ExternalEntityManager<T, PK> {

	/**
	 * Same object as the inherited dao field, kept here with its narrower type so the external-id
	 * calls need no cast.
	 */
	private final ExternalEntityDao<T, PK> externalEntityDao;

	public ExternalEntityManagerImpl(ExternalEntityDao<T, PK> externalEntityDao) {
		super(externalEntityDao);
		this.externalEntityDao = externalEntityDao;
	}

	public Map<String, Long> getExternalIdInternalIdHash() {
		return externalEntityDao.getExternalIdInternalIdHash();
	}

	public Long getInternalIdByExternalId(String externalId) throws RMsisException {
		return externalEntityDao.getInternalIdByExternalId(externalId);
	}

	public T getByExternalId(String externalId) throws RMsisException {
		return externalEntityDao.getByExternalId(externalId);
	}

	public List<T> getByExternalIds(List<String> externalIds) {
		return externalEntityDao.getByExternalIds(externalIds);
	}

	public List<Long> getInternalIdsByExternalIds(List<String> externalIds) {
		return externalEntityDao.getInternalIdsByExternalIds(externalIds);
	}

	/**
	 * Both sync overloads leave matching, creating or updating to the DAO. OrganizationManagerImpl
	 * overrides this single-map form to add a step after it.
	 */
	public T sync(Map externalEntityObj) throws RMsisException {
		return externalEntityDao.sync(externalEntityObj);
	}

	public List<T> sync(List<Map> externalEntityObjs) throws RMsisException {
		return externalEntityDao.sync(externalEntityObjs);
	}

	public List<T> getAllExceptDeleted() {
		return externalEntityDao.getAllExceptDeleted();
	}

	public List<String> getAllExternalIdsExceptDeleted() {
		return externalEntityDao.getAllExternalIdsExceptDeleted();
	}

	public List<Long> getAllInternalIdsExceptDeleted() {
		return externalEntityDao.getAllInternalIdsExceptDeleted();
	}

	public T createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException {
		return externalEntityDao.createByExternalEntityMapIfNotExists(externalEntityMap);
	}

	public void removeByInternalIds(List<Long> ids) {
		externalEntityDao.removeByInternalIds(ids);
	}

	/**
	 * Overload that takes the entity itself, beside the inherited remove(PK), which takes its id.
	 */
	public void remove(T entity) {
		externalEntityDao.remove(entity);
	}
}
