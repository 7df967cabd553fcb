/*
 * Ties the generic entity-field manager to test step fields by passing it TestStepFieldDao, and
 * adds no methods of its own.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.rmsis.model.TestStepField;
import com.bravevex.service.TestStepFieldManager;

public class TestStepFieldManagerImpl extends EntityFieldManagerImpl<TestStepField, Long> implements TestStepFieldManager {

	public TestStepFieldManagerImpl(TestStepFieldDao testStepFieldDao) {
		super(testStepFieldDao);
	}
}
