/*
 * Common insert, update and delete contract that every stateless repository here extends.
 */
package com.bravevex.jira.stateless.repo;

public interface BaseStatelessRepo<T> {
	void insert(T object);
	void update(T object);
	void delete(T object);
}
