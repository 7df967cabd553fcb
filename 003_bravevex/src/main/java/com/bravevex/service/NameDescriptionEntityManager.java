/*
 * Declares name-keyed lookup, creation with a description, and id/name maps in both directions for
 * any entity type T.
 */
package com.bravevex.service;

import java.io.Serializable;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface NameDescriptionEntityManager<T, PK extends Serializable> extends GenericManager<T, PK> {
	Long getIdByName(String name);
	
	T getByName(String name);

	T create(String name, String description);
	
	T createIfNotExists(String name, String description);
	
	Map<Long, String> getIdNameHash();
	
	Map<String, Long> getNameIdHash();
	
	String getNameById(Long id);

}
