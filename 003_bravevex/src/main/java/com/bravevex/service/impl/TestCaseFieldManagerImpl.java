/*
 * Binds the test-case field DAO to the shared entity-field manager base; every operation here is
 * inherited from that base.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseFieldDao;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.service.TestCaseFieldManager;

public class TestCaseFieldManagerImpl extends EntityFieldManagerImpl<TestCaseField, Long> implements TestCaseFieldManager {

	public TestCaseFieldManagerImpl(TestCaseFieldDao testCaseFieldDao) {
		super(testCaseFieldDao);
	}
}
