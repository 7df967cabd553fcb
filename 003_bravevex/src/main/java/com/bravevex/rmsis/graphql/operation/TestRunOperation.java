/*
 * Serves GraphQL queries and mutations for test runs, which are stored as TestCycle entities. It
 * handles listing by project, fetching one, creating, updating, deleting and copying. Each fetcher
 * validates the ids it receives and, for an existing run, derives the owning project from the run.
 * It then checks string-named project permissions before calling the managers. Create and update
 * share createOrUpdate, copying goes through copyTestRun, and every returned run is mapped to a
 * TestRunDTO by the inner TestRunBuilder with its dates rendered as text.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.TestRunDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.utils.DataUtils;
import com.bravevex.webapp.controller.TestRunController;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TestRunOperation {
    private final Log log = LogFactory.getLog(getClass());

    @Autowired private SecurityHelper security;
    @Autowired private InputValidators validators;
    @Autowired private TestCycleManager testCycleManager;
    @Autowired private RelatedValidators relatedValidators;
    @Autowired private TestCycleTestCaseManager testCycleTestCaseManager;
    /**
     * The web controller is used only for its filterQuery method, which selects test cases when a
     * copy is restricted by a named filter.
     */
    @Autowired private TestRunController testRunController;

    public DataFetcher<List<TestRunDTO>> getList() {
        return new DataFetcher<List<TestRunDTO>>() {
            @Override
            public List<TestRunDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");

                validators.validateProject(projectId);
                // Reading needs either VIEW_TEST_RUN or EDIT_TEST_RUN. A user with only edit
                // rights can still list runs.
                if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to view test run");
                }

                try {
                    List<TestCycle> testCycles = testCycleManager.getByProjectId(projectId,null);

                    List<TestRunDTO> list = new ArrayList<>();
                    for(TestCycle testCycle: testCycles) {
                        // Each TestCycle gets its own builder. The list keeps the order returned
                        // by getByProjectId.
                        list.add(new TestRunBuilder(testCycle).build());
                    }
                    return list;

                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error fetching list of test runs");
                }
            }
        };
    }

    public DataFetcher<TestRunDTO> copy() {
        return new DataFetcher<TestRunDTO>() {
            @Override
            public TestRunDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long pId = dataFetchingEnvironment.getArgument("projectId");

                // projectId is optional for a copy. When it is present it is validated here and
                // must match the source run's project, which is checked below.
                if(pId!=null){
                    validators.validateProject(pId);
                }

                Long testRunId = dataFetchingEnvironment.getArgument("testRunId");
                Boolean copyStatus = dataFetchingEnvironment.getArgument("copyStatus");
                // An omitted copyStatus argument is treated as false and passed on to
                // createMultiple.
                if(copyStatus==null){
                    copyStatus=false;
                }
                Long filterId = dataFetchingEnvironment.getArgument("filterId");

                validators.validateTestRun(testRunId);
                // The authoritative project is the one owning the source run. For example, a run
                // in project 5 copied with projectId 7 is rejected by the equals check.
                Long projectId = relatedValidators.getProjectIdByTestRunId(testRunId);

                if(pId!=null){
                    if(!projectId.equals(pId)){
                        throw new GraphQLException("Test run id: "+testRunId+" is not associated with the project id: "+pId);
                    }
                }
                NamedFilter filter = null;
                if(filterId!=null) {
                    // The named filter is validated against the run's own project and the
                    // "TEST_RUNS_TABLE" scope. This happens before the permission check, so an
                    // invalid filter fails first.
                    filter = validators.validateNamedFilter(projectId, filterId, "TEST_RUNS_TABLE");
                } 

                // Copying makes a new run, so it is gated by CREATE_TEST_RUN in the source run's
                // project.
                if (!security.hasPermission(projectId, "CREATE_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to copy test run");
                }

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("testRun");
                return copyTestRun(projectId, filterId, testRunId, copyStatus, dataMap, filter);
            }
        };
    }

    public DataFetcher<TestRunDTO> create() {
        return new DataFetcher<TestRunDTO>() {
            @Override
            public TestRunDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectId);

                if (!security.hasPermission(projectId, "CREATE_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to create test run");
                }

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("testRun");
                // A null id makes createOrUpdate take its create branch, which enforces the
                // release and name rules.
                return createOrUpdate(projectId, null, dataMap);
            }
        };
    }

    public DataFetcher<TestRunDTO> update() {
        return new DataFetcher<TestRunDTO>() {
            @Override
            public TestRunDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long id = dataFetchingEnvironment.getArgument("id");

                validators.validateTestRun(id);
                // The project is derived from the run being edited, so the EDIT_TEST_RUN check
                // applies to the run's own project.
                Long projectId = relatedValidators.getProjectIdByTestRunId(id);

                if (!security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to update test run");
                }

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("testRun");
                return createOrUpdate(projectId, id, dataMap);
            }
        };
    }

    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long id = dataFetchingEnvironment.getArgument("id");

                validators.validateTestRun(id);
                Long projectId = relatedValidators.getProjectIdByTestRunId(id);

                // Deletion is gated by CREATE_TEST_RUN, not by EDIT_TEST_RUN as update is.
                if (!security.hasPermission(projectId, "CREATE_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to delete test run");
                }

               try {
                   testCycleManager.deleteTestRun(id);
               } catch (RMsisException e) {
                   log.debug("API Error: ", e);
                   throw new GraphQLException("Error deleting test run: " + e.getMessage());
               }

               // true is returned only when deleteTestRun completes without an RMsisException.
               return true;
            }
        };
    }

    public DataFetcher<TestRunDTO> getByID() {
        return new DataFetcher<TestRunDTO>() {
            @Override
            public TestRunDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                TestCycle testCycle = validators.validateTestRun(id);
                Long projectId = relatedValidators.getProjectIdByTestRunId(id);
                if (!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
                    throw new GraphQLException("You do not have permission to view test run");
                }
                return new TestRunBuilder(testCycle).build();
            }
        };
    }
    
    /**
     * Builds the new run from the fields in dataMap. It then attaches test cases taken from the
     * source run testRunId, either all of them or those matched by the named filter.
     */
    private TestRunDTO copyTestRun(Long projectId, Long filterId, Long testRunId, Boolean copyStatus, Map<String, Object> dataMap, NamedFilter namedFilter) throws GraphQLException {

        String name = DataUtils.getString(dataMap.get("name"));
        String description = DataUtils.getString(dataMap.get("description"));
        String versionAndBuild = DataUtils.getString(dataMap.get("version"));
        String environment = DataUtils.getString(dataMap.get("environment"));
        String startDate = DataUtils.getString(dataMap.get("startDate"));
        String endDate = DataUtils.getString(dataMap.get("endDate"));
        Long linkedReleaseId = DataUtils.getLong(dataMap.get("release"));

        validators.validateRelease(linkedReleaseId, false);
        // The release is optional for a copy. When one is given it must belong to the run's
        // project, and a null release skips this check.
        if (linkedReleaseId != null && !projectId.equals(relatedValidators.getProjectIdByReleaseId(linkedReleaseId))) {
            throw new GraphQLException("Release and test run must belong to same project");
        }

        TestCycle tc;
        List<Long> tcIds = new ArrayList<>();

        try {
            tc = testCycleManager.createTestRun(projectId, name, description, versionAndBuild, environment, linkedReleaseId, startDate, endDate);
            // With a validated filter, its stored query text is converted to a map and handed to
            // the controller along with the source run id. Otherwise every test case id of the
            // source run is copied.
            if (filterId != null && namedFilter != null) {
                Map<String, List<String>> filterMap = DataUtils.convertToMap(namedFilter.getFilter().getFilterQuery());
                tcIds = testRunController.filterQuery(filterMap, tcIds, testRunId, 1);
            } else {
                tcIds = testCycleTestCaseManager.getTestCaseIdsByTestRunId(testRunId);
            }
            
            // The chosen ids are added to the new run tc. The source run id and copyStatus are
            // passed along so the manager can use the source run's data.
            testCycleTestCaseManager.createMultiple(projectId, tc, tcIds, testRunId, copyStatus);
            
        } catch (Exception e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error in operation: " + e.getMessage());
        }
        return new TestRunBuilder(tc).build();
    }

    /**
     * A null id means create and a non-null id means update. Every field is read from the testRun
     * input map through DataUtils, so absent keys come through as nulls.
     */
    private TestRunDTO createOrUpdate(Long projectId, Long id, Map<String, Object> dataMap) throws GraphQLException {

        String name = DataUtils.getString(dataMap.get("name"));
        String description = DataUtils.getString(dataMap.get("description"));
        String version = DataUtils.getString(dataMap.get("version"));
        String environment = DataUtils.getString(dataMap.get("environment"));
        String startDate = DataUtils.getString(dataMap.get("startDate"));
        String endDate = DataUtils.getString(dataMap.get("endDate"));
        Long releaseId = DataUtils.getLong(dataMap.get("release"));

        // Only creation requires a release in the same project and a non-blank name. id is then
        // set to 0L, which is what saveOrUpdateTestRun receives for a new run. For example,
        // release 12 owned by project 3 with projectId 4 is rejected.
        if(id == null) {
            if (releaseId == null) {
                throw new GraphQLException("Release ID is required to create test run");
            }
            validators.validateRelease(releaseId, false);
            Long releaseProjectId = relatedValidators.getProjectIdByReleaseId(releaseId);
            if (!projectId.equals(releaseProjectId)) {
                throw new GraphQLException("Release and test run must belong to same project");
            }
            if (name == null || name.trim().isEmpty()) {
                throw new GraphQLException("Test run name can not be empty");
            }
            id = 0L;
        }

        Long startDateTimeStamp = null;
        Long endDateTimeStamp = null;

        // Dates are parsed with DataUtils.strToDate and stored as epoch milliseconds. A missing
        // string leaves its timestamp null, and unparsable text fails with a message naming the
        // date.
        if(startDate != null) {
            try {
                Date date = DataUtils.strToDate(startDate);
                startDateTimeStamp = date.getTime();
            } catch (ParseException e) {
                throw new GraphQLException("Error parsing start date");
            }
        }

        if(endDate != null) {
            try {
                Date date = DataUtils.strToDate(endDate);
                endDateTimeStamp = date.getTime();
            } catch (ParseException e) {
                throw new GraphQLException("Error parsing end date");
            }
        }

        try {
            TestCycle testCycle = testCycleManager.saveOrUpdateTestRun(projectId, id, name, description, version, environment, startDateTimeStamp, endDateTimeStamp, releaseId);
            return new TestRunBuilder(testCycle).build();
        } catch (RMsisException | ParseException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error in operation: " + e.getMessage());
        }
    }

    /**
     * Maps a TestCycle to the GraphQL TestRunDTO. It is created fresh for every run returned by
     * any fetcher.
     */
    private class TestRunBuilder {
        private final TestCycle testCycle;

        public TestRunBuilder(TestCycle testCycle) {
            this.testCycle = testCycle;
        }

        public TestRunDTO build() {
            TestRunDTO dto = new TestRunDTO();
            dto.setId(testCycle.getId());
            dto.setName(testCycle.getName());
            dto.setDescription(testCycle.getDescription());
            dto.setVersion(testCycle.getVersionAndBuild());
            dto.setEnvironment(testCycle.getEnvironment());
            // Start and end dates use a date-only pattern, while the created and updated times
            // below also include hours, minutes and a marker.
            dto.setStartDate(DataUtils.getFormattedDate(testCycle.getStartDate(), "dd MMM yyyy"));
            dto.setEndDate(DataUtils.getFormattedDate(testCycle.getEndDate(), "dd MMM yyyy"));
            // The DTO's release id is the cycle's project release id, the same value supplied as
            // "release" on create or update.
            dto.setReleaseId(testCycle.getProjectReleaseId());
            dto.setCreatedAt(DataUtils.getFormattedDate(testCycle.getCreatedAt(), "dd MMM yyyy HH:mm a"));
            dto.setUpdatedAt(DataUtils.getFormattedDate(testCycle.getUpdatedAt(), "dd MMM yyyy HH:mm a"));
            return dto;
        }
    }
}
