/*
 * Base service that passes the basic get, list, save and remove calls to the GenericDao it holds.
 * The manager classes here extend it and call super with their own DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.service.GenericManager;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericManagerImpl<T, PK extends Serializable> implements GenericManager<T, PK> {
	protected final Log log = LogFactory.getLog(getClass());

	protected GenericDao<T, PK> dao;

	/**
	 * Leaves dao null, so a subclass using this constructor has to assign dao before any of the
	 * forwarding methods run.
	 */
	public GenericManagerImpl() {
	}

	public GenericManagerImpl(GenericDao<T, PK> genericDao) {
		this.dao = genericDao;
	}

	public List<T> getAll() {
		return dao.getAll();
	}

	public T get(PK id) {
		return dao.get(id);
	}

	public T save(T object) {
		return dao.save(object);
	}

	public void remove(PK id) {
		dao.remove(id);
	}

	public List<T> search(String searchTerm, Class refClass) {
		throw new UnsupportedOperationException("search is not supported");
	}
}
