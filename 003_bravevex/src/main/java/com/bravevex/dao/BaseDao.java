/*
 * Adds to the generic CRUD contract a bulk save-or-update over raw collections and a way to run a
 * Hibernate Query against a list of primary keys, which returns an int.
 */
package com.bravevex.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;

public interface BaseDao<T, PK extends Serializable> extends GenericDao<T, PK> {
	void saveOrUpdateAll(Collection collection) throws DataAccessException;
	void saveOrUpdateAllAtOnce(Collection collection);
	int runUpdateQuery(Query query, List<PK> ids);
}
