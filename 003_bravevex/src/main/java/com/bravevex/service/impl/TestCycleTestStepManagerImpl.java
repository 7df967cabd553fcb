/*
 * Service for a test step's record within a test run, found by test run, test case and test step
 * ids. Both methods pass to TestCycleTestStepDao, the same object the constructor gives to the
 * generic base manager.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.service.TestCycleTestStepManager;

public class TestCycleTestStepManagerImpl extends GenericManagerImpl<TestCycleTestStep, Long> implements TestCycleTestStepManager {

	private final TestCycleTestStepDao testCycleTestStepDao;

	public TestCycleTestStepManagerImpl(TestCycleTestStepDao testCycleTestStepDao) {
		super(testCycleTestStepDao);
		this.testCycleTestStepDao = testCycleTestStepDao;
	}

	public TestCycleTestStep getByTestRunIdTestCaseIdAndTestStepId(Long testRunId, Long testCaseId, Long testStepId) throws RMsisException {
		return testCycleTestStepDao.getByTestRunIdTestCaseIdAndTestStepId(testRunId, testCaseId, testStepId);
	}

	/**
	 * Sets actual results and a status id on one step in one run. The project id is passed to the
	 * DAO along with the three ids that locate the record.
	 */
	public TestCycleTestStep updateTestStepAttributeByTestRunId(Long projectId, Long testRunId, Long testCaseId, Long testStepId, String actualResults, Long statusId) throws RMsisException {
		return testCycleTestStepDao.updateTestStepAttributeByTestRunId(projectId, testRunId, testCaseId, testStepId, actualResults, statusId);
	}
}
