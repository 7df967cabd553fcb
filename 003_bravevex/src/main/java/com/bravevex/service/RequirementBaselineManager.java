/*
 * Declares the service operations on RequirementBaseline records keyed by Long: filling one record
 * and saving a batch.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementBaseline;

import java.util.List;

import com.bravevex.service.GenericManager;

public interface RequirementBaselineManager extends GenericManager<RequirementBaseline, Long>{
	/**
	 * Takes three separate Integer positions and a Double weightage along with the requirement,
	 * baseline and user ids.
	 */
	public RequirementBaseline fill(Long reqId, Long blId, Long userId, Integer position, Integer globalPosition, Integer positionInBaseline, Double weightage) throws RMsisException;
    public void saveOrUpdateAll(List<RequirementBaseline> requirementBaselines);
}
