/*
 * Minimal CRUD contract: list all, get by key, save, and remove by key.
 */
package com.bravevex.dao;

import java.io.Serializable;
import java.util.List;

public interface GenericDao<T, PK extends Serializable> {
	List<T> getAll();
	T get(PK id);
	T save(T object);
	void remove(PK id);
}
