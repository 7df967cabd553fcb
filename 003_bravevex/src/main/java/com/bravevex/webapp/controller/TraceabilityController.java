/*
 * Serves the traceability screen: it shows requirements with their linked artifacts, test cases
 * and requirement dependencies, exports them as CSV or as a report, and imports links from
 * uploaded CSV files. Each handler first checks project permissions through SecurityHelper, or
 * through OperationManager for linking and unlinking. It then builds a filter map from request
 * parameters and hands it to manager services that page through or flatten the requirement
 * hierarchy, returning a model under "result" or a named view. The import handlers find key
 * columns by header text, resolve each row's base entity and the keys it references, then apply
 * links through linkEntities or only list the intended changes through verifyLinkEntities. The
 * only state shared across requests is the injected services and the ApplicationContext, which is
 * used to publish pre-load events.
 */
package com.bravevex.webapp.controller;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.BaselineStatus;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.helper.regex.CommaSeperatedEntityProcessor;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.TraceabilityParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.hierarchy.window.WindowProcessor;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseDependencyManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.views.CsvView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JREmptyDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TraceabilityController extends DefaultController implements ApplicationContextAware {
    /**
     * Logger used by the handlers and by Util.handleException, so failures swallowed per row or
     * per link still leave a trace.
     */
    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    private ProjectReleaseManager projectReleaseManager;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private EntityLinkManager entityLinkManager;

    @Autowired
    private RequirementManager requirementManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private ArtifactPriorityManager artifactPriorityManager;

    @Autowired
    private ProjectArtifactTypeManager projectArtifactTypeManager;

    @Autowired
    private ArtifactTypeManager artifactTypeManager;

    @Autowired
    private ArtifactStatusManager artifactStatusManager;

    @Autowired
    private UserPreferenceManager userPreferenceManager;

    @Autowired
    private TestCaseStatusManager testCaseStatusManager;

    @Autowired
    private TestCaseManager testCaseManager;

    @Autowired
    private BaselineManager baselineManager;

    @Autowired
    private FilterManager filterManager;

    @Autowired
    private NamedFilterManager namedFilterManager;

    @Autowired
    private TableColumnDisplayManager tcdManager;

    @Autowired
    private RequirementStatusManager requirementStatusManager;

    /**
     * Used only by the link and unlink handlers, which check permissions against an explicit user
     * id taken from security rather than through security.hasPermission.
     */
    @Autowired
    private OperationManager om;

    /**
     * Source of the current user id and of most permission checks; every request handler except
     * link and unlink relies on it before touching data.
     */
    @Autowired
    private SecurityHelper security;

    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    private FieldTypeManager fieldTypeManager;

    @Autowired
    private FieldOptionManager fieldOptionManager;

    @Autowired
    private TestCaseDependencyManager testCaseDependencyManager;

    @Autowired
    private ConfigManager configManager;

    @Autowired
    private TechnicalRiskManager technicalRiskManager;

    @Autowired
    private CategoryManager categoryManager;

    @Autowired
    private FeasibilityManager feasibilityManager;

    @Autowired
    private PriorityManager priorityManager;

    @Autowired
    private CriticalityManager criticalityManager;

    @Autowired
    private RequirementSourceManager requirementSourceManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private WorkflowManager workflowManager;

    /**
     * Shapes the paged hierarchy rows for the JSON table feed in getTraceabilityByProjectId; it is
     * not used by the exports.
     */
    @Autowired
    private TraceabilityParentChildConverter traceabilityParentChildConverter;

    /**
     * Flattens the full, unpaged hierarchy into a RequirementsContainer for both the CSV export
     * and the report export, keeping requirement order aligned with the custom id list.
     */
    @Autowired
    private ExportParentChildConverter exportParentChildConverter;

    @Autowired
    private RequirementUserVoteManager requirementUserVoteManager;

    @Autowired
    private RequirementFieldManager requirementFieldManager;

    @Autowired
    private JiraSync jiraSync;

    @Autowired
    private AttachmentManager attachmentManager;

    @Autowired
    private RequirementDependencyManager requirementDependencyManager;

    /**
     * Set by Spring through ApplicationContextAware and used only to publish
     * TRACEABILITY_TABLE_PRE_LOAD events; it stays null until setApplicationContext has run.
     */
    private ApplicationContext ctx;

    /**
     * Called by the Spring container when the bean is created, before any request handler can
     * publish an event.
     */
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Renders the traceability page; without a valid projectId it still renders with the project
     * lists so the user can pick a project, and with one it loads every lookup list, filter and
     * column setting the table needs.
     */
    @RequestMapping(value = "/traceability")
    public ModelAndView traceability(@RequestParam(value = "projectId", required = false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
        // Collects every model entry, and also the error details that Util.handleException writes
        // when a step fails, so the view always receives one map.
        Map result = new HashMap();

        // The organization id comes from the session, not from a request parameter, so lookups are
        // scoped to the logged-in organization.
        Long orgId = (Long)session.getAttribute("organizationId");
        Long userId = security.getUserId();

        try {

            // A null, zero or negative id skips all project-specific loading; the lists added
            // after the try block are still filled in.
            if(projectId != null && projectId>0) {
                Project project = projectManager.get(projectId);
                // Disabled projects are refused before any permission check, so the error names
                // the project instead of reporting a plain access denial.
                if(!Boolean.TRUE.equals(project.getIsEnabled())) {
                    throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
                }
                // Requires VIEW_OTHERS_PLANNED_REQUIREMENT and at least one of VIEW_TRACEABILITY
                // or MANAGE_TRACEABILITY; for example, a user with MANAGE_TRACEABILITY but without
                // VIEW_OTHERS_PLANNED_REQUIREMENT is denied.
                if (!(security.hasPermission(projectId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT) && (security.hasPermission(projectId, Permission.VIEW_TRACEABILITY) || security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY)))) {
                    throw new RMsisException(ET.ACCESS_DENIED, null);
                }

                // The pre-load event has its own try block, so a failing listener only records an
                // error in result and the rest of the page data still loads.
                try {
                    String preDesc = "traceability table pre load event";
                    Long preEventType = EventType.TRACEABILITY_TABLE_PRE_LOAD;
                    DomainEvent preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
                    ctx.publishEvent(preEvent);
                } catch (Exception ex) {
                    Util.handleException(ex, result, log);
                }

                // Records this request as the user's last visited URL in their preferences.
                Util.updateLastUrl(userPreferenceManager, userId, request);

                result.put("effortUnit", configManager.getEffortUnit());
                result.put("sizeUnit", configManager.getRequirementSizeUnit());

                result.put("projectId", projectId);
                // Util.getDomainHashMap turns each domain list into a list of maps that the view
                // can render directly.
                result.put("artifactPriorityList", Util.getDomainHashMap(artifactPriorityManager.getAllExceptDeleted()));
                result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
                result.put("releaseList", projectReleaseManager.getReleaseListByProjectId(projectId, false, null));
                result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));

                // Kept in ats because the same artifact types are reused below to add one table
                // column per type.
                List ats = artifactTypeManager.getAllArtifactsUsedInProjects();
                result.put("artifactTypeList", Util.getDomainHashMap(ats));

                result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
                result.put("technicalRiskList", technicalRiskManager.getAllOptions());
                result.put("priorityList", priorityManager.getAllOptions());
                result.put("criticalityList", criticalityManager.getAllOptions());
                result.put("feasibilityList", feasibilityManager.getAllOptions());
                result.put("requirementStatusList", requirementStatusManager.getRequirementStatusList(true));

                result.put("categoryList", categoryManager.getCategoryListByProjectId(projectId));
                result.put("baselineStatusList", BaselineStatus.getBaselineStatusList());
                result.put("completeBaselineStatusList", BaselineStatus.getCompleteBaselineStatusList());
                result.put("isAssigneeFullName", configManager.isDisplayAssigneeFullName());
                result.put("assigneeList", Util.getDomainHashMap(userManager.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT)));
                result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));

                // The internal-source filter asks for users in both ACTIVE and DELETED status, so
                // deleted users recorded as sources can still be chosen in the filter.
                Map filterISL = new HashMap();
                // Double-brace initialization: this builds an anonymous ArrayList subclass whose
                // instance initializer adds the two statuses.
                filterISL.put("in-status", new ArrayList<Integer>(){{
                    add(UserStatus.ACTIVE);
                    add(UserStatus.DELETED);
                }});

                result.put("internalSourceList", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(orgId, filterISL)));
                result.put("reporterList", Util.getDomainHashMap(userManager.getActiveUsersByProjectId(projectId)));

                // The custom field list and the field type and option hashes go to the view as
                // JSON strings rather than as objects.
                ObjectMapper mapper = new ObjectMapper();
                List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
                result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));

                result.put("fieldTypeHash", mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
                result.put("fieldIdOptionsHash", mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
                result.put("jiraLinkTypeList", jiraSync.getLinkTypes());

                // Saved filters are loaded for all seven tables of the page, but column display
                // settings only for the two tables listed in tcdTableNames.
                String[] filterTableNames = {DT.TRACEABILITY_TABLE,
                        DT.TRACEABILITY_LINKED_ARTIFACTS_TABLE,
                        DT.TRACEABILITY_LINKED_TESTCASES_TABLE,
                        DT.TRACEABILITY_LINK_NEW_ARTIFACTS_TABLE,
                        DT.TRACEABILITY_LINK_NEW_TESTCASES_TABLE,
                        DT.REQ_DEPENDENCY_TABLE,
                        "RRP_REQUIREMENT_LINKS_TABLE"};

                String[] tcdTableNames = {DT.TRACEABILITY_TABLE, DT.REQ_DEPENDENCY_TABLE};

                // The workflow mode decides both a flag for the view and whether the assignee
                // column is hidden.
                boolean isBasicWF = configManager.isBasicWorkflow(workflowManager);
                result.put("isBasicWorkflow", isBasicWF);
                result.put("isAssigneeFullName", configManager.isDisplayAssigneeFullName());

                // Maps a table name to the column ids to hide; only the main traceability table
                // gets an entry, and its list is empty unless the workflow is basic.
                Map removeColumnsMap = new HashMap();
                List removeTraceabilityColumns = new ArrayList();
                if(isBasicWF) {
                    removeTraceabilityColumns.add("REQ_ASSIGNEE");
                }

                removeColumnsMap.put(DT.TRACEABILITY_TABLE, removeTraceabilityColumns);

                Map customColumnsMap = new HashMap();
                // The main table's extra columns are the custom-field columns followed by one
                // column per artifact type; for a type named "Bug", columnName, id and label are
                // all "Bug".
                List<Map> customColumns = DT.getCustomFieldColumnsMap(customFieldList);

                for(ArtifactType at: (List<ArtifactType>)ats) {
                    Map colMap = new HashMap();
                    String colName = at.getName();
                    colMap.put("columnName", colName);
                    colMap.put("id", colName);
                    colMap.put("label", colName);
                    customColumns.add(colMap);
                }

                customColumnsMap.put(DT.TRACEABILITY_TABLE, customColumns);

                // The dependency table gets its own call instead of reusing customColumns, which
                // by now also holds the artifact-type columns.
                List<Map> dependencyCustomColumns = DT.getCustomFieldColumnsMap(customFieldList);
                customColumnsMap.put(DT.REQ_DEPENDENCY_TABLE, dependencyCustomColumns);

                // Util fills result with saved filters and column settings for the tables above,
                // applying the extra and removed columns per table.
                Util.addFiltersAndTableColumnSettings(projectId, filterTableNames, tcdTableNames, result, filterManager, namedFilterManager, tcdManager, customColumnsMap, removeColumnsMap,security, isBasicWF);

            }
        } catch(Exception ex) {
            // Any failure in the project block, including the disabled-project and access-denied
            // errors thrown above, ends up in result and the page still renders with the lists
            // below.
            Util.handleException(ex, result, log);
        }

        // These entries are added whether or not a project was selected or the project block
        // failed, so the project picker always has data.
        result.put("isRequirementSummaryRte", configManager.isRequirementSummaryRte());
        result.put("viewableProjectList", Util.getProjectViewDomainHashMap(projectManager.getProjectsByPermission(userId, orgId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, null, true)));
        result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));

        // Everything collected in result becomes a model attribute of the traceabilityTable view.
        return new ModelAndView("traceabilityTable").addAllObjects(result);
    }

    /**
     * JSON feed for one page of the traceability table. It turns the request into a filter map,
     * saves the filter for the table and pages the requirement hierarchy with the client's expand
     * and collapse state, then returns the rows with lookup lists and a permission flag.
     */
    @RequestMapping(value = "/getTraceabilityByProjectId")
    public ModelAndView getTraceabilityByProjectId(@RequestParam(value="projectId", required=true) Long projectId, HttpSession session, HttpServletRequest request,
                                                   @RequestParam(value = "priorityIds", required = false) List<Long> priorityIds,
                                                   @RequestParam(value = "criticalityIds", required = false) List<Long> criticalityIds,
                                                   @RequestParam(value = "feasibilityIds", required = false) List<Long> feasibilityIds,
                                                   @RequestParam(value = "statusIds", required = false) List<Long> statusIds,
                                                   @RequestParam(value = "baselineId", required = false) Long baselineId,
                                                   @RequestParam(value = "releaseIds", required = false) List<Long> releaseIds,
                                                   @RequestParam(value = "baselineTypes", required = false) List<Integer> baselineTypes,
                                                   @RequestParam(value = "categoryIds", required = false) List<Long> categoryIds,
                                                   @RequestParam(value = "assigneeIds", required = false) List<Long> assigneeIds,
                                                   @RequestParam(value = "technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                   @RequestParam(value = "externalSourceIds", required=false) List<Long> externalSourceIds,
                                                   @RequestParam(value = "internalSourceIds", required=false) List<Long> internalSourceIds,
                                                   @RequestParam(value = "ownerIds", required=false) List<Long> ownerIds,
                                                   @RequestParam(value="tableName", required=false) String tableName,
                                                   @RequestParam(value="search", required=false) String search,
                                                   @RequestParam(value="showLinks", required=false) Boolean showLinks,
                                                   @RequestParam(value="offset", required=true) Integer offset,
                                                   @RequestParam(value="rowPerPage", required=true) Integer rowPerPage,
                                                   @RequestParam(value="isAllExpanded", required=false) Boolean isAllExpanded,
                                                   @RequestParam(value = "expanded", required = false) Set<Long> expanded,
                                                   @RequestParam(value = "collapsed", required = false) Set<Long> collapsed,
                                                   @RequestParam(value = "pageWithId", required = false) Long pageWithId) throws Exception{
        Map result = new HashMap();

        // Only VIEW_OTHERS_PLANNED_REQUIREMENT is checked here, which is less than the page itself
        // requires.
        if(!security.hasPermission(projectId,"VIEW_OTHERS_PLANNED_REQUIREMENT")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
        Project project = projectManager.get(projectId);

        Long orgId = (Long) session.getAttribute("organizationId");

        // Parameters whose names start with "notLinkedWith-" keep their full value list under
        // their own name in the filter, and the first value of each is also collected in
        // notLinkedWith.
        Map filter = new HashMap();
        List notLinkedWith = new ArrayList();
        Enumeration params = request.getParameterNames();
        while(params.hasMoreElements()) {
            String param = (String) params.nextElement();
            if(param.startsWith("notLinkedWith-")) {
                notLinkedWith.add(request.getParameter(param));
                filter.put(param, Arrays.asList(request.getParameterValues(param)));
            }
        }

        // All filter ids are stored as given; a missing parameter is stored as a null entry rather
        // than left out.
        filter.put("baselineId", baselineId);
        filter.put("baselineTypes", baselineTypes);
        filter.put("categoryIds", categoryIds);
        filter.put("priorityIds", priorityIds);
        filter.put("criticalityIds", criticalityIds);
        filter.put("feasibilityIds", feasibilityIds);
        filter.put("statusIds", statusIds);
        filter.put("releaseIds", releaseIds);
        filter.put("assigneeIds", assigneeIds);
        filter.put("technicalRiskIds", technicalRiskIds);
        filter.put("externalSourceIds", externalSourceIds);
        filter.put("internalSourceIds", internalSourceIds);
        filter.put("ownerIds", ownerIds);

        // Custom field criteria are read straight from the request by Util.getCustomFieldFilter
        // and nested under one key.
        Map customFieldFilter = Util.getCustomFieldFilter(request);
        filter.put("customFieldFilter", customFieldFilter);
        filter.put("showLinks", Util.getBoolean(showLinks, false));

        // The filter is saved before the combined notLinkedWith list and the search text are
        // added, so the saved filter keeps the per-parameter notLinkedWith entries but not the
        // search string.
        if(tableName != null) {
            filterManager.saveFilter(projectId, tableName, filter);
        }
        if(!notLinkedWith.isEmpty()) {
            filter.put("notLinkedWith", notLinkedWith);
        }

        filter.put("search", search);

        // The window processor pages the hierarchy using offset and rowPerPage together with the
        // expand state (isAllExpanded, expanded and collapsed ids) and pageWithId.
        final WindowProcessor windowProcessor = requirementManager.getWindowProcessor(project, filter, offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);

        // Page rows are converted for the table using the requested tableName, and the total count
        // and start index come from the processor rather than from the request's offset.
        result.put("requirementList", traceabilityParentChildConverter.getData(orgId, project, tableName, windowProcessor.getPageData()));
        result.put("totalRecords", windowProcessor.getCount());
        result.put("startIndex", windowProcessor.getOffset());

        result.put("artifactPriorityList", Util.getDomainHashMap(artifactPriorityManager.getAllExceptDeleted()));
        result.put("artifactTypeList", Util.getDomainHashMap(projectArtifactTypeManager.getByProjectId(projectId)));
        result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));
        result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
        result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));

        // Lets the client show or hide link and unlink controls without another request.
        HashMap permissions = new HashMap();
        permissions.put("manage_traceability",security.hasPermission(projectId,"MANAGE_TRACEABILITY"));
        result.put("permissions",permissions);

        // Only the success path reaches this line; an exception thrown above propagates instead of
        // being stored in result.
        result.put("hasErrors", false);

        return new ModelAndView().addObject("result", result);
    }

    /**
     * CSV export of all requirements matching the same filters as the table, without paging; rows
     * come from getPlannedRequirementListMapByProjectId and are written by CsvView with the
     * configured column separator.
     */
    @SingleExec
    @RequestMapping(value = "/getTraceabilityByProjectId.csv")
    public ModelAndView getTraceabilityByProjectIdCSV(@RequestParam(value="projectId", required=true) Long projectId, HttpServletRequest request, HttpSession session,
                                           @RequestParam(value = "priorityIds", required = false) List<Long> priorityIds,
                                           @RequestParam(value = "criticalityIds", required = false) List<Long> criticalityIds,
                                           @RequestParam(value = "feasibilityIds", required = false) List<Long> feasibilityIds,
                                           @RequestParam(value = "statusIds", required = false) List<Long> statusIds,
                                           @RequestParam(value = "baselineId", required = false) Long baselineId,
                                           @RequestParam(value = "releaseIds", required = false) List<Long> releaseIds,
                                           @RequestParam(value="search", required=false) String search,
                                           @RequestParam(value="showLinks", required=false) Boolean showLinks,
                                           @RequestParam(value = "baselineTypes", required = false) List<Integer> baselineTypes,
                                           @RequestParam(value = "categoryIds", required = false) List<Long> categoryIds,
                                           @RequestParam(value = "assigneeIds", required = false) List<Long> assigneeIds,
                                           @RequestParam(value = "technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                           @RequestParam(value = "ownerIds", required=false) List<Long> ownerIds,
                                           @RequestParam(value = "externalSourceIds", required=false) List<Long> externalSourceIds,
                                           @RequestParam(value = "internalSourceIds", required=false) List<Long> internalSourceIds) throws Exception {

        Map csvViewMap = new HashMap();

        // The same single permission as the table feed; getPlannedRequirementListMapByProjectId
        // checks again with its own rule.
        if(!security.hasPermission(projectId,"VIEW_OTHERS_PLANNED_REQUIREMENT")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
        Project project = projectManager.get(projectId);

        // Spaces in the project name become hyphens, so a project called "My Project" gives
        // "My-Project-traceability-" followed by the current date in dd-MMM-yyyy form and ".csv".
        String fileName = project.getName().replace(' ', '-') + "-traceability-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

        // The filter is built like the table feed's, except that release ids go through
        // Util.exclude and nothing is saved as the table's filter.
        Map filter = new HashMap();
        List notLinkedWith = new ArrayList();
        Enumeration params = request.getParameterNames();
        while(params.hasMoreElements()) {
            String param = (String) params.nextElement();
            if(param.startsWith("notLinkedWith-")) {
                notLinkedWith.add(request.getParameter(param));
                filter.put(param, Arrays.asList(request.getParameterValues(param)));
            }
        }

        filter.put("priorityIds", priorityIds);
        filter.put("criticalityIds", criticalityIds);
        filter.put("statusIds", statusIds);
        filter.put("feasibilityIds", feasibilityIds);

        filter.put("releaseIds", Util.exclude(releaseIds, false, true));
        filter.put("baselineId", baselineId);

        filter.put("showLinks", Util.getBoolean(showLinks, false));
        filter.put("baselineTypes", baselineTypes);
        filter.put("categoryIds", categoryIds);
        filter.put("assigneeIds", assigneeIds);
        filter.put("technicalRiskIds", technicalRiskIds);
        filter.put("externalSourceIds", externalSourceIds);
        filter.put("internalSourceIds", internalSourceIds);
        filter.put("ownerIds", ownerIds);

        Map customFieldFilter = Util.getCustomFieldFilter(request);
        filter.put("customFieldFilter", customFieldFilter);

        if(!notLinkedWith.isEmpty()) {
            filter.put("notLinkedWith", notLinkedWith);
        }

        filter.put("search", search);

        // The full window processor returns every matching row instead of one page, so large
        // projects produce large exports.
        FullWindowProcessor fullWindowProcessor = requirementManager.getFullWindowProcessor(project, filter);

        // These configuration switches decide whether line breaks are stripped, whether rich text
        // markup is kept, and whether the summary column uses the rich text or the plain text.
        boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
        boolean isRetainRichTextOutputInCSV = configManager.isRetainRichTextOutputInCSV();
        boolean isSummaryRTE = configManager.isRequirementSummaryRte();
        Long orgId = (Long)session.getAttribute("organizationId");

        // The container keeps the flattened requirements and their custom ids in matching order,
        // and the row builder reads both by index.
        RequirementsContainer exportRequirements = exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(), project);
        List requirementList = exportRequirements.getRequirementList();
        List customIds = exportRequirements.getCustomIds();

        List resultRows = getPlannedRequirementListMapByProjectId(orgId, projectId, requirementList, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request);

        // CsvView takes its rows from the model entry stored under the file name.
        csvViewMap.put(fileName, resultRows);

        return new ModelAndView(new CsvView(fileName, configManager.getCSVColumnSeperatorChar()), csvViewMap);
    }

    /**
     * Builds one ordered map per requirement, where each map key becomes a CSV column header. All
     * related data is fetched in bulk by requirement id before the loop, so each row only does map
     * lookups. The rows rely on requirementList, requirements and customIds being aligned by
     * index.
     */
    @SingleExec
    public List<LinkedHashMap<String, Object>> getPlannedRequirementListMapByProjectId(Long orgId, Long projectId, List<Requirement> requirements, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List<String> customIds, HttpServletRequest request) throws RMsisException {
        // Either viewing or editing others' planned requirements is enough to export them.
        if(!(security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") || security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT"))) {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
        }

        Long userId = security.getUserId();
        List requirementIds = Util.getDomainIdList(requirements);

        // Returns one map per requirement with text, description, effort, categories, owner and id
        // fields; the loop below reads it by the same index as requirements.
        List requirementList = requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);

        //Build Release Map
        Map releaseMapping = entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(requirementIds, "REQUIREMENT", "RELEASE");
        // Baseline ids linked to each requirement, resolved to names later through baselineMap.
        Map rbMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "BASELINE", null, null);
        Map baselineMap = baselineManager.getIdNameHashByProjectId(projectId);
        // Filled as an out-parameter by both dependency calls below, so all requirement ids on
        // either side of a dependency can be loaded in one query.
        Set allDependencyIds = new HashSet();

        // rdMap maps a requirement to the ids it depends on, and drMap maps it to the ids that
        // depend on it.
        MultiValueMap rdMap = requirementManager.getRequirementDependenciesMapByRequirementIds(requirementIds, allDependencyIds);
        MultiValueMap drMap = requirementManager.getRequirementDependentsMapByRequirementIds(requirementIds, allDependencyIds);

        Map dependencyIdReqMap = new HashMap();
        // When there are no dependencies the lookup is skipped and the map stays empty, so the
        // Depends On and Dependents columns get whatever Util returns for no ids.
        if(!allDependencyIds.isEmpty()) {
            List dependencyReqs = requirementManager.get(allDependencyIds);
            for(Requirement dependency: (List<Requirement>) dependencyReqs) {
                dependencyIdReqMap.put(dependency.getId(), Util.getFullRequirementKey(dependency));
            }
        }

        // attachmentCounts is filled as a side effect of building the attachment text map, and
        // both are read per row by requirement id.
        Map attachmentCounts = new HashMap();
        Map attachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, requirementIds, "REQUIREMENT", attachmentCounts, request);

        Map externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
        Map userMap = userManager.getIdUserMapByOrganizationId(orgId);
        // Requirement-source links give external source ids, and user-source links give user ids
        // for internal sources.
        Map esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
        Map isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", null, null);
        MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(requirementIds);

        Map technicalRiskMap = technicalRiskManager.getIdNameHash();
        Map priorityMap = priorityManager.getIdNameHash();
        Map criticalityMap = criticalityManager.getIdNameHash();
        Map feasibilityMap = feasibilityManager.getIdNameHash();

        Map statusMap = requirementStatusManager.getIdNameHash(true);

        Map releaseMap = projectReleaseManager.getIdNameHashByProjectId(projectId, false);
        // Filled inside the loop as rows are built, so the Parent Requirement column resolves only
        // for parents exported earlier in the same list; for example, if the parent R1 comes
        // before child R2, R2's parent cell is R1's full key.
        Map parentRequirementMap = new HashMap();

        List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
        Map reqFieldMap = requirementFieldManager.getMapByEntityIds(requirementIds);
        Map fTypeHash = fieldTypeManager.getIdNameHash();
        Map optionHash = fieldOptionManager.getIdStringOptionHash();

        String effortUnit = configManager.getEffortUnit();
        String sizeUnit = configManager.getRequirementSizeUnit();

        Map artifactMap = artifactManager.getRequirementIdArtifactsMapByRequirementIds(requirementIds);
        Map testCaseMap = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(requirementIds);

        // resultRows holds one LinkedHashMap per requirement; insertion order fixes the column
        // order of the CSV.
        List resultRows = new ArrayList();
        int cnt = requirementList.size();

        for(int i = 0; i < cnt; i++) {
            Map rMap = (Map) requirementList.get(i);

            Requirement requirement = requirements.get(i);
            Long reqId = requirement.getId();
            RequirementHierarchy requirementHierarchy = requirement.getRequirementHierarchy();

            List artifacts = (List)artifactMap.get(reqId);
            List testCases = (List)testCaseMap.get(reqId);

            parentRequirementMap.put(requirement.getId(), Util.getFullRequirementKey(requirement));

            LinkedHashMap resultRow = new LinkedHashMap();

            // Produces display strings for the requirement's custom field values, joining multiple
            // values with ", " and applying the same line-break and rich-text settings as the
            // other text columns.
            Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap)reqFieldMap.get(reqId), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
            resultRow.put("Id", Util.getFullRequirementKey(requirement));

            // With the rich-text summary setting on, the summary column holds formatted htmlText;
            // otherwise it holds the plain text.
            if(isSummaryRTE) {
                String htmlText = Util.formatRichText(rMap.get("htmlText"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
                resultRow.put("Requirement Summary", htmlText);
            } else {
                resultRow.put("Requirement Summary", rMap.get("text"));
            }

            String description = Util.formatRichText(rMap.get("description"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
            resultRow.put("Description", description);

            // Internal sources are user names and external sources are source names, each joined
            // with ", "; ids missing from userMap or externalSourceMap add nothing.
            String isValue = "";
            String esValue = "";

            List internalSourceIds = (List)isMap.get(reqId);
            List externalSourceIds = (List)esMap.get(reqId);

            if(internalSourceIds != null) {
                int count = internalSourceIds.size();
                for(int j = 0; j < count; j++) {
                    User user = (User)userMap.get(internalSourceIds.get(j));
                    if(user != null) {
                        if(j > 0) {
                            isValue += ", ";
                        }
                        isValue += user.getUsername();
                    }
                }
            }

            if(externalSourceIds != null) {
                int count = externalSourceIds.size();
                for(int j = 0; j < count; j++) {
                    RequirementSource es = (RequirementSource)externalSourceMap.get(externalSourceIds.get(j));
                    if(es != null) {
                        if(j > 0) {
                            esValue += ", ";
                        }
                        esValue += es.getName();
                    }
                }
            }

            // Only leaf requirements carry effort, size, baselines, categories, ratings, votes,
            // release and status. Parent rows get empty strings under the same keys, so every row
            // has the same columns in the same order.
            if(requirementHierarchy.getIsLeaf()) {
                // Effort headers come from FieldName.addUnit with the label and the unit string
                // "man " plus the configured effort unit; the size header uses the size unit
                // alone.
                resultRow.put(FieldName.addUnit("Estimated Effort", "man " + effortUnit), rMap.get("estimatedEffort"));
                resultRow.put(FieldName.addUnit("Actual Effort", "man " + effortUnit), rMap.get("actualEffort"));
                resultRow.put(FieldName.addUnit("Size", sizeUnit), rMap.get("size"));
                resultRow.put("External Sources", esValue);
                resultRow.put("Internal Sources", isValue);

                List baselineIds = (List)rbMap.get(reqId);
                resultRow.put("Baselines", Util.getValueStringByIdsAndMap(baselineIds, baselineMap));

                // Category names are joined with ", " and no trailing separator; for categories A,
                // B and C the cell is "A, B, C".
                List categoriesMapList = (List)rMap.get("categories");
                String categories = "";

                int itr = categoriesMapList.size();
                for(int j = 0; j < itr; j++) {
                    categories += ((Map)categoriesMapList.get(j)).get("name");
                    if(j != categoriesMapList.size() - 1) {
                        categories += ", ";
                    }
                }

                resultRow.put("Categories", categories);
                // Each rating id from the requirement map is turned into its name through the
                // matching id-name hash.
                resultRow.put("Priority", priorityMap.get(rMap.get("priorityId")));
                resultRow.put("Criticality", criticalityMap.get(rMap.get("criticalityId")));
                resultRow.put("Feasibility", feasibilityMap.get(rMap.get("feasibilityId")));
                resultRow.put("Technical Risk", technicalRiskMap.get(rMap.get("technicalRiskId")));

                // The vote count is the number of user ids voting for this requirement, or 0 when
                // there are none.
                int noOfVotes = 0;
                if(voteMap != null) {
                    List userIds = voteMap.get(reqId);
                    if(userIds != null) {
                        noOfVotes = userIds.size();
                    }
                }

                resultRow.put("Vote", noOfVotes);
                // Two lookups: requirement id to linked release id, then release id to release
                // name.
                resultRow.put("Release Id", releaseMap.get(releaseMapping.get(reqId)));
                resultRow.put("Status", statusMap.get(rMap.get("requirementStatusId")));
            } else {
                resultRow.put(FieldName.addUnit("Estimated Effort", "man " + effortUnit), "");
                resultRow.put(FieldName.addUnit("Actual Effort", "man " + effortUnit), "");
                resultRow.put(FieldName.addUnit("Size", sizeUnit), "");
                resultRow.put("External Sources", esValue);
                resultRow.put("Internal Sources", isValue);
                resultRow.put("Baselines", "");
                resultRow.put("Categories", "");
                resultRow.put("Priority", "");
                resultRow.put("Criticality", "");
                resultRow.put("Feasibility", "");
                resultRow.put("Technical Risk", "");
                resultRow.put("Vote", "");
                resultRow.put("Release Id", "");
                resultRow.put("Status", "");
            }

            List dependencyIds = rdMap.get(reqId);
            List dependentIds = drMap.get(reqId);

            // Uses the map filled by earlier iterations, so a parent that comes later in the list,
            // or one outside the export, leaves this cell null.
            resultRow.put("Parent Requirement", parentRequirementMap.get(requirementHierarchy.getParentId()));

            // Parent requirements have no assignee columns filled; for leaves both columns stay
            // empty strings when there is no assignee id or the user is not in userMap.
            if(!requirementHierarchy.getIsLeaf()) {
                resultRow.put("Assignee", "");
                resultRow.put("Assignee Full Name", "");
            } else {
                String assignee = "";
                String assigneeFullName = "";

                if(requirement.getAssigneeId() != null) {
                    User user = (User)userMap.get(requirement.getAssigneeId());

                    if(user != null) {
                        assignee = user.getUsername();
                        assigneeFullName = user.getFirstName();
                    }
                }

                resultRow.put("Assignee", assignee);
                resultRow.put("Assignee Full Name", assigneeFullName);
            }

            resultRow.put("Reporter", rMap.get("owner"));
            // Both attachment columns come from the bulk call above, keyed by requirement id.
            resultRow.put("Number Of Attachments", attachmentCounts.get(reqId));
            resultRow.put("Attachments", attachmentCSVMap.get(reqId));
            resultRow.put("Created On", Util.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy hh:mm a"));
            resultRow.put("Updated On", Util.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy hh:mm a"));
            // Custom id from the export container, taken by the same index as the requirement.
            resultRow.put("Custom Id", customIds.get(i));

            // One column per enabled custom field, in customFieldList order, headed by the field
            // name with its unit.
            for(CustomField cf: (List<CustomField>)customFieldList) {
                resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
            }

            resultRow.put("External Id", requirement.getExternalId());

            // Test case keys are joined with ", " and no leading separator; for T1 and T2 the cell
            // is "T1, T2".
            StringBuilder testCasesBuilder = new StringBuilder("");
            int tcsSize = testCases.size();

            for(int j = 0; j < tcsSize; j++) {
                String key = Util.getFullTestCaseKey((TestCase)testCases.get(j));
                if(j != 0) {
                   testCasesBuilder.append(", ");
                }
                testCasesBuilder.append(key);
            }

            // Dependency ids on both sides are turned into full requirement keys through the map
            // built from allDependencyIds.
            resultRow.put("Depends On", Util.getValueStringByIdsAndMap(dependencyIds, dependencyIdReqMap));
            resultRow.put("Dependents", Util.getValueStringByIdsAndMap(dependentIds, dependencyIdReqMap));
            resultRow.put("Test Cases", testCasesBuilder.toString());

            // Creates one empty builder per artifact type used in any project, keyed by type name,
            // so every row has a column for every type even when it has no artifacts of that type.
            List artifactTypes = artifactTypeManager.getAllArtifactsUsedInProjects();
            Map artifactTypeMap = new HashMap();
            LinkedHashMap artifactTypeBuilders = new LinkedHashMap();

            for(ArtifactType artifactType: (List<ArtifactType>)artifactTypes) {
                artifactTypeMap.put(artifactType.getId(), artifactType.getName());
                artifactTypeBuilders.put(artifactType.getName(), new StringBuilder(""));
            }

            // The first artifact of a type is appended without a separator and later ones after ",
            // ", so two artifacts K-1 and K-2 of one type give "K-1, K-2"; artifacts whose type id
            // is not in the map are left out.
            List usedArtifactTypes = new ArrayList();
            for(Artifact artifact: (List<Artifact>)artifacts) {
                Long typeId = artifact.getArtifactTypeId();
                String typeName = (String)artifactTypeMap.get(typeId);
                if(typeName != null) {
                    if(usedArtifactTypes.contains(typeId)) {
                        ((StringBuilder)artifactTypeBuilders.get(typeName)).append(", ");
                    } else {
                        usedArtifactTypes.add(typeId);
                    }

                    ((StringBuilder)artifactTypeBuilders.get(typeName)).append(artifact.getArtifactKey());
                }
            }

            // Copies each type's joined keys into the row in the builder map's insertion order.
            for(Map.Entry entry: (Set<Map.Entry>)artifactTypeBuilders.entrySet()) {
                resultRow.put((String)entry.getKey(), ((StringBuilder)entry.getValue()).toString());
            }

            resultRows.add(resultRow);
        }

        return resultRows;
    }

    /**
     * JSON page of artifacts linked to one planned requirement, filtered by type, status, priority
     * and search text; the page size is saved as the table's filter.
     */
    @RequestMapping(value = "/getArtifactsByRequirementId")
    public ModelAndView getArtifactsByRequirementId(HttpServletRequest request,
                                                    @RequestParam(value = "projectId", required = true) Long projectId,
                                                    @RequestParam(value="tableName", required=false) String tableName,
                                                    @RequestParam(value = "requirementId", required = true) Long reqId,
                                                    @RequestParam(value = "startIndex", required = false) Integer startIndex,
                                                    @RequestParam(value = "results", required = false) Integer maxResults,
                                                    @RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
                                                    @RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
                                                    @RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds,
                                                    @RequestParam(value = "search", required = false) String search) throws Exception {

        Map result = new HashMap();

        // Permission is checked against the requirement's own project, not the projectId
        // parameter; projectId is only used to save the filter.
        Requirement req = requirementManager.get(reqId);

        if (!(security.hasPermission(req.getProjectId(), "VIEW_TRACEABILITY")||security.hasPermission(req.getProjectId(), "MANAGE_TRACEABILITY"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        // Only planned requirements have traceability; unplanned ones are refused.
        if (!req.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();

        filter.put("artifactTypeIds", artifactTypeIds);
        filter.put("artifactStatusIds", artifactStatusIds);
        filter.put("artifactPriorityIds", artifactPriorityIds);
        filter.put("search", search);

        // The total is counted before paging keys are added, so it covers every matching artifact
        // rather than one page.
        result.put("totalRecords", requirementManager.getArtifactCountByRequirementId(req.getId(), filter));

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
        // Only maxResults is saved, so the table remembers its page size but not its other
        // criteria.
        saveFilterMap.put("maxResults", maxResults);

        Util.addSortingOptions(request, filter);

        // Saves under the given projectId and tableName, and runs even when tableName was not
        // sent.
        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List artifactList = requirementManager.getArtifactsByRequirementId(req.getId(), filter);
        List artifacts = Util.getDomainHashMap(artifactList);
        // The assignee entry is removed from every artifact map before it is returned.
        for (Map artifact : (List<Map>) artifacts) {
            artifact.remove("assignee");
        }

        result.put("artifactList", artifacts);

        return new ModelAndView().addObject("result", result);

    }

    /**
     * JSON page of the project's artifacts that could still be linked to a requirement, excluding
     * those already linked to it; it needs MANAGE_TRACEABILITY on the requirement's project.
     */
    @RequestMapping(value = "/getArtifactsByProjectIdExcludingRequirementId")
    public ModelAndView getArtifactsByProjectIdExcludingRequirementId(HttpServletRequest request,
                                                                      @RequestParam(value = "projectId", required = true) Long projectId,
                                                                      @RequestParam(value = "requirementId", required = true) Long reqId,
                                                                      @RequestParam(value="tableName", required=false) String tableName,
                                                                      @RequestParam(value = "startIndex", required = false) Integer startIndex,
                                                                      @RequestParam(value = "results", required = false) Integer maxResults,
                                                                      @RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
                                                                      @RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
                                                                      @RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds,
                                                                      @RequestParam(value = "search", required = false) String search,
                                                                      @RequestParam(value = "specialFilter", required = false) String specialFilter,
                                                                      @RequestParam(value = "reload", required = false) Boolean reload) throws Exception {

        Map result = new HashMap();

        Requirement req = requirementManager.get(reqId);

        if (!security.hasPermission(req.getProjectId(), "MANAGE_TRACEABILITY")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (!req.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        // With reload=true the same pre-load event as the page load is published first; a failure
        // is recorded in result and the listing continues.
        if (null != reload && reload) {
            try {
                String preDesc = "traceability table pre load event";
                Long preEventType = EventType.TRACEABILITY_TABLE_PRE_LOAD;
                DomainEvent preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
                ctx.publishEvent(preEvent);
            } catch (Exception ex) {
                Util.handleException(ex, result, log);
            }
        }

        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();

        // The special filter value "ISOLATED" adds the untracked flag; any other value is ignored.
        if (null != specialFilter && specialFilter.equals("ISOLATED")) {
            filter.put("untracked", true);
        }

        filter.put("artifactTypeIds", artifactTypeIds);
        filter.put("artifactStatusIds", artifactStatusIds);
        filter.put("artifactPriorityIds", artifactPriorityIds);
        filter.put("search", search);

        // Counted before sorting and paging keys are added, so the total covers every matching
        // artifact.
        result.put("totalRecords", artifactManager.getArtifactsCountByProjectIdExcludingRequirementId(projectId, req.getId(), filter));

        Util.addSortingOptions(request, filter);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
        saveFilterMap.put("maxResults", maxResults);

        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List artifactList = artifactManager.getArtifactsByProjectIdExcludingRequirementId(projectId, req.getId(), filter);
        List artifacts = Util.getDomainHashMap(artifactList);
        for (Map artifact : (List<Map>) artifacts) {
            artifact.remove("assignee");
        }

        result.put("artifactList", artifacts);

        return new ModelAndView().addObject("result", result);

    }

    /**
     * Builds the data for the traceabilityReport view: the filters in use as readable text for the
     * report footer, and per requirement its artifacts, test cases and dependencies flattened into
     * one list. The format parameter is passed through to the view.
     */
    @SingleExec
    @RequestMapping(value = "/getTraceabilityByProjectIdExport")
    public ModelAndView getTraceabilityByProjectIdExport(@RequestParam(value = "projectId", required = true) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session,
                                                         @RequestParam(value = "baselineId", required = false) Long baselineId,
                                                         @RequestParam(value = "priorityIds", required = false) List<Long> priorityIds,
                                                         @RequestParam(value = "criticalityIds", required = false) List<Long> criticalityIds,
                                                         @RequestParam(value = "feasibilityIds", required = false) List<Long> feasibilityIds,
                                                         @RequestParam(value = "statusIds", required = false) List<Long> statusIds,
                                                         @RequestParam(value = "releaseIds", required = false) List<Long> releaseIds,
                                                         @RequestParam(value = "search", required = false) String search,
                                                         @RequestParam(value = "baselineTypes", required = false) List<Integer> baselineTypes,
                                                         @RequestParam(value = "categoryIds", required = false) List<Long> categoryIds,
                                                         @RequestParam(value = "assigneeIds", required = false) List<Long> assigneeIds,
                                                         @RequestParam(value = "ownerIds", required = false) List<Long> ownerIds,
                                                         @RequestParam(value = "technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                         @RequestParam(value = "externalSourceIds", required=false) List<Long> externalSourceIds,
                                                         @RequestParam(value = "internalSourceIds", required=false) List<Long> internalSourceIds,
                                                         @RequestParam(value = "format", required = true) String format) throws Exception {

        Map result = new HashMap();

        // Either view or manage traceability permission is enough for the report.
        if (!(security.hasPermission(projectId, "VIEW_TRACEABILITY") || security.hasPermission(projectId, "MANAGE_TRACEABILITY"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (projectId == null || projectId <= 0) {
            throw new RMsisException(ET.INVALID_ENTITY, "project id");
        }

        Project project = projectManager.get(projectId);
        String projectName = project.getName();
        result.put("project", projectName);

        // Same naming as the CSV export but without an extension, since the file type depends on
        // the report format.
        String fileName = projectName.replace(' ', '-') + "-traceability-" + Util.getCurrentDate("dd-MMM-yyyy");

        result.put("fileName", fileName);

        Map filter = new HashMap();
        // A LinkedHashMap, so footer entries appear in the order they are added below.
        Map filterMap = new LinkedHashMap();

        List notLinkedWith = new ArrayList();
        Enumeration params = request.getParameterNames();
        List artifactTypeIds = new ArrayList();
        // Lookup hashes turn type and status ids into names inside the report rows.
        Map artifactStatusHash = artifactStatusManager.getIdNameHash();
        Map artifactTypeHash = artifactTypeManager.getIdNameHash();
        Map statusHash = requirementStatusManager.getIdNameHash(true);
        while(params.hasMoreElements()) {
            String param = (String) params.nextElement();
            if(param.startsWith("notLinkedWith-")) {
                notLinkedWith.add(request.getParameter(param));
                filter.put(param, Arrays.asList(request.getParameterValues(param)));
            }

            // "notLinkedWith-ARTIFACT-" is 23 characters long, so substring(23) yields the
            // artifact type id; for example "notLinkedWith-ARTIFACT-7" gives 7. Such parameters
            // also match the general check above.
            if(param.startsWith("notLinkedWith-ARTIFACT-")) {
                artifactTypeIds.add(Util.getLong(param.substring(23)));
            }
        }

        if(!notLinkedWith.isEmpty()) {
            filter.put("notLinkedWith", notLinkedWith);
        }

        filter.put("baselineId", baselineId);

        // The parameter is reassigned, so the filter and the Release footer line both use the
        // processed list.
        releaseIds = Util.exclude(releaseIds, false, true);
        filter.put("releaseIds", releaseIds);

        filter.put("search", search);
        filter.put("statusIds", statusIds);
        filter.put("priorityIds", priorityIds);
        filter.put("criticalityIds", criticalityIds);
        filter.put("feasibilityIds", feasibilityIds);
        filter.put("technicalRiskIds", technicalRiskIds);

        filter.put("baselineTypes", baselineTypes);
        filter.put("categoryIds", categoryIds);
        filter.put("externalSourceIds", externalSourceIds);
        filter.put("internalSourceIds", internalSourceIds);
        filter.put("assigneeIds", assigneeIds);
        filter.put("ownerIds", ownerIds);

        Map customFieldFilter = Util.getCustomFieldFilter(request);
        filter.put("customFieldFilter", customFieldFilter);

        FullWindowProcessor fullWindowProcessor = requirementManager.getFullWindowProcessor(project, filter);

        RequirementsContainer exportRequirements = exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(), project);
        List requirements = exportRequirements.getRequirementList();
        List customIds = exportRequirements.getCustomIds();

        Map requirementStatusHash = requirementStatusManager.getIdNameHash(false);
        Map priorityHash = priorityManager.getIdNameHash();
        Map criticalityHash = criticalityManager.getIdNameHash();
        Map feasibilityHash = feasibilityManager.getIdNameHash();
        Map technicalRiskHash = technicalRiskManager.getIdNameHash();
        Long orgId = (Long) session.getAttribute("organizationId");

        boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
        Map userHash = userManager.getIdUserMapByOrganizationId(orgId);
        Map releaseHash = (Map) projectReleaseManager.getIdNameHashByProjectId(projectId, false);
        // Release id 0 is shown as "???" in the footer's Release line.
        releaseHash.put(0L, "???");

        List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
        Map fTypeHash = fieldTypeManager.getIdNameHash();
        Map optionHash = fieldOptionManager.getIdStringOptionHash();


        List requirementMapList = new ArrayList();
        // Artifact URLs are the session's base URL plus "/browse/" plus the artifact key.
        String jiraBaseURL = session.getAttribute("jiraBaseUrl") + "/browse/";

        result.put("filterMap", filterMap);

        // A null or 0 baseline id means "Latest View", a positive id shows that baseline's name,
        // and a negative id means "All Versions".
        if (null != baselineId && !baselineId.equals(0L)) {
            if (baselineId > 0) {
                Baseline baseline = baselineManager.get(baselineId);
                filterMap.put("Baseline", baseline.getName());
            } else {
                filterMap.put("View", "All Versions");
            }
        } else {
            filterMap.put("View", "Latest View");
        }

        // Each footer line is added only when its filter has values, and turns ids into names with
        // the matching lookup.
        if (null != categoryIds && !categoryIds.isEmpty()) {
            String categoryString = Util.getValueStringByIdsAndMap(categoryIds, categoryManager.getIdNameHashByIds(categoryIds));
            filterMap.put("Category", categoryString);
        }

        if (null != externalSourceIds && !externalSourceIds.isEmpty()) {
            String externalSourcesString = Util.getValueStringByIdsAndMap(externalSourceIds, requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId));
            filterMap.put("External Sources", externalSourcesString);
        }
        if (null != internalSourceIds && !internalSourceIds.isEmpty()) {
            String internalSourcesString = Util.getValueStringByIdsAndMap(internalSourceIds, userManager.getIdUsernameHashByIds(internalSourceIds));
            filterMap.put("Internal Sources", internalSourcesString);
        }

        if (null != baselineTypes && !baselineTypes.isEmpty()) {
            filterMap.put("Baseline Status", Util.getValueStringByIdsAndMap(baselineTypes, BaselineStatus.map));
        }

        if (null != priorityIds && !priorityIds.isEmpty()) {
            filterMap.put("Priority", Util.getValueStringByIdsAndMap(priorityIds, priorityHash));
        }

        if (null != criticalityIds && !criticalityIds.isEmpty()) {
            filterMap.put("Criticality", Util.getValueStringByIdsAndMap(criticalityIds, criticalityHash));
        }

        if (null != feasibilityIds && !feasibilityIds.isEmpty()) {
            filterMap.put("Feasibility", Util.getValueStringByIdsAndMap(feasibilityIds, feasibilityHash));
        }

        if (null != technicalRiskIds && !technicalRiskIds.isEmpty()) {
            filterMap.put("Technical Risk", Util.getValueStringByIdsAndMap(technicalRiskIds, technicalRiskHash));
        }

        if (null != statusIds && !statusIds.isEmpty()) {
            String statusString = Util.getValueStringByIdsAndMap(statusIds, requirementStatusHash);
            filterMap.put("Status", statusString);
        }

        if (null != releaseIds && !releaseIds.isEmpty()) {
            filterMap.put("Release", Util.getValueStringByIdsAndMap(releaseIds, releaseHash));
        }

        if (null != search && !search.trim().equals("")) {
            filterMap.put("Search Text", search);
        }

        // Assignee names are joined with ", "; id 0 shows as "???", null ids and unknown users are
        // skipped, and the full-name setting decides between first name and user name.
        if (null != assigneeIds && !assigneeIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for(Long id: assigneeIds) {
                if(id != null) {
                    if(sb.length() > 0) {
                        sb.append(", ");
                    }
                    if(id == 0) {
                        sb.append("???");
                    } else {
                        User user = (User)userHash.get(id);
                        if(user != null) {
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

        // The non-user reporter label comes first, followed by the names of the remaining ids; for
        // owner ids [-2, 5] the line reads "Non RMsis User, " plus user 5's name.
        if (null != ownerIds && !ownerIds.isEmpty()) {
            String userString = "";

            // -2 stands for a reporter who is not an RMsis user
            if(ownerIds.contains(-2L)) {
                userString = "Non RMsis User";
                if(ownerIds.size() > 1) {
                    userString += ", ";
                }
            }

            userString += Util.getValueStringByIdsAndMap(ownerIds, userManager.getIdUsernameHashByIds(ownerIds));

            filterMap.put("Reporter", userString);
        }

        Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);

        // "TestCase" comes first when test cases were excluded, followed by the excluded artifact
        // type names; with TESTCASE and type 7 named "Bug" excluded, the line reads "TestCase,
        // Bug".
        if(!notLinkedWith.isEmpty()) {
            String notLinkedWithStr = "";
            if(notLinkedWith.contains("TESTCASE")) {
                notLinkedWithStr += "TestCase";
                if(notLinkedWith.size() > 1) {
                    notLinkedWithStr += ", ";
                }
            }

            notLinkedWithStr += Util.getValueStringByIdsAndMap(artifactTypeIds, artifactTypeHash);

            filterMap.put("Not Linked With", notLinkedWithStr);
        }

        // Util adds the collected filter lines to result as the report footer.
        Util.addFilterFooter(result, filterMap, null, null, null, null);

        List reqIds = Util.getDomainIdList(requirements);

        // With no matching requirements every per-requirement lookup is skipped and the report
        // gets an empty requirement list.
        if(!reqIds.isEmpty()) {

            Map aMap = artifactManager.getRequirementIdArtifactsMapByRequirementIds(reqIds);
            Map tMap = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(reqIds);
            Set allDependencyIds = new HashSet();

            // Unlike the CSV export, this map holds whole Requirement objects, because the report
            // needs each dependency's text and status as well as its key.
            Map dependencyIdReqMap = new HashMap();

            MultiValueMap rdMap = requirementManager.getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds);

            Map customFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
            MultiValueMap drMap = requirementManager.getRequirementDependentsMapByRequirementIds(reqIds, allDependencyIds);

            if(!allDependencyIds.isEmpty()) {
                List dependencyReqs = requirementManager.get(allDependencyIds);
                for(Requirement dependency: (List<Requirement>) dependencyReqs) {
                    dependencyIdReqMap.put(dependency.getId(), dependency);
                }
            }

            // Each requirement becomes one map, with its artifacts, test cases and dependencies
            // flattened into a single "artifacts" list.
            for (Requirement req: (List<Requirement>)requirements) {
                RequirementHierarchy rh = req.getRequirementHierarchy();
                Map reqMap = new HashMap();

                reqMap.put("id", req.getId());
                reqMap.put("fullRequirementKey", Util.getFullRequirementKey(req));
                reqMap.put("text", req.getText());
                reqMap.put("htmlText", Util.wrapWithFontSize(req.getHtmlText()));
                reqMap.put("description", req.getDescription());
                reqMap.put("level", rh.getLevel());

                List artifacts = (List)aMap.get(req.getId());
                // Artifacts are grouped by type id; each group's size becomes a count entry, and
                // the groups are then appended to one list.
                Map artifactTypeMap = new HashMap();
                for(Artifact artifact: (List<Artifact>) artifacts) {
                    if(artifactTypeMap.get(artifact.getArtifactTypeId()) == null) {
                        artifactTypeMap.put(artifact.getArtifactTypeId(), new ArrayList());
                    }

                    Map artifactMap = new HashMap();
                    artifactMap.put("artifactKey", artifact.getArtifactKey());
                    artifactMap.put("artifactUrl", jiraBaseURL + artifact.getArtifactKey());
                    artifactMap.put("summary", artifact.getSummary());
                    artifactMap.put("artifactType", artifactTypeHash.get(artifact.getArtifactTypeId()));
                    artifactMap.put("artifactStatus", artifactStatusHash.get(artifact.getArtifactStatusId()));

                    List artifactTypeList = (List)artifactTypeMap.get(artifact.getArtifactTypeId());

                    artifactTypeList.add(artifactMap);
                }

                List artifactMapList = new ArrayList();
                // Groups come out in HashMap order, so the order of artifact types in the list is
                // not fixed.
                for(Map.Entry pairs: (Set<Map.Entry>)artifactTypeMap.entrySet()) {
                  Long key = (Long)pairs.getKey();
                  List value = (List)pairs.getValue();
                  if(key != null && value != null) {
                     // The count key is "noOf" plus the type name with spaces removed plus "s";
                     // three artifacts of type "User Story" give noOfUserStorys = 3.
                     reqMap.put("noOf" + ((String)artifactTypeHash.get(key)).replace(" ",  "") + "s", value.size());
                     artifactMapList.addAll(value);
                  }
                }

                // Test cases are listed with the type "Test Case" and no status entry.
                List testcases = (List)tMap.get(req.getId());
                for(TestCase tc: (List<TestCase>)testcases) {
                    Map testCaseMap = new HashMap();

                    testCaseMap.put("artifactKey", tc.getKey());
                    testCaseMap.put("summary", tc.getSummary());
                    testCaseMap.put("artifactType", "Test Case");

                    artifactMapList.add(testCaseMap);
                }

                // Requirements this one depends on are listed as "Depends On" and requirements
                // depending on it as "Dependent", each with its status name from statusHash.
                List dependencyIds = rdMap.get(req.getId());

                if(dependencyIds != null) {
                    for(Long dependencyId: (List<Long>)dependencyIds) {
                        Requirement dependency = (Requirement)dependencyIdReqMap.get(dependencyId);

                        Map dependencyMap = new HashMap();
                        dependencyMap.put("artifactKey", Util.getFullRequirementKey(dependency));
                        dependencyMap.put("summary", dependency.getText());
                        dependencyMap.put("artifactType", "Depends On");
                        dependencyMap.put("artifactStatus", statusHash.get(dependency.getRequirementStatusId()));

                        artifactMapList.add(dependencyMap);
                    }
                }

                List dependentIds = drMap.get(req.getId());
                if(dependentIds != null) {
                    for(Long dependentId: (List<Long>)dependentIds) {
                        Requirement dependent = (Requirement)dependencyIdReqMap.get(dependentId);

                        Map dependentMap = new HashMap();
                        dependentMap.put("artifactKey", Util.getFullRequirementKey(dependent));
                        dependentMap.put("summary", dependent.getText());
                        dependentMap.put("artifactType", "Dependent");
                        dependentMap.put("artifactStatus", statusHash.get(dependent.getRequirementStatusId()));

                        artifactMapList.add(dependentMap);
                    }
                }

                reqMap.put("artifacts", artifactMapList);

                reqMap.put("attachments", Util.getPDFAttachmentsMap((List)reqMap.get("attachments"), projectId, "REQUIREMENT", (Long)reqMap.get("id"), request));

                requirementMapList.add(reqMap);
            }
        }

        result.put("requirementList", requirementMapList);
        if (null != format) {
            result.put("format", format);
        } else {
            result.put("format", "pdf");
        }

        // The report gets its rows from model entries, so it is given an empty data source; the
        // report engine's empty data source supplies a single record by default.
        result.put("reportDatasource", new JREmptyDataSource());
        result.put("orgName", request.getAttribute("organization"));

        return new ModelAndView("traceabilityReport", result);

    }

    /**
     * Builds the detail map for a single requirement. Artifacts are grouped by type id; each group
     * holds the artifact maps without assignee and a status-id-to-count map. For example, type 3
     * with two artifacts in status 1 and one in status 2 gives map {1=2, 2=1}. Artifacts with a
     * null type id are left out, and those with a null status are listed but not counted.
     */
    public Map<String, Object> getRequirementHashMap(Requirement requirement, List<Artifact> artifacts, List<TestCase> testCases) throws RMsisException {

        Map reqMap = new HashMap();
        Long userId = security.getUserId();
        RequirementHierarchy rh = requirement.getRequirementHierarchy();

        Util.addRequirementIdMap(requirement, reqMap);

        reqMap.put("text", requirement.getText());
        reqMap.put("htmlText", requirement.getHtmlText());
        reqMap.put("level", rh.getLevel());
        reqMap.put("priorityId", requirement.getPriorityId());
        reqMap.put("criticalityId", requirement.getCriticalityId());
        reqMap.put("feasibilityId", requirement.getFeasibilityId());
        reqMap.put("requirementStatusId", requirement.getRequirementStatusId());
        // isParent is the inverse of the hierarchy leaf flag.
        reqMap.put("isParent", !rh.getIsLeaf());
        reqMap.put("isLocked", requirement.getIsLocked());
        // The edit flag is worked out by Util from the requirement and the current user.
        reqMap.put("edit", Util.canEditRequirement(requirement, userId, security));
        reqMap.put("externalId", requirement.getExternalId());

        Map artifactTypeMap = new HashMap();

        for(Artifact artifact: artifacts) {
            if(artifact.getArtifactTypeId() != null) {
                if(artifactTypeMap.get(artifact.getArtifactTypeId()) == null) {
                    Map map = new HashMap();
                    map.put("artifacts", new ArrayList());
                    map.put("map", new HashMap());
                    artifactTypeMap.put(artifact.getArtifactTypeId(), map);
                }

                if(artifact.getArtifactStatusId() != null) {
                    Map artifactStatusMap = (Map)((Map)artifactTypeMap.get(artifact.getArtifactTypeId())).get("map");
                    Integer noOfArtifacts = 0;

                    if(artifactStatusMap.get(artifact.getArtifactStatusId()) != null) {
                        noOfArtifacts = (Integer)artifactStatusMap.get(artifact.getArtifactStatusId());
                    }

                    noOfArtifacts++;
                    artifactStatusMap.put(artifact.getArtifactStatusId(), noOfArtifacts);
                }

                List as = (List)((Map)artifactTypeMap.get(artifact.getArtifactTypeId())).get("artifacts");

                Map aMap = artifact.toMap();
                aMap.remove("assignee");
                as.add(aMap);
            }
        }

        reqMap.put("artifactMap", artifactTypeMap);
        reqMap.put("numberOfTestCases", testCases.size());
        reqMap.put("testCases", Util.getDomainHashMap(testCases));

        return reqMap;
    }

    /**
     * Links an artifact to a planned requirement; the user needs MANAGE_TRACEABILITY on both the
     * given project and the requirement's project, plus VIEW_OTHERS_PLANNED_REQUIREMENT on the
     * requirement's project, so cross-project links need rights on both sides.
     */
    @RequestMapping(value="/linkArtifactToRequirement")
    public ModelAndView linkArtifactToRequirement(@RequestParam("projectId") Long projectId, @RequestParam("artifactId") Long artifactId, @RequestParam("requirementId") Long id) throws RMsisException {

        Map result = new HashMap();

        Requirement requirement = requirementManager.get(id);
        Long userId = security.getUserId();

        if (!(om.hasPermission(projectId, userId, "MANAGE_TRACEABILITY") && om.hasPermission(requirement.getProjectId(), userId, "MANAGE_TRACEABILITY") && om.hasPermission(requirement.getProjectId(), userId, "VIEW_OTHERS_PLANNED_REQUIREMENT"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Artifact artifact = artifactManager.get(artifactId);

        if (!requirement.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        // A requirement marked as removed is reported as not found.
        if (Boolean.TRUE.equals(requirement.getRemove())) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
        }

        // The link is stored under the requirement's project with the requirement as entity and
        // the artifact as linked entity; a null return is reported as a linking error.
        EntityLink el = entityLinkManager.createIfNotExists(requirement.getProjectId(), requirement.getId(), "REQUIREMENT", artifactId, "ARTIFACT", true, null);

        if (el == null) {
            throw new RMsisException(ET.ERROR_IN_LINKING_ARTIFACT_TO_REQ, null);
        }

        result.put("hasErrors", false);

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Removes a requirement-artifact link with the same permission rule as linking; the link is
     * looked up under the projectId parameter rather than the requirement's project.
     */
    @RequestMapping(value="/unlinkArtifactFromRequirement")
    public ModelAndView unlinkArtifactFromRequirement(@RequestParam("projectId") Long projectId, @RequestParam("artifactId") Long artifactId, @RequestParam("requirementId") Long id) throws RMsisException {
        Map result = new HashMap();

        Requirement requirement = requirementManager.get(id);
        Long userId = security.getUserId();

        if (!(om.hasPermission(projectId, userId, "MANAGE_TRACEABILITY") && om.hasPermission(requirement.getProjectId(), userId, "MANAGE_TRACEABILITY") && om.hasPermission(requirement.getProjectId(), userId, "VIEW_OTHERS_PLANNED_REQUIREMENT"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Artifact artifact = artifactManager.get(artifactId);

        if (!requirement.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        entityLinkManager.remove(projectId, requirement.getId(), "REQUIREMENT", artifactId, "ARTIFACT", true, null);

        // Returns the artifact's project so the client can refresh the matching view.
        result.put("artifactProjectId", artifactManager.getProjectIdByArtifactId(artifactId));
        result.put("hasErrors", false);

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Returns the detail map for one planned requirement with all of its artifacts and test cases,
     * with no filter applied.
     */
    @RequestMapping(value = "/getTraceabilityByRequirementId")
    public ModelAndView getTraceabilityByRequirementId(@RequestParam(value="projectId", required=true) Long projectId, @RequestParam("requirementId") Long id) throws RMsisException {

        Map result = new HashMap();

        Requirement requirement = requirementManager.getByRequirementId(id, true);

        if (!(security.hasPermission(requirement.getProjectId(), "VIEW_TRACEABILITY") || security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (!requirement.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        List as = requirementManager.getArtifactsByRequirementId(requirement.getId(), null);
        List ts = testCaseManager.getTestCasesByRequirementId(requirement.getId(), null);

        result.put("requirement", getRequirementHashMap(requirement, as, ts));
        result.put("hasErrors", false);

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Imports requirement links from an uploaded CSV and writes the result as JSON straight to the
     * response, returning null so no view is rendered. Rows identify a requirement by versioned
     * key or by alias. isDeleteLinks turns adding into replacing, deleteDependencyType selects
     * which dependency direction is replaced, and isVerifyLinks only reports the changes that
     * would be made.
     */
    @RequestMapping(value="/apis/importTraceability")
    public ModelAndView importTraceability(@RequestParam(value="projectId", required=true) Long projectId,
                                           @RequestParam("uploadedFile") MultipartFile doc,
                                           @RequestParam(value = "isAliasBased", required = false) Boolean isAliasBased,
                                           @RequestParam(value = "aliasProjectIds", required = false) List<Long> aliasProjectIds,
                                           @RequestParam(value = "isAliasArtifact", required = false) Boolean isAliasArtifact,
                                           @RequestParam(value = "isDeleteLinks", required = false) Boolean isDeleteLinks,
                                           @RequestParam(value = "deleteDependencyType", required = false) Integer deleteDependencyType,
                                           @RequestParam(value = "isVerifyLinks", required = false) Boolean isVerifyLinks,
                                           HttpServletResponse response
    ) throws Exception {

        Map result = new HashMap();

        boolean hasCyclicDependencies = false;

        response.setContentType("text/plain");
        // Missing flags default to false.
        if(isAliasBased == null) {
            isAliasBased = false;
        }

        if(isAliasArtifact == null) {
            isAliasArtifact = false;
        }

        if(isDeleteLinks == null) {
            isDeleteLinks = false;
        }

        // 0 means the depends-on side is replaced and 1 means the dependents side; any other value
        // or none leaves it false, so with isDeleteLinks on, the dependents side is the one
        // replaced.
        Boolean isDeleteDependsOn = false;
        if(deleteDependencyType != null) {
            if(deleteDependencyType.equals(0)) {
                isDeleteDependsOn =  true;
            } else if(deleteDependencyType.equals(1)) {
                isDeleteDependsOn = false;
            }
        }

        if(isVerifyLinks == null) {
            isVerifyLinks = false;
        }

        if (aliasProjectIds == null) {
            aliasProjectIds = new ArrayList();
        }

        // Every failure from here on, row-level or not, ends up in result, which is always written
        // out as JSON below.
        try {
            result.put("hasErrors", false);
            result.put("hasParseError", false);

            if (projectId == null || 0L > projectId) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
            }

            Project project = projectManager.get(projectId);
            if(!Boolean.TRUE.equals(project.getIsEnabled())) {
                throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
            }

            if(!security.hasPermission(projectId,Permission.MANAGE_TRACEABILITY)){
                throw new RMsisException(ET.ACCESS_DENIED, null);
            }

            // Artifact type names are needed to recognize artifact columns in the header row.
            List artifactTypes = artifactTypeManager.getAllArtifactsUsedInProjects();

            List artifactTypeNames = new ArrayList();
            for(ArtifactType type: (List<ArtifactType>)artifactTypes) {
                artifactTypeNames.add(type.getName());
            }

            // Row 0 of the parsed list is the header row and data rows start at index 1.
            List list = Util.parseCSVFileToObjectList(doc,configManager.getCSVColumnSeperatorChar(), false);
            String projectKey = project.getProjectKey();

            List headerRow = (List)list.get(0);

            Integer requirementColumn = null;
            Integer dependencyColumn = null;
            Integer dependentColumn = null;
            Integer testCaseColumn = null;
            List artifactColumns = new ArrayList();

            int cnt = headerRow.size();

            // The recognized headers are the ones the CSV export writes ("Id", "Depends On",
            // "Dependents", "Test Cases" and artifact type names), so an exported file can be
            // imported again; for a repeated header the last one wins, except artifact columns,
            // which are all kept.
            for(int i=0; i < cnt; i++) {
                String header = Util.getProcessedString((String)headerRow.get(i), false);

                if(header.equals("Id")) {
                    requirementColumn = i;
                } else if(header.equals("Depends On")) {
                    dependencyColumn = i;
                } else if(header.equals("Dependents")) {
                    dependentColumn = i;
                } else if(header.equals("Test Cases")) {
                    testCaseColumn = i;
                } else if(artifactTypeNames.contains(header)) {
                    artifactColumns.add(i);
                }
            }

            if(requirementColumn == null) {
                throw new RMsisException("Requirement ID column doesn't exists", null);
            }

            List badRows = new ArrayList();
            // Keyed by the requirement's full key and kept in insertion order, filled only in
            // verify mode.
            Map verifyMap = new LinkedHashMap();

            if(!isAliasBased) {

                // The base requirement must carry this project's key; with key ABC, "ABC-R12 {3}"
                // gives id 12 and version 3.
                String baseRequirementPatternString = "^" + projectKey + "-R(\\d+)\\s*\\{(\\d+)\\}";
                Pattern baseRequirementPattern = Pattern.compile(baseRequirementPatternString);

                // Referenced requirements may have any key made of capital letters and colons, so
                // dependencies can point to other projects, for example "XYZ-R5{1}".
                String requirementPatternString = "^([A-Z:]+)-R(\\d+)\\s*\\{(\\d+)\\}";
                Pattern requirementPattern = Pattern.compile(requirementPatternString);

                // Test cases must carry this project's key in the same id-and-version form.
                String testCasePatternString = "^" + projectKey + "-T(\\d+)\\s*\\{(\\d+)\\}";
                Pattern testCasePattern = Pattern.compile(testCasePatternString);

                int cnt1 = list.size();

                for (int i = 1; i < cnt1; i++) {
                    try {
                        List tokens = (List)list.get(i);
                        int tokenSize = tokens.size();

                        String baseKey = Util.getProcessedString((String)tokens.get(requirementColumn), false);

                        // matches() requires the whole cell to fit the pattern; rows whose Id cell
                        // does not fit are skipped without being counted as bad.
                        if(baseKey.matches(baseRequirementPatternString)) {
                            Matcher matcher = baseRequirementPattern.matcher(baseKey);

                            if (matcher.find()) {
                                String uniqueId = matcher.group(1);
                                String version = matcher.group(2);

                                Requirement baseRequirement = requirementManager.getByKeyAndVersion(Util.getRequirementKey(projectKey, Util.getLong(uniqueId)), Util.getInteger(version));

                                // A missing or unplanned base requirement throws, which marks the
                                // row as bad.
                                if(baseRequirement == null || baseRequirement.getIsPlanned() == false) {
                                    throw new RMsisException("Invalid base requirement or base requirement is not planned", null);
                                }

                                List dependencies = new ArrayList();
                                List dependents = new ArrayList();
                                List testCases = new ArrayList();
                                List artifacts = new ArrayList();

                                // Each optional column is read only if the row actually has that
                                // many cells, since short rows are allowed.
                                if (dependencyColumn != null && dependencyColumn < tokenSize) {
                                    String dependencyString = (String) tokens.get(dependencyColumn);

                                    if (dependencyString != null) {
                                        dependencies = processRequirementsForImport(requirementPattern, requirementPatternString, dependencyString);
                                    }
                                }

                                if (dependentColumn != null && dependentColumn < tokenSize) {
                                    String dependentString = (String) tokens.get(dependentColumn);

                                    if (dependentString != null) {
                                        dependents = processRequirementsForImport(requirementPattern, requirementPatternString, dependentString);
                                    }
                                }

                                if (testCaseColumn != null && testCaseColumn < tokenSize) {
                                    String testCaseString = (String) tokens.get(testCaseColumn);

                                    if (testCaseString != null) {
                                        testCases = processTestCasesForImport(projectKey, testCasePattern, testCasePatternString, testCaseString);
                                    }
                                }

                                // The cells of all artifact-type columns are joined with ", " into
                                // one string, which is then split again; "K-1" in one column and
                                // "K-2, K-3" in another give K-1, K-2 and K-3.
                                if (!artifactColumns.isEmpty()) {
                                    String artifactString = "";

                                    for (int index: (List<Integer>) artifactColumns) {
                                        if (index < tokenSize) {
                                            String baseString = (String) tokens.get(index);

                                            if (baseString != null) {
                                                if (artifactString.equals("")) {
                                                    artifactString += baseString;
                                                } else {
                                                    artifactString += ", " + baseString;
                                                }
                                            }
                                        }
                                    }

                                    // Artifact keys are looked up without any project or type
                                    // restriction.
                                    artifacts = processArtifactsForImport(artifactString);
                                }

                                // Verify mode records planned additions and removals in verifyMap;
                                // otherwise the links are written. Both return whether a cyclic
                                // dependency was met.
                                if (isVerifyLinks) {
                                    boolean isCyclic = verifyLinkEntities(projectId, baseRequirement, dependencies, dependents, testCases, artifacts, isDeleteLinks, isDeleteDependsOn, verifyMap);
                                    if (isCyclic && !hasCyclicDependencies) {
                                        hasCyclicDependencies = true;
                                    }
                                } else {
                                    boolean isCyclic = linkEntities(projectId, baseRequirement, dependencies, dependents, testCases, artifacts, isDeleteLinks, isDeleteDependsOn);
                                    if (isCyclic && !hasCyclicDependencies) {
                                        hasCyclicDependencies = true;
                                    }
                                }
                            }
                        }
                    } catch(Exception ex) {
                        Util.handleException(ex, new HashMap(), log);
                        badRows.add(i + 1);

                        if(1 == badRows.size()) {
                            result.put("hasParseError", true);
                        }
                    }
                }
            } else {
                // Alias mode finds the base requirement by alias within the project and dependency
                // keys by alias within aliasProjectIds. Test cases are looked up by alias in this
                // project only, and artifacts are used only when isAliasArtifact is set.
                int cnt1 = list.size();

                for (int i = 1; i < cnt1; i++) {
                    try {
                        List tokens = (List)list.get(i);
                        int tokenSize = tokens.size();

                        String baseKey = Util.getProcessedString((String)tokens.get(requirementColumn), false);
                        Requirement baseRequirement = requirementManager.getByKeyAlias(projectId, baseKey);

                        if (baseRequirement == null) {
                            throw new RMsisException("Invalid base requirement", null);
                        }

                        // Checked per row after the base lookup, so with no alias projects every
                        // row with a valid base is reported as bad.
                        if (aliasProjectIds.isEmpty()) {
                            throw new RMsisException("No project ids to import alias is defined");
                        }

                        List dependencies = new ArrayList();
                        List dependents = new ArrayList();
                        List testCases = new ArrayList();
                        List artifacts = new ArrayList();

                        if(dependencyColumn != null && dependencyColumn < tokenSize) {
                            String dependencyString = (String)tokens.get(dependencyColumn);

                            if(dependencyString != null) {
                                dependencies = processRequirementsForImportByProjects(aliasProjectIds, dependencyString);
                            }
                        }

                        if(dependentColumn != null && dependentColumn < tokenSize) {
                            String dependentString = (String)tokens.get(dependentColumn);

                            if(dependentString != null) {
                                dependents = processRequirementsForImportByProjects(aliasProjectIds, dependentString);
                            }
                        }

                        if(testCaseColumn != null && testCaseColumn < tokenSize) {
                            String testCaseString = (String)tokens.get(testCaseColumn);

                            if(testCaseString != null) {
                                testCases = processTestCasesForImport(projectId, testCaseString);
                            }
                        }

                        if(isAliasArtifact && !artifactColumns.isEmpty()) {
                            String artifactString = "";
                            for(int index: (List<Integer>)artifactColumns) {
                                if(index < tokenSize) {
                                    String baseString = (String)tokens.get(index);
                                    if(baseString != null) {
                                        if(artifactString.equals("")) {
                                            artifactString += baseString;
                                        } else {
                                            artifactString += ", " + baseString;
                                        }
                                    }
                                }
                            }

                            artifacts = processArtifactsForImportByProjects(artifactString, aliasProjectIds);
                        }

                        if (isVerifyLinks) {
                            // Alias imports pass isDelete false, so they only add links and never
                            // remove existing ones.
                            boolean isCyclic = verifyLinkEntities(projectId, baseRequirement, dependencies, dependents, testCases, artifacts, false, null, verifyMap);
                            if(isCyclic && !hasCyclicDependencies) {
                                hasCyclicDependencies = true;
                            }
                        } else {
                            boolean isCyclic = linkEntities(projectId, baseRequirement, dependencies, dependents, testCases, artifacts, false, null);
                            if(isCyclic && !hasCyclicDependencies) {
                                hasCyclicDependencies = true;
                            }
                        }
                    } catch(Exception ex) {
                        Util.handleException(ex, new HashMap(), log);
                        badRows.add(i + 1);

                        if(1 == badRows.size()) {
                            result.put("hasParseError", true);
                        }
                    }
                }
            }

            // verifyMap is only returned in verify mode; badRows is always returned.
            if(isVerifyLinks) {
                result.put("verifyMap", verifyMap);
            }
            result.put("badRows", badRows);
            if(hasCyclicDependencies) {
                result.put("hasCyclicDependencies", true);
            }
        } catch(Exception ex) {
            Util.handleException(ex, result, log);
        }

        // The JSON is written and the buffer flushed by hand, because the handler returns no view.
        ObjectMapper mapper = new ObjectMapper();
        String JSON = mapper.writeValueAsString(result);
        response.getWriter().write(JSON);
        response.flushBuffer();
        return null;
    }

    /**
     * Imports test case links from an uploaded CSV: dependencies and dependents between test
     * cases, requirement links and artifact links. Unlike the requirement import it has no verify
     * or replace mode and only adds links, and its result is likewise written as JSON to the
     * response.
     */
    @RequestMapping(value="/apis/importTestCaseTraceability")
    public ModelAndView importTestCaseTraceability(@RequestParam(value="projectId", required=true) Long projectId,
                                                   @RequestParam("uploadedFile") MultipartFile doc,
                                                   @RequestParam(value="isAliasBased", required=false) Boolean isAliasBased,
                                                   @RequestParam(value="isAliasArtifact", required=false) Boolean isAliasArtifact,
                                                   HttpServletResponse response) throws Exception {

        Map result = new HashMap();
        boolean hasCyclicDependencies = false;

        response.setContentType("text/plain");
        if(isAliasBased == null) {
            isAliasBased = false;
        }

        if(isAliasArtifact == null) {
            isAliasArtifact = false;
        }

        try {
            result.put("hasErrors", false);
            result.put("hasParseError", false);

            if (projectId == null || 0L > projectId) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
            }

            Project project = projectManager.get(projectId);
            if(!Boolean.TRUE.equals(project.getIsEnabled())) {
                throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
            }

            if(!security.hasPermission(projectId,Permission.MANAGE_TRACEABILITY)){
                throw new RMsisException(ET.ACCESS_DENIED, null);
            }

            List list = Util.parseCSVFileToObjectList(doc,configManager.getCSVColumnSeperatorChar(), false);
            String projectKey = project.getProjectKey();

            List headerRow = (List)list.get(0);

            Integer requirementColumn = null;
            Integer dependencyColumn = null;
            Integer dependentColumn = null;
            Integer testCaseColumn = null;
            Integer artifactColumn = null;

            int cnt = headerRow.size();

            for(int i=0; i < cnt; i++) {
                String header = Util.getProcessedString((String)headerRow.get(i), false);

                // Here "Id" holds the test case key, and requirement and artifact keys come from
                // the "Requirements" and "Artifacts" columns.
                if(header.equals("Id")) {
                    testCaseColumn = i;
                } else if(header.equals("Depends On")) {
                    dependencyColumn = i;
                } else if(header.equals("Dependents")) {
                    dependentColumn = i;
                } else if(header.equals("Requirements")) {
                    requirementColumn = i;
                } else if(header.equals("Artifacts")) {
                    artifactColumn = i;
                }
            }

            if(testCaseColumn == null) {
                throw new RMsisException("Test Case ID column doesn't exists", null);
            }

            List badRows = new ArrayList();
            if(!isAliasBased) {

                // Both patterns are limited to this project's key, so only this project's
                // requirements and test cases can be referenced in this mode.
                String requirementPatternString = "^" + projectKey + "-R(\\d+)\\s*\\{(\\d+)\\}";
                Pattern requirementPattern = Pattern.compile(requirementPatternString);

                String testCasePatternString = "^" + projectKey + "-T(\\d+)\\s*\\{(\\d+)\\}";
                Pattern testCasePattern = Pattern.compile(testCasePatternString);

                int cnt1 = list.size();

                for (int i = 1; i < cnt1; i++) {
                    try {
                        List tokens = (List)list.get(i);
                        int tokenSize = tokens.size();

                        String baseKey = Util.getProcessedString((String)tokens.get(testCaseColumn), false);

                        // Rows whose Id cell does not fully match the versioned test case key are
                        // skipped and not counted as bad.
                        if(baseKey.matches(testCasePatternString)) {
                            Matcher matcher = testCasePattern.matcher(baseKey);

                            if (matcher.find()) {
                                String uniqueId = matcher.group(1);
                                String version = matcher.group(2);

                                TestCase baseTestCase = testCaseManager.getByKeyAndVersion(Util.getTestCaseKey(projectKey, Util.getLong(uniqueId)), Util.getInteger(version));

                                if(baseTestCase == null) {
                                    throw new RMsisException("Invalid base testcase", null);
                                }

                                List dependencies = new ArrayList();
                                List dependents = new ArrayList();
                                List requirements = new ArrayList();
                                List artifacts = new ArrayList();

                                if(dependencyColumn != null && dependencyColumn < tokenSize) {
                                    String dependencyString = (String)tokens.get(dependencyColumn);

                                    if(dependencyString != null) {
                                        dependencies = processTestCasesForImport(projectKey, testCasePattern, testCasePatternString, dependencyString);
                                    }
                                }

                                if(dependentColumn != null && dependentColumn < tokenSize) {
                                    String dependentString = (String)tokens.get(dependentColumn);

                                    if(dependentString != null) {
                                        dependents = processTestCasesForImport(projectKey, testCasePattern, testCasePatternString, dependentString);
                                    }
                                }

                                if(requirementColumn != null && requirementColumn < tokenSize) {
                                    String requirementString = (String)tokens.get(requirementColumn);

                                    if(requirementColumn != null) {
                                        requirements = processRequirementsForImport(projectKey, requirementPattern, requirementPatternString, requirementString);
                                    }
                                }

                                if(artifactColumn != null && artifactColumn < tokenSize) {
                                    String artifactString = (String)tokens.get(artifactColumn);

                                    if(artifactString != null) {
                                        // Only artifact keys containing the project key text are
                                        // kept before the lookup.
                                        artifacts = processArtifactsForImport(artifactString, projectKey);
                                    }
                                }

                                // Returns true when one of the dependency links failed with a
                                // message mentioning a cyclic dependency.
                                boolean isCyclic = linkEntities(projectId, baseTestCase, dependencies, dependents, requirements, artifacts);
                                if(isCyclic && !hasCyclicDependencies) {
                                    hasCyclicDependencies = true;
                                }
                            }
                        }
                    } catch(Exception ex) {
                        Util.handleException(ex, new HashMap(), log);
                        badRows.add(i + 1);

                        if(1 == badRows.size()) {
                            result.put("hasParseError", true);
                        }
                    }
                }
            } else {
                int cnt1 = list.size();

                for (int i = 1; i < cnt1; i++) {
                    try {
                        List tokens = (List)list.get(i);
                        int tokenSize = tokens.size();

                        String baseKey = Util.getProcessedString((String)tokens.get(testCaseColumn), false);

                        // Alias mode finds the base test case and the referenced test cases and
                        // requirements by alias within this project only.
                        TestCase baseTestCase = testCaseManager.getByKeyAlias(projectId, baseKey);

                        if(baseTestCase == null) {
                            throw new RMsisException("Invalid base test case", null);
                        }

                        List dependencies = new ArrayList();
                        List dependents = new ArrayList();
                        List requirements = new ArrayList();
                        List artifacts = new ArrayList();

                        if(dependencyColumn != null && dependencyColumn < tokenSize) {
                            String dependencyString = (String)tokens.get(dependencyColumn);

                            if(dependencyString != null) {
                                dependencies = processTestCasesForImport(projectId, dependencyString);
                            }
                        }

                        if(dependentColumn != null && dependentColumn < tokenSize) {
                            String dependentString = (String)tokens.get(dependentColumn);

                            if(dependentString != null) {
                                dependents = processTestCasesForImport(projectId, dependentString);
                            }
                        }

                        if(requirementColumn != null && requirementColumn < tokenSize) {
                            String requirementString = (String)tokens.get(requirementColumn);

                            if(requirementString != null) {
                                requirements = processRequirementsForImport(projectId, requirementString);
                            }
                        }

                        // Artifacts are read only when isAliasArtifact is set, and are still
                        // filtered by the project key text.
                        if(isAliasArtifact && artifactColumn != null && artifactColumn < tokenSize) {
                            String artifactString = (String)tokens.get(artifactColumn);

                            if(artifactString != null) {
                                artifacts = processArtifactsForImport(artifactString, projectKey);
                            }
                        }

                        boolean isCyclic = linkEntities(projectId, baseTestCase, dependencies, dependents, requirements, artifacts);
                        if(isCyclic && !hasCyclicDependencies) {
                            hasCyclicDependencies = true;
                        }
                    } catch(Exception ex) {
                        Util.handleException(ex, new HashMap(), log);
                        badRows.add(i + 1);

                        if(1 == badRows.size()) {
                            result.put("hasParseError", true);
                        }
                    }
                }
            }

            result.put("badRows", badRows);
            if(hasCyclicDependencies) {
                result.put("hasCyclicDependencies", true);
            }
        } catch(Exception ex) {
            Util.handleException(ex, result, log);
        }

        ObjectMapper mapper = new ObjectMapper();
        String JSON = mapper.writeValueAsString(result);
        response.getWriter().write(JSON);
        response.flushBuffer();
        return null;
    }

    /**
     * Dry run of linkEntities: it compares the row's referenced entities with the existing links
     * and records the full keys to add and to remove, without writing anything. The direction flag
     * decides which dependency side is compared, while test cases and artifacts are always
     * compared. With isDelete, existing links missing from the row are listed for removal. The
     * result is stored in verifyMap under the base requirement's full key, so a requirement
     * repeated in the file keeps only its last row's result.
     */
    private boolean verifyLinkEntities(Long projectId, Requirement baseRequirement, List<Requirement> dependencies, List<Requirement> dependents, List<TestCase> testCases, List<Artifact> artifacts, boolean isDelete, Boolean isDeleteDependsOn, Map<String, Map<String, List<String>>> verifyMap) throws RMsisException {
        Long id = baseRequirement.getId();

        boolean hasCyclicDependencies = false;

        Boolean isDependencyPlay = null; //true play with dependencies, false play for dependents, null will not modify dependencies
        if(isDelete) {
            if(Boolean.TRUE.equals(isDeleteDependsOn)) {
                isDependencyPlay = true;
            } else if (Boolean.FALSE.equals(isDeleteDependsOn)) {
                isDependencyPlay = false;
            }
        }

        List addDependencies = new ArrayList(); //Add a dependency relationship with specified id_i
        List removeDependencies = new ArrayList(); //Remove the dependency relationship with specified id_i

        // Example with replacement of the depends-on side: existing dependencies A and B and file
        // entries B and C give add [C] and remove [A], because B is found in both and is taken out
        // of the removal list.
        if(isDependencyPlay == null || Boolean.TRUE.equals(isDependencyPlay)) {
            List removeDependencyIds = new ArrayList();
            List existingDepencyIds = requirementManager.getDependencyIds(id);

            if(Boolean.TRUE.equals(isDependencyPlay)) {
                removeDependencyIds.addAll(existingDepencyIds);
            }

            for(Requirement dependency: dependencies) {
                try {
                    Long dependencyId = dependency.getId();

                    if (!existingDepencyIds.contains(dependencyId)) {
                        addDependencies.add(Util.getFullRequirementKey(dependency));
                    }

                    // dependencyId is a Long, so remove(Object) is called and the element is
                    // removed by value; an int here would remove by index.
                    removeDependencyIds.remove(dependencyId);
                } catch (Exception ex) {
                    log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to dependency " + Util.getFullRequirementKey(dependency));

                    // Cyclic dependencies are detected only from the text of the exception
                    // message, compared case-insensitively.
                    if(ex.getMessage().toLowerCase().contains("cyclic")) {
                        hasCyclicDependencies = true;
                    }

                    Util.handleException(ex, new HashMap(), log);
                }
            }

            if(!removeDependencyIds.isEmpty()) {
                for(Long dependencyId: (List<Long>)removeDependencyIds) {
                    // Each leftover id is loaded one at a time to show its full key.
                    removeDependencies.add(Util.getFullRequirementKey(requirementManager.get(dependencyId)));
                }
            }
        }

        List addDependents = new ArrayList(); //Add a dependent relationship with specified id_i
        List removeDependents = new ArrayList(); //Remove the dependent relationship with specified id_i

        // Dependents are only compared when no direction is set or the dependents side was
        // selected for replacement.
        if(isDependencyPlay == null || Boolean.FALSE.equals(isDependencyPlay)) {
            List removeDependentIds = new ArrayList();
            List existingDependentIds = requirementManager.getDependentIds(id);

            if(Boolean.FALSE.equals(isDependencyPlay)) {
                removeDependentIds.addAll(existingDependentIds);
            }

            for(Requirement dependent: dependents) {
                try {
                    Long dependentId = dependent.getId();

                    if(!existingDependentIds.contains(dependentId)) {
                        addDependents.add(Util.getFullRequirementKey(dependent));
                    }

                    removeDependentIds.remove(dependentId);
                } catch (Exception ex) {
                    log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to dependent " + Util.getFullRequirementKey(dependent));

                    if(ex.getMessage().toLowerCase().contains("cyclic")) {
                        hasCyclicDependencies = true;
                    }

                    Util.handleException(ex, new HashMap(), log);
                }
            }

            if(!removeDependentIds.isEmpty()) {
                for(Long dependentId: (List<Long>)removeDependentIds) {
                    removeDependents.add(Util.getFullRequirementKey(requirementManager.get(dependentId)));
                }
            }

        }

        // Test case links are always compared; without isDelete the removal list stays empty, so
        // only additions are reported.
        List removeTestCaseIds = new ArrayList();
        List existingTestCaseIds = entityLinkManager.getLinkedEntityIds(id, "REQUIREMENT", "TESTCASE");
        List addTestCases = new ArrayList();

        if(isDelete) { //Remove all existing test case links
            removeTestCaseIds.addAll(existingTestCaseIds);
        }

        for(TestCase testCase: testCases) {
            try {
                Long testCaseId = testCase.getId();

                if(!existingTestCaseIds.contains(testCaseId)) {
                    addTestCases.add(Util.getFullTestCaseKey(testCase));
                }

                removeTestCaseIds.remove(testCaseId);
            } catch(Exception ex) {
                log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to test case " + Util.getFullTestCaseKey(testCase));
                Util.handleException(ex, new HashMap(), log);
            }
        }

        List removeTestCases = new ArrayList();

        if(!removeTestCaseIds.isEmpty()) {
            for(Long testCaseId: (List<Long>)removeTestCaseIds) {
                removeTestCases.add(Util.getFullTestCaseKey(testCaseManager.get(testCaseId)));
            }
        }

        // Artifact links follow the same rule as test case links, with artifacts shown by artifact
        // key.
        List removeArtifactIds = new ArrayList();
        List existingArtifactIds = entityLinkManager.getLinkedEntityIds(id, "REQUIREMENT", "ARTIFACT");
        List addArtifacts = new ArrayList();

        if(isDelete) { //Remove all existing artifact links
            removeArtifactIds.addAll(existingArtifactIds);
        }

        for(Artifact artifact: artifacts) {
            try {
                Long artifactId = artifact.getId();

                if(!existingArtifactIds.contains(artifactId)) {
                    addArtifacts.add(artifact.getArtifactKey());
                }

                removeArtifactIds.remove(artifactId);
            } catch(Exception ex) {
                log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to artifact " + artifact.getArtifactKey());
                Util.handleException(ex, new HashMap(), log);
            }
        }

        List removeArtifacts = new ArrayList();

        if(!removeArtifactIds.isEmpty()) {
            for(Long artifactId: (List<Long>)removeArtifactIds) {
                removeArtifacts.add(artifactManager.get(artifactId).getArtifactKey());
            }
        }

        // The eight lists are returned under fixed keys for the client to render per requirement.
        Map dataMap = new HashMap();

        dataMap.put("addDependencies", addDependencies);
        dataMap.put("removeDependencies", removeDependencies);
        dataMap.put("addDependents", addDependents);
        dataMap.put("removeDependents", removeDependents);
        dataMap.put("addTestCases", addTestCases);
        dataMap.put("removeTestCases", removeTestCases);
        dataMap.put("addArtifacts", addArtifacts);
        dataMap.put("removeArtifacts", removeArtifacts);

        verifyMap.put(Util.getFullRequirementKey(baseRequirement), dataMap);

        return hasCyclicDependencies;
    }

    /**
     * Writes the row's links for a requirement import. Each add runs in its own try block, so one
     * failure, for example a cyclic dependency, does not stop the rest. With isDelete, the
     * existing links of the chosen kinds that are absent from the row are removed after all
     * additions. Returns true when any failure message mentioned a cyclic dependency.
     */
    private boolean linkEntities(Long projectId, Requirement baseRequirement, List<Requirement> dependencies, List<Requirement> dependents, List<TestCase> testCases, List<Artifact> artifacts, boolean isDelete, Boolean isDeleteDependsOn) throws RMsisException {
        Long id = baseRequirement.getId();

        boolean hasCyclicDependencies = false;

        // Without isDelete the direction stays null, so both dependency sides are added to and
        // nothing is removed.
        Boolean isDependencyPlay = null; //true play with dependencies, false play for dependents, null will not modify dependencies
        if(isDelete) {
            if(Boolean.TRUE.equals(isDeleteDependsOn)) {
                isDependencyPlay = true;
            } else if (Boolean.FALSE.equals(isDeleteDependsOn)) {
                isDependencyPlay = false;
            }
        }

        if(isDependencyPlay == null || Boolean.TRUE.equals(isDependencyPlay)) {
            List removeDependencyIds = new ArrayList();

            if(Boolean.TRUE.equals(isDependencyPlay)) {
                // The current dependency ids are the starting point for removal; every id found in
                // the row is taken out before the leftovers are removed.
                removeDependencyIds = requirementManager.getDependencyIds(id);
            }

            for(Requirement dependency: dependencies) {
                try {
                    Long dependencyId = dependency.getId();
                    // Taken out of the removal list before the add is tried, so a reference that
                    // fails to link is still not removed.
                    removeDependencyIds.remove(dependencyId);
                    // The base requirement is made to depend on the referenced requirement.
                    requirementManager.addDependencyToRequirement(id, dependencyId, new HashMap());
                } catch (Exception ex) {
                    log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to dependency " + Util.getFullRequirementKey(dependency));

                    if(ex.getMessage().toLowerCase().contains("cyclic")) {
                        hasCyclicDependencies = true;
                    }

                    Util.handleException(ex, new HashMap(), log);
                }
            }

            if(!removeDependencyIds.isEmpty()) {
                for(Long dependencyId: (List<Long>)removeDependencyIds) {
                    requirementManager.removeDependencyFromRequirement(id, dependencyId, new HashMap());
                }
            }
        }

        if(isDependencyPlay == null || Boolean.FALSE.equals(isDependencyPlay)) {
            List removeDependentIds = new ArrayList();

            if(Boolean.FALSE.equals(isDependencyPlay)) {
                removeDependentIds = requirementManager.getDependentIds(id);
            }

            for(Requirement dependent: dependents) {
                try {
                    Long dependentId = dependent.getId();
                    removeDependentIds.remove(dependentId);
                    // For dependents the arguments are reversed: the referenced requirement is
                    // made to depend on the base requirement.
                    requirementManager.addDependencyToRequirement(dependentId, id, new HashMap());
                } catch (Exception ex) {
                    log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to dependent " + Util.getFullRequirementKey(dependent));

                    if(ex.getMessage().toLowerCase().contains("cyclic")) {
                        hasCyclicDependencies = true;
                    }

                    Util.handleException(ex, new HashMap(), log);
                }
            }

            if(!removeDependentIds.isEmpty()) {
                for(Long dependentId: (List<Long>)removeDependentIds) {
                    requirementManager.removeDependentFromRequirement(id, dependentId, new HashMap());
                }
            }

        }

        // Without isDelete this stays an empty list, so test case links are only ever added.
        List removeTestCaseIds = new ArrayList();
        if(isDelete) {
            removeTestCaseIds = entityLinkManager.getLinkedEntityIds(id, "REQUIREMENT", "TESTCASE");
        }

        for(TestCase testCase: testCases) {
            try {
                Long testCaseId = testCase.getId();
                removeTestCaseIds.remove(testCaseId);
                // The requirement is the entity and the test case the linked entity, the same
                // orientation the test case import uses.
                entityLinkManager.createIfNotExists(projectId, id, "REQUIREMENT", testCaseId, "TESTCASE", true, null);
            } catch(Exception ex) {
                log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to test case " + Util.getFullTestCaseKey(testCase));
                Util.handleException(ex, new HashMap(), log);
            }
        }

        if(!removeTestCaseIds.isEmpty()) {
            // Leftover test case links are removed in one bulk call rather than one by one.
            entityLinkManager.removeByEntityIdAndLinkedEntityIds(projectId, "REQUIREMENT", id, "TESTCASE", removeTestCaseIds, true);
        }

        // Artifact links follow the same add-then-remove pattern as test case links.
        List removeArtifactIds = new ArrayList();
        if(isDelete) {
            removeArtifactIds = entityLinkManager.getLinkedEntityIds(id, "REQUIREMENT", "ARTIFACT");
        }

        for(Artifact artifact: artifacts) {
            try {
                Long artifactId = artifact.getId();
                removeArtifactIds.remove(artifactId);
                entityLinkManager.createIfNotExists(projectId, id, "REQUIREMENT", artifactId, "ARTIFACT", true, null);
            } catch(Exception ex) {
                log.error("Requirement Import Linking Error: " + Util.getFullRequirementKey(baseRequirement) + " to artifact " + artifact.getArtifactKey());
                Util.handleException(ex, new HashMap(), log);
            }
        }

        if(!removeArtifactIds.isEmpty()) {
            entityLinkManager.removeByEntityIdAndLinkedEntityIds(projectId, "REQUIREMENT", id, "ARTIFACT", removeArtifactIds, true);
        }

        return hasCyclicDependencies;
    }

    /**
     * Adds the links of one test case import row and never removes any. Each link is tried on its
     * own, so failures are logged and skipped. Returns true when a dependency failure message
     * mentioned a cyclic dependency.
     */
    private boolean linkEntities(Long projectId, TestCase baseTestCase, List<TestCase> dependencies, List<TestCase> dependents, List<Requirement> requirements, List<Artifact> artifacts) throws RMsisException {
        boolean hasCyclicDependencies = false;

        for(TestCase dependency: dependencies) {
            try {
                // The base test case depends on each listed dependency; for dependents the order
                // is reversed below.
                testCaseDependencyManager.create(baseTestCase.getId(), dependency.getId());
            } catch(Exception ex) {
                log.error("TestCase Import Linking Error: " + Util.getFullTestCaseKey(baseTestCase) + " to dependency " + Util.getFullTestCaseKey(dependency));

                if(ex.getMessage().toLowerCase().contains("cyclic")) {
                    hasCyclicDependencies = true;
                }

                Util.handleException(ex, new HashMap(), log);
            }
        }

        for(TestCase dependent: dependents) {
            try {
                testCaseDependencyManager.create(dependent.getId(), baseTestCase.getId());
            } catch(Exception ex) {
                log.error("TestCase Import Linking Error: " + Util.getFullTestCaseKey(baseTestCase) + " to dependent " + Util.getFullTestCaseKey(dependent));

                if(ex.getMessage().toLowerCase().contains("cyclic")) {
                    hasCyclicDependencies = true;
                }

                Util.handleException(ex, new HashMap(), log);
            }
        }

        for(Requirement requirement: requirements) {
            try {
                // The requirement is stored as the entity and the test case as the linked entity,
                // matching links created by the requirement import.
                entityLinkManager.createIfNotExists(projectId, requirement.getId(), "REQUIREMENT", baseTestCase.getId(), "TESTCASE", true, null);
            } catch(Exception ex) {
                log.error("TestCase Import Linking Error: " + Util.getFullTestCaseKey(baseTestCase) + " to requirement " + Util.getFullRequirementKey(requirement));
                Util.handleException(ex, new HashMap(), log);
            }
        }

        for(Artifact artifact: artifacts) {
            try {
                // Artifact links use the artifact as the entity and the test case as the linked
                // entity.
                entityLinkManager.createIfNotExists(projectId, artifact.getId(), "ARTIFACT", baseTestCase.getId(), "TESTCASE", true, null);
            } catch(Exception ex) {
                log.error("TestCase Import Linking Error: " + Util.getFullTestCaseKey(baseTestCase) + " to artifact " + artifact.getArtifactKey());
                Util.handleException(ex, new HashMap(), log);
            }
        }

        return hasCyclicDependencies;
    }

    /**
     * Resolves comma-separated versioned requirement keys from any project: group 1 is the project
     * key, group 2 the unique id and group 3 the version. Entries that do not fully match, or that
     * name no existing requirement, are dropped silently; for example "ABC-R1{2}, XYZ-R4 {1}"
     * leads to two lookups.
     */
    private List<Requirement> processRequirementsForImport(Pattern pattern, String patternString, String input) {
        List requirements = new ArrayList();

        input = Util.getProcessedString(input, false);
        if(input != null) {
            List keys = Util.split(input, ",");
            for(String key: (List<String>)keys) {
                key = Util.getProcessedString(key, false);
                // matches() anchors the whole key, so "ABC-R1{2} extra" is dropped, while find()
                // is then used to read the groups.
                if(key.matches(patternString)) {
                    Matcher matcher = pattern.matcher(key);

                    if (matcher.find()) {
                       String projectKey = matcher.group(1);
                       Long uniqueId = Util.getLong(matcher.group(2));
                       Integer version = Util.getInteger(matcher.group(3));

                       Requirement requirement = requirementManager.getByKeyAndVersion(Util.getRequirementKey(projectKey, uniqueId), version);

                       if(requirement != null) {
                          requirements.add(requirement);
                       }
                    }
                }
            }
        }

        return requirements;
    }

    /**
     * Same as the overload above, except that the pattern carries a fixed project key, so group 1
     * is the unique id and group 2 the version.
     */
    private List<Requirement> processRequirementsForImport(String projectKey, Pattern pattern, String patternString, String input) {
        List requirements = new ArrayList();

        input = Util.getProcessedString(input, false);
        if(input != null) {
            List keys = Util.split(input, ",");
            for(String key: (List<String>)keys) {
                key = Util.getProcessedString(key, false);
                if(key.matches(patternString)) {
                    Matcher matcher = pattern.matcher(key);

                    if (matcher.find()) {
                        Long uniqueId = Util.getLong(matcher.group(1));
                        Integer version = Util.getInteger(matcher.group(2));

                        Requirement requirement = requirementManager.getByKeyAndVersion(Util.getRequirementKey(projectKey, uniqueId), version);

                        if(requirement != null) {
                            requirements.add(requirement);
                        }
                    }
                }
            }
        }

        return requirements;
    }

    /**
     * Resolves alias keys against every project in projectIds with one bulk query; an empty or
     * null processed input gives an empty list.
     */
    private List<Requirement> processRequirementsForImportByProjects(List<Long> projectIds, String input) {
        List requirements = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null) {
            List processedKeys = getProcessedKeys(input);
            if(!processedKeys.isEmpty()) {
                requirements = requirementManager.getByKeyAliasesForProjects(projectIds, processedKeys);
            }
        }

        return requirements;
    }

    /**
     * Resolves alias keys within a single project with one bulk query.
     */
    private List<Requirement> processRequirementsForImport(Long projectId, String input) {
        List requirements = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null) {
            List processedKeys = getProcessedKeys(input);

            if(!processedKeys.isEmpty()) {
                requirements = requirementManager.getByKeyAliases(projectId, processedKeys);
            }
        }

        return requirements;
    }

    /**
     * Resolves comma-separated versioned test case keys of the given project; unmatched or unknown
     * keys are dropped.
     */
    private List<TestCase> processTestCasesForImport(String projectKey, Pattern pattern, String patternString, String input) {
        List testCases = new ArrayList();

        input = Util.getProcessedString(input, false);
        if(input != null) {
            List keys = Util.split(input, ",");
            for(String key: (List<String>)keys) {
                key = Util.getProcessedString(key, false);
                if(key.matches(patternString)) {
                    Matcher matcher = pattern.matcher(key);

                    if (matcher.find()) {
                        Long uniqueId = Util.getLong(matcher.group(1));
                        Integer version = Util.getInteger(matcher.group(2));

                        TestCase testCase = testCaseManager.getByKeyAndVersion(Util.getTestCaseKey(projectKey, uniqueId), version);

                        if(testCase != null) {
                            testCases.add(testCase);
                        }
                    }
                }
            }
        }

        return testCases;
    }

    /**
     * Resolves test case alias keys within one project with one bulk query.
     */
    private List<TestCase> processTestCasesForImport(Long projectId, String input) {
        List testCases = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null) {
            List processedKeys = getProcessedKeys(input);

            if(!processedKeys.isEmpty()) {
                testCases = testCaseManager.getByKeyAliases(projectId, processedKeys);
            }
        }

        return testCases;
    }

    /**
     * Looks up artifacts by key within the given projects; a null project list gives an empty
     * result.
     */
    private List<Artifact> processArtifactsForImportByProjects(String input, List<Long> projectIds) {
        List artifacts = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null && projectIds != null) {
            List processedKeys = getProcessedKeys(input);

            if(!processedKeys.isEmpty()) {
                artifacts = artifactManager.getByKeysForProjects(processedKeys, projectIds);
            }
        }

        return artifacts;
    }

    /**
     * Looks up artifacts by key with no project restriction.
     */
    private List<Artifact> processArtifactsForImport(String input) {
        List artifacts = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null) {
            List processedKeys = getProcessedKeys(input);

            if(!processedKeys.isEmpty()) {
                artifacts = artifactManager.getByKeys(processedKeys);
            }
        }

        return artifacts;
    }

    /**
     * Like the unrestricted lookup, but keys are first filtered to those containing the project
     * key.
     */
    private List<Artifact> processArtifactsForImport(String input, String projectKey) {
        List artifacts = new ArrayList();
        input = Util.getProcessedString(input, false);

        if(input != null) {
            List processedKeys = getProcessedKeys(input, projectKey);

            if(!processedKeys.isEmpty()) {
                artifacts = artifactManager.getByKeys(processedKeys);
            }
        }

        return artifacts;
    }

    /**
     * Splits on commas and processes each part; parts for which Util.getProcessedString returns
     * null are dropped.
     */
    private List<String> getProcessedKeys(String input) {
        List keys = Util.split(input, ",");
        List processedKeys = new ArrayList();

        for(String key: (List<String>)keys) {
            String processed = Util.getProcessedString(key, false);
            if(processed != null) {
                processedKeys.add(processed);
            }
        }

        return processedKeys;
    }

    /**
     * Keeps only keys that contain projectKey anywhere as a substring; with key "ABC", "ABC-12" is
     * kept and "XYZ-3" is dropped.
     */
    private List<String> getProcessedKeys(String input, String projectKey) {
        List keys = Util.split(input, ",");
        List processedKeys = new ArrayList();

        for(String key: (List<String>)keys) {
            String processedKey = Util.getProcessedString(key, false);

            if(processedKey.contains(projectKey)) {
                String str = Util.getProcessedString(processedKey, false);

                if(str != null) {
                    processedKeys.add(str);
                }
            }
        }

        return processedKeys;
    }

    /**
     * Quick-links one requirement to a comma-separated list of test cases, artifacts or
     * requirements given in value. For requirements, column chooses depends-on or dependents. Each
     * entity is linked on its own; failures become warnings, and successful ids are returned.
     */
    @RequestMapping(value="quickLinkToRequirement")
    public ModelAndView quickLinkToAritifact(@RequestParam(value="projectId", required=true) Long projectId, @RequestParam(value = "id", required = true) Long id, @RequestParam(value = "column", required = false) String column, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "value", required = false) String value) throws RMsisException {
        Map result = new HashMap();

        result.put("hasErrors", false);


        if (projectId == null || 0L > projectId) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
        }

        // Validation errors here are thrown, not stored in result as the later errors are.
        if (id == null || 0L > id) {
            throw new RMsisException(ET.INVALID_ARGS, "Requirement Id");
        }

        Project project = projectManager.get(projectId);
        Requirement requirement = requirementManager.getByRequirementId(id, true);
        StringBuilder warnings = new StringBuilder();
        if(!Boolean.TRUE.equals(project.getIsEnabled())) {
            throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
        }
        // The user needs MANAGE_TRACEABILITY on both the given project and the requirement's
        // project.
        if (!(security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY) && security.hasPermission(requirement.getProjectId(), Permission.MANAGE_TRACEABILITY))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (value == null || value.trim().equals("")) {
           throw new RMsisException("Invalid values provided for linking");
        }

        // Stays null for any other column value, in which case requirement entries are parsed but
        // none are linked.
        Boolean isDependecy = null;
        if ("dependsOn".equals(column)) {
            isDependecy = true;
        } else if ("dependents".equals(column)) {
            isDependecy = false;
        }
        List ids = new ArrayList();
        if ("testcase".equals(type)) {
            CommaSeperatedEntityProcessor processor = new CommaSeperatedEntityProcessor(testCaseManager);
            List<TestCase> testCases = processor.process(value);
            for (TestCase testCase: testCases) {
                String key = testCase.getKey();
                String [] split = key.split("-");
                // Only test cases whose key prefix before the first "-" equals the project key are
                // linked; with project ABC, "ABC-T4" is linked and "XYZ-T4" gives a "different
                // project test case" warning.
                if (project.getProjectKey().equals(split[0])) {
                    try {
                        entityLinkManager.createIfNotExists(projectId, requirement.getId(), "REQUIREMENT", testCase.getId(), "TESTCASE", true, null);
                        ids.add(testCase.getId());
                    } catch (Exception ex) {
                        String fullTestCaseKey = Util.getFullTestCaseKey(testCase);
                        log.error("Not able to link Testcase: " + fullTestCaseKey, ex);
                        addWarningToWarnings(warnings, fullTestCaseKey + ": " + ex.getMessage());
                    }
                  } else {
                        addWarningToWarnings(warnings, Util.getFullTestCaseKey(testCase) + ": different project test case");
                  }
            }
        } else if ("requirement".equals(type)) {
            CommaSeperatedEntityProcessor processor = new CommaSeperatedEntityProcessor(requirementManager);
            List<Requirement> dependencies = processor.process(value);
            // Keeps the extra data of the last link that produced any, and is put into result
            // inside the loop, so it appears only when at least one requirement was listed.
            Map extraDataMap = new HashMap();
            for (Requirement dependency: dependencies) {
                try {
                    Map dMap = new HashMap();
                    if (Boolean.TRUE.equals(isDependecy))  {
                        requirementManager.addDependencyToRequirement(requirement.getId() , dependency.getId(), dMap);
                        ids.add(dependency.getId());
                    } else if (Boolean.FALSE.equals(isDependecy)) {
                        requirementManager.addDependentToRequirement(requirement.getId() , dependency.getId(), dMap);
                        ids.add(dependency.getId());
                    }
                    if (!dMap.isEmpty()) {
                        extraDataMap = dMap;
                    }
                } catch (Exception ex) {
                    String requirementKey = Util.getFullRequirementKey(dependency);
                    log.error("Not able to link requirement: " + requirementKey, ex);
                    addWarningToWarnings(warnings, requirementKey + ": " + ex.getMessage());
                }
                result.put("extraMap", extraDataMap);
            }
        } else if ("artifact".equals(type)) {
            // Artifacts are linked from any project, with no key-prefix check.
            CommaSeperatedEntityProcessor processor = new CommaSeperatedEntityProcessor(artifactManager);
            List<Artifact> artifacts = processor.process(value);
            for (Artifact artifact: artifacts) {
                try {
                    entityLinkManager.createIfNotExists(projectId, requirement.getId(), "REQUIREMENT", artifact.getId(), "ARTIFACT", true, null);
                    ids.add(artifact.getId());
                } catch (Exception ex) {
                    String artifactKey = artifact.getArtifactKey();
                    log.error("Not able to link artifact: " + artifactKey, ex);
                    addWarningToWarnings(warnings, artifactKey + ": " + ex.getMessage());
                }
            }
        } else {
            result.put("hasErrors", true);
            result.put("error", "Trying to link invalid type");
        }
        // Reported as an error only when nothing was linked and nothing produced a warning.
        if (ids.isEmpty() && warnings.length() == 0) {
            result.put("hasErrors", true);
            result.put("error", "Nothing linked");
        }

        if (warnings.length() > 0) {
            result.put("hasWarnings", true);
            result.put("warnings", warnings.toString());
        }

        result.put("ids", ids);

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Joins warnings with a comma and a line break: "A: x" followed by "B: y" gives "A: x,\nB: y".
     */
    private void addWarningToWarnings(StringBuilder sb, String warning) {
        if (sb.length() > 0 ) {
            sb.append(",\n");
        }
        sb.append(warning);
    }

    /**
     * Paged list of a project's requirement links. A missing, blank or "DEPENDENCY" view lists
     * dependencies and "DEPENDENT" lists dependents. Any other view lists entity links from the
     * project's requirements, with test case keys for "TESTCASE" and artifact keys for every other
     * value. The filter is saved when a table name is given.
     */
    @RequestMapping(value = "apis/getRequirementLinks.json")
    public ModelAndView getRequirementLinks(
            @RequestParam("projectId") Long projectId,
            @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @RequestParam(value = "results", required = false) Integer maxResults,
            @RequestParam(value = "view", required = false) String view,
            @RequestParam(value = "tableName", required = false) String tableName,
            HttpServletRequest request) throws Exception {

        Map result = new HashMap();

        if (!security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Map filter = new HashMap();
        filter.put("view", view);

        List entityList = new ArrayList();

        Integer totalRecords = 0;

        // Each branch counts before adding the paging keys, so totalRecords covers all matching
        // links rather than one page.
        if(view == null || view.trim().isEmpty() || "DEPENDENCY".equals(view)) {
            totalRecords = requirementDependencyManager.getDependencyByFilterCount(projectId, filter);

            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);

            Util.addSortingOptions(request, filter);

            List dependencies = requirementDependencyManager.getDependencyByFilter(projectId, filter);

            for(RequirementDependency dependency: (List<RequirementDependency>)dependencies) {
                Map map = new HashMap();
                map.put("id", dependency.getId());
                map.put("key", Util.getFullRequirementKey(dependency.getRequirement()));
                map.put("linkedKey", Util.getFullRequirementKey(dependency.getDependency()));
                // The type column echoes the view parameter as sent, so it is null when no view
                // was given.
                map.put("type", view);
                map.put("createdAt", dependency.getCreatedAt());
                entityList.add(map);
            }
        } else if("DEPENDENT".equals(view)) {
            totalRecords = requirementDependencyManager.getDependentByFilterCount(projectId, filter);

            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);

            Util.addSortingOptions(request, filter);

            List dependencies = requirementDependencyManager.getDependentByFilter(projectId, filter);

            for(RequirementDependency dependency: (List<RequirementDependency>)dependencies) {
                Map map = new HashMap();
                map.put("id", dependency.getId());
                // In the dependents view the key column shows the depended-on requirement and
                // linkedKey shows the requirement that depends on it, the reverse of the
                // dependency view.
                map.put("linkedKey", Util.getFullRequirementKey(dependency.getRequirement()));
                map.put("key", Util.getFullRequirementKey(dependency.getDependency()));
                map.put("type", view);
                map.put("createdAt", dependency.getCreatedAt());
                entityList.add(map);
            }
        } else {
            Project project = projectManager.get(projectId);
            // Used as the set of entity ids whose links are listed; the view value itself goes to
            // the manager in the filter.
            List ids = requirementManager.getByProject(project);

            totalRecords = entityLinkManager.getRequirementLinksCountByFilter(ids, filter);

            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);

            Util.addSortingOptions(request, filter);

            List links = entityLinkManager.getRequirementLinksByFilter(ids, filter);

            List requirementIds = new ArrayList();
            List linkedIds = new ArrayList();

            // The requirement and linked ids are gathered so their keys can be loaded in two bulk
            // queries instead of one per link.
            for(EntityLink entityLink: (List<EntityLink>)links) {
                requirementIds.add(entityLink.getEntityId());
                linkedIds.add(entityLink.getLinkedEntityId());
            }

            Map requirementIdKeyMap = new HashMap();

            List requirements = requirementManager.getByRequirementIds(projectId, requirementIds, false, true);

            for(Requirement requirement: (List<Requirement>)requirements) {
                requirementIdKeyMap.put(requirement.getId(), Util.getFullRequirementKey(requirement));
            }

            Map linkedIdKeyMap = new HashMap();

            if("TESTCASE".equals(view)) {
                List testCases = testCaseManager.getTestCasesByIds(linkedIds, false);
                for(TestCase testCase: (List<TestCase>)testCases) {
                    linkedIdKeyMap.put(testCase.getId(), Util.getFullTestCaseKey(testCase));
                }
            } else {
                List artifacts = artifactManager.getArtifactsByIds(linkedIds);
                for(Artifact artifact: (List<Artifact>)artifacts) {
                    linkedIdKeyMap.put(artifact.getId(), artifact.getArtifactKey());
                }
            }

            // Ids whose key could not be loaded get a null key in the row.
            for(EntityLink link: (List<EntityLink>)links) {
                Map map = new HashMap();
                map.put("id", link.getId());
                map.put("key", requirementIdKeyMap.get(link.getEntityId()));
                map.put("linkedKey", linkedIdKeyMap.get(link.getLinkedEntityId()));
                map.put("type", view);
                map.put("createdAt", link.getCreatedAt());
                entityList.add(map);
            }
        }

        result.put("totalRecords", totalRecords);
        result.put("entityList", entityList);

        // The saved filter includes the view plus the paging and sorting keys added above.
        if (tableName != null && projectId != null) {
            filterManager.saveFilter(projectId, tableName, filter);
        }

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Deletes requirement links by id under the same request shapes as the listing: dependency
     * rows for the dependency views, entity links otherwise. It needs MANAGE_TRACEABILITY on the
     * project.
     */
    @RequestMapping(value = "apis/removeRequirementLinks.json")
    public ModelAndView getRequirementLinks(@RequestParam("projectId") Long projectId,
                                            @RequestParam(value = "ids", required = false) List<Long> ids,
                                            @RequestParam(value = "view", required = false) String view) throws Exception {

        Map result = new HashMap();

        if (!security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY)) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if(view == null || view.trim().isEmpty() || "DEPENDENCY".equals(view) || "DEPENDENT".equals(view)) {
            // A dependency passes when either of its two requirements belongs to the project;
            // every id is checked before anything is removed, so one foreign id rejects the whole
            // batch.
            for(Long id : ids) {
                RequirementDependency dependency = requirementDependencyManager.get(id);
                if(!projectId.equals(dependency.getRequirement().getProjectId()) && !projectId.equals(dependency.getDependency().getProjectId())) {
                    throw new RMsisException(ET.ACCESS_DENIED, null);
                }
            }
            requirementDependencyManager.remove(ids);
            result.put("hasErrors", false);
        } else {
            List projectRequirementIds = requirementManager.getByProject(projectManager.get(projectId));
            // An entity link passes only when its entity is one of the project's requirements; all
            // ids are checked before the bulk removal.
            for(Long id : ids) {
                if(!projectRequirementIds.contains(entityLinkManager.get(id).getEntityId())) {
                    throw new RMsisException(ET.ACCESS_DENIED, null);
                }
            }
            entityLinkManager.remove(ids);
            result.put("hasErrors", false);
        }

        return new ModelAndView().addObject("result", result);
    }
}
