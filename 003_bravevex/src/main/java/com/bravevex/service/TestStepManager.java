/*
 * Service contract for TestStep entities and their map views. getTestStepsHashMap takes
 * organization, project and test run ids with a list of test case ids, and returns a map from Long
 * id to lists of maps. getTestStepHashMap builds a single step's String-keyed map from values
 * passed in by the caller. The list and count queries by test case id take the same filter map.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;
import java.util.Map;

public interface TestStepManager extends GenericManager<TestStep, Long> {
	/**
	 * Takes fifteen parameters. fieldValues is a MultiValueMap from Long to String values, and
	 * includeCustomFields and isExport are primitive flags.
	 */
	Map<String, Object> getTestStepHashMap(TestStep testStep, TestCaseTestStep testCaseTestStep, MultiValueMap<Long, String> fieldValues, TestCycleTestStep testCycleTestStep, List<Map> attachments, Map<Long, String> statusNames, Long testRunId, Long testCaseId, List<CustomField> customFields, Map<Long, String> fieldTypeNames, Map<String, String> optionNames, String testCaseKey, Integer stepNumber, boolean includeCustomFields, boolean isExport);

	List<TestCaseTestStep> getTestStepsByTestCaseId(Long testCaseId, Map filter) throws RMsisException;

	Integer getTestStepsCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException;

	Map<Long, List<Map>> getTestStepsHashMap(Long orgId, Long projectId, Long testRunId, List<Long> testCaseIds, boolean includeCustomFields) throws RMsisException;

	/**
	 * This overload also takes a TestCaseTestStep list and an isExport flag.
	 */
	Map<Long, List<Map>> getTestStepsHashMap(Long orgId, Long projectId, Long testRunId, List<Long> testCaseIds, List<TestCaseTestStep> testCaseTestSteps, boolean includeCustomFields, boolean isExport) throws RMsisException;
}
