/*
 * Looks up and creates EntityType records by name and serves name-to-id and id-to-name maps,
 * forwarding every call to the EntityTypeDao that it also hands to GenericManagerImpl.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.EntityTypeDao;
import com.bravevex.rmsis.model.EntityType;
import com.bravevex.service.EntityTypeManager;

import java.util.List;
import java.util.Map;

public class EntityTypeManagerImpl extends GenericManagerImpl<EntityType, Long> implements EntityTypeManager {

	private final EntityTypeDao entityTypeDao;

	public EntityTypeManagerImpl(EntityTypeDao entityTypeDao) {
		super(entityTypeDao);
		this.entityTypeDao = entityTypeDao;
	}

	public Long getIdByName(String name) {
		return entityTypeDao.getIdByName(name);
	}

	public EntityType getByName(String name) {
		return entityTypeDao.getByName(name);
	}

	public EntityType create(String name) {
		return entityTypeDao.create(name);
	}

	public EntityType createIfNotExists(String name) {
		return entityTypeDao.createIfNotExists(name);
	}

	public Map<String, Long> getEntityTypeNameIdMapByNames(List<String> entityTypeNames) {
		return entityTypeDao.getEntityTypeNameIdMapByNames(entityTypeNames);
	}

	/**
	 * getNameIdHash and getIdNameHash give the two directions of the name and id pairing, as their
	 * Map<String, Long> and Map<Long, String> types show; getIdByName and getNameById are the
	 * single-value lookups.
	 */
	public Map<String, Long> getNameIdHash() {
		return entityTypeDao.getNameIdHash();
	}

	public Map<Long, String> getIdNameHash() {
		return entityTypeDao.getIdNameHash();
	}

	public String getNameById(Long id) {
		return entityTypeDao.getNameById(id);
	}
}
