/*
 * Links test cases to test runs, where the source id is a test run (a TestCycle) and the target id
 * is a test case. Create and delete follow the same sequence: load the run, resolve its project,
 * validate, then ask TestCycleTestCaseManager to link or unlink a one-element list. Manager errors
 * are logged at debug level and turned into GraphQLException. Fetch works in either direction.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.service.TestCycleTestCaseManager;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TestRunTestCaseRAP implements RelationRAP {
	private final Log log = LogFactory.getLog(getClass());
	@Autowired TestCycleTestCaseManager testCycleTestCaseManager;
	@Autowired InputValidators validators;
	@Autowired RelatedValidators relatedValidators;
	@Autowired SecurityHelper security;
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {
		if(bySource) {
			try {
				// By source, the manager returns the run's test case ids directly.
				return testCycleTestCaseManager.getTestCaseIdsByTestRunId(sourceId);
			} catch (RMsisException e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching test cases id by test run");
			}
		}
		try {
			// By target, the link records for the single test case are loaded and their test cycle
			// ids collected in the manager's order. The result lists each run that contains the
			// test case, and repeated records are not merged.
			List<TestCycleTestCase> testCycleTestCases = testCycleTestCaseManager.getListByTestCaseIds(Collections.singletonList(targetId));
			List<Long> list = new ArrayList<Long>(); 
			for(TestCycleTestCase testCycleTestCase : testCycleTestCases) {
				list.add(testCycleTestCase.getTestCycleId());
			}
			return list;
		} catch (RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Error fetching test cases id by test run");
		}
	}

	@Override
	public void create(Long sourceId, Long targetId) {
		TestCycle testRun = validators.validateTestRun(sourceId);
		// The run's project is looked up by test run id on its own, then passed both to validate
		// and to the manager call.
		Long testRunProjectId = relatedValidators.getProjectIdByTestRunId(sourceId);
		validate(testRunProjectId, testRun, targetId);
		try {
			testCycleTestCaseManager.linkTestRunTestCasesIfNotExists(testRunProjectId, testRun, Collections.singletonList(targetId));
		} catch (RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException(new StringBuilder("Unable to create test run - test case link: ").append(e.getMessage()).toString());
		} catch(Exception e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Unable to create test run - test case link");
		}
	}

	@Override
	public void delete(Long sourceId, Long targetId) {
		TestCycle testRun = validators.validateTestRun(sourceId);
		Long testRunProjectId = relatedValidators.getProjectIdByTestRunId(sourceId);
		validate(testRunProjectId, testRun, targetId);
		try {
			testCycleTestCaseManager.unlinkTestRunTestCasesIfExists(testRunProjectId, testRun, Collections.singletonList(targetId));
		} catch (RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException(new StringBuilder("Unable to delete test run - test case link: ").append(e.getMessage()).toString());
		} catch(Exception e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Unable to delete test run - test case link");
		}
	}
	
	/**
	 * The order decides which error the caller sees. The test case id is validated first. The run
	 * must then be editable, and a null flag counts as committed. The two projects must match,
	 * with a null run project rejected. Last, the caller needs EDIT_TEST_RUN in the run's project.
	 */
	private void validate(Long testRunProjectId, TestCycle testRun, Long targetId) {
		validators.validateTestCase(targetId);		
		if(!Boolean.TRUE.equals(testRun.getIsEditable())) {
			throw new GraphQLException("You can not update test run - test case link for committed test run");
		}
		Long testCaseProjectId = relatedValidators.getProjectIdByTestCaseId(targetId);
		if(testRunProjectId==null || !testRunProjectId.equals(testCaseProjectId)) {
			throw new GraphQLException("Both test run and test case should belong to same project");
		}
		if(!security.hasPermission(testRunProjectId, "EDIT_TEST_RUN")) {
			throw new GraphQLException("You do not have permission to manage test run - test case link");
		}
	}

}
