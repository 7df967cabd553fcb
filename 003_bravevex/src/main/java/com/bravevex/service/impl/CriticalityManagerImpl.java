/*
 * Manages Criticality records by handing the CriticalityDao to WeightageEntityManagerImpl and adds
 * no behaviour of its own.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CriticalityDao;
import com.bravevex.rmsis.model.Criticality;
import com.bravevex.service.CriticalityManager;

public class CriticalityManagerImpl extends WeightageEntityManagerImpl<Criticality, Long> implements CriticalityManager {

	public CriticalityManagerImpl(CriticalityDao criticalityDao) {
		super(criticalityDao);
	}
}
