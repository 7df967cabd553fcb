/*
 * Service contract for placing test steps in test cases. It adds, saves, moves and deletes steps,
 * and finds a test case's last step id or a step's test case id. Several write methods take a raw
 * result Map from the caller, and the add, save and delete methods also take a TestCaseDao.
 */
package com.bravevex.service;

import com.bravevex.dao.TestCaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;

import java.util.List;
import java.util.Map;

public interface TestCaseTestStepManager extends GenericManager<TestCaseTestStep, Long> {
	TestStep addTestStepToTestCase(Long projectId, Long testCaseId, String action, String expectedResults, String externalId, Long prevTestStepId, Long nextTestStepId, TestCaseDao testCaseDao, Map result) throws RMsisException;

	/**
	 * Takes a primitive reArrange flag, with the result map placed before the dao.
	 */
	void deleteTestStepsFromTestCase(Long testCaseId, List<Long> testStepIds, boolean reArrange, Map result, TestCaseDao testCaseDao) throws RMsisException;

	Long getLastTestStepId(Long testCaseId) throws RMsisException;

	Long getTestCaseIdByTestStep(Long testStepId);

	void moveTestStep(Long testCaseId, Long testStepId, Long prevTestStepId, Long nextTestStepId, Map result) throws RMsisException;

	/**
	 * The argument order differs from addTestStepToTestCase: here the result map comes before
	 * externalId and the dao comes last.
	 */
	TestStep saveOrUpdateTestStep(Long testCaseId, Long testStepId, String action, String expectedResults, Map result, String externalId, TestCaseDao testCaseDao) throws RMsisException;
}
