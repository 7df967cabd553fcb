/*
 * Adds name lookups to the external-entity service by passing them to an
 * ExternalNameDescriptionEntityDao. The constructor also hands that DAO to
 * ExternalEntityManagerImpl, so every inherited call reaches the same object.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ExternalNameDescriptionEntityDao;
import com.bravevex.service.ExternalNameDescriptionEntityManager;

import java.io.Serializable;
import java.util.Map;

public class ExternalNameDescriptionEntityManagerImpl<T, PK extends Serializable> extends ExternalEntityManagerImpl<T, PK> implements ExternalNameDescriptionEntityManager<T, PK> {

	/**
	 * Kept with its narrower type for the two name calls below.
	 */
	private final ExternalNameDescriptionEntityDao<T, PK> externalNameDescriptionEntityDao;

	public ExternalNameDescriptionEntityManagerImpl(ExternalNameDescriptionEntityDao<T, PK> externalNameDescriptionEntityDao) {
		super(externalNameDescriptionEntityDao);
		this.externalNameDescriptionEntityDao = externalNameDescriptionEntityDao;
	}

	public Map<Long, String> getIdNameHash() {
		return externalNameDescriptionEntityDao.getIdNameHash();
	}

	public Long getIdByName(String name) {
		return externalNameDescriptionEntityDao.getIdByName(name);
	}
}
