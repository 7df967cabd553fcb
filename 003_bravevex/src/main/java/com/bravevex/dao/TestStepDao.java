/*
 * Declares a BaseDao contract for TestStep records that also extends AttachmentService.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;

import java.util.List;
import java.util.Map;

public interface TestStepDao extends BaseDao<TestStep, Long>, AttachmentService {
	/**
	 * Returns TestCaseTestStep links rather than TestStep entities, filtered by a raw Map.
	 */
	List<TestCaseTestStep> getTestStepsByTestCaseId(Long testCaseId, Map filter) throws RMsisException;
	Integer getTestStepsCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException;
	TestStep saveOrUpdateTestStep(Long testStepId, String action, String expectedResults, String externalId) throws RMsisException;
}
