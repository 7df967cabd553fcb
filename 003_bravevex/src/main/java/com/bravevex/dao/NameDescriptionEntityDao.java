/*
 * Contract for entities with a name and a description, which are looked up by name and can be
 * created unless already present.
 */
package com.bravevex.dao;

import java.io.Serializable;

public interface NameDescriptionEntityDao<T, PK extends Serializable> extends BaseDao<T, PK> {
	Long getIdByName(String name);
	T getByName(String name);
	T create(String name, String description);
	T createIfNotExists(String name, String description);
}
