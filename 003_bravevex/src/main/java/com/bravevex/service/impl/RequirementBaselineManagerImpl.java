/*
 * Service layer for the records that place a requirement in a baseline, delegating to one
 * RequirementBaselineDao that also backs the GenericManagerImpl superclass.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementBaselineDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementBaseline;
import com.bravevex.service.RequirementBaselineManager;

import java.util.List;

public class RequirementBaselineManagerImpl extends GenericManagerImpl<RequirementBaseline, Long> implements RequirementBaselineManager {

	private final RequirementBaselineDao requirementBaselineDao;

	public RequirementBaselineManagerImpl(RequirementBaselineDao requirementBaselineDao) {
		super(requirementBaselineDao);
		this.requirementBaselineDao = requirementBaselineDao;
	}

	/**
	 * Forwards three separate positions (position, globalPosition, positionInBaseline) and a
	 * weightage to the DAO in exactly this order; all are boxed, so nulls reach the DAO unchanged.
	 */
	public RequirementBaseline fill(Long reqId, Long blId, Long userId, Integer position, Integer globalPosition, Integer positionInBaseline, Double weightage) throws RMsisException {
		return requirementBaselineDao.fill(reqId, blId, userId, position, globalPosition, positionInBaseline, weightage);
	}

	public void saveOrUpdateAll(List<RequirementBaseline> requirementBaselines) {
		requirementBaselineDao.saveOrUpdateAll(requirementBaselines);
	}
}
