/*
 * Service contract for TestCycleTestStep records. A record is looked up by test run, test case and
 * test step ids together, and updated with actual-results text and a status id.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycleTestStep;

public interface TestCycleTestStepManager extends GenericManager<TestCycleTestStep, Long> {
	TestCycleTestStep getByTestRunIdTestCaseIdAndTestStepId(Long testRunId, Long testCaseId, Long testStepId) throws RMsisException;

	TestCycleTestStep updateTestStepAttributeByTestRunId(Long projectId, Long testRunId, Long testCaseId, Long testStepId, String actualResults, Long statusId) throws RMsisException;
}
