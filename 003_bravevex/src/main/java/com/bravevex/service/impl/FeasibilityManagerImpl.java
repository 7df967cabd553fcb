/*
 * Binds the weightage-entity service to Feasibility rows with Long ids by handing it a
 * FeasibilityDao, and adds no behaviour of its own.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.FeasibilityDao;
import com.bravevex.rmsis.model.Feasibility;
import com.bravevex.service.FeasibilityManager;

public class FeasibilityManagerImpl extends WeightageEntityManagerImpl<Feasibility, Long> implements FeasibilityManager {

	public FeasibilityManagerImpl(FeasibilityDao feasibilityDao) {
		super(feasibilityDao);
	}
}
