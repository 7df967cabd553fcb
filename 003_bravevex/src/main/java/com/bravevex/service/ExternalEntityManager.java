/*
 * Declares a generic service for entities of type T that carry both a Long internal id and a
 * String external id. It converts one id to the other singly or in lists. It syncs entities from
 * raw Maps one at a time or in bulk. It lists entities, external ids or internal ids with deleted
 * ones excluded.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface ExternalEntityManager<T, PK extends Serializable> extends GenericManager<T, PK> {
	Map<String,Long> getExternalIdInternalIdHash();
	Long getInternalIdByExternalId(String externalId) throws RMsisException;
	T getByExternalId(String externalId) throws RMsisException;
	List<T> getByExternalIds(List<String> externalIds);
	List<Long> getInternalIdsByExternalIds(List<String> externalIds);
	/**
	 * sync returns the resulting T for one raw Map, and the overload below returns a list for a
	 * List of Maps; both declare RMsisException.
	 */
	T sync(Map externalEntityObj) throws RMsisException;
	List<T> sync(List<Map> externalEntityObjs) throws RMsisException;
    List<T> getAllExceptDeleted();
    List<String> getAllExternalIdsExceptDeleted();
    List<Long> getAllInternalIdsExceptDeleted();
    T createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException;
    void removeByInternalIds(List<Long> ids);

    void remove(T entity);
}
