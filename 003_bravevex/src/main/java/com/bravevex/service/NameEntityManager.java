/*
 * Declares name-keyed lookup and creation for entities of type T, plus bulk getIdsByNames and
 * id/name maps in both directions.
 */
package com.bravevex.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

/**
 * 
 * @param <T> Entity object type.
 * @param <PK> ID type.
 */
public interface NameEntityManager<T, PK extends Serializable> extends GenericManager<T, PK> {
	Long getIdByName(String name);
	
	T getByName(String name);
	
	List<Long> getIdsByNames(List<String> names);
	
	T create(String name);

	T createIfNotExists(String name);
	
	Map<Long, String> getIdNameHash();
	
	Map<String, Long> getNameIdHash();
	
	/**
	 * Takes the generic PK, whereas getIdByName returns Long, so the two are exact inverses only
	 * when PK is Long.
	 */
	String getNameById(PK id);
}
