/*
 * Declares the service operations on RequirementHierarchy records keyed by Long: filling and
 * creating hierarchy entries and running a caller-built update query over ids.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.RequirementHierarchy;

import java.util.List;

import com.bravevex.service.GenericManager;
import org.hibernate.Query;

public interface RequirementHierarchyManager extends GenericManager<RequirementHierarchy, Long> {
	/**
	 * Takes the requirement id as a Long but the ancestor and descendant as Integers, plus an
	 * immediateChild flag.
	 */
	public RequirementHierarchy fill(Long reqId, Integer ancestor, Integer descendant, boolean immediateChild);
	public RequirementHierarchy create(Long parentId, Integer requirementId, Integer position);
	/**
	 * Takes an already built Hibernate Query from the caller together with a list of ids, and
	 * returns an int.
	 */
	public int runUpdateQuery(Query query, List<Long> ids);
}
