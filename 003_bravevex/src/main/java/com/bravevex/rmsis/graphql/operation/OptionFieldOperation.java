/*
 * Spring component whose methods each return a DataFetcher that lists one kind of option value as
 * OptionFieldDTOs. The kinds are priorities, criticalities, feasibilities, technical risks,
 * planned and unplanned requirement statuses, release statuses, and test case and test step
 * statuses. Each fetcher ignores its DataFetchingEnvironment and calls the matching manager. It
 * wraps every returned model object in a new OptionFieldDTO, in the manager's order. None of the
 * fetchers reads a projectId or other argument, so every caller gets the same lists no matter the
 * project.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Criticality;
import com.bravevex.rmsis.model.Feasibility;
import com.bravevex.rmsis.model.Priority;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.TechnicalRisk;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseStatusManager;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OptionFieldOperation {
    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    InputValidators validators;

    @Autowired
    PriorityManager priorityManager;

    @Autowired
    CriticalityManager criticalityManager;

    @Autowired
    FeasibilityManager feasibilityManager;

    @Autowired
    TechnicalRiskManager technicalRiskManager;

    @Autowired
    RequirementStatusManager requirementStatusManager;

    @Autowired
    ReleaseStatusManager releaseStatusManager;

    @Autowired
    TestCaseStatusManager testCaseStatusManager;

    @Autowired
    TestCaseCategoryManager testCaseCategoryManager;

    @Autowired
    EntityLinkManager entityLinkManager;

    /**
     * Each call of get builds a fresh list, so no list is shared between requests or with the
     * manager.
     */
    public DataFetcher<List<OptionFieldDTO>> getPriorities() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // One DTO is made per priority, in the order getAll returns them; an empty manager
                // result gives an empty list.
                for (Priority priority : priorityManager.getAll()) {
                    list.add(new OptionFieldDTO(priority));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getCriticalities() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Same pattern as priorities: every criticality from getAll becomes one
                // OptionFieldDTO.
                for (Criticality field : criticalityManager.getAll()) {
                    list.add(new OptionFieldDTO(field));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getFeasibilities() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();

                // Every feasibility from getAll becomes one OptionFieldDTO, with no filtering.
                for (Feasibility feasibility : feasibilityManager.getAll()) {
                    list.add(new OptionFieldDTO(feasibility));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getTechnicalRisks() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Every technical risk from getAll becomes one OptionFieldDTO, with no filtering.
                for (TechnicalRisk technicalRisk : technicalRiskManager.getAll()) {
                    list.add(new OptionFieldDTO(technicalRisk));
                }
                return list;
            }
        };
    }

    /**
     * Requirement statuses are split by a boolean flag; this fetcher passes true, and the
     * unplanned fetcher below passes false to the same manager method.
     */
    public DataFetcher<List<OptionFieldDTO>> getPlannedRequirementStatuses() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Only the statuses the manager returns for true are included; this fetcher does
                // no further filtering.
                for (RequirementStatus requirementStatus : requirementStatusManager.getRequirementStatusList(true)) {
                    list.add(new OptionFieldDTO(requirementStatus));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getUnplannedRequirementStatuses() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Passing false selects the unplanned list from the same method used above.
                for (RequirementStatus requirementStatus : requirementStatusManager.getRequirementStatusList(false)) {
                    list.add(new OptionFieldDTO(requirementStatus));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getReleaseStatuses() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Every release status from getAll becomes one OptionFieldDTO.
                for (ReleaseStatus releaseStatus : releaseStatusManager.getAll()) {
                    list.add(new OptionFieldDTO(releaseStatus));
                }
                return list;
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getTestCaseStatuses() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // Every test case status from getAll becomes one OptionFieldDTO.
                for (TestCaseStatus testCaseStatus : testCaseStatusManager.getAll()) {
                    list.add(new OptionFieldDTO(testCaseStatus));
                }
                return list;
            }
        };
    }

    /**
     * Test step statuses come from the same testCaseStatusManager.getAll() call as test case
     * statuses, so both fetchers return the same values in the same order.
     */
    public DataFetcher<List<OptionFieldDTO>> getTestStepStatuses() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                for (TestCaseStatus testCaseStatus : testCaseStatusManager.getAll()) {
                    list.add(new OptionFieldDTO(testCaseStatus));
                }
                return list;
            }
        };
    }

}
