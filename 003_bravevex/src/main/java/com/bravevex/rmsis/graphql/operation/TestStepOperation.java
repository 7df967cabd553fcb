/*
 * Supplies GraphQL data fetchers that list a test case's steps and that delete, update, create and
 * record execution results for single test steps. The list fetcher runs under a parent test case
 * and can merge in per-run execution data. Each mutation reads its arguments, validates the
 * referenced entity, finds the owning test case and its project, checks a project permission and
 * then calls a service manager, passing the DAO along. Each RMsisException from a manager is
 * logged at debug level and rethrown as a GraphQLException. The private builder turns a TestStep
 * into a TestStepDTO and can overlay the data of one run.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.dao.TestCaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.TestCaseDTO;
import com.bravevex.rmsis.graphql.dto.TestStepDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.service.TestCaseTestStepManager;
import com.bravevex.service.TestCycleTestStepManager;
import com.bravevex.service.TestStepManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TestStepOperation {
	private final Log log = LogFactory.getLog(getClass());

	@Autowired
	TestStepManager testStepManager;
	
	@Autowired
	TestCycleTestStepManager testCycleTestStepManager;
	
	@Autowired
	InputValidators validators;
	
	@Autowired
	RelatedValidators relatedValidators;
	
	@Autowired
	TestCaseTestStepManager testCaseTestStepManager;
	
	@Autowired
	private SecurityHelper security;

	@Autowired
	private TestCaseDao testCaseDao;

	/**
	 * The isExecuted flag is fixed when the fetcher is wired. Run data is looked up only when it
	 * is true and the parent test case carries a test run id. For example, isExecuted true with a
	 * null testRunId yields plain steps only.
	 */
	public DataFetcher<List<TestStepDTO>> getBySource(boolean isExecuted) {
		return new DataFetcher<List<TestStepDTO>>() {
			@Override
			public List<TestStepDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				List<TestStepDTO> list = new ArrayList<>();
				TestCaseDTO testCase = dataFetchingEnvironment.getSource();
				Long testRunId = testCase.getTestRunId();

				try {
					// The list keeps the order in which the manager returns the steps.
					List<TestCaseTestStep> testCaseTestStepList = testStepManager.getTestStepsByTestCaseId(testCase.getId(),
							null);

					for (TestCaseTestStep testCaseTestStep : testCaseTestStepList) {
						// If a step has no record for this run, it still appears, built without
						// actual result or status, so the list has one entry per step of the case.
						if (isExecuted && testRunId != null) {
							TestCycleTestStep testCycleTestStep = testCycleTestStepManager.getByTestRunIdTestCaseIdAndTestStepId(testRunId,
									testCase.getId(), testCaseTestStep.getTestStepId());
							if (testCycleTestStep != null) {
								list.add(new TestStepBuilder(testCaseTestStep.getTestStep()).build(testCycleTestStep));
							} else {
								list.add(new TestStepBuilder(testCaseTestStep.getTestStep()).build());
							}
						} else {
							list.add(new TestStepBuilder(testCaseTestStep.getTestStep()).build());
						}
					}
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					// Unlike the mutations, the manager's message is not passed on to the client
					// here.
					throw new GraphQLException("Error fetching list of test steps");
				}
				return list;
			}
		};
	}

	public DataFetcher<Boolean> delete() {
		return new DataFetcher<Boolean>() {
			@Override
			public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
				// The id is validated before any lookup, so an unknown step fails before the
				// project is resolved.
				Long id = dataFetchingEnvironment.getArgument("id");

				validators.validateTestStep(id);
				// A step has no direct project, so the project is reached through the owning test
				// case, and that project is the one checked for permission.
				Long testCaseId = relatedValidators.getTestCaseIdByTestStepId(id);
				Long projectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);

				// Removing a single step is guarded by the test case delete permission, not by a
				// separate step permission.
				if (!security.hasPermission(projectId, "DELETE_TEST_CASE")) {
					throw new GraphQLException("You do not have permission to delete test step");
				}

				try {
					// The single id is wrapped in a one-element list so it can go through the
					// manager's multi-step removal with an empty map.
					testCaseTestStepManager.deleteTestStepsFromTestCase(testCaseId, Collections.singletonList(id),
							true, new HashMap<>(), testCaseDao);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error deleting test step: " + e.getMessage());
				}

				// The method reaches true only when no exception was thrown, so a false result
				// never comes back.
				return true;
			}
		};
	}

	public DataFetcher<TestStepDTO> update() {
		return new DataFetcher<TestStepDTO>() {
			@Override
			public TestStepDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long id = dataFetchingEnvironment.getArgument("id");

				validators.validateTestStep(id);
				Long testCaseId = relatedValidators.getTestCaseIdByTestStepId(id);
				Long projectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);

				if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
					throw new GraphQLException("You do not have permission to edit test step");
				}

				// The testStep input object arrives as a map, and only its action and
				// expectedResult entries are read.
				Map<String, Object> dataMap = (Map<String, Object>) dataFetchingEnvironment.getArgument("testStep");
				String action = DataUtils.getString(dataMap.get("action"));
				String expectedResult = DataUtils.getString(dataMap.get("expectedResult"));

				try {
					// Passing the existing step id makes the manager update that step in place
					// within its test case.
					TestStep testStep = testCaseTestStepManager.saveOrUpdateTestStep(testCaseId, id, action,
							expectedResult, null, null, testCaseDao);
					return new TestStepBuilder(testStep).build();
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error updating test step: " + e.getMessage());
				}
			}
		};
	}

	public DataFetcher<TestStepDTO> create() {
		return new DataFetcher<TestStepDTO>() {
			@Override
			public TestStepDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long testCaseId = dataFetchingEnvironment.getArgument("testCaseId");

				validators.validateTestCase(testCaseId);
				Long projectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);

				if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
					throw new GraphQLException("You do not have permission to edit test step");
				}

				Map<String, Object> dataMap = (Map<String, Object>) dataFetchingEnvironment.getArgument("testStep");
				String action = DataUtils.getString(dataMap.get("action"));
				String expectedResult = DataUtils.getString(dataMap.get("expectedResult"));

				try {
					// The id of the case's current last step is passed as the previous step for
					// the new one.
					Long previous = testCaseTestStepManager.getLastTestStepId(testCaseId);
					TestStep testStep = testCaseTestStepManager.addTestStepToTestCase(
					        projectId, testCaseId, action, expectedResult, null, previous,
							null, testCaseDao, new HashMap<>() );
					return new TestStepBuilder(testStep).build();
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error creating test step: " + e.getMessage());
				}
			}
		};
	}

	/**
	 * The checks run in a fixed order. First the run must be editable, then the step must exist
	 * and belong to a test case, and at least one of status or non-blank actual result must be
	 * given. After that the run and the case must share a project and the caller needs the run
	 * status permission. For example, a null status with actualResult made only of spaces is
	 * rejected before any project lookup.
	 */
	public DataFetcher<TestStepDTO> updateTestStepExecution() {
		return new DataFetcher<TestStepDTO>() {
			@Override
			public TestStepDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long testCycleId = dataFetchingEnvironment.getArgument("testRunId");
				// validate test run
			    TestCycle testCycle =	validators.validateTestRun(testCycleId);
				    //check given test run is committed:
				if(Boolean.TRUE.equals(testCycle.getIsEditable())) {
					Long testStepId = dataFetchingEnvironment.getArgument("testStepId");
					// validate test step
					TestStep testStep = validators.validateTestStep(testStepId);
					// get testcaseid
					Long testCaseId =  relatedValidators.getTestCaseIdByTestStepId(testStepId);

					Long testStepStatusId = dataFetchingEnvironment.getArgument("testStepStatusId");
					String actualResult = dataFetchingEnvironment.getArgument("actualResult");

					if (testCaseId ==  null) {
						throw new GraphQLException("Given test step is not linked with any test case");
					}

					// Blank text alone is not enough: actualResult must hold non-whitespace
					// characters unless a status id is supplied.
					if (testStepStatusId ==  null && (actualResult ==  null || actualResult.trim().isEmpty())) {
						throw new GraphQLException("Please provide values to update test step");
					}
					//get project id of test run
					Long testCycleProjectId = relatedValidators.getProjectIdByTestRunId(testCycleId);
					//get project id of testcase
					Long testCaseProjectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);
					//check test run and test step belongs to same project
					if (testCaseProjectId != null && testCaseProjectId.equals(testCycleProjectId)) {
					if (!security.hasPermission(testCycleProjectId, "UPDATE_STATUS_TEST_RUN")) {
						throw new GraphQLException("You do not have permission to update test steps associated with test run");
					}
				    //if testcasestatus id entered then validate
					if (testStepStatusId != null) {
						validators.validateTestCaseStatus(testStepStatusId);
					}
					try {
						// testCaseProjectId equals the run's project here, so either id would
						// identify the same project.
						TestCycleTestStep testCycleTestStep = testCycleTestStepManager.updateTestStepAttributeByTestRunId(testCaseProjectId,
								testCycleId, testCaseId, testStepId, actualResult, testStepStatusId);

						// The response combines the validated step's own fields with the run
						// record the manager returned.
						return new TestStepBuilder(testStep).build(testCycleTestStep);

					} catch (RMsisException e) {
						log.debug("API ERROR: ", e);
						throw new GraphQLException("Not able to update test step by test run: "+ e.getMessage());
					}
				} else {
					throw new GraphQLException("Both test run and test step must belong to same project");
				}
			}else {
					throw new GraphQLException("You can not update test run - test case link for committed test run");
				}
			}
		};
	}

	/**
	 * Holds one TestStep, and either build method can be called on it. The overload with a run
	 * record calls the plain build and then adds run fields.
	 */
	private class TestStepBuilder {
		TestStep testStep;

		public TestStepBuilder(TestStep testStep) {
			this.testStep = testStep;
		}

		public TestStepDTO build() {
			TestStepDTO dto = new TestStepDTO();
			dto.setId(testStep.getId());
			dto.setAction(testStep.getAction());
			dto.setExpectedResult(testStep.getExpectedResults());
			// Both timestamps are formatted with the same pattern, so clients see created and
			// updated times in one format.
			dto.setCreatedAt(DataUtils.getFormattedDate(testStep.getCreatedAt(), "dd MMM yyyy HH:mm a"));
			dto.setUpdatedAt(DataUtils.getFormattedDate(testStep.getUpdatedAt(), "dd MMM yyyy HH:mm a"));
			return dto;
		}

		public TestStepDTO build(TestCycleTestStep testCycleTestStep) {
			TestStepDTO dto = build();
			// The run record's own id is exposed next to the step id so that clients can refer to
			// the per-run entry.
			dto.setTestCycleTestStepId(testCycleTestStep.getId());
			dto.setActualResult(testCycleTestStep.getActualResults());

			TestCaseStatus status = testCycleTestStep.getStatus();
			// A run record may have no status yet. Then the DTO's status is left unset instead of
			// being built from null.
			if (status != null) {
				dto.setTestStepStatus(new OptionFieldDTO(status));
			}
			return dto;
		}
	}
}
