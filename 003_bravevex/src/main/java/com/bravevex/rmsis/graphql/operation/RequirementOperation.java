/*
 * Exposes requirement queries and mutations as GraphQL data fetchers. Each public method returns
 * an anonymous DataFetcher that reads its arguments from the DataFetchingEnvironment, validates
 * the project, saved filter or requirement through InputValidators, checks permissions through
 * SecurityHelper or PermissionUtils, and then calls RequirementManager. Single and list results
 * are converted to RequirementDTO by the inner RequirementBuilder, which uses the injected lookup
 * managers to load any related entity that a Requirement holds only as an ID. Exceptions caught
 * around the manager calls are logged at debug level and reported to the client as a
 * GraphQLException.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.dto.UserDTO;
import com.bravevex.rmsis.graphql.helper.CustomFieldFilterProcessor;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.input.PaginationInput;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.WeightageEntity;
import com.bravevex.rmsis.model.base.NameEntity;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.utils.DataUtils;
import com.bravevex.utils.PermissionUtils;
import com.bravevex.utils.RequirementUtils;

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

/**
 * Apart from the isPlanned flag captured by some factory methods, the fetchers keep no state of
 * their own. They read the injected beans on every call, so those beans must be injected before
 * any fetcher runs.
 */
public class RequirementOperation {

    /**
     * Receives only debug-level records of the exceptions that the fetchers replace with
     * GraphQLException, so the full cause is kept in the logs while the client gets a shorter
     * message.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Used by RequirementBuilder to load the assignee or reporter when the Requirement holds only
     * their IDs.
     */
    @Autowired
    UserManager userManager;

    /**
     * Used by RequirementBuilder to load a planned requirement's hierarchy row when it is not
     * already attached.
     */
    @Autowired
    RequirementHierarchyManager requirementHierarchyManager;

    @Autowired
    private SecurityHelper security;

    @Autowired
    private InputValidators validators;

    @Autowired
    private RequirementManager requirementManager;

    @Autowired
    private ConfigManager configManager;

    /**
     * Supplies the organization ID that delete passes to the bulk delete call.
     */
    @Autowired
    private OrganizationManager organizationManager;

    /**
     * This manager and the four below are read only in RequirementBuilder. They are fallbacks for
     * when the matching entity is not attached to the Requirement and must be loaded by its ID.
     */
    @Autowired
    private PriorityManager priorityManager;

    @Autowired
    private CriticalityManager criticalityManager;

    @Autowired
    private FeasibilityManager feasibilityManager;

    @Autowired
    private TechnicalRiskManager technicalRiskManager;

    @Autowired
    private RequirementStatusManager requirementStatusManager;

    /**
     * Returns only the IDs of planned requirements that match a saved filter of the planned table,
     * not full DTOs. The project and filter are validated before the permission check. Either the
     * view or the edit permission for others' planned requirements is enough.
     */
    public DataFetcher<List<Long>> getPlannedList() {
        return new DataFetcher<List<Long>>() {
            @Override
            public List<Long> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long filterId = dataFetchingEnvironment.getArgument("filterId");

                Project project = validators.validateProject(projectId);
                NamedFilter filter = validators.validateNamedFilter(projectId, filterId, DT.PLANNED_TABLE);

                if (!security.hasPermission(projectId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT)
                        && !security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT))
                    throw new GraphQLException("You do not have permission to view list of planned requirement");

                // Parsing the stored filter query and running it share one try block. Any
                // exception from either is logged and replaced with the same generic message, and
                // the cause is not passed to the client.
                try {
                    Map<String, Object> filterMap = DataUtils.convertToMap(filter.getFilter().getFilterQuery());

                    return requirementManager.getPlannedIdsByFilterMap(project, filterMap);
                } catch (Exception e) {
                    log.debug("Error while running API", e);

                    throw new GraphQLException("Unable to retrieve filtered data");
                }
            }
        };
    }

    /**
     * Lists unplanned requirements that match a saved filter of the unplanned table, with
     * pagination read from the "pagination" argument. Either the self or the others view
     * permission is enough, and both are checked by name string rather than by a Permission
     * constant.
     */
    public DataFetcher<List<RequirementDTO>> getUnplannedList() {
        return new DataFetcher<List<RequirementDTO>>() {
            @Override
            public List<RequirementDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long filterId = dataFetchingEnvironment.getArgument("filterId");

                Project project = validators.validateProject(projectId);
                NamedFilter filter = validators.validateNamedFilter(projectId, filterId, DT.UNPLANNED_TABLE);

                PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));

                if (!security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT")
                        && !security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT"))
                    throw new GraphQLException("You do not have permission to view list of unplanned requirement");

                try {
                    Map<String, Object> filterMap = DataUtils.convertToMap(filter.getFilter().getFilterQuery());
                    // The paging values must be written into the filter map before the query runs,
                    // because the manager receives only the map.
                    paginationInput.attachToFilter(filterMap);

                    List<Requirement> requirements = requirementManager.getUnPlannedRequirementListByProject(project, filterMap, false);

                    List<RequirementDTO> list = new ArrayList<>();
                    // Each result is converted to a DTO inside the try block, so an exception from
                    // RequirementBuilder here is also reported as "Unable to retrieve filtered
                    // data".
                    for(Requirement requirement : requirements) {
                        list.add(new RequirementBuilder(requirement).build());
                    }
                    return list;
                } catch (Exception e) {
                    log.debug("Error while running API", e);

                    throw new GraphQLException("Unable to retrieve filtered data");
                }
            }
        };
    }

    /**
     * Fetches one requirement by ID. Viewing is decided by PermissionUtils for the current user
     * against that specific requirement, not by a project-wide permission.
     */
    public DataFetcher<RequirementDTO> getByID() {
        return new DataFetcher<RequirementDTO>() {
            @Override
            public RequirementDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");

                Requirement requirement = validators.validateRequirement(id);

                if (!PermissionUtils.canViewRequirement(requirement, security.getUserId(), security))
                    throw new GraphQLException("You do not have permission to view requirement with ID: " + id);

                return new RequirementBuilder(requirement).build();
            }
        };
    }

    /**
     * Creates a requirement in the given project from summary and description, planned or
     * unplanned according to the flag fixed when the fetcher is built, and returns it as a DTO.
     * Only RMsisException is caught, and its message is passed through to the client.
     */
    public DataFetcher<RequirementDTO> create(boolean isPlanned) {
        return new DataFetcher<RequirementDTO>() {
            @Override
            public RequirementDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                String summary = dataFetchingEnvironment.getArgument("summary");
                String description = dataFetchingEnvironment.getArgument("description");

                validators.validateProject(projectId);

                try {
                    Requirement requirement = requirementManager.createRequirement(projectId, summary, description, null,
                            isPlanned, 0, true);

                    return new RequirementBuilder(requirement).build();
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);

                    throw new GraphQLException("Error creating requirement: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Deletes a single requirement by wrapping its ID in a one-element list for the bulk delete
     * call. The project ID is taken from the loaded requirement, not from an argument. The fetcher
     * returns true whenever no RMsisException is thrown.
     */
    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long id = dataFetchingEnvironment.getArgument("id");

                Requirement requirement = validators.validateRequirement(id);

                try {
                    requirementManager.deleteRequirements(organizationManager.getOrganization().getId(),
                            requirement.getProjectId(), Collections.singletonList(id), false, new HashMap<>());

                    return true;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);

                    throw new GraphQLException("Error deleting requirement: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Applies the "requirement" argument map to an existing requirement and returns the updated
     * state as a DTO.
     */
    public DataFetcher<RequirementDTO> update(boolean isPlanned) {
        return new DataFetcher<RequirementDTO>() {
            @Override
            public RequirementDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");

                Requirement requirement = validators.validateRequirement(id);

                // Boolean.TRUE.equals treats a null remove flag as not removed. Removed
                // requirements are rejected before the edit permission is checked.
                if (Boolean.TRUE.equals(requirement.getRemove()))
                    throw new GraphQLException("You can not update removed requirement");

                if (!PermissionUtils.canEditRequirement(requirement, security.getUserId(), security))
                    throw new GraphQLException("You do not have permission to edit this requirement");

                Map<String, Object> dataMap = dataFetchingEnvironment.getArgument("requirement");

                try {
                    // The raw argument map is passed on unchanged, so which keys are accepted is
                    // decided inside apiUpdate.
                    Requirement updatedRequirement = requirementManager.apiUpdate(id, dataMap);

                    return new RequirementBuilder(updatedRequirement).build();
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);

                    throw new GraphQLException("Error updating requirement: " + e.getMessage());
                }

            }
        };
    }

    /**
     * Builds an ad-hoc filter map from individual query arguments instead of a saved filter. It
     * then lists planned or unplanned requirements according to the flag.
     */
    public DataFetcher<List<RequirementDTO>> getByArguments(boolean isPlanned) {
        return new DataFetcher<List<RequirementDTO>>() {
            @Override
            public List<RequirementDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Project project = validators.validateProject(projectId);

                // The flag is the first operand, so each check short-circuits unless its mode
                // applies. Planned lists need either the view or the edit permission for others'
                // requirements. Unplanned lists need either the self or the others view
                // permission.
                if (isPlanned && !security.hasPermission(projectId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT)
                        && !security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT))
                    throw new GraphQLException("You do not have permission to view planned requirements");

                if (!isPlanned && !security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT")
                        && !security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT"))
                    throw new GraphQLException("You do not have permission to view unplanned requirements");

                // A key is added only when its argument is present and non-empty, so an omitted or
                // empty argument places no constraint on that field.
                Map<String, Object> filter = new HashMap<>();

                String search = dataFetchingEnvironment.getArgument("search");
                if (search != null && !search.isEmpty()) filter.put("search", search);

                List<Long> categories = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("categories"));
                if (categories != null && !categories.isEmpty()) filter.put("categoryIds", categories);

                List<Long> priorities = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("priorities"));
                if (priorities != null && !priorities.isEmpty()) filter.put("priorityIds", priorities);

                List<Long> criticalities = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("criticalities"));
                if (criticalities != null && !criticalities.isEmpty()) filter.put("criticalityIds", criticalities);

                List<Long> feasibilities = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("feasibilities"));
                if (feasibilities != null && !feasibilities.isEmpty()) filter.put("feasibilityIds", feasibilities);

                // The requirementStatuses argument is stored under statusIds, the key name the
                // manager reads.
                List<Long> statuses = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("requirementStatuses"));
                if (statuses != null && !statuses.isEmpty()) filter.put("statusIds", statuses);

                List<Long> technicalRisks = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("technicalRisks"));
                if (technicalRisks != null && !technicalRisks.isEmpty()) filter.put("technicalRiskIds", technicalRisks);

                List<Long> watchers = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("watchers"));
                if (watchers != null && !watchers.isEmpty()) filter.put("watcherIds", watchers);

                // Reporters are stored under ownerIds, matching the requirement's owner field that
                // RequirementBuilder shows as the reporter.
                List<Long> reporters = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("reporters"));
                if (reporters != null && !reporters.isEmpty()) filter.put("ownerIds", reporters);

                List<Long> externalSources = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("externalSources"));
                if (externalSources != null && !externalSources.isEmpty()) filter.put("externalSourceIds", externalSources);

                List<Long> internalSources = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("internalSources"));
                if (internalSources != null && !internalSources.isEmpty()) filter.put("internalSourceIds", internalSources);

                // Explicit requirement IDs narrow the result to those IDs through the
                // inRequirementIds key.
                List<Long> ids = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("ids"));
                if (ids != null && !ids.isEmpty()) filter.put("inRequirementIds", ids);

                // Baseline, release, assignee and baseline-status filters apply only to planned
                // requirements. For unplanned lists these arguments are never read.
                if (isPlanned) {
                    Long baseline = dataFetchingEnvironment.getArgument("baseline");
                    if (baseline != null) filter.put("baselineId",baseline);

                    List<Long> releases = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("releases"));
                    if (releases != null && !releases.isEmpty()) filter.put("releaseIds", releases);

                    List<Long> assingees = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("assignees"));
                    if (assingees != null && !assingees.isEmpty()) filter.put("assigneeIds", assingees);

                    // Baseline statuses are converted to Integers and stored as baselineTypes,
                    // while every other list argument in this method is converted to Longs.
                    List<Integer> baselineStatuses = DataUtils.getListOfIntegers(dataFetchingEnvironment.getArgument("baselineStatuses"));
                    if (baselineStatuses != null && !baselineStatuses.isEmpty()) filter.put("baselineTypes", baselineStatuses);
                }


                List<Map<String, Object>> customFields = dataFetchingEnvironment.getArgument("customFields");

                // The custom-field argument is passed to CustomFieldFilterProcessor together with
                // the filter map, after all built-in keys have been added.
                CustomFieldFilterProcessor.process(filter, customFields);

                List<Requirement> requirementList;

                try {
                    // Planned lists come from the ordered query with no pagination. Only the
                    // unplanned branch reads the pagination argument.
                    if (isPlanned) {
                        requirementList = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
                    } else {
                        PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));
                        paginationInput.attachToFilter(filter);
                        requirementList = requirementManager.getUnPlannedRequirementListByProject(project, filter, false);
                    }
                } catch (Exception e) {
                    log.debug("API Error", e);

                    // Unlike the saved-filter list fetchers, this message includes the exception's
                    // own message.
                    throw new GraphQLException("Unable to retrieve filtered data: " + e.getMessage());
                }

                // DTO conversion runs outside the try block, so exceptions raised while building
                // DTOs are not turned into GraphQLException here.
                List<RequirementDTO> list = new ArrayList<>();
                for(Requirement requirement : requirementList) {
                    list.add(new RequirementBuilder(requirement).build());
                }
                return list;
            }
        };
    }

    /**
     * A non-static inner class, so build can use the outer instance's managers and config to
     * resolve related data. Each instance converts one Requirement.
     */
    class RequirementBuilder {
        private final Requirement requirement;

        public RequirementBuilder(Requirement requirement) {
            this.requirement = requirement;
        }

        public RequirementDTO build() {
            RequirementDTO dto = new RequirementDTO();

            dto.setId(requirement.getId());
            dto.setKey(RequirementUtils.getFullRequirementKey(requirement));
            // When the requirement summary is configured as rich text, the HTML form of the text
            // is returned as the summary. Otherwise the plain text is returned.
            if (configManager.isRequirementSummaryRte())
                dto.setSummary(requirement.getHtmlText());
            else
                dto.setSummary(requirement.getText());
            dto.setDescription(requirement.getDescription());
            // Stays true unless the requirement is a planned parent. It decides whether priority,
            // criticality, feasibility, technical risk, status, size and effort are filled in.
            boolean baseValues=true;

            // Planned-only fields. An unplanned requirement gets no external ID, hierarchy data,
            // actual effort, assignee or committed flag.
            if (requirement.getIsPlanned()) {
                dto.setExternalId(requirement.getExternalId());

                RequirementHierarchy hierarchy = requirement.getRequirementHierarchy();
                // The hierarchy is loaded by ID only when it is not attached. If neither is
                // present, parent, parentId, actual effort and assignee stay unset, and baseValues
                // stays true.
                if (hierarchy == null && requirement.getRequirementHierarchyId() != null)
                    hierarchy = requirementHierarchyManager.get(requirement.getRequirementHierarchyId());

                if (hierarchy != null) {
                    boolean isParent = !hierarchy.getIsLeaf();

                    // Leaf requirements carry actual effort and an assignee. A non-leaf node gets
                    // neither and also skips the base values below. For example, a hierarchy row
                    // with isLeaf false yields parent true and its parentId, but no priority, size
                    // or effort.
                    if (!isParent) {
                        dto.setActualEffort(requirement.getActualEffort());

                        if (requirement.getAssignee() != null)
                            dto.setAssignee(new UserDTO(requirement.getAssignee()));
                        else if (requirement.getAssigneeId() != null)
                            dto.setAssignee(new UserDTO(userManager.get(requirement.getAssigneeId())));
                    } else {
                        baseValues = false;
                    }
                    dto.setParent(isParent);
                    dto.setParentId(hierarchy.getParentId());
                }

                // The committed flag mirrors the requirement's lock state.
                dto.setCommitted(requirement.getIsLocked());
            }

            if(baseValues) {
                // Each option field uses the entity attached to the requirement if there is one.
                // Otherwise it loads the entity by ID through its manager, cast to WeightageEntity
                // for the four weighted fields and to NameEntity for the status.
                if (requirement.getPriority() == null)
                    dto.setPriority(new OptionFieldDTO((WeightageEntity) priorityManager.get(requirement.getPriorityId())));
                else
                    dto.setPriority(new OptionFieldDTO(requirement.getPriority()));

                if (requirement.getCriticality() == null)
                    dto.setCriticality(new OptionFieldDTO((WeightageEntity) criticalityManager.get(requirement.getCriticalityId())));
                else
                    dto.setCriticality(new OptionFieldDTO(requirement.getCriticality()));

                if (requirement.getFeasibility() == null)
                    dto.setFeasibility(new OptionFieldDTO((WeightageEntity) feasibilityManager.get(requirement.getFeasibilityId())));
                else
                    dto.setFeasibility(new OptionFieldDTO(requirement.getFeasibility()));

                if (requirement.getTechnicalRisk() == null)
                    dto.setTechnicalRisk(new OptionFieldDTO((WeightageEntity) technicalRiskManager.get(requirement.getTechnicalRiskId())));
                else
                    dto.setTechnicalRisk(new OptionFieldDTO(requirement.getTechnicalRisk()));

                if (requirement.getRequirementStatus() == null)
                    dto.setRequirementStatus(new OptionFieldDTO((NameEntity) requirementStatusManager.get(requirement.getRequirementStatusId())));
                else
                    dto.setRequirementStatus(new OptionFieldDTO(requirement.getRequirementStatus()));

                dto.setSize(requirement.getSize());
                dto.setEffort(requirement.getEffort());
            }

            // Unlike the option fields, the reporter is set for every requirement, planned or not,
            // parent or leaf. It uses the attached owner or loads it by ownerId.
            if (requirement.getOwner() == null)
                dto.setReporter(new UserDTO(userManager.get(requirement.getOwnerId())));
            else
                dto.setReporter(new UserDTO(requirement.getOwner()));

            // The pattern gives the day, short month name, four-digit year, 24-hour hour and
            // minute, and an AM/PM marker.
            dto.setCreatedAt(DataUtils.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy HH:mm a"));
            dto.setUpdatedAt(DataUtils.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy HH:mm a"));

            return dto;
        }
    }
}
