/*
 * Looks up and creates resource types by name, delegating each call to the ResourceTypeDao that
 * also backs the inherited GenericManagerImpl operations.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ResourceTypeDao;
import com.bravevex.rmsis.model.ResourceType;
import com.bravevex.service.ResourceTypeManager;

public class ResourceTypeManagerImpl extends GenericManagerImpl<ResourceType, Long> implements ResourceTypeManager {

	private final ResourceTypeDao resourceTypeDao;

	public ResourceTypeManagerImpl(ResourceTypeDao resourceTypeDao) {
		super(resourceTypeDao);
		this.resourceTypeDao = resourceTypeDao;
	}

	public ResourceType getByName(String name) {
		return resourceTypeDao.getByName(name);
	}

	public Long getIdByName(String name) {
		return resourceTypeDao.getIdByName(name);
	}

	/**
	 * create and createIfNotExists both reach the DAO with only a name; any difference in how they
	 * treat an existing name lies in the DAO.
	 */
	public ResourceType create(String name) {
		return resourceTypeDao.create(name);
	}

	public ResourceType createIfNotExists(String name) {
		return resourceTypeDao.createIfNotExists(name);
	}
}
