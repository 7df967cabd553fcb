package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.BaselineStatus;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JREmptyDataSource;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@SuppressWarnings({"rawtypes", "unchecked"})
@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {

    @Autowired
    private ProjectReleaseManager releaseManager;

    @Autowired
    private TechnicalRiskManager technicalRiskManager;

    @Autowired
    private PriorityManager priorityManager;

    @Autowired
    private CriticalityManager criticalityManager;

    @Autowired
    private FeasibilityManager feasibilityManager;

    @Autowired
    private RequirementStatusManager requirementStatusManager;

    @Autowired
    private RequirementManager requirementManager;

    @Autowired
    private CategoryManager categoryManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private BaselineManager baselineManager;

    @Autowired
    private SecurityHelper security;

    @Autowired
    private ConfigManager configManager;

    @Autowired
    private RequirementFieldManager requirementFieldManager;

    @Autowired
    private FieldTypeManager fieldTypeManager;

    @Autowired
    private FieldOptionManager fieldOptionManager;

    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    private RequirementSourceManager requirementSourceManager;

    @Autowired
    private ExportParentChildConverter exportParentChildConverter;

    private static final ModelAndView getPlannedRequirementListByProjectIdExport_aroundBody2(ServiceController controller,
            HttpServletRequest request,
            HttpSession session,
            Long projectId,
            Long baselineId,
            List baselineTypes,
            List categoryIds,
            List externalSourceIds,
            List internalSourceIds,
            List priorityIds,
            List criticalityIds,
            List feasibilityIds,
            List statusIds,
            List assigneeIds,
            List ownerIds,
            List releaseIds,
            List technicalRiskIds,
            String search,
            String storedVarName,
            JoinPoint point) {
        try {
            Map result = new HashMap();

            if (!controller.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")
                    && !controller.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
                throw new RMsisException(92, "view planned requirements");
            }

            Project project = (Project) controller.projectManager.get(projectId);

            Baseline baseline = null;
            String viewName = "----";

            FullWindowProcessor fullWindowProcessor = null;
            Map filter = new HashMap();

            Map customFieldFilter = null;

            if (storedVarName != null) {
                List requirementIds = (List) session.getAttribute(storedVarName);
                if (requirementIds == null || requirementIds.isEmpty()) {
                    throw new RMsisException(119, null);
                }
                fullWindowProcessor = controller.requirementManager.getFullWindowProcessor(project, requirementIds);
                session.removeAttribute(storedVarName);
                result.put("filterFooter", "Selected Records");
            } else {
                filter.put("search", search);
                filter.put("baselineTypes", baselineTypes);
                filter.put("categoryIds", categoryIds);
                filter.put("externalSourceIds", externalSourceIds);
                filter.put("internalSourceIds", internalSourceIds);
                filter.put("priorityIds", priorityIds);
                filter.put("criticalityIds", criticalityIds);
                filter.put("feasibilityIds", feasibilityIds);
                filter.put("statusIds", statusIds);
                filter.put("assigneeIds", assigneeIds);
                filter.put("ownerIds", ownerIds);
                filter.put("releaseIds", releaseIds);
                filter.put("technicalRiskIds", technicalRiskIds);
                customFieldFilter = Util.getCustomFieldFilter(request);
                filter.put("customFieldFilter", customFieldFilter);

                filter.put("baselineId", baselineId);
                if (baselineId == null || baselineId.equals(0L)) {
                    filter.put("latestVersions", true);
                    viewName = "Latest View";
                } else if (baselineId.equals(-1L)) {
                    filter.put("allVersions", true);
                    viewName = "All Versions";
                } else if (baselineId > 0) {
                    baseline = (Baseline) controller.baselineManager.get(baselineId);
                }
            }

            String projectName = project.getName();

            Long userId = controller.security.getUserId();

            Long orgId = (Long) session.getAttribute("organizationId");
            String fileName = projectName.replace(' ', '-') + "-planned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy");

            boolean isAssigneeFullName = controller.configManager.isDisplayAssigneeFullName();
            Map priorityHash = controller.priorityManager.getIdNameHash();
            Map criticalityHash = controller.criticalityManager.getIdNameHash();
            Map feasibilityHash = controller.feasibilityManager.getIdNameHash();

            Map requirementStatusHash = controller.requirementStatusManager.getIdNameHash(true);
            Map technicalRiskHash = controller.technicalRiskManager.getIdNameHash();
            Map userHash = controller.userManager.getIdUserMapByOrganizationId(orgId);

            Map releaseHash = controller.releaseManager.getIdNameHashByProjectId(projectId, false);
            releaseHash.put(0L, "???");

            List customFieldList = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

            Map fTypeHash = controller.fieldTypeManager.getIdNameHash();
            Map optionHash = controller.fieldOptionManager.getIdStringOptionHash();

            result.put("fileName", fileName);
            result.put("project", projectName);

            Map filterMap = new LinkedHashMap();

            if (storedVarName == null) {
                if (search != null && !search.trim().equals("")) {
                    filterMap.put("Search Text", search);
                }

                if (baseline != null) {
                    filterMap.put("Baseline", baseline.getName());
                } else {
                    filterMap.put("View", viewName);
                }

                if (categoryIds != null && !categoryIds.isEmpty()) {
                    String categoryString = Util.getValueStringByIdsAndMap(categoryIds, controller.categoryManager.getIdNameHashByIds(categoryIds));
                    filterMap.put("Category", categoryString);
                }

                if (externalSourceIds != null && !externalSourceIds.isEmpty()) {
                    String externalSourcesString = Util.getValueStringByIdsAndMap(externalSourceIds,
                            controller.requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId));
                    filterMap.put("External Sources", externalSourcesString);
                }

                if (internalSourceIds != null && !internalSourceIds.isEmpty()) {
                    String internalSourcesString = Util.getValueStringByIdsAndMap(internalSourceIds,
                            controller.userManager.getIdUsernameHashByIds(internalSourceIds));
                    filterMap.put("Internal Sources", internalSourcesString);
                }

                if (baselineTypes != null && !baselineTypes.isEmpty()) {
                    filterMap.put("Baseline Status", Util.getValueStringByIdsAndMap(baselineTypes, BaselineStatus.map));
                }

                if (priorityIds != null && !priorityIds.isEmpty()) {
                    filterMap.put("Priority", Util.getValueStringByIdsAndMap(priorityIds, priorityHash));
                }

                if (criticalityIds != null && !criticalityIds.isEmpty()) {
                    filterMap.put("Criticality", Util.getValueStringByIdsAndMap(criticalityIds, criticalityHash));
                }

                if (feasibilityIds != null && !feasibilityIds.isEmpty()) {
                    filterMap.put("Feasibility", Util.getValueStringByIdsAndMap(feasibilityIds, feasibilityHash));
                }

                if (releaseIds != null && !releaseIds.isEmpty()) {
                    filterMap.put("Release", Util.getValueStringByIdsAndMap(releaseIds, releaseHash));
                }

                if (statusIds != null && !statusIds.isEmpty()) {
                    filterMap.put("Status", Util.getValueStringByIdsAndMap(statusIds, requirementStatusHash));
                }

                if (technicalRiskIds != null && !technicalRiskIds.isEmpty()) {
                    filterMap.put("Technical Risk", Util.getValueStringByIdsAndMap(technicalRiskIds, technicalRiskHash));
                }

                if (assigneeIds != null && !assigneeIds.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Long id : (List<Long>) assigneeIds) {
                        if (id != null) {
                            if (sb.length() > 0)
                                sb.append(", ");
                            if (id == 0L) {
                                sb.append("???");
                            } else {
                                User user = (User) userHash.get(id);
                                if (user != null) {
                                    if (isAssigneeFullName) {
                                        sb.append(user.getFirstName());
                                    } else {
                                        sb.append(user.getUsername());
                                    }
                                }
                            }
                        }
                    }
                    filterMap.put("Assignee", sb.toString());
                }

                if (ownerIds != null && !ownerIds.isEmpty()) {
                    String userString = "";
                    if (ownerIds.contains(-2L)) {
                        userString = "Non RMsis User";
                        if (ownerIds.size() > 1) {
                            userString = userString + ", ";
                        }
                    }
                    userString = userString + Util.getValueStringByIdsAndMap(ownerIds, controller.userManager.getIdUsernameHashByIds(ownerIds));
                    filterMap.put("Reporter", userString);
                }

                // add custom fields search condition for filters box
                Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);

                //add filter footer
                Util.addFilterFooter(result, filterMap, null, null, null, null);

                fullWindowProcessor = controller.requirementManager.getFullWindowProcessor(project, filter);
            }

            //convert window into parent child list
            RequirementsContainer exportRequirements = controller.exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(), project);
            List requirements = exportRequirements.getRequirementList();
            List customIds = exportRequirements.getCustomIds();

            result.put("totalRecords", fullWindowProcessor.getCount());
            result.put("filterMap", filterMap);

            List reqIds = Util.getDomainIdList(requirements);
            Map reqFieldMap = controller.requirementFieldManager.getMapByEntityIds(reqIds);

            Map customFieldMap;
            Map parentHash = new HashMap();

            List reqsMap = controller.requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirements, true, true);

            TimeTracking timeTracking = controller.configManager.getTimeTracking();
            String sizeUnit = controller.configManager.getRequirementSizeUnit();
            String effortUnit = "man " + timeTracking.getRMsisEffortUnit();

            Requirement req;
            int count = reqsMap.size();
            for (int i = 0; i < count; i++) {
                Map reqMap = (Map) reqsMap.get(i);
                req = (Requirement) requirements.get(i);
                RequirementHierarchy rh = req.getRequirementHierarchy();
                parentHash.put(req.getId(), Util.getFullRequirementKey(req) + " - " + req.getText());
                customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap) reqFieldMap.get(req.getId()), customFieldList, fTypeHash, optionHash, "<br/>", true, false, false,
                        true);

                if (!rh.getIsLeaf()) {
                    reqMap.put("categories", null);
                    reqMap.put("priority", "--");
                    reqMap.put("criticality", "--");
                    reqMap.put("feasibility", "--");
                    reqMap.put("technicalRisk", "--");
                    reqMap.put("release", "--");
                    reqMap.put("requirementStatus", "--");
                    reqMap.put("assignee", "--");
                    reqMap.put("size", "--");
                    reqMap.put("estimatedEffort", "--");
                    reqMap.put("actualEffort", "--");
                } else {
                    reqMap.put("priority", priorityHash.get(req.getPriorityId()));
                    reqMap.put("criticality", criticalityHash.get(req.getCriticalityId()));
                    reqMap.put("feasibility", feasibilityHash.get(req.getFeasibilityId()));
                    reqMap.put("technicalRisk", technicalRiskHash.get(req.getTechnicalRiskId()));

                    User user = (User) userHash.get(req.getAssigneeId());
                    String assignee = null;
                    if (user != null) {
                        if (isAssigneeFullName) {
                            assignee = user.getFirstName();
                        } else {
                            assignee = user.getUsername();
                        }
                    }
                    reqMap.put("assignee", assignee);
                    reqMap.put("size", (req.getSize() == null ? null : (req.getSize() + " " + sizeUnit)));
                    reqMap.put("estimatedEffort", (req.getEffort() == null ? null : (timeTracking.getEffortValue(req.getEffort().doubleValue()) + " " + effortUnit)));
                    reqMap.put("actualEffort", (req.getActualEffort() == null ? null : (timeTracking.getEffortValue(req.getActualEffort().doubleValue()) + " " + effortUnit)));
                    Long releaseId = Util.getLong(reqMap.get("projectReleaseId"));
                    if (releaseId == null) {
                        releaseId = 0L;
                    }
                    reqMap.put("release", releaseHash.get(releaseId));
                    reqMap.put("requirementStatus", requirementStatusHash.get(req.getRequirementStatusId()));
                }

                Long parentRequirementId = rh.getParentId();
                reqMap.put("parentRequirement", parentHash.get(parentRequirementId));
                reqMap.put("parentRequirementId", parentRequirementId);
                reqMap.put("customId", customIds.get(i));
                reqMap.put("externalId", req.getExternalId());
                reqMap.put("level", rh.getLevel());
                reqMap.put("customFieldMap", Util.getViewableCustomFieldMap(customFieldMap, customFieldList, ""));
                List attachments = (List) reqMap.get("attachments");
                reqMap.put("attachments", Util.getPDFAttachmentsMap(attachments, projectId, "REQUIREMENT", (Long) reqMap.get("id"), request));
                int cnt = 0;
                if (attachments != null) {
                    cnt = attachments.size();
                }
                reqMap.put("noOfAttachment", cnt);
                reqMap.put("description", Util.wrapWithFontSize((String) reqMap.get("description")));
                reqMap.put("htmlText", Util.wrapWithFontSize((String) reqMap.get("htmlText")));
            }
            result.put("requirementList", reqsMap);

            if (request.getParameter("format") != null) {
                result.put("format", request.getParameter("format"));
            } else {
                result.put("format", "pdf");
            }
            result.put("reportDatasource", new JREmptyDataSource());
            result.put("orgName", request.getAttribute("organization"));
            return new ModelAndView("plannedRequirementsReport", result);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Builds the report only while holding the shared report lock, so that one report runs at a time.
    private static final Object getPlannedRequirementListByProjectIdExport_aroundBody3$advice(ServiceController controller,
            HttpServletRequest request,
            HttpSession session,
            Long projectId,
            Long baselineId,
            List baselineTypes,
            List categoryIds,
            List externalSourceIds,
            List internalSourceIds,
            List priorityIds,
            List criticalityIds,
            List feasibilityIds,
            List statusIds,
            List assigneeIds,
            List ownerIds,
            List releaseIds,
            List technicalRiskIds,
            String search,
            String storedVarName,
            JoinPoint thisJoinPoint,
            SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getPlannedRequirementListByProjectIdExport_aroundBody2(controller, request, session, projectId,
                        baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                        criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds,
                        search, storedVarName, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
