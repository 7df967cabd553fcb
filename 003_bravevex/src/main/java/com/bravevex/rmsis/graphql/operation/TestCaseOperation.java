/*
 * Serves test cases over GraphQL by returning DataFetcher objects for list and single queries,
 * create, update, commit, versioning, delete, run execution updates, and the nested status and
 * assignee fields. The query and mutation fetchers read arguments from the
 * DataFetchingEnvironment, validate ids, resolve the owning project and check the caller's
 * permissions in it before calling the managers. Entities become TestCaseDTO through the inner
 * TestCaseBuilder. DTOs built in a test run context carry the testRunId, which the nested fetchers
 * read from their source DTO to find the run and case link. RMsisException is rethrown as
 * GraphQLException, usually after a debug log.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.TestCaseDTO;
import com.bravevex.rmsis.graphql.dto.UserDTO;
import com.bravevex.rmsis.graphql.helper.CustomFieldFilterProcessor;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.graphql.input.PaginationInput;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.utils.DataUtils;
import com.bravevex.utils.EntityUtils;
import com.bravevex.utils.TCUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Each factory method returns a new anonymous DataFetcher. The fetchers share only the injected
 * collaborators below and keep no per-request state in fields.
 */
@Component
public class TestCaseOperation {
    /**
     * Used only at debug level, to keep the full exception when a GraphQLException with a shorter
     * client message is thrown.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Answers hasPermission(projectId, name). Paired VIEW and EDIT checks below are ORed, so edit
     * rights also grant read access in these fetchers.
     */
    @Autowired
    SecurityHelper security;

    /**
     * Its validate methods take an id and return the loaded entity (TestCase, TestCycle,
     * NamedFilter), which callers reuse as the object to work on.
     */
    @Autowired
    InputValidators validators;

    @Autowired
    TestCaseManager testCaseManager;

    @Autowired
    TestCycleManager testCycleManager;

    /**
     * Reads and updates the TestCycleTestCase link, which holds a case's status and assignee
     * within one test run. The API's "test run" id is used as the TestCycle id.
     */
    @Autowired
    TestCycleTestCaseManager testCycleTestCaseManager;

    /**
     * Maps test case and test run ids to their owning project id. Used to choose the project for
     * permission checks and to reject ids from another project.
     */
    @Autowired
    RelatedValidators relatedValidators;


    /**
     * Used only to list a project's active users when an assignee is validated.
     */
    @Autowired
    UserManager userManager;

    /**
     * Lists test cases through a saved named filter. With isExecuted false it lists the project's
     * cases. With true it lists the cases of a test run, and the run id comes from the saved
     * filter query itself, not from an argument.
     */
    public DataFetcher<List<TestCaseDTO>> getTestCases(boolean isExecuted) {
        return new DataFetcher<List<TestCaseDTO>>() {
            @Override
            public List<TestCaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long filterId = dataFetchingEnvironment.getArgument("filterId");
                validators.validateProject(projectId);
                //Get appropriate filter
                String tableName = DT.TEST_CASES_TABLE;;
                if(isExecuted) tableName = DT.TEST_RUNS_TABLE;

                NamedFilter filter = validators.validateNamedFilter(projectId, filterId, tableName);

                PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));

                // Listing cases needs VIEW_TEST_CASE or EDIT_TEST_CASE. Listing executed cases
                // needs the run equivalents instead.
                if(!isExecuted) {
                    if (!security.hasPermission(projectId, "VIEW_TEST_CASE") && !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                        throw new GraphQLException("You do not have permission to view list of test cases");
                    }
                } else {
                    if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                        throw new GraphQLException("You do not have permission to view list of test cases associated with test run");
                    }
                }

                try {
                    // The stored filter query is turned into a map, and the pagination keys are
                    // added to that same map. The manager therefore gets the filter and the paging
                    // in one object.
                    Map<String, Object> filterMap = DataUtils.convertToMap(filter.getFilter().getFilterQuery());
                    paginationInput.attachToFilter(filterMap);

                    List<TestCaseDTO> list = new ArrayList<>();
                    if(!isExecuted) {
                        List<TestCase> testCases = testCaseManager.getTestCaseListByProjectId(projectId, filterMap);
                        for(TestCase testCase: testCases) {
                            list.add(new TestCaseBuilder(testCase).build());
                        }
                    } else {
                        // Example: a saved runs filter whose query holds testRunId 12 lists the
                        // cases of run 12, and each DTO carries 12.
                        Long testRunId = DataUtils.getLong(filterMap.get("testRunId"));
                        validators.validateTestRun(testRunId);
                        List<TestCase> testCases = testCaseManager.getTestCaseListByTestRunId(testRunId, filterMap);
                        for(TestCase testCase: testCases) {
                            // build(testRunId) stores the run id on the DTO, so the nested status
                            // and assignee fetchers can find the link later.
                            list.add(new TestCaseBuilder(testCase).build(testRunId));
                        }
                    }
                    return list;
                } catch (RMsisException e) {
                    log.debug("Error while running API: ", e);
                    throw new GraphQLException("Unable to retrieve filtered data");
                }
            }
        };
    }


    /**
     * Field resolver whose source is an already built TestCaseDTO. It uses the DTO's testRunId and
     * id to find the link. If there is no link or no status yet, it returns null instead of an
     * error, so the field resolves to null.
     */
    public DataFetcher<OptionFieldDTO> getTestCaseStatus() {
        return new DataFetcher<OptionFieldDTO>() {
            @Override
            public OptionFieldDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                TestCaseDTO testCase = dataFetchingEnvironment.getSource();

                try {
                    TestCycleTestCase testCycleTestCase = testCycleTestCaseManager.getByTestRunIdAndTestCaseId(testCase.getTestRunId(), testCase.getId());
                    if(testCycleTestCase == null) return null;
                    TestCaseStatus testCaseStatus = testCycleTestCase.getTestCaseStatus();
                    if(testCaseStatus == null) return null;
                    return new OptionFieldDTO(testCaseStatus);
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error fetching status of test case: " + testCase.getId() + " for test run: " + testCase.getTestRunId());
                }
            }
        };
    }

    /**
     * Takes the run id directly as an argument. The run must belong to the given project before
     * permissions are checked in that project. Otherwise a run from another project could be read
     * under this project's rights.
     */
    public DataFetcher<List<TestCaseDTO>> getTestCasesByTestRun() {
        return new DataFetcher<List<TestCaseDTO>>() {
            @Override
            public List<TestCaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long testRunId = dataFetchingEnvironment.getArgument("testRunId");

                validators.validateProject(projectId);

                validators.validateTestRun(testRunId);
                if (!projectId.equals(relatedValidators.getProjectIdByTestRunId(testRunId))) {
                    throw new GraphQLException("Test run with id: " + testRunId + " does not exist in the project with id: " + projectId);
                }

                if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to view list of test cases associated with test run");
                }

                try {
                    List<TestCaseDTO> list = new ArrayList<>();
                    // A null filter passes no filter conditions or paging, so every case linked to
                    // the run is returned.
                    List<TestCase> testCases = testCaseManager.getTestCaseListByTestRunId(testRunId, null);
                    for(TestCase testCase: testCases) {
                        list.add(new TestCaseBuilder(testCase).build(testRunId));
                    }
                    return list;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error fetching list of test cases by test run id: " + testRunId);
                }
            }
        };
    }

    /**
     * The project is resolved from the test case id before the case is validated, so the
     * permission check comes first.
     */
    public DataFetcher<TestCaseDTO> getByID() {
        return new DataFetcher<TestCaseDTO>() {
            @Override
            public TestCaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                Long projectId = relatedValidators.getProjectIdByTestCaseId(id);
                if(!security.hasPermission(projectId, "VIEW_TEST_CASE") && !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                    throw new GraphQLException("You do not have permission to view test case by ID: " + id);
                }

                TestCase testCase = validators.validateTestCase(id);
                return new TestCaseBuilder(testCase).build();
            }
        };
    }

    /**
     * Returns one case in run context, only if the run and case are linked. Permissions are
     * checked in the test case's project.
     */
    public DataFetcher<TestCaseDTO> getTestRunCaseByIds() {
        return new DataFetcher<TestCaseDTO>() {
            @Override
            public TestCaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long testCaseId = dataFetchingEnvironment.getArgument("testCaseId");
                Long testRunId = dataFetchingEnvironment.getArgument("testRunId");

                validators.validateTestRun(testRunId);
                Long projectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);

                if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to view test cases associated with test run");
                }

                try {
                    TestCycleTestCase testCycleTestCase = testCycleTestCaseManager.getByTestRunIdAndTestCaseId(testRunId, testCaseId);
                    // GraphQLException is not an RMsisException, so it passes the catch below
                    // unchanged and keeps this message.
                    if(testCycleTestCase == null) throw new GraphQLException("Test run and test case are not linked");
                    return new TestCaseBuilder(testCycleTestCase.getTestCase()).build(testRunId);
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error fetching assignee of test case: " + testCaseId + " for test run: " + testRunId);
                }
            }
        };
    }

    /**
     * Requires CREATE_TEST_CASE in the project given as an argument, then passes a null id to
     * createOrUpdate.
     */
    public DataFetcher<TestCaseDTO> create() {
        return new DataFetcher<TestCaseDTO>() {
            @Override
            public TestCaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectId);

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("testCase");

                if(!security.hasPermission(projectId, "CREATE_TEST_CASE")) throw new GraphQLException("You do not have permission to create test case");

                return createOrUpdate(projectId, null, dataMap);
            }
        };
    }


    /**
     * The project comes from the existing test case, not from an argument, and EDIT_TEST_CASE is
     * checked there.
     */
    public DataFetcher<TestCaseDTO> update() {
        return new DataFetcher<TestCaseDTO>() {
            @Override
            public TestCaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");

                validators.validateTestCase(id);

                Long projectId = relatedValidators.getProjectIdByTestCaseId(id);

                if(!security.hasPermission(projectId, "EDIT_TEST_CASE")) throw new GraphQLException("You do not have permission to edit test case");

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("testCase");

                return createOrUpdate(projectId, id, dataMap);
            }
        };
    }

    /**
     * Shared by create and update: create passes a null id, update passes the existing id. It
     * reads name, description, externalId and categoryMap from the input map and hands them to the
     * manager. Manager errors come back with the manager's message appended.
     */
    private TestCaseDTO createOrUpdate(Long projectId, Long id, Map<String, Object> dataMap) throws GraphQLException {
        String name = DataUtils.getString(dataMap.get("name"));
        String description = DataUtils.getString(dataMap.get("description"));
        String externalId = DataUtils.getString(dataMap.get("externalId"));
        Map<String, Object> categoryMap = DataUtils.getMap(dataMap.get("categoryMap"));

        try {
            TestCase testCase = testCaseManager.apiCreateOrUpdate(projectId, id, name, description, externalId, categoryMap);
            // Built without a run id, so the returned DTO has no testRunId.
            return new TestCaseBuilder(testCase).build();
        } catch (RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error in operation: " +e.getMessage());
        }
    }

    /**
     * Every id is validated before the permission check and before anything is committed, and the
     * first failing id aborts the whole call. Example: for ids [5, 7], if case 7 is locked the
     * call fails with "already committed" and commitTestCases is never reached. A null or empty
     * list skips the loop and is passed on as it is.
     */
    public DataFetcher<Boolean> commit() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<Long> ids =  DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("testCaseIds"));
                Long projectID = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectID);

                if(ids != null && !ids.isEmpty()) {
                    ListIterator itr = ids.listIterator();
                    while (itr.hasNext()) {
                        Long id = (Long) itr.next();
                        TestCase testCase = validators.validateTestCase(id);
                        // Only the latest version of a case can be committed, and only while it is
                        // unlocked. The DTO reports isLocked as "committed".
                        if (!testCase.getIsLatest()) {
                            throw new GraphQLException("Operation is allowed in latest view only");
                        }
                        if (testCase.getIsLocked()) {
                            throw new GraphQLException("Test case with id: " + id + " is already committed");
                        }
                        Long pID = relatedValidators.getProjectIdByTestCaseId(id);
                        if (!pID.equals(projectID)) {
                            throw new GraphQLException("Test case with id: "
                                    + id + " does not exists in the project with id: " + projectID);
                        }
                    }
                }

                if(!security.hasPermission(projectID, "EDIT_TEST_CASE")) {
                    throw new GraphQLException("You do not have permission to commit test case");
                }

                try {
                    testCaseManager.commitTestCases(projectID, ids);
                    return true;
                } catch (Exception e) {
                    log.debug("API error:", e);
                    throw new GraphQLException("Error committing test case: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Creates new versions of committed cases. Its precondition is the reverse of commit's: each
     * case must already be locked and still be the latest. Example: case 9 that is unlocked fails
     * with "is not committed" before anything is versioned.
     */
    public DataFetcher<List<TestCaseDTO>> createVersion() {
        return new DataFetcher<List<TestCaseDTO>>() {
            @Override
            public List<TestCaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectId);

                List<Long> ids = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("testCaseIds"));
                List<TestCaseDTO> list = new ArrayList<>();

                if (ids != null && !ids.isEmpty()) {
                    Iterator itr = ids.listIterator();
                    while (itr.hasNext()) {
                        Long id = (Long) itr.next();
                        TestCase testCase = validators.validateTestCase(id);
                        if (!testCase.getIsLocked()) {
                            throw new GraphQLException("Test case with id: " + id + " is not committed");
                        }
                        if (!testCase.getIsLatest()) {
                            throw new GraphQLException("Operation is allowed in latest view only");
                        }
                        Long pId = relatedValidators.getProjectIdByTestCaseId(id);
                        if (!projectId.equals(pId)) {
                            throw new GraphQLException("Test case with id: "
                                    + id + " does not exist in the project with id: " + projectId);
                        }
                    }

                    // The copy options are optional. A missing one counts as false.
                    // copyRequirements is passed to versionTestCases before copyArtifacts, so the
                    // order differs from the order in which the options are read here.
                    Boolean copyDependencies = dataFetchingEnvironment.getArgument("copyDependencies");
                    Boolean copyDependents = dataFetchingEnvironment.getArgument("copyDependents");
                    Boolean copyArtifacts = dataFetchingEnvironment.getArgument("copyArtifacts");
                    Boolean copySources = dataFetchingEnvironment.getArgument("copySources");

                    Boolean copyRequirements = dataFetchingEnvironment.getArgument("copyRequirements");

                    if(copyDependencies == null) copyDependencies = false;
                    if(copyDependents == null) copyDependents = false;
                    if(copyArtifacts == null) copyArtifacts = false;
                    if(copySources == null) copySources = false;
                    if(copyRequirements == null) copyRequirements = false;


                    // Versioning needs both EDIT_TEST_CASE and CREATE_TEST_CASE in the project.
                    if(security.hasPermission(projectId, "EDIT_TEST_CASE") && security.hasPermission(projectId, "CREATE_TEST_CASE")) {
                        try {
                            Map<Long, TestCase> newTestCaseMap = testCaseManager.versionTestCases(projectId, ids, copyDependencies,
                                    copyDependents, copyRequirements, copyArtifacts, copySources);
                            // Only the map's values are used. The result order follows the
                            // returned map's iteration order.
                            List<TestCase> tcs = new ArrayList<>(newTestCaseMap.values());
                            for(TestCase testCase: tcs) {
                                list.add(new TestCaseBuilder(testCase).build());
                            }
                            return list;
                        } catch (RMsisException e) {
                            throw new GraphQLException("Error while creating version");
                        }
                    } else {
                        throw new GraphQLException("Permission denied");
                    }
                }

                // Reached only when the id list is null or empty. Validation, versioning and the
                // permission check are all skipped, and an empty list is returned.
                return list;
            }
        };
    }

    /**
     * The project comes from the test case. The single id is wrapped in a one-element list for the
     * manager's bulk delete.
     */
    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                validators.validateTestCase(id);

                Long projectId = relatedValidators.getProjectIdByTestCaseId(id);

                if(!security.hasPermission(projectId, "DELETE_TEST_CASE")) throw new GraphQLException("You do not have permission to delete test case");

                try {
                    testCaseManager.deleteTestCases(projectId, Collections.singletonList(id), false, new HashMap<>());
                    return true;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error deleting test case: " +e.getMessage());
                }
            }
        };
    }

    /**
     * Like getTestCases, but builds the filter map from individual arguments instead of a saved
     * filter. The possible keys are search, testCaseCategoryIds, in, testRunId, testCaseStatusIds,
     * assigneeIds and view, plus the pagination and custom field entries.
     */
    public DataFetcher<List<TestCaseDTO>> getByArguments(boolean isExecuted) {
        return new DataFetcher<List<TestCaseDTO>>() {
            @Override
            public List<TestCaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectId);

                if(!isExecuted) {
                    if (!security.hasPermission(projectId, "VIEW_TEST_CASE") && !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                        throw new GraphQLException("You do not have permission to view list of test cases");
                    }
                } else {
                    if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                        throw new GraphQLException("You do not have permission to view list of test cases associated with test run");
                    }
                }

                PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));

                Map<String, Object> filter = new HashMap<>();
                paginationInput.attachToFilter(filter);

                String search = dataFetchingEnvironment.getArgument("search");
                // Empty strings and empty lists are left out of the map, so they add no condition.
                // A missing argument has the same effect.
                if(search != null && !search.isEmpty()) filter.put("search", search);

                List<Long> categories = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("categories"));
                if(categories != null && !categories.isEmpty()) filter.put("testCaseCategoryIds", categories);

                if(isExecuted) {
                    // In executed mode the run id is stored in the map even when it is null, and
                    // it is read back from there below.
                    Long testRunId = DataUtils.getLong(dataFetchingEnvironment.getArgument("testRunId"));
                    filter.put("testRunId", testRunId);

                    List<Long> statuses = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("statuses"));
                    if(statuses != null && !statuses.isEmpty()) filter.put("testCaseStatusIds", statuses);

                    List<Long> assignees = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("assignees"));
                    if(assignees != null && !assignees.isEmpty()) filter.put("assigneeIds", assignees);
                } else {
                    List<Long> ids = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("ids"));
                    if(ids != null && !ids.isEmpty()) filter.put("in", ids);
                }

                // view is always put in the map, even when it is null.
                Integer view = DataUtils.getInteger(dataFetchingEnvironment.getArgument("view"));
                filter.put("view", view);

                List<Map<String, Object>> customFields = dataFetchingEnvironment.getArgument("customFields");
                // Adds the custom field conditions to the same filter map.
                CustomFieldFilterProcessor.process(filter, customFields);

                try {
                    List<TestCaseDTO> list = new ArrayList<>();
                    if(!isExecuted) {
                        List<TestCase> testCases = testCaseManager.getTestCaseListByProjectId(projectId, filter);
                        for(TestCase testCase: testCases) {
                            list.add(new TestCaseBuilder(testCase).build());
                        }
                    } else {
                        Long testRunId = DataUtils.getLong(filter.get("testRunId"));
                        validators.validateTestRun(testRunId);
                        // This project check sits inside the try block, but its GraphQLException
                        // is not caught there and reaches the client unchanged.
                        if (!projectId.equals(relatedValidators.getProjectIdByTestRunId(testRunId))) {
                            throw new GraphQLException("Test run with id: " + testRunId + " does not exist in the project with id: " + projectId);
                        }
                        List<TestCase> testCases = testCaseManager.getTestCaseListByTestRunId(testRunId, filter);
                        for(TestCase testCase: testCases) {
                            list.add(new TestCaseBuilder(testCase).build(testRunId));
                        }
                    }
                    return list;
                } catch (RMsisException e) {
                    log.debug("Error while running API: ", e);
                    throw new GraphQLException("Unable to retrieve filtered data: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Sets the status, the assignee or both for one case within a test run. The checks run in a
     * fixed order: the run is editable, the case exists, at least one value is given, both belong
     * to one project, the caller has permission, the link exists, and the values are valid. Only
     * then does anything change.
     */
    public DataFetcher<TestCaseDTO> updateTestCaseExecution() {
        return new DataFetcher<TestCaseDTO>() {
            @Override
            public TestCaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long testCycleId = dataFetchingEnvironment.getArgument("testRunId");
                TestCycle testCycle = validators.validateTestRun(testCycleId);
                // Boolean.TRUE.equals treats a null flag as not editable.
                if(!Boolean.TRUE.equals(testCycle.getIsEditable())) {
                    throw new GraphQLException("You can not update test run - test case link for committed test run");
                }
                Long testCaseId = dataFetchingEnvironment.getArgument("testCaseId");
                TestCase testCase = validators.validateTestCase(testCaseId);
                Long testCaseStatusId = dataFetchingEnvironment.getArgument("testCaseStatusId");
                Long assigneeId = dataFetchingEnvironment.getArgument("assigneeId");
                // At least one of status or assignee is required. Otherwise nothing would be
                // updated.
                if(testCaseStatusId == null && assigneeId == null) {
                    throw new GraphQLException("Please provide test case status or assignee to update");
                }

                Long testCycleProjectId = relatedValidators.getProjectIdByTestRunId(testCycleId);
                Long testCaseProjectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);
                // A case whose project cannot be resolved (null) is rejected as a mismatch.
                if(testCaseProjectId == null || !testCaseProjectId.equals(testCycleProjectId)) {
                    throw new GraphQLException("Both test run and test case must belong to same project");
                }
                // UPDATE_STATUS_TEST_RUN allows either update. Without it, EDIT_TEST_RUN is enough
                // only when no status is sent. Example: status 3 with only EDIT_TEST_RUN is
                // rejected, while assignee 4 alone with EDIT_TEST_RUN passes.
                if (!security.hasPermission(testCycleProjectId, "UPDATE_STATUS_TEST_RUN")
                        && (testCaseStatusId != null || !security.hasPermission(testCycleProjectId, "EDIT_TEST_RUN"))) {
                    throw new GraphQLException("You do not have permission to update test cases associated with test run");
                }
                try {
                    // A missing link and a manager error give the same client message.
                    TestCycleTestCase testCycleTestCase = testCycleTestCaseManager.getByTestRunIdAndTestCaseId(testCycleId, testCaseId);
                    if(testCycleTestCase == null) throw new GraphQLException("Test run and test case are not linked");
                } catch (RMsisException e) {
                    log.debug("API ERROR: ", e);
                    throw new GraphQLException("Test run and test case are not linked");
                }

                if(testCaseStatusId != null) {
                    validators.validateTestCaseStatus(testCaseStatusId);
                }

                if(assigneeId != null) {
                    // The assignee must be an active user of the run's project, compared by id
                    // against the domain id list.
                    List<Long> ids = EntityUtils.getDomainIdList(userManager.getActiveUsersByProjectId(testCycleProjectId));
                    if(!ids.contains(assigneeId)) throw new GraphQLException("Invalid assignee provided");
                }

                try {
                    // The status is written before the assignee. An empty list is passed as the
                    // manager's extra argument.
                    if(testCaseStatusId != null) {
                        testCycleTestCaseManager.updateTestCaseStatusByTestRunId(testCycleId, testCaseId, testCaseStatusId, new ArrayList<>());
                    }
                    if(assigneeId != null) {
                        testCycleTestCaseManager.updateTestCaseAssigneeByTestRunId(testCycleId, testCaseId, assigneeId);
                    }
                    // The DTO is built from the case loaded before the update. It carries only the
                    // run id. Status and assignee are not stored on it and come from the nested
                    // fetchers through that id.
                    return new TestCaseBuilder(testCase).build(testCycleId);
                } catch (RMsisException e) {
                    log.debug("API ERROR: ", e);
                    throw new GraphQLException("Not able to status of test case: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Converts one TestCase into a TestCaseDTO. The plain build is used for project listings and
     * mutations, and build(testRunId) is used in run context.
     */
    private class TestCaseBuilder {
        private final TestCase testCase;
        public TestCaseBuilder(TestCase testCase) {
            this.testCase = testCase;
        }

        public TestCaseDTO build() {
            TestCaseDTO dto = new TestCaseDTO();
            dto.setId(testCase.getId());
            // The key comes from TCUtils, the name from the summary, and the committed flag from
            // isLocked.
            dto.setKey(TCUtils.getFullTestCaseKey(testCase));
            dto.setName(testCase.getSummary());
            dto.setDescription(testCase.getDescription());
            dto.setExternalId(testCase.getExternalId());
            dto.setCommitted(testCase.getIsLocked());
            // Both timestamps are exposed as strings formatted with the pattern given here, not as
            // date values.
            dto.setCreatedAt(DataUtils.getFormattedDate(testCase.getCreatedAt(), "dd MMM yyyy HH:mm a"));
            dto.setUpdatedAt(DataUtils.getFormattedDate(testCase.getUpdatedAt(), "dd MMM yyyy HH:mm a"));
            return dto;
        }

        /**
         * Same fields as build(), plus the run id that the status and assignee fetchers need.
         */
        public TestCaseDTO build(Long testRunId) {
            TestCaseDTO dto = build();
            dto.setTestRunId(testRunId);

            return dto;
        }
    }

    /**
     * Same pattern as getTestCaseStatus, but for the assignee. It returns null when the case has
     * no link to the source DTO's run or has no assignee.
     */
    public DataFetcher<UserDTO> getAssigneeBySource() {
        return new DataFetcher<UserDTO>() {
            @Override
            public UserDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                TestCaseDTO testCase = dataFetchingEnvironment.getSource();

                try {
                    TestCycleTestCase testCycleTestCase = testCycleTestCaseManager.getByTestRunIdAndTestCaseId(testCase.getTestRunId(), testCase.getId());
                    if(testCycleTestCase == null) return null;
                    User user = testCycleTestCase.getAssignee();
                    if(user == null) return null;
                    return new UserDTO(user);
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error fetching assignee of test case: " + testCase.getId() + " for test run: " + testCase.getTestRunId());
                }
            }
        };
    }
}
