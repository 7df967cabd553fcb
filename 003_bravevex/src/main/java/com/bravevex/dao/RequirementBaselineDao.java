/*
 * Data access for requirement baselines; fill takes a requirement, a unique id and a baseline id
 * together with left, right and level positions and an effort value.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementBaseline;

public interface RequirementBaselineDao extends BaseDao<RequirementBaseline, Long> {
	RequirementBaseline fill(Long requirementId, Long uniqueId, Long baselineId, Integer left, Integer right, Integer level, Double effort) throws RMsisException;
}
