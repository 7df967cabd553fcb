/*
 * Declares a generic BaseDao contract for named options that carry an Integer weight and a default
 * flag, shared by DAOs such as TechnicalRiskDao.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface WeightageEntityDao<T, PK extends Serializable> extends BaseDao<T, PK> {
	T create(String name, Integer weight, boolean isDefault);
	Long getDefaultOptionId();
	List<T> getAllOptions();
	void firstTimeInsert(String[][] options);
	Map<Long, String> getIdNameHash();
	String getNameById(Long id);
	Long getIdByName(String name);
	List<T> getOptions(Map<String, Object> filter) throws RMsisException;
	Integer getOptionsCount(Map<String, Object> filter) throws RMsisException;
	/**
	 * Takes and returns raw Maps; confirm is a boxed Boolean that may be null.
	 */
	Map deleteOptions(List<Long> optionIds, Map optionMap, Boolean confirm) throws RMsisException;
	T saveOrUpdateOptionAttribute(Long optionId, String name, Integer weight, Boolean isDefault) throws RMsisException;
	T setDefaultOptionId(Long optionId) throws RMsisException;
}
