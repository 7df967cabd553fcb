/*
 * Binds the weightage-entity service to Priority rows with Long ids through a PriorityDao, and
 * adds no behaviour of its own.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.PriorityDao;
import com.bravevex.rmsis.model.Priority;
import com.bravevex.service.PriorityManager;

public class PriorityManagerImpl extends WeightageEntityManagerImpl<Priority, Long> implements PriorityManager {

	public PriorityManagerImpl(PriorityDao priorityDao) {
		super(priorityDao);
	}
}
