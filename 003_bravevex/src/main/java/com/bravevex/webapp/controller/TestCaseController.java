/*
 * Serves the test-case screens and JSON endpoints of a project: the table and detail pages, paged
 * lists filtered by status, category, search text and custom fields, a Jasper report export and a
 * CSV export, CSV import, create, update, move and delete, commit, uncommit, versioning and
 * copying, plus category, dependency, requirement and artifact links. Most handlers first check
 * project permissions through SecurityHelper, then call the manager services and gather output in
 * a plain Map. That map becomes either the view model or the single "result" object of the
 * ModelAndView. Ownership of a test case or category by a project is checked by looking up its
 * PROJECT entity link through EntityLinkManager. The CSV export builds its rows with
 * getTestCasesMapByProjectId and addTestStepRowData, and the import resolves rows through the
 * external-id map and the two option parsers.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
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
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseDependencyManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.TestStepManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.views.CsvView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller for test cases. Besides its request mappings it exposes
 * getTestCasesMapByProjectId as a public row builder, and it keeps the ApplicationContext so it
 * can publish events.
 */
@Controller
public class TestCaseController extends DefaultController implements ApplicationContextAware {
    /**
     * Passed to Util.publishEvent and Util.handleException so their messages are logged under this
     * controller's class.
     */
    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    private ProjectManager projectManager;
    @Autowired
    private TestCaseManager testCaseManager;
    @Autowired
    private RequirementManager requirementManager;

    /**
     * Answers every permission question here through hasPermission(projectId, operationName). It
     * also supplies the current user id for change records and for the cross-project copy check.
     */
    @Autowired
    private SecurityHelper security;

    @Autowired
    private TestCaseStatusManager testCaseStatusManager;

    @Autowired
    private UserPreferenceManager userPreferenceManager;

    @Autowired
    private RequirementStatusManager requirementStatusManager;

    @Autowired
    private FeasibilityManager feasibilityManager;

    @Autowired
    private CriticalityManager criticalityManager;

    @Autowired
    private PriorityManager priorityManager;

    @Autowired
    private TechnicalRiskManager technicalRiskManager;

    @Autowired
    private ArtifactPriorityManager artifactPriorityManager;

    @Autowired
    private ProjectArtifactTypeManager projectArtifactTypeManager;   

    /**
     * Stores typed links between entities, such as PROJECT to TESTCASE, REQUIREMENT or ARTIFACT to
     * TESTCASE, and TESTCASE to TESTCASECATEGORY. Many handlers query it to confirm that an id
     * belongs to the requested project before changing anything.
     */
    @Autowired
    private EntityLinkManager entityLinkManager;

    @Autowired
    private BaselineManager baselineManager;

    @Autowired
    private ArtifactStatusManager artifactStatusManager;

    @Autowired
    private ArtifactManager artifactManager;

    /**
     * Persists the filter of a client table under a project and table name, so the same filter can
     * be applied the next time that table loads.
     */
    @Autowired
    private FilterManager filterManager;

    @Autowired
    private NamedFilterManager namedFilterManager;

    @Autowired
    private TableColumnDisplayManager tcdManager;

    @Autowired
    private TestCaseCategoryManager testCaseCategoryManager;

    @Autowired
    private TestCaseDependencyManager testCaseDependencyManager;

    /**
     * Records change-history entries for dependency edits; getTestCaseActivity reads the same
     * history back.
     */
    @Autowired
    private ChangeGroupManager changeGroupManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private EntityTypeManager entityTypeManager;
    
    /**
     * Supplies global switches read on each call: uncommit enabled, rich-text equations, assignee
     * full name, CSV separator and the CSV newline and rich-text handling flags.
     */
    @Autowired
    private ConfigManager configManager;

    @Autowired
    private FieldTypeManager fieldTypeManager;
    
    @Autowired
    private FieldOptionManager fieldOptionManager;
    
    @Autowired
    private TestCaseFieldManager testCaseFieldManager;
    
    @Autowired
    private TestStepFieldManager testStepFieldManager;
    
    @Autowired
    private ProjectReleaseManager releaseManager;

    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    private TestCycleTestCaseManager testCycleTestCaseManager;

    @Autowired
    private EntityLinkDao entityLinkDao;

    @Autowired
    private CommentDao commentDao;

    /**
     * Loads the per-run step records (TestCycleTestStep) that the CSV row builder merges into step
     * columns when a test run is given.
     */
    @Autowired
    private TestCycleTestStepDao testCycleTestStepDao;

    @Autowired
    private TestStepManager testStepManager;

    @Autowired
    private OperationManager operationManager;

    @Autowired
    private TestCycleManager testCycleManager;
    
    @Autowired
    private AttachmentManager attachmentManager;

    /**
     * Set once by Spring through setApplicationContext and used only to publish the table pre-load
     * event.
     */
    private ApplicationContext ctx;

    /**
     * Spring calls this at startup because the class implements ApplicationContextAware; without
     * it ctx stays null when the pre-load event is published.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.ctx = applicationContext;
    }

    /**
     * Renders the "testCaseTable" page. The project-specific lookup lists, filters and column
     * settings are loaded only for a positive projectId. The baseline list and import/uncommit
     * flags are computed with whatever id arrived. A Spring AccessDeniedException sends the user
     * to the requirements page and returns null. Any other exception is written into the model by
     * Util.handleException, and the page still renders with the project list.
     */
    @RequestMapping("/testCase")
    public ModelAndView getTestCaseTable(@RequestParam(value = "projectId", required = false) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
        // The user id goes to the last-URL update and the project list; the organization id scopes
        // the custom-field lookups and the project list.
        Long userId = security.getUserId();
        Long organizationId = (Long) session.getAttribute("organizationId");

        Map result = new HashMap();

        try {
            // A null, zero or negative project id skips the whole block, so none of the lookup
            // lists, filters or custom-field JSON are put into the model.
            if (projectId != null && 0 < projectId) {
                Project project = projectManager.get(projectId);
                Boolean isEnabled = project.getIsEnabled();

                // Boolean.TRUE.equals treats a null isEnabled the same as false, so a project with
                // no flag set is reported as disabled.
                if (!Boolean.TRUE.equals(isEnabled)) {
                    throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
                }

                // Artifact types come from the parent project when one exists. For example,
                // project 12 with parent 5 shows the artifact types of project 5, while every
                // other list here still uses project 12.
                Long artifactProjectId = projectId;
                if (project.getParentId() != null) {
                    artifactProjectId = project.getParentId();
                }

                // Either VIEW_TEST_CASE or EDIT_TEST_CASE is enough. Spring's
                // AccessDeniedException is thrown here, not RMsisException, because the first
                // catch turns it into a redirect instead of an error message on the page.
                if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
                		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                    throw new AccessDeniedException("Access denied... ");
                }

                // publishing the event for pre test case table load
                Util.publishEvent(projectId, ctx, "traceability table pre load event", EventType.TESTCASE_TABLE_PRE_LOAD, EventSource.RMT, result, log);

                //update lasturl
                Util.updateLastUrl(userPreferenceManager, userId, request);

                // Each lookup list is converted with Util.getDomainHashMap before it reaches the
                // view; only testRunList below is passed as the raw list of TestCycle objects.
                result.put("testCaseCategoryList", Util.getDomainHashMap(testCaseCategoryManager.getTestCaseCategoryListByProjectId(projectId)));
                result.put("feasibilityList", Util.getDomainHashMap(feasibilityManager.getAllOptions()));
                result.put("priorityList", Util.getDomainHashMap(priorityManager.getAllOptions()));
                result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));
                
                result.put("artifactPriorityList", Util.getDomainHashMap(artifactPriorityManager.getAllExceptDeleted()));
                result.put("criticalityList", Util.getDomainHashMap(criticalityManager.getAllOptions()));
                result.put("technicalRiskList", Util.getDomainHashMap(technicalRiskManager.getAllOptions()));
                result.put("requirementStatusList", Util.getDomainHashMap(requirementStatusManager.getRequirementStatusList(true)));
                result.put("artifactTypeList", Util.getDomainHashMap(projectArtifactTypeManager.getByProjectId(artifactProjectId)));
                result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));
                result.put("projectId", projectId);
                List<TestCycle> testRunList = testCycleManager.getByProjectId(projectId, null);
                result.put("testRunList", testRunList);
                
                // Jackson 1.x ObjectMapper. The custom-field lists and hashes below are put into
                // the model as JSON strings, not as objects, so the page can embed them directly.
                ObjectMapper mapper = new ObjectMapper();

                // Three separate lists of enabled custom fields, one each for the TESTCASE,
                // TESTSTEP and REQUIREMENT entity types. Each list feeds both its JSON string and
                // the custom columns of one table.
                List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
                List<CustomField> tsCustomFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTSTEP");
                List<CustomField> reqCustomFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT");
                
                result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));
                result.put("tsCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(tsCustomFieldList)));
                result.put("reqCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(reqCustomFieldList)));
                result.put("fieldTypeHash", mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
                result.put("fieldIdOptionsHash", mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
                
                // Two table-name arrays go to addFiltersAndTableColumnSettings. The first adds the
                // dependency and linked-artifact tables, and the second adds the test-steps table;
                // both contain the test-case and linked-requirement tables.
                String[] tableNames = { DT.TEST_CASES_TABLE, DT.TC_DEPENDENCY_TABLE, DT.TC_LINK_ARTIFACTS_TABLE, DT.TC_LINK_REQS_TABLE };
                String[] tcdTableNames = { DT.TEST_CASES_TABLE, DT.TC_TEST_STEPS_TABLE, DT.TC_LINK_REQS_TABLE };

                // Maps a table name to the extra columns derived from its custom fields. The keys
                // are the same three tables that have custom-field lists above.
                Map customColumnsMap = new HashMap();
                customColumnsMap.put(DT.TEST_CASES_TABLE, DT.getCustomFieldColumnsMap(customFieldList));
                customColumnsMap.put(DT.TC_TEST_STEPS_TABLE, DT.getCustomFieldColumnsMap(tsCustomFieldList));
                customColumnsMap.put(DT.TC_LINK_REQS_TABLE, DT.getCustomFieldColumnsMap(reqCustomFieldList));
                
                Util.addFiltersAndTableColumnSettings(projectId, tableNames, tcdTableNames, result, filterManager, namedFilterManager, tcdManager, customColumnsMap, null, security, false);
            }
            // Outside the projectId check, so the baseline list is requested even when no valid
            // project id was given.
            result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
            
            // The flag is set to true when the user can edit or create test cases. Otherwise the
            // key is left out of the model, not set to false, and the same holds for
            // importRelation below.
            if(security.hasPermission(projectId, "EDIT_TEST_CASE")){
            	result.put("importData", true);
            } else if(security.hasPermission(projectId, "CREATE_TEST_CASE")){
            	result.put("importData", true);
            }
            
            if(security.hasPermission(projectId, "MANAGE_TRACEABILITY")){
            	result.put("importRelation", true);
            }

            // Uncommit is offered only when the user holds UNCOMMIT_TESTCASE and the global
            // configuration enables it. Unlike the import flags, this one is always written, as
            // true or false.
            if(security.hasPermission(projectId, "UNCOMMIT_TESTCASE") && configManager.isUncommitTestCaseEnabled()) {
            	result.put("isUncommitAllowed", true);
            } else {
            	result.put("isUncommitAllowed", false);
            }
            
        } catch (AccessDeniedException ex) {
            // The redirect response is already set up by the helper, so returning null stops
            // Spring from rendering the table view on top of it.
            Util.sendToRequirementsPage(projectId, projectManager, request, response);
            return null;
        } catch (Exception ex) {
            // Records the error in the model and falls through, so the project list below is still
            // added and the table view renders with whatever was collected.
            Util.handleException(ex, result, log);
        }

        // Added after the try block so the project switcher and the equation setting are present
        // on both success and error paths.
        result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
        result.put("isRTEAllowEquations", configManager.isRTEAllowEquations());
        return new ModelAndView("testCaseTable").addAllObjects(result);
    }

    @RequestMapping("/testCaseDetail")
    public ModelAndView testCaseDetail(@RequestParam(value = "id", required = false) Long id, HttpSession session) throws Exception {
        Long organizationId = (Long) session.getAttribute("organizationId");

        Map result = new HashMap();

        try {
            // Finds the project that links to this test case; a test case without a PROJECT link
            // yields no project id and fails the check below.
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "TESTCASE");

            // A missing or non-positive project id or test-case id is treated as invalid arguments
            // before any permission or data access.
            if (projectId == null || 0 >= projectId || id == null || 0 >= id) {
                throw new RMsisException(ET.INVALID_ARGS, null);
            }

            if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
                	&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                throw new RMsisException(ET.ACCESS_DENIED, null);
            }

            result.put("projectId", projectId);

            TestCase tc = testCaseManager.get(id);

            if (tc == null) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Case");
            }

            // The detail map from getTestCaseMap is the source of the "categories" and
            // "attachments" values read below, and it is modified in place.
            Map map = testCaseManager.getTestCaseMap(organizationId, projectId, tc, null);
            result.put("testCase", map);

            // categoryNames defaults to an empty list and is replaced by an id-to-name hash only
            // when the test case has categories, so the view receives one of two types.
            List<Long> categoryIds = Util.getListOfLongs(map.get("categories"));
            result.put("categoryNames", new ArrayList<String>());

            if (categoryIds != null && !categoryIds.isEmpty()) {
                result.put("categoryNames", testCaseCategoryManager.getIdNameHashByIds(categoryIds));
            }

            // Enriches each attachment map in place: the uploader's user map is added when a
            // userId is present, and the numeric size is replaced by the display string from
            // Util.getAttachmentSize.
            List<Map> attachments = (List<Map>) map.get("attachments");
            if (attachments != null) {
                for (Map attachmentMap : attachments) {
                    if (attachmentMap.get("userId") != null) {
                        attachmentMap.put("user", userManager.get(Util.getLong(attachmentMap.get("userId"))).toMap());
                    }
                    attachmentMap.put("size", Util.getAttachmentSize(Util.getLong(attachmentMap.get("size"))));
                }
            }

            List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
            result.put("customFieldList", customFieldList);

            // Custom-field values are stored per field as a multi-value map. The field-type names
            // and option strings are needed to turn raw stored values into the display values in
            // customFieldMap.
            MultiValueMap tcFieldMap = testCaseFieldManager.getMapByEntityId(id);
            Map fTypeHash = fieldTypeManager.getIdNameHash();
            Map optionHash = fieldOptionManager.getIdStringOptionHash();
            Map customFieldMap = Util.getViewableCustomFieldMap(tcFieldMap, customFieldList, fTypeHash, optionHash, false, true);
            result.put("customFieldMap", customFieldMap);

            result.put("statusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));

            result.put("testRunList", testCycleManager.getByProjectId(projectId, null));
            // Copied from the session as is; it is null when the session has no such attribute.
            result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));

        } catch (Exception ex) {
            Util.handleException(ex, result, log);
            return new ModelAndView("messageTemplate").addObject("result", result);
        }

        return new ModelAndView("testCaseDetail").addAllObjects(result);
    }

    @RequestMapping("getTestCasesByProjectId")
    public ModelAndView getTestCasesByProjectId(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "testCaseCategoryIds", required = false) List<Long> testCaseCategoryIds, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "tableName", required = false) String tableName, HttpServletRequest request, HttpSession session) throws Exception {
        Map result = new HashMap();
        
        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Long orgId = (Long) request.getAttribute("organizationId");

        // Filter keys consumed by the test-case manager: statuses, search text, view mode,
        // categories and the custom-field filter parsed from the request.
        Map filter = new HashMap();
        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("search", search);
        filter.put("view", view);
        filter.put("testCaseCategoryIds", testCaseCategoryIds);
        
        Map customFieldFilter = Util.getCustomFieldFilter(request);
        filter.put("customFieldFilter", customFieldFilter);
        
        // The count is taken before startIndex, maxResults and sorting are added, so totalRecords
        // is the number of all matching test cases, not the page size.
        Integer totalRecords = testCaseManager.getTestCaseCountByProjectId(projectId, filter);
        result.put("totalRecords", totalRecords);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
        // Sorting parameters are read from the request into the same filter map that is saved and
        // then used for the page query.
        Util.addSortingOptions(request, filter);

        // When a table name is given, the full filter, including paging and sorting, is saved so
        // that table can reopen with the same settings.
        if (tableName != null && projectId != null) {
            filterManager.saveFilter(projectId, tableName, filter);
        }

        List<TestCase> testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
        // Turns the TestCase entities into the display maps the table client expects, scoped by
        // organization and project.
        List testCaseListMap = testCaseManager.getTestCaseListMap(orgId, projectId, testCaseList, null);
        result.put("testCaseList", testCaseListMap);
        result.put("testCaseCategoryList", Util.getDomainHashMap(testCaseCategoryManager.getTestCaseCategoryListByProjectId(projectId)));
        result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
        
        // The client reads these four flags to enable the create, edit, delete and link actions.
        HashMap permissions = new HashMap();
        permissions.put("create", security.hasPermission(projectId, "CREATE_TEST_CASE"));
        permissions.put("edit", security.hasPermission(projectId, "EDIT_TEST_CASE"));
        permissions.put("delete", security.hasPermission(projectId, "DELETE_TEST_CASE"));
        permissions.put("link", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));
        result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));

        result.put("permissions", permissions);
        
        // The project's external id is added only when a project id was sent.
        if (projectId != null) {
        	Project project = projectManager.get(projectId);
        	result.put("projectExternalId", project.getExternalId());
        }
        
        return new ModelAndView().addObject("result", result);
    }

    @SingleExec
    @RequestMapping("getTestCasesByProjectIdExport")
    public ModelAndView getTestCasesByProjectIdExport(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "testCaseCategoryIds", required = false) List<Long> testCaseCategoryIds, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "format", required = false) String format, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "storedVarName", required = false) String storedVarName, HttpServletRequest request, HttpSession session) throws Exception {
        Map result = new HashMap();
        Long organizationId = (Long) session.getAttribute("organizationId");
        
        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        String projectName = projectManager.getNameById(projectId);
        // Only spaces are replaced in the project name. For example, "Web Portal" gives
        // "Web-Portal-test-cases-" followed by the current date in dd-MMM-yyyy form.
        String fileName = projectName.replace(' ', '-') + "-test-cases-" + Util.getCurrentDate("dd-MMM-yyyy");
        result.put("fileName", fileName);
        result.put("project", projectName);
        
        List tcList = null;
        // LinkedHashMap keeps the filter labels in the order they are added (View, then Search
        // Text, then custom fields), and the report shows them in that order.
        Map<String, String> filterMap = new LinkedHashMap<String, String>();
        result.put("filterMap", filterMap);

        // startIndex defaults to 0 so the footer text has a starting position even when paging was
        // not sent.
        if (startIndex == null) {
            startIndex = 0;
        }
        
        List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
        Map fTypeHash = fieldTypeManager.getIdNameHash();
        Map optionHash = fieldOptionManager.getIdStringOptionHash();

        // The session list is consumed: it is removed after loading. A second export with the same
        // storedVarName fails with STORED_IDS_NOT_FOUND.
        if (storedVarName != null) {
            List ids = (List) session.getAttribute(storedVarName);
            if (ids == null || ids.isEmpty()) {
                throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
            }
            tcList = testCaseManager.getTestCasesByIds(ids, true);
            result.put("totalRecords", tcList.size());
            session.removeAttribute(storedVarName);
            result.put("filterFooter", "Selected Records");
        } else {
            Map filter = new HashMap();
            filter.put("testCaseStatusIds", testCaseStatusIds);
            filter.put("search", search);
            filter.put("view", view);
            filter.put("testCaseCategoryIds", testCaseCategoryIds);
            
            Map customFieldFilter = Util.getCustomFieldFilter(request);
            filter.put("customFieldFilter", customFieldFilter);
            
            // The total is counted before paging is applied, so the footer can show the page range
            // out of the full match count.
            Integer totalRecords = testCaseManager.getTestCaseCountByProjectId(projectId, filter);
            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);
            Util.addSortingOptions(request, filter);

            // view 1 is labelled "All Versions"; any other value is labelled "Latest View".
            if (view == 1) {
                filterMap.put("View", "All Versions");
            } else {
                filterMap.put("View", "Latest View");
            }

            if (search != null && !search.equals("")) {
                filterMap.put("Search Text", search);
            }

            // Category names are resolved from the project's id-to-name hash and stored in the
            // result under "Categories", not in filterMap.
            if (testCaseCategoryIds != null && !testCaseCategoryIds.isEmpty()) {
                Map testCaseCategoryList = testCaseCategoryManager.getIdNameHashByProjectId(projectId);
                result.put("Categories", Util.getValueStringByIdsAndMap(testCaseCategoryIds, testCaseCategoryList));
            }

            tcList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
            
            // Adds a readable label for each custom-field filter to filterMap, using the option
            // hash to turn option ids into text.
            Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);

            // Passes the first index, the number of rows actually returned and the unpaged total,
            // from which the footer text is derived.
            Util.addFilterFooter(result, filterMap, startIndex, tcList.size(), totalRecords, "testcases");
        }

        // Each related data set is loaded once for the whole id list and then read per test case
        // in the loop, keyed by test-case id.
        List tcIds = Util.getDomainIdList(tcList);
        Map testCaseIdRequirementMap = testCaseManager.getTestCaseIdRequirementMapByTestCaseIds(tcIds);
        Map testCaseIdArtifactMap = artifactManager.getTestCaseIdArtifactMapByTestCaseIds(tcIds);
        Map testCaseIdAttachmentMap = testCaseManager.getTestCaseAttachmentsMapByTestCaseIds(tcIds);
        Map testCaseIdCategoryMap = testCaseManager.getTestCaseCategoryMapByTestCaseIds(tcIds);

        Map idDependsOnMap = new HashMap();
        Map idDependentOfMap = new HashMap();
        // The manager fills the two empty maps passed in: test-case id to the cases it depends on,
        // and test-case id to the cases that depend on it.
        testCaseManager.setTestCaseDependencies(tcIds, idDependsOnMap, idDependentOfMap);

        Map fieldMap = testCaseFieldManager.getMapByEntityIds(tcIds);
        // Test steps for all exported test cases at once, keyed by test-case id; the true flag is
        // passed through to the manager.
        Map tcIdTestStepsMap = testStepManager.getTestStepsHashMap(organizationId, projectId, null, tcIds, true);

        List testCaseListMap = new ArrayList();
        for (Iterator it = tcList.iterator(); it.hasNext();) {
            TestCase tc = (TestCase) it.next();
            Map map = tc.toMap();
            Long id = tc.getId();

            map.put("requirements", testCaseIdRequirementMap.get(id));
            map.put("artifacts", Util.getDomainHashMap((Collection) testCaseIdArtifactMap.get(id)));            
            List<Map> attachments = (List<Map>) testCaseIdAttachmentMap.get(id);            
            // The attachment list is converted into report-ready entries with URLs. noOfAttachment
            // counts the raw list and is 0 when the test case has no attachment entry.
            map.put("attachments", Util.getPDFAttachmentsMap(attachments, projectId, "TESTCASE", (Long) map.get("id"), request));
            int cnt = 0;
            if(attachments != null){
                cnt =  attachments.size();
            }
            map.put("noOfAttachment", cnt);
            map.put("categories", testCaseIdCategoryMap.get(id));
            map.put("dependsOn", idDependsOnMap.get(id));
            map.put("dependentOf", idDependentOfMap.get(id));

            // custom fields
            Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap) fieldMap.get(id), customFieldList, fTypeHash, optionHash, "<br />", true, false, false, true);
            // The first call renders the values with "<br />" as the separator between several
            // values; the second call reshapes that result against the field list with an empty
            // default for display.
            map.put("customFieldMap", Util.getViewableCustomFieldMap(customFieldMap, customFieldList, ""));
            
            // Steps are given URLs for their attachments the same way as test-case attachments
            // above.
            map.put("testSteps", Util.getTestStepsWithPDFUrl((List<Map>)tcIdTestStepsMap.get(id), projectId, request));
            testCaseListMap.add(map);
        }
        result.put("testcaseList", testCaseListMap);
        result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));

        if (format != null) {
            result.put("format", format);
        } else {
            result.put("format", "pdf");
        }

        // An empty Jasper data source, which provides a single record with no fields, so the
        // report takes its content from the other model entries such as testcaseList.
        result.put("reportDatasource", new JREmptyDataSource());
        result.put("orgName", request.getAttribute("organization"));
        return new ModelAndView("testcaseReport", result);
    }

    @RequestMapping("getTestCasesByProjectIdRefined")
    public ModelAndView getTestCasesByProjectIdRefined(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "search", required = false) String search) throws IOException, RMsisException {
        Map result = new HashMap();
        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
        Map filter = new HashMap();
        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("search", search);
        filter.put("view", view);
        Integer totalRecords = testCaseManager.getTestCaseCountByProjectId(projectId, filter);
        result.put("totalRecords", totalRecords);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);

        List<TestCase> testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
        List<Map> testCaseListMap = new ArrayList<Map>();
        for (TestCase tc : testCaseList) {
            testCaseListMap.add(tc.toMap());
        }
        result.put("testCaseList", testCaseListMap);
        
        HashMap permissions = new HashMap();
        permissions.put("manage_traceability", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));

        result.put("permissions", permissions);

        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("getAllTestCasesByArtifactId")
    public ModelAndView getAllTestCasesByArtifactId(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "artifactId", required = false) Long artifactId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "preference", required = false) Integer preference, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "tableName", required = false) String tableName) throws Exception {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();
        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("search", search);
        filter.put("view", view);

        if (preference != null) {
            // Fetched whenever preference is set. For preference 2 this list is replaced by the
            // ids linked to any artifact before it is used.
            List<Long> linkedTestCaseIds = entityLinkManager.getLinkedEntityIds(artifactId, "ARTIFACT", "TESTCASE");
            if (preference == 0) {
                filter.put("not-in", linkedTestCaseIds);
            } else if (1 == preference) {
                filter.put("in", linkedTestCaseIds);
            } else if (2 == preference) {
                linkedTestCaseIds = entityLinkManager.getLinkedEntityIds("ARTIFACT", "TESTCASE");
                filter.put("not-in", linkedTestCaseIds);
            }
        }

        Integer totalRecords = testCaseManager.getTestCaseCountByProjectId(projectId, filter);
        result.put("totalRecords", totalRecords);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
        // Only the page size is saved for this table, not the link preference or the search text.
        saveFilterMap.put("maxResults", maxResults);

        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List<TestCase> testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
        List<Map> testCaseListMap = new ArrayList<Map>();
        for (TestCase tc : testCaseList) {
            testCaseListMap.add(tc.toMap());
        }
        result.put("testCaseList", testCaseListMap);

        HashMap permissions = new HashMap();

        permissions.put("manage_traceability", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));

        result.put("permissions", permissions);

        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/apis/saveOrUpdateTestCase")
    public ModelAndView saveOrUpdateTestCase(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, @RequestParam(value = "prevTestCaseId", required = false) Long prevTestCaseId, @RequestParam(value = "nextTestCaseId", required = false) Long nextTestCaseId, @RequestParam(value = "description", required = false) String description, @RequestParam(value = "summary", required = false) String summary, @RequestParam(value = "externalId", required = false) String externalId, HttpServletRequest request) throws IOException, RMsisException {
        Map result = new HashMap();
        if (!(security.hasPermission(projectId, "CREATE_TEST_CASE") && testCaseId == 0) && !(security.hasPermission(projectId, "EDIT_TEST_CASE") && testCaseId > 0)) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Long orgId = (Long) request.getAttribute("organizationId");

        TestCase tc;
        if (0 == testCaseId) {
            tc = testCaseManager.createTestCase(projectId, summary, description, externalId, prevTestCaseId, nextTestCaseId);
        } else {
            // Confirms the PROJECT to TESTCASE link so an id from another project cannot be
            // updated through this project's permissions.
            EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", testCaseId, "TESTCASE");
            if (entityLink == null) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
            tc = testCaseManager.updateTestCase(projectId, testCaseId, summary, description, externalId);
        }
        result.put("hasErrors", false);
        // Returns the saved entity as the same display map the table uses, so the client can
        // replace its row.
        result.put("testCase", testCaseManager.getTestCaseMap(orgId, projectId, tc, null));
        return new ModelAndView().addObject("result", result);
    }    

    @RequestMapping("/getTestCase")
    public ModelAndView getTestCase(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, HttpServletRequest request) throws RMsisException {
        Map result = new HashMap();

        if (!projectId.equals(entityLinkManager.getEntityIdByLinkedEntityId(testCaseId, "PROJECT", "TESTCASE"))
        		|| (!security.hasPermission(projectId, "VIEW_TEST_CASE") && !security.hasPermission(projectId, "EDIT_TEST_CASE"))) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (projectId == null || !(projectId > 0) || testCaseId == null || !(testCaseId > 0)) {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }

        Long orgId = (Long) request.getAttribute("organizationId");

        projectManager.getProjectKeyById(projectId);

        TestCase tc = testCaseManager.get(testCaseId);

        if (tc == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
        }

        result.put("hasErrors", false);
        result.put("testCase", testCaseManager.getTestCaseMap(orgId, projectId, tc, null));
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/apis/deleteTestCases")
    public ModelAndView deleteTestCasesByIds(@RequestParam("projectId") Long projectId, @RequestParam("testCaseIds") List<Long> testCaseIds, @RequestParam(value = "checkWarnings", required = false) Boolean checkWarnings, HttpServletRequest request) throws IOException, RMsisException {
        Map result = new HashMap();
        if (security.hasPermission(projectId, "DELETE_TEST_CASE")) {
            Long orgId = (Long) request.getAttribute("organizationId");            
            testCaseManager.deleteTestCases(projectId, testCaseIds,checkWarnings, result);

            Map versionMap = (Map) result.get("versionMap");
            Map newVersionMap = new HashMap();
            if (versionMap != null) {
                List newTCs = new ArrayList();
                Map newPrevIdMap = new HashMap();

                Iterator it = versionMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    Long key = (Long) pairs.getKey();
                    TestCase value = (TestCase) pairs.getValue();

                    newTCs.add(value);
                    newPrevIdMap.put(key, value.getId());
                }

                List<Map> testCaseListMap = testCaseManager.getTestCaseListMap(orgId, projectId, newTCs, null);

                for (Map testCaseMap : testCaseListMap) {
                    Long tcId = (Long) testCaseMap.get("id");
                    newVersionMap.put((Long) newPrevIdMap.get(tcId), testCaseMap);
                }

                result.put("versionMap", newVersionMap);
            }

            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    @RequestMapping("/apis/moveTestCase")
    public ModelAndView moveTestCases(@RequestParam("projectId") Long projectId, @RequestParam("uniqueId") String uniqueIdString, @RequestParam(value = "prevTestCaseId", required = false) Long prevTestCaseId, @RequestParam(value = "nextTestCaseId", required = false) Long nextTestCaseId, HttpServletRequest request) throws IOException, RMsisException {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "CREATE_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Long orgId = (Long) request.getAttribute("organizationId");

        String projectKey = projectManager.getProjectKeyById(projectId);

        Long uniqueId = Util.getUniqueIdByUniqueIdString(projectKey, uniqueIdString, "-t");

        TestCase tc = testCaseManager.moveTestCase(projectId, uniqueId, prevTestCaseId, nextTestCaseId);

        result.put("hasErrors", false);
        result.put("testCase", testCaseManager.getTestCaseMap(orgId, projectId, tc, null));

        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/apis/linkTestCaseToRequirement")
    public ModelAndView linkTestCaseToRequirement(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, @RequestParam("requirementId") Long requirementId) throws IOException, RMsisException {
        Map result = new HashMap();

        Requirement r = requirementManager.get(requirementId);

        if (!security.hasPermission(projectId, "MANAGE_TRACEABILITY") ||
            !security.hasPermission(r.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        testCaseManager.get(testCaseId);

        // Only planned requirements can be linked; REQ_NOT_PLANNED is thrown before the removed
        // check.
        if (!r.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }
        // A requirement flagged as removed is reported as not found instead of being linked.
        if (Boolean.TRUE.equals(r.getRemove())) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
        }

        EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", testCaseId, "TESTCASE");
        if (entityLink == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
        }

        EntityLink el = entityLinkManager.createIfNotExists(projectId, r.getId(), "REQUIREMENT", testCaseId, "TESTCASE", true, null);
        if (el != null) {
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.AN_ERROR_WHILE_LINKING_TEST_CASE_TO_REQ, null);
        }
    }

    @RequestMapping("/apis/linkTestCaseToArtifact")
    public ModelAndView linkTestCaseToArtifact(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, @RequestParam("artifactId") Long artifactId) throws IOException, RMsisException {
        Map result = new HashMap();
        if (!security.hasPermission(projectId, "MANAGE_TRACEABILITY")
        		&& !security.hasPermission(projectId, "LINK_ISSUE_WITH_TEST_RUN")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        TestCase tc = testCaseManager.get(testCaseId);
        Artifact a = artifactManager.get(artifactId);

        EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", testCaseId, "TESTCASE");
        if(Boolean.TRUE.equals(a.getRemove())) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
        }
        if (entityLink == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
        }

        EntityLink el = entityLinkManager.createIfNotExists(projectId, a.getId(), "ARTIFACT", tc.getId(), "TESTCASE", true, null);
        if (el != null) {
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.AN_ERROR_WHILE_LINKING_TEST_CASE_TO_ARTIFACT, null);
        }
    }

    @RequestMapping("/apis/unlinkTestCaseFromRequirement")
    public ModelAndView unlinkTestCaseFromRequirement(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, @RequestParam("requirementId") Long requirementId) throws IOException, RMsisException {
        Map result = new HashMap();

        if(security.hasPermission(projectId, "MANAGE_TRACEABILITY")){
            testCaseManager.get(testCaseId);
            Requirement r = requirementManager.get(requirementId);

            if(!r.getIsPlanned()){
                throw new RMsisException(ET.REQ_NOT_PLANNED, null);
            }
            entityLinkManager.remove(projectId, r.getId(), "REQUIREMENT", testCaseId, "TESTCASE", true, null);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    @RequestMapping("/apis/unlinkTestCaseFromArtifact")
    public ModelAndView unlinkTestCaseFromArtifact(@RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId, @RequestParam("artifactId") Long artifactId) throws IOException, RMsisException {
        Map result = new HashMap();

        if (security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
            TestCase tc = testCaseManager.get(testCaseId);
            Artifact a = artifactManager.get(artifactId);
            entityLinkManager.remove(projectId, a.getId(), "ARTIFACT", tc.getId(), "TESTCASE", true, null);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    @RequestMapping("getTestCasesByRequirementId")
    public ModelAndView getTestCasesByRequirementId(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long requirementId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "tableName", required = false) String tableName, HttpServletRequest request) throws Exception {
        Map result = new HashMap();
        Requirement req = requirementManager.get(requirementId);

        if (!security.hasPermission(req.getProjectId(), "VIEW_TEST_CASE")
        		&& !security.hasPermission(req.getProjectId(), "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (!req.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }
        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();

        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("search", search);
        filter.put("view", view);

        Integer totalRecords = testCaseManager.getTestCasesCountByRequirementId(req.getId(), filter);

        result.put("totalRecords", totalRecords);
        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);

        saveFilterMap.put("maxResults", maxResults);

        Util.addSortingOptions(request, filter);

        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List<TestCase> testCaseList = testCaseManager.getTestCasesByRequirementId(req.getId(), filter);
        result.put("testCaseList", Util.getDomainHashMap(testCaseList));
        result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));

        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("getTestCasesByProjectIdExcludingRequirementId")
    public ModelAndView getTestCasesByProjectIdExcludingRequirementId(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long requirementId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults,
                                                                      @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "specialFilter", required = false) String specialFilter,
                                                                      @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "tableName", required = false) String tableName, HttpServletRequest request) throws Exception {
        Map result = new HashMap();
        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Requirement req = requirementManager.get(requirementId);

        if (!req.getIsPlanned()) {
            throw new RMsisException(ET.REQ_NOT_PLANNED, null);
        }

        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();

        // Any other specialFilter value, or none, leaves out the "untracked" key.
        if (specialFilter != null && specialFilter.equals("ISOLATED")) {
            filter.put("untracked", true);
        }

        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("search", search);
        filter.put("view", view);
        Integer totalRecords = testCaseManager.getTestCasesCountByProjectIdExcludingRequirementId(projectId, req.getId(), filter);
        result.put("totalRecords", totalRecords);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);

        saveFilterMap.put("maxResults", maxResults);

        Util.addSortingOptions(request, filter);

        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List<TestCase> testCaseList = testCaseManager.getTestCasesByProjectIdExcludingRequirementId(projectId, req.getId(), filter);
        result.put("testCaseList", Util.getDomainHashMap(testCaseList));
        result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));

        return new ModelAndView().addObject("result", result);
    }

    @SingleExec
    public List<LinkedHashMap<String, Object>> getTestCasesMapByProjectId(Long orgId, Long projectId, TestCycle testRun, Map filter, List<TestCase> testCaseList, List<String> filteredColumns, List<String> resultColumns, boolean isRemoveCRLFFromCSV,boolean isRetainRichTextOutputInCSV, HttpServletRequest request) throws RMsisException {
        List<LinkedHashMap<String, Object>> resultRows = new ArrayList<LinkedHashMap<String, Object>>();

        // Only VIEW_TEST_CASE is accepted here; EDIT_TEST_CASE alone leads to the access-denied
        // branch at the end.
        if (security.hasPermission(projectId, "VIEW_TEST_CASE")) {
        	Long testRunId = null;
        	if(testRun != null){
        		testRunId = testRun.getId();
        	}

            // A caller-supplied list is used as is. Otherwise the test cases come from the run
            // when one is given, or from the project, using the filter.
            if(testCaseList == null) {
                if (testRunId != null) {
                    testCaseList = testCaseManager.getTestCaseListByTestRunId(testRunId, filter);
                } else {
                    testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
                }
            }

            // These maps are all keyed by test-case id and are loaded once for the whole list; the
            // row loop reads them with get.
            List<Long> tcIds = Util.getDomainIdList(testCaseList);
            Map testCaseIdRequirementMap = testCaseManager.getTestCaseIdRequirementMapByTestCaseIds(tcIds);
            Map testCaseIdArtifactMap = artifactManager.getTestCaseIdArtifactMapByTestCaseIds(tcIds);
            Map testCaseIdCategoryMap = testCaseManager.getTestCaseCategoryMapByTestCaseIds(tcIds);

            Map idDependsOnMap = new HashMap();
            Map idDependentOfMap = new HashMap();
            testCaseManager.setTestCaseDependencies(tcIds, idDependsOnMap, idDependentOfMap);

            // The status shown for a run step that has no execution record yet.
            Long defaultStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();

            boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
            List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTCASE");
            Map fieldMap = testCaseFieldManager.getMapByEntityIds(tcIds);
            Map fTypeHash = fieldTypeManager.getIdNameHash();
            Map optionHash = fieldOptionManager.getIdStringOptionHash();

            Map attachmentCounts = new HashMap();
            // attachmentCounts is an output parameter, filled with test-case id to number of
            // attachments while the CSV attachment strings are returned.
            Map attachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, tcIds, "TESTCASE", attachmentCounts, request);

            List tsIds = new ArrayList();
            List tctsIds = new ArrayList();
            // Besides the map of test-case id to its TestCaseTestStep list, the call fills tsIds
            // with the test-step ids and tctsIds with the test-case-step ids. The first list keys
            // step fields and attachments, and the second keys run step records.
            Map tcIdTestCaseTestStepsListMap = testCaseManager.getTestCaseIdTestCaseTestStepListMapByTestCaseIds(tcIds, tsIds, tctsIds);

            List<CustomField> tsCustomFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTSTEP");

            Map<Long, MultiValueMap<Long, String>> tsFieldMap;
            // With no steps at all the field lookup is skipped and an empty map is used, so the
            // later get calls return null instead of querying with an empty id list.
            if(!tsIds.isEmpty()){
                tsFieldMap = testStepFieldManager.getMapByEntityIds(tsIds);
            } else {
                tsFieldMap = new HashMap<Long, MultiValueMap<Long, String>>();
            }

            // Column headers of the nested step table: four fixed ones, Actual Results and Status
            // only for a run, then one per enabled test-step custom field, named with its unit.
            List testStepsResultColumns = new ArrayList();
            testStepsResultColumns.add("Id");
            testStepsResultColumns.add("Sequence Number (#)");
            testStepsResultColumns.add("Action");
            testStepsResultColumns.add("Expected Results");

            if(testRunId != null){
                testStepsResultColumns.add("Actual Results");
                testStepsResultColumns.add("Status");
            }

            for (CustomField cf : tsCustomFieldList) {
                testStepsResultColumns.add(Util.getCustomFieldNameWithUnit(cf));
            }

            Map testStepAttachmentCounts = new HashMap();
            // Step attachments are keyed by test-step id, which is why later lookups use
            // tcts.getTestStepId() and not the test-case-step id.
            Map testStepAttachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, tsIds, "TESTSTEP", testStepAttachmentCounts, request);

            /* Test run data */
            Map testCaseStatusMap = null;
            // Run-related maps start empty so the step lookups below still work, returning null,
            // when no run is given.
            Map testCaseIdTctcMap = new HashMap();
            Collection<TestCycleTestCase> trtcs;
            Set trtcIds = new HashSet();
            Map trtcIdCommentsMap = null;
            Map tctsIdTrTsMap = new HashMap();
            List trtss;
            TestCycleTestStep trts;
            List testRunTestStepIds = new ArrayList();
            Map testRunTestStepAttachmentCSVMap = new HashMap();
            Map testRunTestStepAttachmentCounts = new HashMap();

            if (testRunId != null) {
                testCaseStatusMap = testCaseStatusManager.getIdNameHash();

                if(!tcIds.isEmpty()){
                    // Maps each test-case id to its record in this run; the record ids are
                    // gathered in a set to fetch run comments in one call.
                    testCaseIdTctcMap = testCycleTestCaseManager.getTestCaseIdTestCycleTestCaseMapByTestCaseIds(testRunId, tcIds);
                    trtcs = testCaseIdTctcMap.values();
                    for (TestCycleTestCase trtc : trtcs) {
                        trtcIds.add(trtc.getId());
                    }
                }

                // Comments belong to the run-test-case records, entity type TESTRUN_TESTCASE, and
                // are later read by each row's TestCycleTestCase id.
                trtcIdCommentsMap = Util.getEntityIdCommentsMap("TESTRUN_TESTCASE", new ArrayList(trtcIds), entityLinkDao, commentDao);
                tctsIdTrTsMap = new HashMap();

                // Run step records are indexed by test-case-step id, so each step of a test case
                // can find its execution result.
                trtss = testCycleTestStepDao.getListByTestRunIdAndTestCaseTestStepIds(testRunId, tctsIds);
                for (Iterator it1 = trtss.iterator(); it1.hasNext();) {
                    trts = (TestCycleTestStep) it1.next();
                    testRunTestStepIds.add(trts.getId());
                    tctsIdTrTsMap.put(trts.getTestCaseTestStepId(), trts);
                }
                testRunTestStepAttachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, testRunTestStepIds, "TESTRUN_TESTSTEP", testRunTestStepAttachmentCounts, request);
            }

            // colExistence is used as a set of the chosen column codes. Names are appended in the
            // fixed order of the checks below, not in the order of filteredColumns. For example,
            // ["TC_NAME", "ID"] gives ["Id", "Name"]. Assignee, Status and Comments are added only
            // for a run.
            if (resultColumns != null) {
                Map colExistence = new HashMap();
                for (String filteredColumn : filteredColumns) {
                    colExistence.put(filteredColumn, true);
                }

                if (colExistence.get("ID") != null) {
                    resultColumns.add("Id");
                }
                if (colExistence.get("TC_NAME") != null) {
                    resultColumns.add("Name");
                }
                if (colExistence.get("TC_DESCRIPTION") != null) {
                    resultColumns.add("Description");
                }
                if (colExistence.get("TC_EXTERNAL_ID") != null) {
                    resultColumns.add("External Id");
                }
                if (colExistence.get("TC_CATEGORY") != null) {
                    resultColumns.add("Categories");
                }
                if (colExistence.get("TC_DEPENDS_ON") != null) {
                    resultColumns.add("Depends On");
                }
                if (colExistence.get("TC_DEPENDENT_OF") != null) {
                    resultColumns.add("Dependents");
                }
                if (testRunId != null && colExistence.get("TC_ASSIGNEE") != null) {
                    resultColumns.add("Assignee");
                }
                if (colExistence.get("REQUIREMENT") != null) {
                    resultColumns.add("Requirements");
                }
                if (colExistence.get("ARTIFACT") != null) {
                    resultColumns.add("Artifacts");
                }
                if(colExistence.get("TESTSTEP") != null){
                    resultColumns.add("Test Steps");
                }

                if (testRunId != null) {
                    if (colExistence.get("TC_STATUS") != null) {
                        resultColumns.add("Status");
                    }

                    if (colExistence.get("COMMENT") != null) {
                        resultColumns.add("Comments");
                    }
                }

                // Custom-field columns are matched by the code from getCustomFieldName(field id)
                // but listed under the display name with its unit.
                for (CustomField cf : customFieldList) {
                    String cfName = Util.getCustomFieldName(cf.getId());
                    if (colExistence.get(cfName) != null) {
                        resultColumns.add(Util.getCustomFieldNameWithUnit(cf));
                    }
                }
            }

            for (TestCase tc : testCaseList) {
                LinkedHashMap<String, Object> resultRow = new LinkedHashMap<String, Object>();

                Long tcId = tc.getId();

                /* Traceability Details*/
                List requirements = (List) testCaseIdRequirementMap.get(tcId);
                // Builds the cell text from the "fullRequirementKey" values of the linked
                // requirement maps.
                String requirementKeys = Util.getValueStringByListMapAndKey(requirements, "fullRequirementKey");

                List artifacts = (List) testCaseIdArtifactMap.get(tcId);
                String artifactKeys = "";
                // Joins artifact keys with ", " and no trailing separator; for example, keys A1,
                // A2 and A3 become "A1, A2, A3".
                for (int k = 0, size = artifacts.size(); k < size; k++) {
                    artifactKeys += ((Artifact) artifacts.get(k)).getArtifactKey();
                    if (k != size - 1) {
                        artifactKeys += ", ";
                    }
                }                

                List categories = (List) testCaseIdCategoryMap.get(tcId);
                String categoryNames = Util.getValueStringByListMapAndKey(categories, "name");

                List dependsOnList = (List) idDependsOnMap.get(tcId);
                String dependsOn = Util.getValueStringByListMapAndKey(dependsOnList, "fullKey");

                List dependentOfList = (List) idDependentOfMap.get(tcId);
                String dependentOf = Util.getValueStringByListMapAndKey(dependentOfList, "fullKey");

                /* Testcase Details*/
                String id = tc.fullKey();
                // A missing external id becomes an empty cell, not null.
                String extId = "";
                if (tc.getExternalId() != null) {
                    extId = tc.getExternalId();
                }

                /* Test Run Details */
                String tcs = "";
                String assignee = "";
                TestCycleTestCase tctc = null;

                // Each exported test case is looked up in this run. Its status id is turned into a
                // status name, and the assignee into a first name or username depending on the
                // full-name setting. A missing assignee, or an id with no user, is written as
                // "???".
                if (testRunId != null) {
                    tctc = (TestCycleTestCase) testCaseIdTctcMap.get(tc.getId());

                    Long tcsId = tctc.getTestCaseStatusId();
                    if (tcsId != null) {
                        tcs = (String) testCaseStatusMap.get(tcsId);
                    }

                    Long assigneeId = tctc.getAssigneeId();
                    if (assigneeId != null && assigneeId > 0) {
                        User usr = userManager.get(assigneeId);
                        if (usr != null) {
                            if (isAssigneeFullName) {
                                assignee = usr.getFirstName();
                            } else {
                                assignee = usr.getUsername();
                            }
                        } else {
                            assignee = "???";
                        }
                    } else {
                        assignee = "???";
                    }

                    // In a run export, the id of a test case that is not locked is marked with a
                    // trailing " *".
                    if (!tc.getIsLocked()) {
                        id += " *";
                    }
                }

                // LinkedHashMap keeps the keys in the order they are put, so this sequence fixes
                // the column order of the test-case part of each row.
                resultRow.put("Id", id);
                resultRow.put("Name", tc.getSummary());

                // The rich-text description is converted according to the two CSV flags passed in,
                // which control removal of line breaks and keeping rich-text output.
                String description = Util.formatRichText(tc.getDescription(), isRemoveCRLFFromCSV,isRetainRichTextOutputInCSV);

                resultRow.put("Description", description);
                resultRow.put("External Id", extId);
                resultRow.put("Categories", categoryNames);
                resultRow.put("Number Of Attachments", attachmentCounts.get(tcId));
                resultRow.put("Attachments",attachmentCSVMap.get(tcId));
                resultRow.put("Depends On", dependsOn);
                resultRow.put("Dependents", dependentOf);
                if (testRunId != null) {
                    resultRow.put("Assignee", assignee);
                }
                resultRow.put("Requirements", requirementKeys);
                resultRow.put("Artifacts", artifactKeys);

                if (testRunId != null) {
                    resultRow.put("Status", tcs);
                    List comments = (List) trtcIdCommentsMap.get(tctc.getId());
                    resultRow.put("Comments", Util.multipleCommentExportedString(comments, ", "));
                }

                /* Custom Field details */
                Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap) fieldMap.get(tcId), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
                // One column per enabled test-case custom field; a test case without a value for a
                // field gets null from the map.
                for (CustomField cf : customFieldList) {
                    resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
                }
                // The test-case row is added before its step rows, so in the flat layout the extra
                // step rows directly follow their test case.
                resultRows.add(resultRow);

                List tctss = (List) tcIdTestCaseTestStepsListMap.get(tcId);
                int cnt;
                TestCaseTestStep tcts;
                TestCycleTestStep testCycleTestStep;
                LinkedHashMap<String, Object> tsResultRow;
                List testStepsResultRows = new ArrayList();
                // In the flat layout, step columns get SimpleConstants.TS_FIELD_NAME_PREFIX so
                // keys such as "Id" and "Attachments" do not overwrite the test-case columns in
                // the same row; the nested layout needs no prefix.
                String prefix = "";

                if(resultColumns == null){
                    prefix = SimpleConstants.TS_FIELD_NAME_PREFIX;
                }

                // A test case with steps takes this branch; one without steps takes the else
                // branch, which writes empty step columns.
                if (tctss != null && !tctss.isEmpty()) {
                    int k = 0;
                    tcts = (TestCaseTestStep) tctss.get(k);
                    testCycleTestStep = (TestCycleTestStep) tctsIdTrTsMap.get(tcts.getId());

                    String testRunTestStepAttachmentString = "";
                    Integer testRunTestStepAttachmentCount = 0;
                    // Execution attachments exist only when the step has a run record; otherwise
                    // the empty string and 0 set just above stay.
                    if (testCycleTestStep != null) {
                        testRunTestStepAttachmentCount = (Integer) testRunTestStepAttachmentCounts.get(testCycleTestStep.getId());
                        testRunTestStepAttachmentString = (String) testRunTestStepAttachmentCSVMap.get(testCycleTestStep.getId());
                    }

                    // In the flat layout the first step is written into the test-case row and the
                    // loop starts at the second step. In the nested layout k stays 0, so every
                    // step goes to the nested table.
                    if(resultColumns == null){
                        this.addTestStepRowData(resultRow, tcts, testRunId, testCycleTestStep, testCaseStatusMap, tsCustomFieldList, fTypeHash, optionHash, tsFieldMap, defaultStatusId, prefix, (String) testStepAttachmentCSVMap.get(tcts.getTestStepId()), (Integer)testStepAttachmentCounts.get(tcts.getTestStepId()), testRunTestStepAttachmentString, testRunTestStepAttachmentCount);
                        k = 1;
                    }

                    for (cnt = tctss.size(); k < cnt; k++) {
                        tcts = (TestCaseTestStep) tctss.get(k);
                        testCycleTestStep = (TestCycleTestStep) tctsIdTrTsMap.get(tcts.getId());
                        tsResultRow = new LinkedHashMap<String, Object>();

                        testRunTestStepAttachmentString = "";
                        testRunTestStepAttachmentCount = 0;

                        if (testCycleTestStep != null) {
                            testRunTestStepAttachmentCount = (Integer) testRunTestStepAttachmentCounts.get(testCycleTestStep.getId());
                            testRunTestStepAttachmentString = (String) testRunTestStepAttachmentCSVMap.get(testCycleTestStep.getId());
                        }

                        // A flat-layout step row repeats Id and External Id and sets every other
                        // test-case column to null, so each row has the same keys in the same
                        // order as the test-case row.
                        if(resultColumns == null){
                            tsResultRow.put("Id", id);
                            tsResultRow.put("Name", null);
                            tsResultRow.put("Description", null);
                            tsResultRow.put("External Id", extId);
                            tsResultRow.put("Categories", null);
                            tsResultRow.put("Number Of Attachments", null);
                            tsResultRow.put("Attachments", null);
                            tsResultRow.put("Depends On", null);
                            tsResultRow.put("Dependents", null);
                            if (testRunId != null) {
                                tsResultRow.put("Assignee", null);
                            }
                            tsResultRow.put("Requirements", null);
                            tsResultRow.put("Artifacts", null);

                            if (testRunId != null) {
                                tsResultRow.put("Status", null);
                                tsResultRow.put("Comments", null);
                            }
                            
                            customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap) fieldMap.get(tcId), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
                            for (CustomField cf : customFieldList) {
                                tsResultRow.put(Util.getCustomFieldNameWithUnit(cf), null);
                            }
                        }

                        this.addTestStepRowData(tsResultRow, tcts,
                        		testRunId, (TestCycleTestStep) tctsIdTrTsMap.get(tcts.getId()), testCaseStatusMap, tsCustomFieldList, fTypeHash, optionHash, tsFieldMap, defaultStatusId, prefix, (String) testStepAttachmentCSVMap.get(tcts.getTestStepId()), (Integer)testStepAttachmentCounts.get(tcts.getTestStepId()), testRunTestStepAttachmentString, testRunTestStepAttachmentCount);

                        // Flat step rows go straight into the result list after their test case;
                        // nested rows are collected for the "Test Steps" cell.
                        if(resultColumns == null){
                            resultRows.add(tsResultRow);
                        } else {
                            testStepsResultRows.add(tsResultRow);
                        }
                    }
                } else {
                    // With no steps, the flat layout still writes all prefixed step columns, null
                    // or empty, so the row keeps the same key set as rows that have steps.
                    if(resultColumns == null){
                        resultRow.put(prefix + "Id", null);
                        resultRow.put(prefix + "Sequence Number (#)", null);
                        resultRow.put(prefix + "Action", null);
                        resultRow.put(prefix + "Expected Results", null);
                        resultRow.put(prefix + "Number Of Attachments", "");
                        resultRow.put(prefix + "Attachments", "");

                        if(testRunId != null){
                            resultRow.put(prefix + "Actual Results", "");
                            resultRow.put(prefix + "Status", "");
                            resultRow.put(prefix + "Number of Attachments during execution", "");
                            resultRow.put(prefix + "Attachments during execution", "");
                        }

                        for (CustomField cf : tsCustomFieldList) {
                            resultRow.put(prefix + Util.getCustomFieldNameWithUnit(cf), null);
                        }
                    }
                }

                // The nested step table is stored as a map of "data" rows and "columns" headers
                // under the test-case row's "Test Steps" key.
                if(resultColumns != null){
                    Map map = new HashMap();
                    map.put("data", testStepsResultRows);
                    map.put("columns", testStepsResultColumns);
                    resultRow.put("Test Steps", map);
                }
            }
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
        return resultRows;
    }

    /**
     * Writes one step's columns into the given row with the given prefix. For a run, it adds the
     * recorded actual results, status and execution attachments, or, without a run record, an
     * empty result and the default status name. Step custom fields are looked up by the TestStep
     * id. The two CSV text flags are read again from configManager here, not taken from the
     * caller.
     */
    private void addTestStepRowData(LinkedHashMap<String, Object> tsResultRow, TestCaseTestStep tcts, Long testRunId, TestCycleTestStep trts, Map<Long, String> testCaseStatusMap, List<CustomField> tsCustomFieldList, Map<Long, String> fTypeHash, Map<String, String> optionHash, Map<Long, MultiValueMap<Long, String>> tsFieldMap, Long defaultStatusId, String prefix, String testStepAttachmentString, Integer testStepAttachmentCount, String testRunTestStepAttachmentString, Integer testRunTestStepAttachmentCount) {
        
    	TestStep ts = tcts.getTestStep();

        tsResultRow.put(prefix+"Id", tcts.getId());
        tsResultRow.put(prefix+"Sequence Number (#)", tcts.getSortNumber());
        tsResultRow.put(prefix+"Action", ts.getAction());
        tsResultRow.put(prefix+"Expected Results", ts.getExpectedResults());
        tsResultRow.put(prefix+"Number Of Attachments", testStepAttachmentCount);
        tsResultRow.put(prefix+"Attachments", testStepAttachmentString);

        if(testRunId != null){
        	if (trts != null) {
        		tsResultRow.put(prefix +"Actual Results", trts.getActualResults());
        		tsResultRow.put(prefix + "Status", testCaseStatusMap.get(trts.getStatusId()));
        		tsResultRow.put(prefix+"Number of Attachments during execution", testRunTestStepAttachmentCount);
        		tsResultRow.put(prefix+"Attachments during execution", testRunTestStepAttachmentString);
        	} else {
        		tsResultRow.put(prefix+"Actual Results", "");
        		tsResultRow.put(prefix+"Status", testCaseStatusMap.get(defaultStatusId));
        		tsResultRow.put(prefix+"Number of Attachments during execution", "");
        		tsResultRow.put(prefix+"Attachments during execution", "");
        	}
        }

        boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
        boolean isRetainRichTextOutputInCSV = configManager.isRetainRichTextOutputInCSV();
        Map tsCustomFieldMap = Util.getViewableCustomFieldMap(tsFieldMap.get(ts.getId()), tsCustomFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
        for (CustomField cf : tsCustomFieldList) {
            tsResultRow.put(prefix+Util.getCustomFieldNameWithUnit(cf), tsCustomFieldMap.get(cf.getId()));
        }
    }

    @SingleExec
    @RequestMapping("getTestCasesByProjectId.csv")
    public ModelAndView getTestCasesByProjectIdCSV(@RequestParam("projectId") Long projectId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "testCaseCategoryIds", required = false) List<Long> testCaseCategoryIds, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "storedVarName", required = false) String storedVarName, HttpServletRequest request, HttpSession session) throws IOException, RMsisException {
        Map csvViewMap = new HashMap();
        Long organizationId = (Long) session.getAttribute("organizationId");

        // Only VIEW_TEST_CASE allows the export; EDIT_TEST_CASE alone is refused.
        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Project project = projectManager.get(projectId);
        // For example, project "Web Portal" gives "Web-Portal-testcases-" followed by the date in
        // dd-MMM-yyyy form and ".csv".
        String fileName = project.getName().replace(' ', '-') + "-testcases-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

        Map filter = new HashMap();
        List testCaseList;

        if (storedVarName != null) {
            List ids = (List) session.getAttribute(storedVarName);
            if (ids == null || ids.isEmpty()) {
                throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
            }
            testCaseList = testCaseManager.getTestCasesByIds(ids, true);
            session.removeAttribute(storedVarName);
        } else {
            filter.put("testCaseCategoryIds", testCaseCategoryIds);
            filter.put("view", view);
            filter.put("search", search);
            filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
            Util.addSortingOptions(request, filter);
            testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
        }

        boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
        boolean isRetainRichTextOutputInCSV= configManager.isRetainRichTextOutputInCSV();
        List resultRows = getTestCasesMapByProjectId(organizationId, projectId, null, filter, testCaseList, null, null, isRemoveCRLFFromCSV,isRetainRichTextOutputInCSV, request);

        // The model has a single entry, keyed by the same file name that is given to CsvView.
        csvViewMap.put(fileName, resultRows);
        return new ModelAndView(new CsvView(fileName, configManager.getCSVColumnSeperatorChar()), csvViewMap);
    }

    @RequestMapping("testCaseCSVTemplate.csv")
    public void getTestCasesCSVTemplate(HttpServletResponse response) throws IOException, RMsisException {
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"test-case-template.csv\"");
        Resource resource = new ClassPathResource("downloads/RMsis-testcase-template.csv");
        BufferedInputStream in = new BufferedInputStream(resource.getInputStream());
        // Spring's FileCopyUtils.copy closes both streams after copying.
        FileCopyUtils.copy(in, response.getOutputStream());
        in.close();
        response.getOutputStream().flush();
    }

    @RequestMapping("/apis/importTestCases")
    public ModelAndView importTestCases(@RequestParam("projectId") Long projectId, @RequestParam("uploadedFile") MultipartFile doc, @RequestParam("existingRow") String existingRow, @RequestParam("newRow") String newRow, HttpServletResponse response) throws Exception {
        Map result = new HashMap();
        Long lineNumber;
        // The JSON is written with a text/plain content type and not through a view.
        response.setContentType("text/plain");

        try {
            result.put("hasErrors", false);
            result.put("hasParseError", false);

            if (!security.hasPermission(projectId, "CREATE_TEST_CASE")
            		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                throw new RMsisException(ET.ACCESS_DENIED, null);
            }

            Integer ifExistingRow = processExtstingRowOption(existingRow);
            Integer ifNewRow = processNewRowOption(newRow);

            // With both options set to ignore no row could be used, so the import stops before the
            // file is parsed.
            if (ifExistingRow == 0 && ifNewRow == 0) {
                throw new RMsisException(ET.BOTH_NEW_AND_EXISTING_ROWS_ARE_IGNORED_NOTHING_TO_PROCESS, null);
            }

            List<List> list = (List) Util.parseCSVFileToObjectList(doc, configManager.getCSVColumnSeperatorChar());
            // Existing project test cases indexed by external id decide whether a row is new or
            // existing.
            Map<String, TestCase> eTMap = getExternalIdTestCaseMap(projectId);
            Map toUpdateMap = new HashMap();
            Map toSaveRecords = new LinkedHashMap();
            List badRows = new ArrayList();
            // The first parsed row is numbered 2 and each row adds one, whether it succeeds or
            // fails.
            lineNumber = 2l;
            TestCase tc;
            Map record;
            for (List aList : list) {
                // Any exception while handling a row only marks that row as bad; hasParseError is
                // set when the first bad row is found.
                try {

                    if (aList != null) {
                        String externalId = Util.getProcessedString((String) aList.get(0), false);
                        String summary = Util.getProcessedString((String) aList.get(1), false);
                        String description = Util.getProcessedString((String) aList.get(2), false);

                        // A row whose processed external id or name is null is rejected.
                        if (externalId == null || summary == null) {
                            throw new RMsisException(ET.INVALID_ENTITY, "row");
                        }

                        // Names and external ids longer than 255 characters are rejected, with the
                        // entity label and limit in the error.
                        if(summary.length() > 255) {
                            Map map = new HashMap();
                            map.put("entity", "Test case name");
                            map.put("limit", 255);
                            throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
                        }

                        if(externalId.length() > 255) {
                            Map map = new HashMap();
                            map.put("entity", "Test case external-id");
                            map.put("limit", 255);
                            throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
                        }

                        tc = eTMap.get(externalId);

                        // A new row is one whose external id is not in the project while newRow is
                        // append; a second row with the same external id in the file is a
                        // REPEATED_ROW.
                        if (tc == null && 1 == ifNewRow) {
                            if (toSaveRecords.get(externalId) != null) {
                                throw new RMsisException(ET.REPEATED_ROW, null);
                            }
                            record = new HashMap();
                            record.put("summary", summary);
                            record.put("description", description);
                            record.put("externalId", externalId);
                            toSaveRecords.put(externalId, record);
                        } else if (0 != ifExistingRow) {
                            if (toUpdateMap.get(externalId) != null) {
                                throw new RMsisException(ET.REPEATED_ROW, null);
                            }
                            // Locked test cases are refused. overrideStatus (1) queues the test
                            // case unchanged, and override (2) also replaces its name and
                            // description before saving.
                            if (tc != null && !Boolean.TRUE.equals(tc.getIsLocked())) {
                                if (2 <= ifExistingRow) {
                                    tc.setSummary(summary);
                                    tc.setDescription(description);
                                }
                                toUpdateMap.put(externalId, tc);
                            } else {
                                throw new RMsisException("Commited test case cannot be updated", null);
                            }
                        }
                    } else {
                        throw new RMsisException(ET.INVALID_ENTITY, "row");
                    }
                } catch (Exception ex) {
                    badRows.add(lineNumber);
                    if (1 == badRows.size()) {
                        result.put("hasParseError", true);
                    }
                }
                lineNumber++;
            }

            // If every row was bad or skipped, nothing is saved and
            // NO_RECORDS_TRY_WITH_DIFFERENT_OPTIONS is reported.
            if (toUpdateMap.isEmpty() && toSaveRecords.isEmpty()) {
                throw new RMsisException(ET.NO_RECORDS_TRY_WITH_DIFFERENT_OPTIONS, null);
            } else {
                if (!toUpdateMap.isEmpty()) {
                    List toUpdateList = new ArrayList(toUpdateMap.values());
                    testCaseManager.saveOrUpdateAll(toUpdateList);
                }

                if (!toSaveRecords.isEmpty()) {
                    // New records keep their file order in the LinkedHashMap keyed by external id.
                    testCaseManager.saveRecordsByExternalId(projectId, toSaveRecords);
                }
            }

            result.put("badRows", badRows);

        } catch (Exception ex) {
            Util.handleException(ex, result, log);
        }

        ObjectMapper mapper = new ObjectMapper();
        String JSON = mapper.writeValueAsString(result);
        response.getWriter().write(JSON);
        response.flushBuffer();
        // Returning null tells Spring the response has already been written, so no view is
        // rendered.
        return null;
    }

    @RequestMapping("/apis/commitTestCases")
    public ModelAndView commitTestCases(@RequestParam("projectId") Long projectId, @RequestParam("testCaseIds") List<Long> tcIds) throws RMsisException {
        Map result = new HashMap();

        if (security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            testCaseManager.commitTestCases(projectId, tcIds);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this test case");
        }
    }

    @RequestMapping("/apis/uncommitTestCases")
    public ModelAndView uncommitTestCases(@RequestParam("projectId") Long projectId, @RequestParam("testCaseIds") List<Long> tcIds) throws RMsisException {
        Map result = new HashMap();

        if (security.hasPermission(projectId, "EDIT_TEST_CASE") && security.hasPermission(projectId, "UNCOMMIT_TESTCASE")) {
            testCaseManager.uncommitTestCases(projectId, tcIds);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this test case");
        }
    }

    @RequestMapping("/apis/versionTestCases")
    public ModelAndView versionTestCases(@RequestParam("projectId") Long projectId, @RequestParam("testCaseIds") List<Long> tcIds, @RequestParam(value = "copyDependency", required = false) Boolean copyDependency, @RequestParam(value = "copyDependents", required = false) Boolean copyDependents, @RequestParam(value = "copyRequirements", required = false) Boolean copyRequirements, @RequestParam(value = "copyArtifacts", required = false) Boolean copyArtifacts, HttpServletRequest request) throws RMsisException {
        Map result = new HashMap();

        if (security.hasPermission(projectId, "EDIT_TEST_CASE")
                && security.hasPermission(projectId, "CREATE_TEST_CASE")) {

            Long orgId = (Long) request.getAttribute("organizationId");

            Map oldIdTestCaseMap = testCaseManager.versionTestCases(projectId, tcIds, copyDependency, copyDependents, copyRequirements, copyArtifacts);

            List tcs = new ArrayList(oldIdTestCaseMap.values());
            List testCaseListMap = testCaseManager.getTestCaseListMap(orgId, projectId, tcs, null);

            Iterator it = oldIdTestCaseMap.entrySet().iterator();
            Map rootIdMap = new HashMap();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                TestCase tc = (TestCase) pair.getValue();
                rootIdMap.put(tc.getId(), (Long) pair.getKey());
            }

            for (Map testCaseMap : (List<Map>) testCaseListMap) {
                testCaseMap.put("rootId", rootIdMap.get(testCaseMap.get("id")));
            }

            result.put("testCases", testCaseListMap);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update these test case");
        }
    }

    @RequestMapping("/apis/copyTestCases")
    public ModelAndView copyTestCases(@RequestParam("projectId") Long projectId, @RequestParam("testCaseIds") List<Long> tcIds, @RequestParam(value = "copyDependency", required = false) Boolean copyDependency, @RequestParam(value = "copyDependents", required = false) Boolean copyDependents, @RequestParam(value = "copyRequirements", required = false) Boolean copyRequirements, @RequestParam(value = "copyArtifacts", required = false) Boolean copyArtifacts) throws RMsisException {
        Map result = new HashMap();

        if (security.hasPermission(projectId, "CREATE_TEST_CASE")) {
            testCaseManager.copyTestCases(projectId, tcIds, copyDependency, copyDependents, copyRequirements, copyArtifacts);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    @RequestMapping("/apis/copyTestCasesToProject")
    public ModelAndView copyTestCasesToProject(@RequestParam("projectId") Long projectId, @RequestParam("targetProjectId") Long targetProjectId, @RequestParam("testCaseIds") List<Long> tcIds) throws RMsisException {
        Map result = new HashMap();
        Long userId = security.getUserId();

        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        boolean hasPermission = operationManager.hasPermission(targetProjectId, userId, "CREATE_TEST_CASE");

        if (!hasPermission) {
            User manager = projectManager.getManager(targetProjectId);
            String msg = "You don't have permission to create test cases in target project.";
            if (manager != null) {
                msg += " Please contact manager \"" + manager.getEmail() + "\" of target project or contact administrator.";
            }
            throw new RMsisException(msg);
        }

        testCaseManager.copyTestCasesToProject(projectId, targetProjectId, tcIds);
        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("apis/saveTestCaseCategoryAndUpdateTestCase")
    public ModelAndView saveTestCaseCategoryAndUpdateTestCase(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testCaseId", required = false) Long testCaseId, @RequestParam(value = "name", required = false) String name) throws RMsisException {
        Map result = new HashMap();

        if (testCaseId != null && 0 < testCaseId) {
            TestCase tc = testCaseManager.get(testCaseId);
            if (tc != null) {

                if (security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                    TestCaseCategory category = testCaseCategoryManager.saveOrUpdateTestCaseCategory(null, name, projectId);
                    entityLinkManager.createIfNotExists(projectId, testCaseId, "TESTCASE", category.getId(), "TESTCASECATEGORY", true, null);
                    result.put("category", category.toMap());
                    result.put("hasErrors", false);
                    return new ModelAndView().addObject("result", result);
                } else {
                    throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this testcase");
                }

            } else {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }
    }

    @RequestMapping("apis/saveOrUpdateTestCaseCategory")
    public ModelAndView saveOrUpdateTestCaseCategory(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "categoryId", required = false) Long categoryId, @RequestParam(value = "name", required = false) String name) throws RMsisException {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        TestCaseCategory category = testCaseCategoryManager.saveOrUpdateTestCaseCategory(categoryId, name, projectId);
        result.put("hasErrors", false);
        result.put("category", category.toMap());
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("apis/deleteTestCaseCategory")
    public ModelAndView deleteTestCaseCategory(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "categoryId", required = false) Long categoryId) throws RMsisException {
        Map result = new HashMap();
        if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
        if (entityLinkManager.get(projectId, "PROJECT", categoryId, "TESTCASECATEGORY") == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase Category");
        }
        entityLinkManager.removeByLinkedEntityId("TESTCASECATEGORY", categoryId);
        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("apis/addCategoryToTestCase")
    public ModelAndView addCategoryToTestCase(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "categoryId", required = false) Long categoryId, @RequestParam(value = "testCaseId", required = false) Long testCaseId) throws RMsisException {
        Map result = new HashMap();

        if (testCaseId != null && 0 < testCaseId) {
            TestCase tc = testCaseManager.get(testCaseId);
            EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", testCaseId, "TESTCASE");
            if (tc != null && entityLink != null) {

                if (categoryId != null && 0 < categoryId) {
                    TestCaseCategory category = testCaseCategoryManager.get(categoryId);
                    entityLink = entityLinkManager.get(projectId, "PROJECT", categoryId, "TESTCASECATEGORY");
                    if (category != null && entityLink != null) {
                        if (security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                            entityLinkManager.createIfNotExists(projectId, testCaseId, "TESTCASE", categoryId, "TESTCASECATEGORY", true, null);
                            result.put("hasErrors", false);
                            return new ModelAndView().addObject("result", result);
                        } else {
                            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this testcase");
                        }
                    } else {
                        throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase Category");
                    }
                } else {
                    throw new RMsisException(ET.INVALID_ENTITY, "TestCase Category Id");
                }

            } else {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }
    }

    @RequestMapping("apis/removeCategoryFromTestCase")
    public ModelAndView removeCategoryFromTestCase(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "categoryId", required = false) Long categoryId, @RequestParam(value = "testCaseId", required = false) Long testCaseId) throws RMsisException {
        Map result = new HashMap();

        if (testCaseId != null && 0 < testCaseId) {
            TestCase tc = testCaseManager.get(testCaseId);
            if (tc != null) {

                if (categoryId != null && 0 < categoryId) {
                    TestCaseCategory category = testCaseCategoryManager.get(categoryId);
                    if (category != null) {
                        if (security.hasPermission(projectId, "EDIT_TEST_CASE")) {
                            entityLinkManager.remove(projectId, testCaseId, "TESTCASE", categoryId, "TESTCASECATEGORY", true, null);
                            result.put("hasErrors", false);
                            return new ModelAndView().addObject("result", result);
                        } else {
                            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this testcase");
                        }
                    } else {
                        throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase Category");
                    }
                } else {
                    throw new RMsisException(ET.INVALID_ENTITY, "TestCase Category Id");
                }

            } else {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }
    }

    @RequestMapping("apis/removeDependencyFromTestCase")
    public ModelAndView removeDependencyFromTestCase(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testCaseId", required = false) Long testCaseId, @RequestParam(value = "tcDependencyId", required = false) Long dependencyId, @RequestParam(value = "type", required = false) Integer type) throws RMsisException {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this testcase");
        }

        if (testCaseId != null && 0 < testCaseId) {
            TestCase tc = this.testCaseManager.get(testCaseId);
            if (tc != null) {

                if (dependencyId != null && 0 < dependencyId) {
                    TestCase dependency = testCaseManager.get(dependencyId);
                    EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", dependencyId, "TESTCASE");

                    if (dependency != null && entityLink != null) {
                        String fieldName, operation;
                        Long dependsOn;
                        Long dependents;
                        List checked;
                        List disabled;
                        // dependsOn holds the case that depends and dependents the case it depends
                        // on, matching the argument order of remove and create.
                        if (type == 0) {
                            this.testCaseDependencyManager.remove(testCaseId, dependencyId);
                            fieldName = "TC_DEPENDS_ON";
                            operation = "DEPENDENCY_REMOVE";
                            dependsOn = testCaseId;
                            dependents = dependencyId;
                            checked = this.testCaseDependencyManager.getDependsOn(testCaseId);
                            disabled = this.testCaseDependencyManager.getDisabled(testCaseId, true);
                        } else {
                            this.testCaseDependencyManager.remove(dependencyId, testCaseId);
                            fieldName = "TC_DEPENDENT_OF";
                            operation = "DEPENDENT_REMOVE";
                            dependsOn = dependencyId;
                            dependents = testCaseId;
                            checked = this.testCaseDependencyManager.getDependentOf(testCaseId);
                            disabled = this.testCaseDependencyManager.getDisabled(testCaseId, false);
                        }
                        result.put("checked", checked);
                        result.put("disabled", disabled);

                        Map dependentsMap = new HashMap();
                        // Refreshes the dependents of the depended-on case and the dependencies of
                        // the depending case, each keyed by that case's id, so the client can
                        // update both rows.
                        dependentsMap.put(dependents, Util.getTestCasesLinkHashMap(this.testCaseDependencyManager.getDependents(dependents)));
                        result.put("dependents", dependentsMap);

                        Map dependenciesMap = new HashMap();
                        dependenciesMap.put(dependsOn, Util.getTestCasesLinkHashMap(this.testCaseDependencyManager.getDependencies(dependsOn)));
                        result.put("dependsOn", dependenciesMap);

                        // Records the change on testCaseId with the dependency's full key, name,
                        // id and version as the removed value.
                        this.changeGroupManager.create(this.security.getUserId(), projectId, "TESTCASE", tc.getId(), "TESTCASE", fieldName, operation, null, Util.getFullTestCaseKey(dependency), null, dependency.getSummary(), null, dependency.getId(), null, Util.getString(dependency.getVersion()), null);

                        result.put("hasErrors", false);

                        return new ModelAndView().addObject("result", result);
                    } else {
                        throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase Dependency");
                    }

                } else {
                    throw new RMsisException(ET.INVALID_ENTITY, "Dependency Id");
                }

            } else {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }
    }

    @RequestMapping("apis/createDependencyToTestCase")
    public ModelAndView createDependencyToTestCase(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testCaseId", required = false) Long testCaseId, @RequestParam(value = "tcDependencyId", required = false) Long dependencyId, @RequestParam(value = "type", required = false) Integer type) throws RMsisException {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this testcase");
        }

        if (testCaseId != null && 0 < testCaseId) {
            TestCase tc = testCaseManager.get(testCaseId);
            EntityLink entityLink = entityLinkManager.get(projectId, "PROJECT", testCaseId, "TESTCASE");
            if (tc != null && entityLink != null) {

                if (dependencyId != null && 0 < dependencyId) {
                    TestCase dependency = testCaseManager.get(dependencyId);
                    entityLink = entityLinkManager.get(projectId, "PROJECT", dependencyId, "TESTCASE");

                    if (dependency != null && entityLink != null) {
                        Long dependsOn;
                        Long dependents;
                        String fieldName, operation;
                        List checked;
                        List disabled;
                        if (type == 0) {
                            testCaseDependencyManager.create(testCaseId, dependencyId);
                            dependsOn = testCaseId;
                            dependents = dependencyId;
                            fieldName = "TC_DEPENDS_ON";
                            operation = "DEPENDENCY_ADD";
                            checked = testCaseDependencyManager.getDependsOn(testCaseId);
                            disabled = testCaseDependencyManager.getDisabled(testCaseId, true);
                        } else {
                            testCaseDependencyManager.create(dependencyId, testCaseId);
                            dependsOn = dependencyId;
                            dependents = testCaseId;
                            fieldName = "TC_DEPENDENT_OF";
                            operation = "DEPENDENT_ADD";
                            checked = testCaseDependencyManager.getDependentOf(testCaseId);
                            disabled = testCaseDependencyManager.getDisabled(testCaseId, false);
                        }

                        Map dependentsMap = new HashMap();
                        dependentsMap.put(dependents, Util.getTestCasesLinkHashMap(testCaseDependencyManager.getDependents(dependents)));
                        result.put("dependents", dependentsMap);

                        Map dependenciesMap = new HashMap();
                        dependenciesMap.put(dependsOn, Util.getTestCasesLinkHashMap(testCaseDependencyManager.getDependencies(dependsOn)));
                        result.put("dependsOn", dependenciesMap);

                        result.put("checked", checked);
                        result.put("disabled", disabled);

                        // Records the change on testCaseId with the dependency's full key, name,
                        // id and version as the added value.
                        changeGroupManager.create(security.getUserId(), projectId, "TESTCASE", tc.getId(), "TESTCASE", fieldName, operation, null, Util.getFullTestCaseKey(dependency), null, dependency.getSummary(), null, dependency.getId(), null, Util.getString(dependency.getVersion()), null);
                        result.put("hasErrors", false);
                        return new ModelAndView().addObject("result", result);
                    } else {
                        throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase Dependency");
                    }

                } else {
                    throw new RMsisException(ET.INVALID_ENTITY, "Dependency Id");
                }

            } else {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
        }
    }

    @RequestMapping("getTestCasesWithDependency")
    public ModelAndView getTestCasesWithDependency(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testCaseId", required = false) Long testCaseId, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "view", required = false) Integer view, @RequestParam(value = "search", required = false) String search, @RequestParam(value = "type", required = false) Integer type, @RequestParam(value = "tableName", required = false) String tableName, HttpServletRequest request) throws Exception {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
                && !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        Map filter = new HashMap();
        Map saveFilterMap = new HashMap();

        filter.put("search", search);
        filter.put("view", view);
        Integer totalRecords = testCaseManager.getTestCaseCountByProjectId(projectId, filter);
        result.put("totalRecords", totalRecords);

        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);

        saveFilterMap.put("maxResults", maxResults);

        Util.addSortingOptions(request, filter);

        filterManager.saveFilter(projectId, tableName, saveFilterMap);

        List<TestCase> testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);

        List checked, disabled;
        if (type == 0) {
            checked = testCaseDependencyManager.getDependsOn(testCaseId);
            disabled = testCaseDependencyManager.getDisabled(testCaseId, true);
        } else {
            checked = testCaseDependencyManager.getDependentOf(testCaseId);
            disabled = testCaseDependencyManager.getDisabled(testCaseId, false);
        }

        List testCaseListMap = new ArrayList();
        for (TestCase tc : testCaseList) {
            Long id = tc.getId();
            Map testCaseMap = tc.toMap();

            // Selected wins over disabled. For example, an id in both lists gets link 1.
            if (checked.contains(id)) {
                testCaseMap.put("link", 1);
            } else if (disabled.contains(id)) {
                testCaseMap.put("link", 4);
            } else {
                testCaseMap.put("link", 2);
            }
            testCaseListMap.add(testCaseMap);
        }
        result.put("testCaseList", testCaseListMap);

        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/apis/getTestCaseActivity")
    public ModelAndView getTestCaseActivity(@RequestParam("projectId") Long projectId, @RequestParam("id") Long id) throws RMsisException {
        Map result = new HashMap();

        if (id == null || !(0 < id)) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "test case");
        }

        TestCase tc = testCaseManager.get(id);

        if (tc == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Case");
        }

        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view this test case");
        }

        List cgs = changeGroupManager.getChangeGroupsByEntityId(projectId, tc.getId(), "TESTCASE");
        result.put("activity", Util.getReadableActivityStream(cgs, userManager, entityTypeManager, configManager, null));

        return new ModelAndView().addObject("result", result);
    }

    /**
     * Indexes all project test cases, loaded with a null filter, by external id. Cases without one
     * are left out, and when two share an external id the one later in the list replaces the
     * earlier one.
     */
    private Map<String, TestCase> getExternalIdTestCaseMap(Long projectId) throws RMsisException {
        List<TestCase> testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, null);
        Map exTMap = new HashMap();

        for (TestCase aTestCaseList : testCaseList) {

            String externalId = aTestCaseList.getExternalId();
            if (externalId != null) {
                exTMap.put(externalId, aTestCaseList);
            }
        }

        return exTMap;
    }

    /**
     * Maps the existing-row import option to 0 for ignore, 1 for overrideStatus or 2 for override.
     * Any other value, or null after processing, is an error.
     */
    private Integer processExtstingRowOption(String option) throws RMsisException {
        String optionValue = Util.getProcessedString(option, false);

        if (optionValue != null) {
            if (optionValue.equals("ignore")) {
                return 0;
            } else if (optionValue.equals("overrideStatus")) {
                return 1;
            } else if (optionValue.equals("override")) {
                return 2;
            }
        }

        throw new RMsisException("Invalid Existing row processing option");
    }

    /**
     * Maps the new-row import option to 0 for ignore or 1 for append. Any other value, or null
     * after processing, is an error.
     */
    private Integer processNewRowOption(String option) throws RMsisException {
        String optionValue = Util.getProcessedString(option, false);

        if (optionValue != null) {
            if (optionValue.equals("ignore")) {
                return 0;
            } else if (optionValue.equals("append")) {
                return 1;
            }
        }

        throw new RMsisException("Invalid New row processing option");
    }

    @RequestMapping("/apis/getTestCaseTestRunStatusList")
    public ModelAndView getTestCaseTestRunStatusList(@RequestParam("projectId") Long projectId, @RequestParam("id") Long id, @RequestParam(value = "startIndex", required = false) Integer startIndex, @RequestParam(value = "results", required = false) Integer maxResults, @RequestParam(value = "testCaseStatusIds", required = false) List<Long> testCaseStatusIds, @RequestParam(value = "releaseIds", required = false) List<Long> releaseIds) throws RMsisException {
        Map result = new HashMap();

        if (!security.hasPermission(projectId, "VIEW_TEST_CASE")
        		&& !security.hasPermission(projectId, "EDIT_TEST_CASE")) {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }

        if (id == null || !(0 < id)) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "test case");
        }

        result.put("hasErrors", false);
        
        Map filter = new HashMap();
        filter.put("testCaseStatusIds", testCaseStatusIds);
        filter.put("releaseIds", releaseIds);        
        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
        result.put("totalRecords", testCaseManager.getTestRunStatusMapCountByTestCaseId(id, filter));
        result.put("testRunList", testCaseManager.getTestRunStatusMapByTestCaseId(id, filter));
        result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("tcBulkOperation")
    public ModelAndView tcBulkOperation(HttpSession session, @RequestParam("projectId") Long projectId, @RequestParam(value="ids", required = false) List<Long> ids, @RequestParam("attribute-name") String attributeName, @RequestParam(value="attribute-value", required = false) Long optionValue,
    						@RequestParam(value="checked", required = false) List<Long> checked, @RequestParam(value="unchecked", required = false) List<Long> unchecked, @RequestParam(value="middle-checked", required = false) List<Long> middleChecked) throws Exception {
    	
    	Map result = new HashMap();
    	if (!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
    		throw new RMsisException(ET.ACCESS_DENIED, null);
    	}
    	result.put("hasErrors", false);
    	if(ids != null && !ids.isEmpty()) {
	    	Long orgId = (Long)session.getAttribute("organizationId");
	    	List<TestCase> testCases = testCaseManager.bulkOperation(projectId, ids, attributeName, optionValue, checked, unchecked, middleChecked, result);
	    	result.put("entities", testCaseManager.getTestCaseListMap(orgId, projectId, testCases, null));
    	}
    	return new ModelAndView().addObject("result", result);
    }
}
