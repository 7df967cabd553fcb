/*
 * Generic service for option entities that carry a name, a weight and a default flag. Each method
 * passes to WeightageEntityDao, the same object the constructor gives to the generic base manager.
 * Concrete managers choose the entity and id types through the type parameters.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.WeightageEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.service.WeightageEntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WeightageEntityManagerImpl<T, PK extends Serializable> extends GenericManagerImpl<T, PK> implements WeightageEntityManager<T, PK> {

	/**
	 * Kept typed so option-specific DAO methods can be called. The base manager holds the same
	 * object.
	 */
	private final WeightageEntityDao<T, PK> weightageEntityDao;

	public WeightageEntityManagerImpl(WeightageEntityDao<T, PK> weightageEntityDao) {
		super(weightageEntityDao);
		this.weightageEntityDao = weightageEntityDao;
	}

	public T create(String name, Integer weight, boolean isDefault) {
		return weightageEntityDao.create(name, weight, isDefault);
	}

	public Long getDefaultOptionId() {
		return weightageEntityDao.getDefaultOptionId();
	}

	public List<T> getAllOptions() {
		return weightageEntityDao.getAllOptions();
	}

	/**
	 * Takes rows of string fields whose layout is decided by the DAO.
	 */
	public void firstTimeInsert(String[][] options) {
		weightageEntityDao.firstTimeInsert(options);
	}

	public Map<Long, String> getIdNameHash() {
		return weightageEntityDao.getIdNameHash();
	}

	public String getNameById(Long id) {
		return weightageEntityDao.getNameById(id);
	}

	public Long getIdByName(String name) {
		return weightageEntityDao.getIdByName(name);
	}

	public List<T> getOptions(Map<String, Object> filter) throws RMsisException {
		return weightageEntityDao.getOptions(filter);
	}

	public Integer getOptionsCount(Map<String, Object> filter) throws RMsisException {
		return weightageEntityDao.getOptionsCount(filter);
	}

	/**
	 * The confirm flag and option map go to the DAO with the ids, and its result map is returned
	 * as is.
	 */
	public Map deleteOptions(List<Long> optionIds, Map optionMap, Boolean confirm) throws RMsisException {
		return weightageEntityDao.deleteOptions(optionIds, optionMap, confirm);
	}

	/**
	 * Sets name, weight and default flag on one option through the DAO, and returns the entity the
	 * DAO gives back.
	 */
	public T saveOrUpdateOptionAttribute(Long optionId, String name, Integer weight, Boolean isDefault) throws RMsisException {
		return weightageEntityDao.saveOrUpdateOptionAttribute(optionId, name, weight, isDefault);
	}

	public T setDefaultOptionId(Long optionId) throws RMsisException {
		return weightageEntityDao.setDefaultOptionId(optionId);
	}
}
