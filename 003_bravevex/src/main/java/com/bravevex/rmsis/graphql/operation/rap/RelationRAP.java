/*
 * Contract for one relation: fetch returns ids at the other end, while create and delete add or
 * remove a link.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import graphql.GraphQLException;

import java.util.List;

public interface RelationRAP {

	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException;
	public void create(Long sourceId, Long targetId);
	public void delete(Long sourceId, Long targetId);
	
}
