/*
 * Generic service for entities looked up by name. It passes each name lookup, create call and
 * id/name map to a NameEntityDao. The constructor hands the same DAO to GenericManagerImpl, so the
 * inherited get, save and remove use it too.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.NameEntityDao;
import com.bravevex.service.NameEntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class NameEntityManagerImpl<T, PK extends Serializable> extends GenericManagerImpl<T, PK> implements NameEntityManager<T, PK> {

	private final NameEntityDao<T, PK> nameEntityDao;

	public NameEntityManagerImpl(NameEntityDao<T, PK> nameEntityDao) {
		super(nameEntityDao);
		this.nameEntityDao = nameEntityDao;
	}

	public Long getIdByName(String name) {
		return nameEntityDao.getIdByName(name);
	}

	public T getByName(String name) {
		return nameEntityDao.getByName(name);
	}

	public List<Long> getIdsByNames(List<String> names) {
		return nameEntityDao.getIdsByNames(names);
	}

	public T create(String name) {
		return nameEntityDao.create(name);
	}

	/**
	 * Whether an existing row is matched before creating is left to the DAO; this method adds no
	 * check of its own.
	 */
	public T createIfNotExists(String name) {
		return nameEntityDao.createIfNotExists(name);
	}

	public Map<Long, String> getIdNameHash() {
		return nameEntityDao.getIdNameHash();
	}

	public Map<String, Long> getNameIdHash() {
		return nameEntityDao.getNameIdHash();
	}

	public String getNameById(PK id) {
		return nameEntityDao.getNameById(id);
	}
}
