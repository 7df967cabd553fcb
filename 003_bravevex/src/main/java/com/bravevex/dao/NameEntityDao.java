/*
 * Contract for entities identified by name. It offers single and batch id lookup by name, create
 * and create-if-absent, and id-name maps in both directions.
 */
package com.bravevex.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface NameEntityDao<T, PK extends Serializable> extends BaseDao<T, PK> {
	Long getIdByName(String name);
	T getByName(String name);
	List<Long> getIdsByNames(List<String> names);
	T create(String name);
	T createIfNotExists(String name);
	Map<Long, String> getIdNameHash();
	Map<String, Long> getNameIdHash();
	String getNameById(PK id);
}
