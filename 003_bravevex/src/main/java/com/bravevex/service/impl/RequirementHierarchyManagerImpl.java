/*
 * Service layer for requirement hierarchy records, delegating to one RequirementHierarchyDao that
 * also backs the GenericManagerImpl superclass.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementHierarchyDao;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.RequirementHierarchyManager;

import java.util.List;

import org.hibernate.Query;

public class RequirementHierarchyManagerImpl extends GenericManagerImpl<RequirementHierarchy, Long> implements RequirementHierarchyManager {

	private final RequirementHierarchyDao requirementHierarchyDao;

	public RequirementHierarchyManagerImpl(RequirementHierarchyDao requirementHierarchyDao) {
		super(requirementHierarchyDao);
		this.requirementHierarchyDao = requirementHierarchyDao;
	}

	public RequirementHierarchy fill(Long reqId, Integer ancestor, Integer descendant, boolean immediateChild) {
		return requirementHierarchyDao.fill(reqId, ancestor, descendant, immediateChild);
	}

	/**
	 * parentId is a Long, but requirementId and position are Integer, like fill's ancestor and
	 * descendant, so callers holding Long ids must convert them first.
	 */
	public RequirementHierarchy create(Long parentId, Integer requirementId, Integer position) {
		return requirementHierarchyDao.create(parentId, requirementId, position);
	}

	/**
	 * Accepts a Hibernate Query already built by the caller and returns the DAO's int result; the
	 * ids list is forwarded for the DAO to use with that query.
	 */
	public int runUpdateQuery(Query query, List<Long> ids) {
		return requirementHierarchyDao.runUpdateQuery(query, ids);
	}
}
