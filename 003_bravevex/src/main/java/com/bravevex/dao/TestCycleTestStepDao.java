/*
 * Declares a BaseDao contract for TestCycleTestStep records addressed by test run id together with
 * test case and test step ids; every member declares RMsisException.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycleTestStep;

import java.util.List;

public interface TestCycleTestStepDao extends BaseDao<TestCycleTestStep, Long> {
	void deleteByTestRunId(Long testRunId) throws RMsisException;
	TestCycleTestStep getByTestRunIdTestCaseIdAndTestStepId(Long testRunId, Long testCaseId, Long testStepId) throws RMsisException;
	List<TestCycleTestStep> getListByTestRunIdAndTestCaseTestStepIds(Long testRunId, List<Long> testCaseTestStepIds) throws RMsisException;
	void removeByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException;
	/**
	 * Takes projectId in addition to the run, case and step ids, plus a String of actual results
	 * and a status id.
	 */
	TestCycleTestStep updateTestStepAttributeByTestRunId(Long projectId, Long testRunId, Long testCaseId, Long testStepId, String actualResults, Long statusId) throws RMsisException;
}
