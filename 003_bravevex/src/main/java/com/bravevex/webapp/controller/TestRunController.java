/*
 * Serves the test run screens and JSON APIs: it renders the test run and summary pages, lists runs
 * and the test cases inside a run, and creates, edits, commits, deletes and links runs. It also
 * exports a run as a report or CSV, imports statuses from CSV, and raises tracker issues for
 * failed cases. Handlers mostly follow one pattern: check a project permission through security,
 * refuse a committed run (getIsEditable false) before changing it, build a filter Map for the
 * managers, and return a ModelAndView whose "result" map the view renders. Page handlers send
 * errors through Util.handleException into the model, while API handlers throw RMsisException to
 * the caller.
 */
package com.bravevex.webapp.controller;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.annotation.CreateJiraIssueSync;
import com.bravevex.annotation.SingleExec;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.jira.sync.custom.FieldInterface;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseLogManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.TestStepManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.views.CsvView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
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

import org.apache.commons.collections.map.MultiKeyMap;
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
 * Spring keeps one instance of this controller for all requests, since singleton is its default
 * scope. Request data therefore lives in locals and result maps, and the injected collaborators,
 * log and ctx are the only instance fields.
 */
@Controller
public class TestRunController extends DefaultController implements ApplicationContextAware {
	/**
	 * Used by Util.handleException and the catch blocks to record failures, and by
	 * createIssueForGivenList to report whether special fields were written to new issues.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	@Autowired private ProjectManager projectManager;
	/**
	 * Every permission check below goes through this helper with a project id and a permission
	 * name, given either as a string such as "VIEW_TEST_RUN" or as a Permission constant.
	 */
	@Autowired private SecurityHelper security;
	@Autowired private TestCaseStatusManager testCaseStatusManager;
	@Autowired private UserPreferenceManager userPreferenceManager;
	@Autowired private RequirementStatusManager requirementStatusManager;
	@Autowired private ArtifactPriorityManager artifactPriorityManager;
	@Autowired private ProjectArtifactTypeManager projectArtifactTypeManager;
	@Autowired private EntityLinkDao entityLinkDao;
	@Autowired private EntityLinkManager entityLinkManager;
	@Autowired private ArtifactStatusManager artifactStatusManager;
	@Autowired private ArtifactManager artifactManager;
	@Autowired private TestCycleManager testCycleManager;
	@Autowired private TestCycleTestCaseManager testCycleTestCaseManager;
	@Autowired private ProjectReleaseManager projectReleaseManager;
	@Autowired private TestCaseManager testCaseManager;
	@Autowired private FilterManager filterManager;
	@Autowired private NamedFilterManager namedFilterManager;
	/**
	 * Table column display settings, handed to Util.addFiltersAndTableColumnSettings together with
	 * filterManager and namedFilterManager when the pages are built.
	 */
	@Autowired private TableColumnDisplayManager tcdManager;
	/**
	 * Supplies project issue types for the page model and creates issues in bulk for failed test
	 * cases in createIssueForGivenList.
	 */
	@Autowired private JiraSync jiraSync;
	@Autowired private TestCaseCategoryManager testCaseCategoryManager;
	@Autowired private ConfigManager configManager;
	@Autowired private TestCycleTestCaseLogManager testCycleTestCaseLogManager;
	@Autowired private UserManager userManager;
	@Autowired private FieldTypeManager fieldTypeManager;
	@Autowired private FieldOptionManager fieldOptionManager;
	@Autowired private TestCaseFieldManager testCaseFieldManager;
	@Autowired private CommentDao commentDao;
	@Autowired private ProjectCustomFieldManager projectCustomFieldManager;
	/**
	 * Another controller, reused to build the row list for the run CSV export via
	 * getTestCasesMapByProjectId, with the run passed as an argument.
	 */
	@Autowired private TestCaseController testCaseController;
	@Autowired private TestStepManager testStepManager;
	/**
	 * Writes single text special-field values onto newly created issues, keyed by issue key and
	 * field name.
	 */
	@Autowired private FieldInterface fieldInterface;
	
	/**
	 * Set once by Spring through setApplicationContext before requests arrive. Its only use is as
	 * the event publisher passed to Util.publishEvent when the test run page loads.
	 */
	private ApplicationContext ctx;
	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;		
	}
	
	/**
	 * Builds the model for the "testRunTable" page. With a positive projectId it checks that the
	 * project is enabled and viewable, fires a pre-load event, then fills lookup lists,
	 * JSON-encoded custom field data and saved filters. With no project it skips all that but
	 * still adds the release list and the uncommit flag. Access denial redirects via
	 * Util.sendToRequirementsPage and returns null; any other exception is written into result by
	 * Util.handleException and the page still renders.
	 */
	@RequestMapping("/testRun")
	public ModelAndView getTestCaseTable(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException {
		Long userId = security.getUserId();
		Long organizationId = (Long)session.getAttribute("organizationId");		
		Map result = new HashMap();
		result.put("hasError", false);
		
		try{
			if(projectId != null && 0 < projectId){
				Project project = projectManager.get(projectId);
				// A null isEnabled counts as disabled, so only an explicit true lets the page
				// load. The resulting RMsisException is caught below and becomes an error entry in
				// the page model rather than a redirect.
				if(project.getIsEnabled() == null || !project.getIsEnabled()) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				// For a sub-project (non-null parentId) the artifact type list comes from the
				// parent project, while the remaining project-scoped lookups use projectId itself.
				Long artifactProjectId = projectId;
				if(project.getParentId() != null){
					artifactProjectId = project.getParentId();
				}
				
				// Either permission is enough to see the page. Holding neither throws
				// AccessDeniedException, which the first catch turns into a redirect instead of an
				// error message.
				if(!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
					throw new AccessDeniedException("Access denied... ");
				}
				// Listeners receive the same result map before any lookup data is put in it. A
				// value they add under a key used later in this method is overwritten by the later
				// put.
				Util.publishEvent(projectId, ctx, "traceability table pre load event", EventType.TESTRUN_TABLE_PRE_LOAD, EventSource.RMT, result, log);
				Util.updateLastUrl(userPreferenceManager, userId, request);
				// A null filter asks the manager for the project's runs without filtering; the
				// same list goes into the model as testRunList.
				List testRunList = testCycleManager.getByProjectId(projectId, null);
				result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
				result.put("plannedRequirementStatusList", Util.getDomainHashMap(requirementStatusManager.getRequirementStatusList(true)));
				result.put("testCaseCategoryList", Util.getDomainHashMap(testCaseCategoryManager.getTestCaseCategoryListByProjectId(projectId)));
				result.put("artifactPriorityList", Util.getDomainHashMap(artifactPriorityManager.getAllExceptDeleted()));
				result.put("artifactTypeList", Util.getDomainHashMap(projectArtifactTypeManager.getByProjectId(artifactProjectId)));
				result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));
				
				// userSorting nests under "sorting" in the dropdown filter only. So
				// assigneeListDropDown is sorted by username ascending, while assigneeList carries
				// just the status restriction.
				Map userSorting = new HashMap();
				userSorting.put("sortOn", "username");
				userSorting.put("sortOrder", SimpleConstants.ASC_ORDER);
				Map userFilterAL = new HashMap();
				Map userFilterALD = new HashMap();
				result.put("isAssigneeFullName", configManager.isDisplayAssigneeFullName());
				userFilterALD.put("sorting", userSorting);
				// Double-brace initialisation: an anonymous ArrayList subclass whose initialiser
				// adds ACTIVE and DELETED, so assigneeList includes deleted users as well as
				// active ones.
				userFilterAL.put("in-status", new ArrayList(){{add(UserStatus.ACTIVE); add(UserStatus.DELETED);}});
				result.put("assigneeList", Util.getDomainHashMap(userManager.getUsersByOrganizationId(organizationId, userFilterAL)));
				result.put("assigneeListDropDown", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(organizationId, userFilterALD)));
				result.put("latestIssueTypes", jiraSync.getProjectIssueTypes(projectId));
				result.put("userList", userManager.getActiveUsersByProjectId(projectId));
				result.put("projectId", projectId);
				result.put("testRunList", testRunList);
				
				// Custom field lists, the field type hash and the field option hash are stored as
				// JSON strings produced by Jackson, whereas the other model entries stay as Java
				// objects for the view.
				ObjectMapper mapper = new ObjectMapper();
				// Test case and test step custom fields are fetched separately by entity kind.
				// Both lists feed the JSON entries and the custom column map below.
				List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
				List tsCustomFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTSTEP");
				result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));
				result.put("tsCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(tsCustomFieldList)));
				result.put("fieldTypeHash", mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
				result.put("fieldIdOptionsHash", mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
				// Saved filters are loaded for the three tables in tableNames, while column
				// display settings are loaded for the two tables in tcdTableNames; the test runs
				// table appears in both.
				String []tableNames = {DT.TEST_RUNS_TABLE, DT.TC_LINK_ARTIFACTS_TABLE, DT.TR_LINK_TC_TABLE};
				String []tcdTableNames = {DT.TEST_RUNS_TABLE, DT.TR_TEST_STEPS_TABLE};
				
				// Maps a table name to the extra columns built from that table's custom fields, so
				// enabled custom fields appear as columns in the test runs and test steps tables.
				Map customColumnsMap = new HashMap();
				customColumnsMap.put(DT.TEST_RUNS_TABLE, DT.getCustomFieldColumnsMap(customFieldList));
				customColumnsMap.put(DT.TR_TEST_STEPS_TABLE, DT.getCustomFieldColumnsMap(tsCustomFieldList));
				
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, tcdTableNames, result, filterManager, namedFilterManager, tcdManager, customColumnsMap, null, security, false);
			}
			// Runs whether or not a project was given, so the release list is present even when
			// projectId is null or not positive.
			result.put("releaseList", projectReleaseManager.getReleaseListByProjectId(projectId, false, null));
			// isUncommitAllowed is true only when the user holds UNCOMMIT_TESTRUN and the
			// configuration enables uncommitting; either one missing gives false.
			if(security.hasPermission(projectId, "UNCOMMIT_TESTRUN") && configManager.isUncommitTestRunEnabled()){
				result.put("isUncommitAllowed", true);
			}else{
				result.put("isUncommitAllowed", false);
			}
		}catch(AccessDeniedException a){
			Util.sendToRequirementsPage(projectId, projectManager, request, response);
			return null;
		}
		catch(Exception e){
			Util.handleException(e, result, log);
		}
		// Added after the try so that the project selector and the comment display flag reach the
		// page even when an error was recorded above.
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
		result.put("isDisplayCommentFullName", configManager.isDisplayCommentFullName());
		return new ModelAndView("testRunTable").addAllObjects(result); 
	}
	
	/**
	 * Builds the "testRunSummaryTable" page with the same enabled-project and view/edit permission
	 * checks as the main page. It stores the run list plus saved filter and column settings for
	 * the summary table, with no custom columns. The per-run summary text itself is produced by
	 * the list API. Denial redirects and returns null; other errors land in result through
	 * Util.handleException.
	 */
	@RequestMapping("/testRunSummary")
	public ModelAndView getTestCaseSummaryTable(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException {
		 Long userId = security.getUserId();
		 Long organizationId = (Long)session.getAttribute("organizationId");
		Map result = new HashMap();
		result.put("hasErrors", false);
		
		try{
			if(projectId != null && 0 < projectId){
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || !project.getIsEnabled()) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				if(!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
					throw new AccessDeniedException("Access denied... ");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				List testRunList = testCycleManager.getByProjectId(projectId, null);
				
				result.put("projectId", projectId);
				result.put("testRunList", testRunList);
				
				String []tableNames = {DT.TEST_RUNS_SUMMARY_TABLE};
				// The same one-table array serves both as the filter tables and as the column
				// display tables, and null is passed for the custom column map.
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, tableNames, result, filterManager, namedFilterManager, tcdManager, null, null, security, false);
				result.put("releaseList", projectReleaseManager.getReleaseListByProjectId(projectId, false, null));
			}
			result.put("releaseList", projectReleaseManager.getReleaseListByProjectId(projectId, false, null));
		}catch(AccessDeniedException a){
			Util.sendToRequirementsPage(projectId, projectManager, request, response);
			return null;
		}
		catch(Exception e){
			Util.handleException(e, result, log);
		}
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
		return new ModelAndView("testRunSummaryTable").addAllObjects(result); 
	}
	
	/**
	 * Builds one readable line per run id: counts of its test cases per status, then the share of
	 * linked requirements that passed in that run. Example: run 7 holds case A (Pass) covering
	 * requirement 41 and case B (Fail) covering requirement 40. The counts give "1 passed, 1
	 * failed" in statusIds order. Requirement 41 ends Pass and 40 ends Fail, so 1 of 2 passed and
	 * the line gains 50, formatted by Util.truncateToSingleDecimalPointIfDouble, plus "%
	 * requirements passed". An empty trIds returns an empty map without querying.
	 */
	private Map<Long, String> getTestRunsSummaryReport(List<Long> trIds) throws RMsisException{
		Map report = new HashMap();
		if(!trIds.isEmpty()){
			// Loads all run/test-case rows for the given runs in one query; both passes below
			// iterate over this same list.
			List<TestCycleTestCase> trtcs = testCycleTestCaseManager.getListByTestRunIds(trIds, null, false);
			Map<Long, String> origStatusHash = testCaseStatusManager.getIdNameHash();
			Map<Long, String> statusHash = new HashMap();
			// A fixed copy of the status ids, reused when building each run's text, so statuses
			// appear in the same order on every line.
			List<Long> statusIds = new ArrayList(origStatusHash.keySet());
			for(Long statusId: statusIds){
				String status = origStatusHash.get(statusId);
				// Known status names get fixed labels for the report text. Any other name is used
				// lowercased, so a status named "In Progress" would print as "in progress".
				if(status.equals("Pass")){
					statusHash.put(statusId, "passed");
				}else if(status.equals("Pass with Exception")){
					statusHash.put(statusId, "passed with exception");
				}else if(status.equals("Blocked")){
					statusHash.put(statusId, "blocked");
				}else if(status.equals("Fail")){
					statusHash.put(statusId, "failed");
				}else if(status.equals("???")){
					statusHash.put(statusId, "unknown status");
				}else{
					statusHash.put(statusId, status.toLowerCase());
				}
			}
			// Counts are keyed by the pair (run id, status id). A missing entry means zero, which
			// is why the lookup below treats null as 0.
			MultiKeyMap map = new MultiKeyMap();
			Set tcIds = new HashSet();
			MultiValueMap trIdTCIdsMap = new MultiValueMap(true);
			for(TestCycleTestCase trtc : trtcs){
				// Example: the third row seen for run 7 with status 2 reads 2 from the map and
				// stores 3.
				Integer count = (Integer)map.get(trtc.getTestCycleId(), trtc.getTestCaseStatusId());
				if(count == null){
					count = 0;
				}
				count = count + 1;
				map.put(trtc.getTestCycleId(), trtc.getTestCaseStatusId(), count);
				// Collects distinct test case ids across all runs, so requirement links are
				// fetched in a single query below.
				tcIds.add(trtc.getTestCaseId());
				trIdTCIdsMap.put(trtc.getTestCycleId(), trtc.getTestCaseId());
			}
			
			// Maps each test case id to the list of requirement ids linked to it. Cases with no
			// requirement are absent or empty and are skipped below.
			Map tcIdReqIdsMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", new ArrayList(tcIds), null);
			MultiKeyMap trReqStatusMap = new MultiKeyMap();
			MultiValueMap trIdReqIdsMap = new MultiValueMap(true);
			for(TestCycleTestCase trtc : trtcs){
				Long trId = trtc.getTestCycleId();
				Long tcId = trtc.getTestCaseId();
				Long statusId = trtc.getTestCaseStatusId();
				String status = origStatusHash.get(statusId);
				List reqIds = (List)tcIdReqIdsMap.get(tcId);
				// Together with the check below, a requirement ends as "Pass" for a run only when
				// no linked row in that run carried another status name. The first such other name
				// is the one kept.
				if(reqIds != null && !reqIds.isEmpty()){
					for(Long reqId: (List<Long>) reqIds){
						trIdReqIdsMap.put(trId, reqId);
						String reqStatus = (String)trReqStatusMap.get(trId, reqId);
						// a requirement keeps the first non-passing status it gets
						if(reqStatus == null || reqStatus.equals("Pass")){
							trReqStatusMap.put(trId, reqId, status);
						}
					}
				}
			}
			
			
			for(Long trId: trIds){
				// Parts are joined with ", " only between entries, so a run with two Pass rows and
				// one Blocked row reads "2 passed, 1 blocked".
				String trReport = "";
				for(Long statusId: statusIds){
					Integer counter = (Integer)map.get(trId, statusId);
					// Statuses with no rows for this run are left out of the text instead of
					// printing zero counts.
					if(counter != null && 0 < counter){
						if( !trReport.equals("")){
							trReport = trReport + ", ";
						}
						trReport = trReport + counter + " " + statusHash.get(statusId);
					}
				}
				
				// The denominator is the size of this run's requirement list in trIdReqIdsMap. The
				// numerator counts the entries whose final status is exactly "Pass".
				List reqIds = trIdReqIdsMap.get(trId);
				int passed = 0;
				if(reqIds != null && !reqIds.isEmpty()){
					for(Long reqId: (List<Long>) reqIds){
						String status = (String)trReqStatusMap.get(trId, reqId);
						if("Pass".equals(status)){
							++ passed;
						}
					}
					trReport  = trReport + ", " + Util.truncateToSingleDecimalPointIfDouble(((double)passed/reqIds.size())*100) + "% requirements passed";
				}
				// A run with no counted rows and no requirements gets this fixed text instead of
				// an empty string.
				if(trReport.equals("")){
					trReport = trReport + "No Testcases associated";
				}
				
				report.put(trId, trReport);
			}
			return report;
		}
		return report;
	}
	
	/**
	 * Returns the JSON list of test runs for the summary table, with paging, release and search
	 * filters. The filter is saved for the summary table before querying, and the same filter
	 * drives both the page of runs and totalRecords. Each run map gets its summaryReport line, and
	 * a permissions map tells the client which actions to offer.
	 */
	@RequestMapping("/apis/getTestRunListByProjectId")
	public ModelAndView getTestRunsByProjectId(
			@RequestParam("projectId") Long projectId,
			@RequestParam(value="startIndex", required=false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults,
			@RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
			@RequestParam(value="search", required=false) String search
			) throws Exception {
		
		if(! security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		Map filter = new HashMap();
		Map result = new HashMap();
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		filter.put("releaseIds", releaseIds);
		filter.put("search", search);
		// Saving happens before the query and includes the paging values, so the stored filter
		// records the page being viewed.
		filterManager.saveFilter(projectId, DT.TEST_RUNS_SUMMARY_TABLE, filter);
		List<TestCycle> trs = testCycleManager.getByProjectId(projectId, filter);
		// Holds the ids of the current page only, so the summary report is computed for the
		// returned runs rather than all runs of the project.
		List trIds = Util.getDomainIdList(trs);
		Map<Long, String> summaryReport = getTestRunsSummaryReport(trIds);
		List trMapList = new ArrayList();
		for(TestCycle tr: trs){
			Map map = tr.toMap();
			map.put("summaryReport", summaryReport.get(tr.getId()));
			trMapList.add(map);
		}
		result.put("testRunList", trMapList);
		result.put("totalRecords", testCycleManager.getTestRunCountByProjectId(projectId, filter));
		
		Map permissions = new HashMap();
		permissions.put("create", security.hasPermission(projectId, Permission.CREATE_TEST_RUN));
		permissions.put("view", security.hasPermission(projectId, Permission.VIEW_TEST_RUN));
		permissions.put("edit", security.hasPermission(projectId, Permission.EDIT_TEST_RUN));
		// The delete flag is granted by the same EDIT_TEST_RUN permission as edit.
		permissions.put("delete", security.hasPermission(projectId, Permission.EDIT_TEST_RUN));
		permissions.put("commit", security.hasPermission(projectId, Permission.COMMIT_TEST_RUN));
		result.put("permissions", permissions);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Creates or updates a run through one manager call. An id of 0 means create and needs
	 * CREATE_TEST_RUN; any other id means update and needs EDIT_TEST_RUN. Start and end dates
	 * arrive as Long timestamps, and the saved run is returned as a map.
	 */
	@RequestMapping("apis/saveOrUpdateTestRun")
	public ModelAndView saveOrUpdateTestRun(
			@RequestParam(value="projectId", required=true) Long projectId,
			@RequestParam(value="id", required=true) Long id,
			@RequestParam(value="name", required=false) String name,
			@RequestParam(value="description", required=false) String description,
			@RequestParam(value="versionAndBuild", required=false) String versionAndBuild,
			@RequestParam(value="environment", required=false) String environment,
			@RequestParam(value="startDate", required=false) Long startDateTimestamp,
			@RequestParam(value="endDate", required=false) Long endDateTimestamp,
			@RequestParam(value="projectReleaseId", required=false) Long releaseId
			) throws Exception {
		
		Map result = new HashMap();
		if(!security.hasPermission(projectId, id == 0 ? Permission.CREATE_TEST_RUN : Permission.EDIT_TEST_RUN)){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		TestCycle tr = testCycleManager.saveOrUpdateTestRun(projectId, id, name, description, versionAndBuild, environment, startDateTimestamp, endDateTimestamp, releaseId);
		result.put("hasErrors", false);
		result.put("testRun", tr.toMap());
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Returns one page of a run's test cases with the filters applied, plus permission flags, the
	 * tracker base URL from the session and the project's external id. Without a positive
	 * testRunId it falls back to the project's latest run. Failures inside the try are logged and
	 * answered with an empty list and isEditable false, so the client still receives permissions.
	 */
	@RequestMapping("/apis/getTestCasesByTestRunId")
	public ModelAndView getTestCasesByTestRunId(@RequestParam(value="projectId", required=false) Long projectId, 
												@RequestParam(value="testRunId", required=false) Long testRunId,
												@RequestParam(value="startIndex", required=false) Integer startIndex,
												@RequestParam(value="results", required=false) Integer maxResults,
												@RequestParam(value="testCaseStatusIds", required=false) List<Long> testCaseStatusIds,
												@RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds,
												@RequestParam(value="testCaseCategoryIds", required=false) List<Long> testCaseCategoryIds,
												@RequestParam(value="search", required=false) String search,
												HttpServletRequest request, HttpSession session
												) throws IOException, RMsisException {
		
		Map result = new HashMap();
		
		if(! security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		try{
			TestCycle testRun = null;
			if(testRunId != null && 0 < testRunId){
				testRun = testCycleManager.get(testRunId);
			}else{
				// If this returns null, the dereference throws NullPointerException, which the
				// catch below handles like any other failure.
				testRun = testCycleManager.getLatestByProjectId(projectId);
				testRunId = testRun.getId();
			}
			
			Long orgId = (Long)session.getAttribute("organizationId");		
			Map filter = new HashMap();
			filter.put("testCaseStatusIds", testCaseStatusIds);
			filter.put("assigneeIds", assigneeIds);
			filter.put("testCaseCategoryIds", testCaseCategoryIds);
			filter.put("search", search);
			filter.put("startIndex", startIndex);
			filter.put("maxResults", maxResults);
			filter.put("testRunId", testRunId);
			// Custom field filter values and sorting options are read straight from request
			// parameters, so both become part of the saved filter.
			Map customFieldFilter = Util.getCustomFieldFilter(request);
			filter.put("customFieldFilter", customFieldFilter);
			Util.addSortingOptions(request, filter);
			// The filter is stored for the test runs table before use, including the run id and
			// paging, so reopening the page restores these choices.
			filterManager.saveFilter(projectId, DT.TEST_RUNS_TABLE, filter);
			result.put("totalRecords", testCaseManager.getTestCaseCountByTestRunId(testRunId, filter));
			 List testCaseList = testCaseManager.getTestCaseListByTestRunId(testRunId, filter);
			 // Converts the entities to maps enriched with data for testRunId, using the session
			 // organization id.
			 List testCaseListMap = testCaseManager.getTestCaseListMap(orgId, projectId, testCaseList, testRunId);
			result.put("testCaseList", testCaseListMap);
			result.put("isEditable", testRun.getIsEditable());		
		}catch(Exception e){
			log.error(e.getMessage(), e);
			result.put("testCaseList", new ArrayList());
			result.put("isEditable", false);
		}
		
		HashMap permissions = new HashMap();
		permissions.put("view", security.hasPermission(projectId, "VIEW_TEST_RUN"));
		permissions.put("create", security.hasPermission(projectId, "CREATE_TEST_RUN"));
		permissions.put("edit", security.hasPermission(projectId, "EDIT_TEST_RUN"));
		permissions.put("commit", security.hasPermission(projectId, "COMMIT_TEST_RUN"));
		permissions.put("update_status", security.hasPermission(projectId, "UPDATE_STATUS_TEST_RUN"));
		permissions.put("link_issue", security.hasPermission(projectId, "LINK_ISSUE_WITH_TEST_RUN"));
		permissions.put("traceability", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));
		result.put("permissions", permissions);
		result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
		// Runs outside the try, so an error here propagates instead of producing the empty-list
		// answer.
		if(projectId != null) {
			Project project = projectManager.get(projectId);
			result.put("projectExternalId", project.getExternalId());
		}
		return new ModelAndView().addObject("result", result);
	}
	
	/* adds to tcIds the ids of the test cases of a test run that a saved test run table filter selects, all pages */
	public List<Long> filterQuery(Map filter, List<Long> tcIds, Long testRunId, int view) throws RMsisException {
		// Mutates the caller's map: paging keys are nulled so every matching case is returned, and
		// testRunId and view are overwritten. The returned list is the same tcIds instance passed
		// in, now extended.
		filter.put("startIndex", null);
		filter.put("maxResults", null);
		filter.put("testRunId", testRunId);
		filter.put("view", view);
		for (TestCase tc : testCaseManager.getTestCaseListByTestRunId(testRunId, filter)) {
			tcIds.add(tc.getId());
		}
		return tcIds;
	}
	
	/**
	 * Builds the model for the "testrunReport" view: file name, run details, a description of the
	 * active filters with a paging footer, and one enriched map per test case in the filtered
	 * page. Format defaults to "pdf". Related data (requirements, artifacts, attachments,
	 * categories, dependencies, custom fields, steps, comments, latest logs) is loaded once for
	 * all ids before the row loop, which reads it per case.
	 */
	@SingleExec
	@RequestMapping("getTestCasesByTestRunIdExport")
	public ModelAndView getTestCasesByTestRunIdExport(@RequestParam(value="projectId", required=false) Long projectId, 
			@RequestParam(value="testRunId", required=false) Long testRunId,
			@RequestParam(value="startIndex", required=false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults,
			@RequestParam(value="testCaseStatusIds", required=false) List<Long> testCaseStatusIds,
			@RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds,
			@RequestParam(value="testCaseCategoryIds", required=false) List<Long> testCaseCategoryIds,
			@RequestParam(value="format", required=false) String format,
			@RequestParam(value="search", required=false) String search,
			HttpServletRequest request, HttpSession session) throws Exception{
		
		Map result = new HashMap();
		Long organizationId = (Long)session.getAttribute("organizationId");
		if(!security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		String projectName = projectManager.getNameById(projectId);
		// Spaces in the project name become hyphens. For a project "Web Portal" the name starts
		// "Web-Portal-test-run-" and ends with the current date in dd-MMM-yyyy form; no extension
		// is added here.
		String fileName = projectName.replace(' ', '-') + "-test-run-" + Util.getCurrentDate("dd-MMM-yyyy");
		result.put("fileName", fileName);
		result.put("project", projectName);
		// LinkedHashMap keeps insertion order, so the report lists details as Name, Description,
		// Associated Release, Version and Build, Environment, Start Date, End Date, and lists
		// filters in the order they are added below.
		Map detailMap = new LinkedHashMap();
		Map filterMap = new LinkedHashMap();
		TestCycle testRun = testCycleManager.get(testRunId);
		if(testRun == null){
			throw new RMsisException(ET.INVALID_ENTITY, "Test Run");
		}
		detailMap.put("Name", testRun.getName());
		String desc = testRun.getDescription();
		// An empty or null description becomes an empty string, while the other optional details
		// below fall back to "----".
		if(desc != null && !desc.equals("")){
			detailMap.put("Description", desc);
		}else{
			detailMap.put("Description", "");
		}
		
		ProjectRelease pr = testRun.getProjectRelease();
		if(pr == null){
			detailMap.put("Associated Release", "----");
		}else{
			detailMap.put("Associated Release", pr.getName());
		}
		String trVB = testRun.getVersionAndBuild();
		if(trVB != null && !trVB.equals("")){
			detailMap.put("Version and Build", trVB);
		}else{
			detailMap.put("Version and Build", "----");
		}
		
		String env = testRun.getEnvironment();
		if(env != null && !env.equals("")){
			detailMap.put("Environment", env);
		}else{
			detailMap.put("Environment", "----");
		}
		
		// A null result from Util.getFormattedDate is treated as no date and shown as "----".
		String startDate = Util.getFormattedDate(testRun.getStartDate(), "d MMM yyyy");
		String endDate = Util.getFormattedDate(testRun.getEndDate(), "d MMM yyyy");
		
		if(startDate == null){
			detailMap.put("Start Date", "----");
		}else{
			detailMap.put("Start Date", startDate);
		}
		if(endDate == null){
			detailMap.put("End Date", "----");
		}else{
			detailMap.put("End Date", endDate);
		}
		
		Map testCaseStatusList = testCaseStatusManager.getIdNameHash();
		// The filter line shows status names resolved from the id-to-name hash; the same hash
		// later replaces each row's status id with its name.
		if(testCaseStatusIds != null && !testCaseStatusIds.isEmpty()) {
			filterMap.put("Test Case Status", Util.getValueStringByIdsAndMap(testCaseStatusIds, testCaseStatusList));
		}
		
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		// Loaded before the null check. Inside the loop id 0 prints "???", id -2 prints a fixed
		// label, and other ids print the first name or username depending on the full-name
		// setting. Example: assigneeIds [0, 5], where user 5 has username "u5" and full names are
		// off, gives "???, u5". Null ids and ids missing from the hash add no name.
		Map assigneeHash = userManager.getIdUserHashByIds(assigneeIds);
		
		if (assigneeIds != null && !assigneeIds.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (Long id : assigneeIds)
			{
				if (id == null)
					continue;
				if (sb.length() > 0)
					sb.append(", ");

				if (id == 0) {
					sb.append("???");
					continue;
				} else if (id == -2) {
					sb.append("Non RMsis User");
					continue;
				}

				User user = (User) assigneeHash.get(id);
				if (user == null)
					continue;
				
				if (isAssigneeFullName) {
					sb.append(user.getFirstName());
				} else {
					sb.append(user.getUsername());
				}
			}
			filterMap.put("Assignee", sb.toString());
		}
		
		if(search != null && !search.equals("")){
			filterMap.put("Search Text", search);
		}
		// A missing startIndex becomes 0, so both the query and the report footer start from the
		// first record; maxResults stays as given.
		if(startIndex == null){
			startIndex = 0;
		}
		 // Category names are resolved only when category filters were sent, using the project's
		 // id-to-name hash.
		 if(testCaseCategoryIds != null && !testCaseCategoryIds.isEmpty()) {
			 Map testCaseCategoryList = testCaseCategoryManager.getIdNameHashByProjectId(projectId);
			 filterMap.put("Test Case Categories", Util.getValueStringByIdsAndMap(testCaseCategoryIds, testCaseCategoryList));
		 }

		// Custom field metadata for the report: the enabled test case fields, the type hash, and a
		// string option hash used both for the filter description and for each row's custom field
		// values.
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
		Map fTypeHash = fieldTypeManager.getIdNameHash();
		Map optionHash = fieldOptionManager.getIdStringOptionHash();
		
		// Uses the same filter keys as the on-screen list but does not save it, so exporting
		// leaves the user's stored filter as it was.
		Map filter = new HashMap();
		filter.put("testCaseStatusIds", testCaseStatusIds);
		filter.put("assigneeIds", assigneeIds);
		filter.put("testCaseCategoryIds", testCaseCategoryIds);
		filter.put("search", search);
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		filter.put("testRunId", testRunId);
		Map customFieldFilter = Util.getCustomFieldFilter(request);
		filter.put("customFieldFilter", customFieldFilter);
		Util.addSortingOptions(request, filter);
		
		// The total uses the same filter as the list, so the footer built by Util.addFilterFooter
		// can set this page's size against the full match count.
		Integer totalRecords = testCaseManager.getTestCaseCountByTestRunId(testRunId, filter);
		List testCaseList = testCaseManager.getTestCaseListByTestRunId(testRunId, filter);
		
		Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);
		Util.addFilterFooter(result, filterMap, startIndex, testCaseList.size(), totalRecords, "testcases");				
		result.put("filterMap", filterMap);
		result.put("extraDetailMap", detailMap);
		
		List testCaseIds = Util.getDomainIdList(testCaseList);
		Map testCaseIdRequirementMap = testCaseManager.getTestCaseIdRequirementMapByTestCaseIds(testCaseIds);
		Map testCaseIdArtifactMap = artifactManager.getTestCaseIdArtifactMapByTestCaseIds(testCaseIds);
		Map testCaseIdAttachmentMap = testCaseManager.getTestCaseAttachmentsMapByTestCaseIds(testCaseIds);
		// Keyed by test case id and holding each case's run-test-case row in this run. Its values
		// supply the ids used for comments and logs.
		Map tcIdTctcMap = testCycleTestCaseManager.getTestCaseIdTestCycleTestCaseMapByTestCaseIds(testRunId, testCaseIds);
		Map testCaseIdCategoryMap = testCaseManager.getTestCaseCategoryMapByTestCaseIds(testCaseIds);
		List<TestCycleTestCase> trtcs = new ArrayList(tcIdTctcMap.values());
		List trtcIds = Util.getDomainIdList(trtcs);
		Map tctcIdCommentsMap = new HashMap();
		// Comments are keyed by run-test-case id under the "TESTRUN_TESTCASE" entity type and are
		// fetched only when at least one such id exists.
		if(!trtcIds.isEmpty()){
			tctcIdCommentsMap = Util.getEntityIdCommentsMap("TESTRUN_TESTCASE", trtcIds, entityLinkDao, commentDao);
		}
		Map idDependsOnMap = new HashMap();
		Map idDependentOfMap = new HashMap();
		// Fills the two maps in place with depends-on and dependent-of entries per test case id;
		// getLinkedDependency reads them per row.
		testCaseManager.setTestCaseDependencies(testCaseIds, idDependsOnMap, idDependentOfMap);
		
		Map tcFieldMap = testCaseFieldManager.getMapByEntityIds(testCaseIds);
		Map idUserMap = userManager.getIdUserMapByOrganizationId(organizationId);
		Map tcIdTestStepsMap = testStepManager.getTestStepsHashMap(organizationId, projectId, testRunId, testCaseIds, true);
		List testCaseListMap = new ArrayList();
		Map testCycleTestCaseLogMap = new HashMap();
		// If several recent log records share a run-test-case id, the one later in the list
		// overwrites the earlier one in this map.
		if(!trtcIds.isEmpty()){
			List testCycleTestCaseLogs = testCycleTestCaseLogManager.getListOfRecentRecords(trtcIds);
			for(TestCycleTestCaseLog testCycleTestCaseLog: (List<TestCycleTestCaseLog>)testCycleTestCaseLogs){
				testCycleTestCaseLogMap.put(testCycleTestCaseLog.getTestCycleTestCaseId(), testCycleTestCaseLog);
			}
		}
		
		for(TestCase aTestCaseList: (List<TestCase>) testCaseList) 
		{
			 Map testCaseMap = aTestCaseList.toMap();
			 Long id = aTestCaseList.getId();
			 
			 // Cases whose isLocked value is not true get "*" appended, so key "TC-12" on an
			 // unlocked case is exported as "TC-12*".
			 String fullKey = Util.getString(testCaseMap.get("fullKey"));
			 if (! Util.getBoolean(testCaseMap.get("isLocked")))
				 fullKey += "*";
			 testCaseMap.put("fullKey", fullKey);
			 
			 testCaseMap.put("requirements", testCaseIdRequirementMap.get(id));
			 testCaseMap.put("artifacts", Util.getDomainHashMap(getLinkedArtifacts(testCaseIdArtifactMap, aTestCaseList)));
			 // The attachment list feeds both the PDF link map and the count; a case without
			 // attachments gets 0.
			 List attachments = (List)testCaseIdAttachmentMap.get(id);
			 testCaseMap.put("attachments", Util.getPDFAttachmentsMap(attachments, projectId, "TESTCASE", (Long)testCaseMap.get("id"), request));
			 int cnt = 0;
			 if(attachments != null){
				 cnt = attachments.size();
			 }
			 testCaseMap.put("noOfAttachment", cnt);
			 // Each case listed for the run is expected to have a row in tcIdTctcMap. tctc
			 // supplies the assignee, status, log and comment keys used below.
			 TestCycleTestCase tctc = (TestCycleTestCase)tcIdTctcMap.get(id);
			 Long assigneeId = tctc.getAssigneeId();
			 // The display name is stored under the "assigneeId" key. An absent, zero or negative
			 // id, or a user that cannot be loaded, becomes "???". The user is fetched per row
			 // through userManager.get.
			 if(assigneeId != null && assigneeId > 0){
				 User assignee = userManager.get(assigneeId);
				 if(assignee != null){
					 if (isAssigneeFullName){
						 testCaseMap.put("assigneeId", assignee.getFirstName());
					 } else {
						 testCaseMap.put("assigneeId", assignee.getUsername());
					 }
				 }else{
					 testCaseMap.put("assigneeId", "???");
				 }
			 }else{
				 testCaseMap.put("assigneeId", "???");
			 }
			 
			 // The row's status id is replaced by the status name from the hash loaded for the
			 // filter line.
			 testCaseMap.put("testCaseStatusId", testCaseStatusList.get(tctc.getTestCaseStatusId()));
			 
			 // Tester and time come from the most recent log record for this run-test-case row;
			 // with no record both stay "--". The tester name follows the same full-name setting
			 // as assignees.
			 TestCycleTestCaseLog testCycleTestCaseLog = (TestCycleTestCaseLog)testCycleTestCaseLogMap.get(tctc.getId());
			 String tester = "--";
			 String testedOn = "--";
			 if(testCycleTestCaseLog != null){
				 User user = testCycleTestCaseLog.getUser();
				 if(user != null){
					 if (isAssigneeFullName){
						 tester = user.getFirstName();
					 } else {
						 tester = user.getUsername();
					 }
				 }
				 testedOn = Util.getFormattedDate(testCycleTestCaseLog.getCreatedAt(), "dd MMM yyyy HH:mm a");
			 }
			 testCaseMap.put("tester", tester);
			 testCaseMap.put("testedOn", testedOn);
			 testCaseMap.put("categories", testCaseIdCategoryMap.get(id));
			 
			 testCaseMap.put("dependsOn", getLinkedDependency(idDependsOnMap, aTestCaseList));
			 testCaseMap.put("dependentOf", getLinkedDependency(idDependentOfMap, aTestCaseList));
			 
			 // Comments are ordered through commentDao with the organization's user map and the
			 // comment full-name setting. Rows without comments get no "comments" key.
			 List comments = (List)tctcIdCommentsMap.get(tctc.getId());
			 if(comments != null && !comments.isEmpty()){
				 testCaseMap.put("comments", commentDao.getOrderedComments(organizationId, comments, null, true, idUserMap, null, true, configManager.isDisplayCommentFullName()));
			 }
			 // Makes two passes through Util.getViewableCustomFieldMap. The first turns the case's
			 // raw field values into viewable text using types, options and "<br />" as separator.
			 // The second, with customFieldList and an empty string, produces the map the row
			 // keeps.
			 Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap)tcFieldMap.get(id), customFieldList, fTypeHash, optionHash, "<br />", true, false, false, true);
			 testCaseMap.put("customFieldMap", Util.getViewableCustomFieldMap(customFieldMap, customFieldList, ""));
			 testCaseMap.put("testSteps", Util.getTestStepsWithPDFUrl((List)tcIdTestStepsMap.get(id), projectId, request));
			 testCaseListMap.add(testCaseMap);
		}
		
		// The key here is "testcaseList", with a lower-case c, unlike the "testCaseList" key of
		// the JSON APIs.
		result.put("testcaseList", testCaseListMap);
		if(format != null){
			result.put("format", format);
		}else{
			result.put("format", "pdf");
		}
		// A JasperReports JREmptyDataSource is supplied as reportDatasource; built without
		// arguments it yields one record with no fields.
		result.put("reportDatasource", new JREmptyDataSource());
		result.put("orgName", request.getAttribute("organization"));
		return new ModelAndView("testrunReport", result);
	}
	
	/**
	 * Creates a run in one of two ways: operation 0 copies the test cases of linkedTestRunId into
	 * the new run, and operation 1 creates it without cases. Validation needs operation 0 or 1 and
	 * at least one positive id among linkedTestRunId and linkedReleaseId. For example, operation 1
	 * with only linkedReleaseId 3 passes, while operation 2, or both ids missing, throws
	 * INVALID_ARGS. linkedReleaseId is passed to createTestRun in both branches.
	 */
	@RequestMapping("apis/configureTestRun")
	public ModelAndView configureTestRun(@RequestParam(value="projectId", required=true) Long projectId,
			@RequestParam(value="operation", required=true) Integer operation,
			@RequestParam(value="linkedTestRunId", required=false) Long linkedTestRunId,
			@RequestParam(value="linkedReleaseId", required=false) Long linkedReleaseId,
			@RequestParam(value="name", required=true) String name,
			@RequestParam(value="description", required=false) String description,
			@RequestParam(value="versionAndBuild", required=false) String versionAndBuild,
			@RequestParam(value="environment", required=false) String environment,
			@RequestParam(value="startDate", required=false) String startDate,
			@RequestParam(value="endDate", required=false) String endDate) throws IOException, RMsisException, ParseException {
		Map result = new HashMap();
		if(security.hasPermission(projectId, "CREATE_TEST_RUN")){
			if((operation != 0 && 1 != operation) || ((linkedTestRunId == null || 0 >= linkedTestRunId) && (linkedReleaseId == null || 0 >= linkedReleaseId))){
				throw new RMsisException(ET.INVALID_ARGS, "for Test Run or Release or Operation");
			}
			TestCycle tc;
			if(operation == 0){
				// copy the test cases of the linked test run into the new one
				List tcIds = testCycleTestCaseManager.getTestCaseIdsByTestRunId(linkedTestRunId);
				// The source case ids are read before the new run exists. If creation yields null,
				// nothing is linked and ET.ERROR is thrown.
				tc = testCycleManager.createTestRun(projectId, name, description, versionAndBuild, environment, linkedReleaseId, startDate, endDate);
				if(tc == null){
					throw new RMsisException(ET.ERROR, null);
				}
				// Links the copied case ids to the new run in one call.
				testCycleTestCaseManager.createMultiple(projectId, tc, tcIds);
			}else{
				tc = testCycleManager.createTestRun(projectId, name, description, versionAndBuild, environment, linkedReleaseId, startDate, endDate);
			}
			result.put("hasErrors", false);
			result.put("testRun", tc.toMap());
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Changes a case's status within a run and puts the stored status id into result. Without
	 * UPDATE_STATUS_TEST_RUN it throws ACCESS_DENIED.
	 */
	private void updateTestCaseStatus(Long projectId, Long testRunId, Long testCaseId, Long testCaseStatusId, Map result) throws RMsisException {
		if(security.hasPermission(projectId, "UPDATE_STATUS_TEST_RUN")){
			List createIssueForList = new ArrayList();
			TestCycleTestCase tctc = testCycleTestCaseManager.updateTestCaseStatusByTestRunId(testRunId, testCaseId, testCaseStatusId, createIssueForList);
			result.put("testCaseStatusId", tctc.getTestCaseStatusId());
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Updates either the status or the assignee of one case in a run; when both are given, only
	 * the status changes. Assignee id -2 is refused right after the run lookup, a missing run
	 * gives ENTITY_NOT_FOUND, and a committed run (getIsEditable false) is refused. With neither
	 * value the call changes nothing and still answers hasErrors false.
	 */
	@RequestMapping("/apis/updateTestCaseAttributeByTestRunId")
	public ModelAndView updateTestCaseStatusByTestRunId(@RequestParam("projectId") Long projectId,
			@RequestParam("testCaseId") Long testCaseId, @RequestParam("testRunId") Long testRunId,
			@RequestParam(value="testCaseStatusId", required=false) Long testCaseStatusId,
			@RequestParam(value="assigneeId", required=false) Long assigneeId) throws IOException, RMsisException, JiraSyncException {
		Map result = new HashMap();
		TestCycle testRun = testCycleManager.get(testRunId);
		if(assigneeId != null && assigneeId == -2){
			throw new RMsisException("Choose an active RMsis user from the list", null);
		}
		if(testRun == null){
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
		}
		if(testRun.getIsEditable()){
			if(testCaseStatusId != null){
				updateTestCaseStatus(projectId, testRunId, testCaseId, testCaseStatusId, result);
			}else if(assigneeId != null){
				// Reassigning needs UPDATE_STATUS_TEST_RUN or EDIT_TEST_RUN, while a status change
				// needs UPDATE_STATUS_TEST_RUN alone.
				if(!security.hasPermission(projectId, "UPDATE_STATUS_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
					throw new RMsisException(ET.ACCESS_DENIED, null);
				}
				TestCycleTestCase tctc = testCycleTestCaseManager.updateTestCaseAssigneeByTestRunId(testRunId, testCaseId, assigneeId);
				result.put("assigneeId", tctc.getAssigneeId());
				boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
				// Assignee 0 is shown as "???". Otherwise the stored assignee is loaded and shown
				// by first name or username, with "???" when the user is missing.
				if(assigneeId != 0){
					User assignee = userManager.get(tctc.getAssigneeId());
					if(assignee != null){
						if(isAssigneeFullName){
							result.put("assigneeName", assignee.getFirstName());
						}else{
							result.put("assigneeName", assignee.getUsername());
						}
					}else{
						result.put("assigneeName", "???");
					}
				}else{
					result.put("assigneeName", "???");
				}
			}
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException("You cannot update in committed test run", null);
		}
	}
	
	/**
	 * Commits a run through the manager, which also receives the test case and config managers and
	 * the optional flag for committing test cases. The manager's result map is returned with
	 * hasErrors false added.
	 */
	@RequestMapping("/apis/commitTestRun")
	public ModelAndView commitTestRun(@RequestParam("projectId") Long projectId,
			@RequestParam(value="testRunId", required=true) Long testRunId,
			@RequestParam(value="isCommitTestCaseOnTestRunCommit", required=false) Boolean isCommitTestCaseOnTestRunCommit) throws IOException, RMsisException {
		if(security.hasPermission(projectId, "COMMIT_TEST_RUN")){
			Map result = testCycleManager.commitTestRun(testCaseManager, configManager, projectId, testRunId, isCommitTestCaseOnTestRunCommit);
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Reverses a commit after checking UNCOMMIT_TESTRUN, handing the manager the test case and
	 * config managers as commit does.
	 */
	@RequestMapping("/apis/uncommitTestRun")
	public ModelAndView uncommitTestRun(@RequestParam("projectId") Long projectId,
			@RequestParam(value="testRunId", required=true) Long testRunId) throws IOException, RMsisException {
		Map result = new HashMap();
		if(security.hasPermission(projectId, "UNCOMMIT_TESTRUN")){
			testCycleManager.uncommitTestRun(testCaseManager, configManager, projectId, testRunId);
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Renders a run's test cases as CSV. It requires VIEW_TEST_CASE and a run that exists. The
	 * rows come from TestCaseController with the run, status, category, view, search, custom field
	 * and sorting filters, plus the CR/LF removal and rich text options from configuration. The
	 * model holds the row list under the file name, and CsvView receives that name with the
	 * configured column separator.
	 */
	@SingleExec
	@RequestMapping("getTestCasesByTestRunId.csv")
	public ModelAndView getTestCasesByTestRunIdCSV(@RequestParam("projectId") Long projectId,
			@RequestParam(value="testRunId", required=false) Long testRunId,
			@RequestParam(value="view", required=false) Integer view,
			@RequestParam(value="testCaseStatusIds", required=false) List<Long> testCaseStatusIds,
			@RequestParam(value="testCaseCategoryIds", required=false) List<Long> testCaseCategoryIds,
			@RequestParam(value="search", required=false) String search,
			HttpServletRequest request, HttpSession session) throws IOException, RMsisException {
		Map csvViewMap = new HashMap();
		Long organizationId = (Long)session.getAttribute("organizationId");
		if(security.hasPermission(projectId, "VIEW_TEST_CASE")){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun == null){
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
			}
			Project project = projectManager.get(projectId);
			// Spaces become hyphens in both names. For project "Web Portal" and run "Sprint 4" the
			// name is "Web-Portal-testrun-Sprint-4-testcases-", then the current date in
			// dd-MMM-yyyy, then ".csv".
			String fileName = project.getName().replace(' ', '-') + "-testrun-" + testRun.getName().replace(' ', '-') + "-testcases-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";
			
			Map filter = new HashMap();
			filter.put("testCaseStatusIds", testCaseStatusIds);
			filter.put("testCaseCategoryIds", testCaseCategoryIds);
			filter.put("view", view);
			filter.put("search", search);
			filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
			Util.addSortingOptions(request, filter);
			
			boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
			boolean isRetainRichTextOutputInCSV = configManager.isRetainRichTextOutputInCSV();
			List resultRows = testCaseController.getTestCasesMapByProjectId(organizationId, projectId, testRun, filter, null, null, null, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, request);
			csvViewMap.put(fileName, resultRows);
			return new ModelAndView(new CsvView(fileName, configManager.getCSVColumnSeperatorChar()), csvViewMap);
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}

	/**
	 * Sends the bundled CSV template from the classpath downloads folder as an attachment named
	 * test-run-template.csv, copying it straight to the response stream.
	 */
	@RequestMapping("testRunCSVTemplate.csv")
	public void getTestRunCSVTemplate(HttpServletResponse response) throws IOException, RMsisException{
		response.setContentType("text/csv");
		response.setHeader("Content-Disposition","attachment; filename=\"test-run-template.csv\"");
		Resource resource = new ClassPathResource("downloads/RMsis-testrun-template.csv");
		BufferedInputStream in = new BufferedInputStream(resource.getInputStream());
		FileCopyUtils.copy(in, response.getOutputStream());
		in.close();
		response.getOutputStream().flush();
	}
	
	/**
	 * Sets statuses of a run's test cases from an uploaded CSV whose rows hold an external id and
	 * a status name. Rows are validated one by one and good ones are staged in toUpdateMap. A
	 * failing row is recorded by line number in badRows while the rest still apply, and all staged
	 * records are saved in one updateGivenRecords call. The answer is JSON written directly to the
	 * response as text/plain, and the handler returns null so no view is rendered.
	 */
	@RequestMapping("/apis/importTestRun")
	public ModelAndView importTestRun(@RequestParam("testRunId") Long testRunId,
										@RequestParam("uploadedFile") MultipartFile doc,
										HttpServletResponse response) throws Exception{
		
		Map result = new HashMap();
		response.setContentType("text/plain");
		
		try{
			result.put("hasErrors", false);
			result.put("hasParseError", false);
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun == null){
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
			}
			// The permission is checked against the project that owns the run, found through the
			// PROJECT-TESTRUN entity link, because the upload carries no project id.
			if(! security.hasPermission(entityLinkManager.getEntityIdByLinkedEntityId(testRunId, "PROJECT", "TESTRUN"), Permission.UPDATE_STATUS_TEST_RUN)){
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			if(! testRun.getIsEditable()){
				throw new RMsisException("You cannot import to committed Test Run", null);
			}
			// In each parsed row the first cell is the external id and the second the status name.
			// A row with fewer cells throws inside the row try and is counted as bad.
			List<List> list = (List) Util.parseCSVFileToObjectList(doc, configManager.getCSVColumnSeperatorChar());
			// Maps each external id to its run-test-case row in this run; ids not found there are
			// rejected as INVALID_ENTITY.
			Map<String, TestCycleTestCase> eTMap = testCaseManager.getExternalIdTestRunTestCaseRelationMap(testRunId);
			Map tcsNameIdHash = getTCSNameIdHash();
			Map<String, TestCycleTestCase> toUpdateMap = new HashMap();
			List badRows = new ArrayList();
			Long lineNumber = 2L;
			for(List aList: list) {
				try {
					if(aList == null) {
						throw new RMsisException(ET.INVALID_ENTITY, "row");
					}
					String externalId = Util.getProcessedString((String)aList.get(0), false);
					String statusName = Util.getProcessedString((String)aList.get(1), true);
					
					if(externalId == null){
						throw new RMsisException(ET.INVALID_ENTITY, "row");
					}
					
					// A blank status (null after processing) falls back to the default status. A
					// non-null name must match a key of getTCSNameIdHash, whose keys are
					// lowercased names, or the row is rejected.
					Long testCaseStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();
					if(statusName != null) {
						testCaseStatusId = (Long)tcsNameIdHash.get(statusName);
						 if(testCaseStatusId == null) {
							 throw new RMsisException(ET.INVALID_ENTITY, "row");
						 }
					}
					
					TestCycleTestCase tctc = eTMap.get(externalId);
					 if(tctc == null) {
						 throw new RMsisException(ET.INVALID_ENTITY, "row");
					 }
					 
					 // The first row for an external id wins; a later row with the same id is
					 // rejected as REPEATED_ROW before it can change the staged status. Example:
					 // rows A, A, Z, where Z is not in the run, give badRows [3, 4] and update one
					 // record.
					 if( toUpdateMap.get(externalId) != null) {
						 throw new RMsisException(ET.REPEATED_ROW, null);
					 }
					tctc.setTestCaseStatusId(testCaseStatusId);
					toUpdateMap.put(externalId, tctc);
					
				}catch(Exception e) {
					// hasParseError is switched on when the first bad row is recorded, and the
					// loop carries on with the next row.
					badRows.add(lineNumber);
					if(1 == badRows.size()) {
						result.put("hasParseError", true);
					}
				}
				
				++ lineNumber;
			}
			
			// If no row survived, the thrown error is reported through Util.handleException and
			// badRows is not put in the result.
			if(toUpdateMap.isEmpty()){
				throw new RMsisException(ET.NO_RECORDS_TRY_WITH_DIFFERENT_OPTIONS, null);
			}
			
			if(! toUpdateMap.isEmpty()) {
				List toUpdateList = new ArrayList(toUpdateMap.values());
				testCycleTestCaseManager.updateGivenRecords(toUpdateList);
			}
			result.put("badRows", badRows);
		}catch(Exception e){
			Util.handleException(e, result, log);
		}
		
		// Jackson serialises the result map, including any error entries added by
		// Util.handleException, and writes it straight to the response writer.
		ObjectMapper mapper = new ObjectMapper();
		String JSON = mapper.writeValueAsString(result);
		response.getWriter().write(JSON);
		response.flushBuffer();
		return null;
	}
	
	/**
	 * Lists project test cases for linking to a run, marking each with link true when its id is in
	 * linkedTestCaseIds. preference 0 shows cases not in this run, 1 shows cases in this run, and
	 * 2 shows cases not in any run; null or other values apply no inclusion filter. A committed
	 * run is refused, while a run id that loads nothing is allowed. Needs test case view or edit
	 * permission.
	 */
	@RequestMapping("/apis/getAllTestCasesByTestRunId")
	public ModelAndView getLinkedTestCasesByTestRunId(@RequestParam(value="projectId", required=false) Long projectId, 
												@RequestParam(value="testRunId", required=false) Long testRunId,
												@RequestParam(value="startIndex", required=false) Integer startIndex,
												@RequestParam(value="view", required=false) Integer view,
												@RequestParam(value="preference", required=false) Integer preference,
												@RequestParam(value="testCaseCategoryIds", required=false) List<Long> testCaseCategoryIds,
												@RequestParam(value="results", required=false) Integer maxResults,
												@RequestParam(value="search", required=false) String search,
												HttpServletRequest request
												) throws IOException, RMsisException {
		
		Map result = new HashMap();
		
		if(! security.hasPermission(projectId, "VIEW_TEST_CASE") && !security.hasPermission(projectId, "EDIT_TEST_CASE")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			// Read before the filter is built; besides the in/not-in restriction, this list
			// decides the link flag of each returned row.
			List linkedTestCaseIds = testCycleTestCaseManager.getTestCaseIdsByTestRunId(testRunId);
			
			Map filter = new HashMap();
			filter.put("search", search);
			filter.put("view", view);
			if(preference != null){
				if(preference == 0){
					filter.put("not-in", linkedTestCaseIds);
				}else if(1 == preference){
					filter.put("in", linkedTestCaseIds);
				}else if(2 == preference){
					// For preference 2 the list is replaced by every case id linked to any run, so
					// the link flag below then means linked to some run, not to this run.
					linkedTestCaseIds = testCycleTestCaseManager.getAllTestCasesIds();
					filter.put("not-in", linkedTestCaseIds);
				}
				
			}
			filter.put("testCaseCategoryIds", testCaseCategoryIds);
			// Counted before startIndex, maxResults and sorting are added, so totalRecords is the
			// full match count.
			result.put("totalRecords", testCaseManager.getTestCaseCountByProjectId(projectId, filter));
			
			filter.put("startIndex", startIndex);
			filter.put("maxResults", maxResults);
			Util.addSortingOptions(request, filter);
			 List testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
			 
			 List testCaseIds = Util.getDomainIdList(testCaseList);
			 // Category ids per case for the page's rows, loaded once and read per row below.
			 Map tcIdCategoryIdMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(testCaseIds, "TESTCASE", "TESTCASECATEGORY", null, null);
			 
			 List testCaseListMap = new ArrayList();
			 for(TestCase aTestCaseList: (List<TestCase>) testCaseList) {
				 Map testCaseMap = aTestCaseList.toMap();
				 Long id = aTestCaseList.getId();
				 Boolean link = false;
				 if(linkedTestCaseIds.contains(id)){
					 link = true;
				 }
				 testCaseMap.put("link", link);
				 
				 testCaseMap.put("categories", tcIdCategoryIdMap.get(id));
				 testCaseListMap.add(testCaseMap);
			 }
			result.put("testCaseList", testCaseListMap);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run ID");
		}
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Links test cases to a run and refuses committed runs. With validate true the handler first
	 * looks for cases already in the run and adds a warning if any are found; linking is then
	 * requested in either case. The refreshed link configuration for the run is returned.
	 */
	@RequestMapping("/apis/linkTestRunToTestCases")
	public ModelAndView linkTestRunToTestCases(@RequestParam("projectId") Long projectId,
			@RequestParam("testCaseIds") List<Long> testCaseIds, @RequestParam("testRunId") Long testRunId, @RequestParam(value="validate", required=false) Boolean validate) throws IOException, RMsisException {
		Map result = new HashMap();
		
		if(! security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			
			// Boolean.TRUE.equals lets a missing validate parameter count as false.
			if (Boolean.TRUE.equals(validate) && testCaseIds != null && ! testCaseIds.isEmpty())
			{
				List testCycleTestCases = testCycleTestCaseManager.getListByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
				if (! testCycleTestCases.isEmpty())
				{
					result.put("hasWarnings", true);
					result.put("warning", "Some Test Case(s) were already linked with given Test Run, remaining (if any) linked successfully.");
				}
			}
				
			testCycleTestCaseManager.linkTestRunTestCasesIfNotExists(projectId, testRun, testCaseIds);
			result.put("linkConf", testCycleManager.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
		}
	}
	
	/**
	 * Removes test cases from a run under EDIT_TEST_RUN, refusing committed runs, and returns the
	 * refreshed link configuration.
	 */
	@RequestMapping("/apis/unlinkTestRunFromTestCases")
	public ModelAndView unlinkTestRunFromTestCase(@RequestParam("projectId") Long projectId,
			@RequestParam("testCaseIds") List<Long> testCaseIds, @RequestParam("testRunId") Long testRunId) throws IOException, RMsisException {
		Map result = new HashMap();
		if(! security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			testCycleTestCaseManager.unlinkTestRunTestCasesIfExists(projectId, testRun, testCaseIds);
			result.put("linkConf", testCycleManager.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
		}
	}
	
	/**
	 * Reloads one test case as it appears in a run, optionally recomputing its status first.
	 * Recompute happens only when computeStatus is true and the configuration enables automatic
	 * status computation.
	 */
	@RequestMapping("apis/refreshRecord")
	public ModelAndView refreshRecord(@RequestParam(value="projectId", required=true) Long projectId, @RequestParam(value="testRunId", required=false) Long testRunId, @RequestParam(value="testCaseId", required=false) Long testCaseId, @RequestParam(value="computeStatus", required=false) Boolean computeStatus, HttpServletRequest request) throws RMsisException {
		Map result = new HashMap();
		if(! security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		// A missing or non-positive project or test case id is rejected here; testRunId is passed
		// on as given.
		if(projectId == null || projectId <= 0 || testCaseId == null || testCaseId <= 0) {
			throw new RMsisException(ET.INVALID_ENTITY, "TestCase Id");
		}
		
		// The organization id here comes from a request attribute, whereas the other handlers read
		// it from the session.
		Long orgId = (Long)request.getAttribute("organizationId");
		
		TestCase tc = testCaseManager.get(testCaseId);
		if(tc != null){
			if(Boolean.TRUE.equals(computeStatus) && configManager.isTestCaseStateAutoCompute()){
				testCycleManager.autoComputeTestCaseStatus(projectId, testRunId, testCaseId);
			}
			
			result.put("hasErrors", false);
			Map testCaseMap = testCaseManager.getTestCaseMap(orgId, projectId, tc, testRunId);
			result.put("testCase", testCaseMap);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
		}
	}

	/**
	 * Returns a single run's fields as a map, refusing a non-positive id and a run that cannot be
	 * found.
	 */
	@RequestMapping("apis/getTestRunDetail")
	public ModelAndView getTestCasesByProjectIdRefined(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="testRunId", required=false) Long testRunId) throws IOException, RMsisException {
		Map result = new HashMap();
		
		if(! security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if(testRunId != null && 0 < testRunId){
			TestCycle tc = testCycleManager.get(testRunId);
			if(tc != null){
				result.put("hasErrors", false);
				result.put("testRun", tc.toMap());
				return new ModelAndView().addObject("result", result);
			}else{
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
			}
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run ID");
		}
	}
	
	/**
	 * Deletes a run under CREATE_TEST_RUN permission, passing testRunId to the manager as given.
	 */
	@RequestMapping("apis/deleteTestRun")
	public ModelAndView deleteTestRun(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="testRunId", required=false) Long testRunId) throws IOException, RMsisException {
		Map result = new HashMap();
		if(security.hasPermission(projectId, "CREATE_TEST_RUN")){
			testCycleManager.deleteTestRun(testRunId);
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Calls resetStatusByTestRunId for the run after checking CREATE_TEST_RUN, a positive id and
	 * that the run exists.
	 */
	@RequestMapping("apis/resetLinkedTestCasesStatus")
	public ModelAndView resetLinkedTestCasesStatus(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="testRunId", required=false) Long testRunId) throws IOException, RMsisException {
		Map result = new HashMap();
		if(security.hasPermission(projectId, "CREATE_TEST_RUN")){
			if(testRunId != null && 0 < testRunId){
				TestCycle tc = testCycleManager.get(testRunId);
				if(tc != null){
					testCycleTestCaseManager.resetStatusByTestRunId(testRunId);
					result.put("hasErrors", false);
					return new ModelAndView().addObject("result", result);
				}else{
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
				}
			}else{
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run ID");
			}
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Updates a run's editable fields, passing null for the release argument of updateTestRun. A
	 * null return from the manager is reported as ENTITY_NOT_FOUND.
	 */
	@RequestMapping("apis/editTestRun")
	public ModelAndView editTestRun(@RequestParam(value="projectId", required=true) Long projectId, @RequestParam(value="testRunId", required=false) Long testRunId, @RequestParam(value="name", required=true) String name, @RequestParam(value="description", required=false) String description, @RequestParam(value="versionAndBuild", required=false) String versionAndBuild, @RequestParam(value="environment", required=false) String environment, @RequestParam(value="startDate", required=false) String startDate, @RequestParam(value="endDate", required=false) String endDate) throws IOException, RMsisException, ParseException {
		Map result = new HashMap();
		if(security.hasPermission(projectId, "EDIT_TEST_RUN")){
			if(testRunId != null && 0 < testRunId){
				TestCycle tc = testCycleManager.updateTestRun(projectId, testRunId, name, description, versionAndBuild, environment, null, startDate, endDate);
				if(tc != null){
					result.put("hasErrors", false);
					result.put("testRun", tc.toMap());
					return new ModelAndView().addObject("result", result);
				}else{
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
				}
			}else{
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run ID");
			}
		}else{
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Raises tracker issues for the cases of a run whose status is named "Fail". Project, run and
	 * artifact type ids must be positive, checked outermost first, and then MANAGE_TRACEABILITY or
	 * LINK_ISSUE_WITH_TEST_RUN is required. The filter holds only the Fail status id, and the
	 * matching cases go to createIssueForGivenList with the session organization id.
	 */
	@RequestMapping("apis/logIssues")
	@CreateJiraIssueSync
	public ModelAndView logIssues(@RequestParam("projectId") Long projectId, @RequestParam("testRunId") Long testRunId, @RequestParam("artifactTypeId") Long artifactTypeId, HttpSession session) throws RMsisException, JiraSyncException {
		Map result = new HashMap();
		if(projectId != null && 0 < projectId){
			if(testRunId != null && 0 < testRunId){
				if(artifactTypeId != null && 0 < artifactTypeId){
					if(! security.hasPermission(projectId, "MANAGE_TRACEABILITY") && !security.hasPermission(projectId, "LINK_ISSUE_WITH_TEST_RUN")){
						throw new RMsisException(ET.ACCESS_DENIED, null);
					}
					TestCycle testRun = testCycleManager.get(testRunId);
					Long failId = testCaseStatusManager.getIdByName("Fail");
					Map filter = new HashMap();
					List statusIds = new ArrayList();
					statusIds.add(failId);
					filter.put("testCaseStatusIds", statusIds);
					List testCaseList = testCaseManager.getTestCaseListByTestRunId(testRunId, filter);
					Long orgId = (Long)session.getAttribute("organizationId");
					createIssueForGivenList(orgId, projectId, testRun, testCaseList, artifactTypeId);
					result.put("hasErrors", false);
					return new ModelAndView().addObject("result", result);
				}else{
					throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact Type");
				}
			}else{
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
			}
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
	}
	
	/**
	 * Returns a page of status change logs for a run, filterable by user and by previous and next
	 * status. The total is counted before paging keys are added. Each log becomes a map with
	 * created_at, username, the case's html key and the two status names, any of which may be
	 * null.
	 */
	@RequestMapping("apis/viewTestRunLogs")
	public ModelAndView viewTestRunLogs(@RequestParam("projectId") Long projectId, 
			@RequestParam("testRunId") Long testRunId,
			@RequestParam(value="userIds", required=false) List<Long> userIds, 
			@RequestParam(value="startIndex", required=false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults,
			@RequestParam(value="previousStatusIds", required=false) List<Long> previousStatusIds,
			@RequestParam(value="nextStatusIds", required=false) List<Long> nextStatusIds
			) throws RMsisException{
		Map result = new HashMap();
		if(! security.hasPermission(projectId, "VIEW_TEST_RUN") && !security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		Map filter = new HashMap();
		filter.put("userIds", userIds);
		filter.put("previousStatusIds", previousStatusIds);
		filter.put("nextStatusIds", nextStatusIds);
		
		result.put("totalRecords", testCycleTestCaseLogManager.getCountByTestRunId(testRunId, filter));
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		
		List list = testCycleTestCaseLogManager.getListByTestRunId(testRunId, filter);
		List logs = new ArrayList();
		if(list != null && !list.isEmpty()){
			for(TestCycleTestCaseLog tctcl: (List<TestCycleTestCaseLog>) list){
				Map l = new HashMap();
				l.put("created_at", tctcl.getCreatedAt());
				User user = tctcl.getUser();
				if(user != null){
					l.put("user", user.getUsername());
				}else{
					l.put("user", null);
				}
				
				TestCycleTestCase tctc = tctcl.getTestCycleTestCase();
				if(tctc != null){
					TestCase tc = tctc.getTestCase();
					if(tc != null){
						l.put("test_case_key", tc.htmlKey());
					}
				}
				// Makes sure the key exists with null when the run row or test case is missing, so
				// each log map has the same keys.
				if(l.get("test_case_key") == null){
					l.put("test_case_key", null);
				}
				
				TestCaseStatus ptcs = tctcl.getPreviousTestCaseStatus();
				if(ptcs != null){
					l.put("previous_test_case_status", ptcs.getName());
				}else{
					l.put("previous_test_case_status", null);
				}
				
				TestCaseStatus ntcs = tctcl.getNextTestCaseStatus();
				if(ntcs != null){
					l.put("next_test_case_status", ntcs.getName());
				}else{
					l.put("next_test_case_status", null);
				}
				
				logs.add(l);
			}
		}
		
		result.put("logs", logs);

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Inverts the id-to-name status hash into lowercased name to id, so a status "Pass" with id 3
	 * becomes "pass" mapped to 3. Names that differ only by case collapse into one key, and the
	 * entry iterated later wins.
	 */
	private Map<String, Long> getTCSNameIdHash() {
		Map tcsMap = testCaseStatusManager.getIdNameHash();
		Map tcsM = new HashMap();
		for (Iterator it = tcsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			tcsM.put(((String)pair.getValue()).toLowerCase(), (Long)pair.getKey());
		}
		
		
		return tcsM;
	}
	
	/**
	 * Looks up the artifacts linked to the case by its id; null when the case has none.
	 */
	private List<Artifact> getLinkedArtifacts(Map<Long, List<Artifact>> tcIdArtifactMapList, TestCase tc) {
		return tcIdArtifactMapList.get(tc.getId());
	}
	
	/**
	 * Reads the depends-on or dependent-of list for the case from the map filled by
	 * setTestCaseDependencies; null when absent.
	 */
	private List<Map> getLinkedDependency(Map<Long, List<Map>> tcIdDependencyMapList, TestCase tc) {
		return tcIdDependencyMapList.get(tc.getId());
	}
	
	/**
	 * Creates tracker issues for the given test cases and links them back. For each case it builds
	 * a summary, the issue type, a description with the case's steps in this run and its run
	 * comments, and the values of its special custom fields. jiraSync creates the issues. The
	 * first returned issue of each case is matched to a local Artifact by external id, receives
	 * the special field values, and is linked to the case. Finally the new artifacts are linked to
	 * the requirements of those cases.
	 */
	private void createIssueForGivenList(Long orgId, Long projectId, TestCycle testRun, List<TestCase> testCases, Long artifactTypeId) throws RMsisException, JiraSyncException{
		
		List autoIssueList = new ArrayList();
		Map testCaseIdTctcIdMap = new HashMap();
		List tctcIds = new ArrayList();
		if(! testCases.isEmpty()){
			List testCaseIds = Util.getDomainIdList(testCases);
			// Maps each case to its run-test-case row id, the key under which run comments are
			// stored.
			List<TestCycleTestCase> tctcs = testCycleTestCaseManager.getListByTestRunIdAndTestCaseIds(testRun.getId(), testCaseIds);
			for(TestCycleTestCase tcTc: tctcs){
				testCaseIdTctcIdMap.put(tcTc.getTestCaseId(), tcTc.getId());
				tctcIds.add(tcTc.getId());
			}
		}
		

		Map tctcIdCommentsMap = Util.getEntityIdCommentsMap("TESTRUN_TESTCASE", tctcIds, entityLinkDao, commentDao);
		
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTCASE");
		Long jiraSpecialFieldTypeId = fieldTypeManager.getIdByName(SimpleConstants.JIRA_SPECIAL_FIELD);
		
		Map testcaseCustomDataMap = new HashMap();
		for(TestCase testCase: testCases){
			Map map = new HashMap();
			map.put("summary", getAutomaticIssueSummary(testCase, testRun));
			map.put("issueTypeId", artifactTypeId);
			List comments = (List)tctcIdCommentsMap.get(testCaseIdTctcIdMap.get(testCase.getId()));
			
			Long testCaseId = testCase.getId();
	        // Steps are loaded per case and then expanded for this run, so each case costs two
	        // step queries inside the loop.
	        List testCaseTestSteps = testStepManager.getTestStepsByTestCaseId(testCaseId, null);
	        List testCaseIds = new ArrayList();
	        testCaseIds.add(testCaseId);
	        Map testCaseTestStepMap = testStepManager.getTestStepsHashMap(orgId, projectId, testRun.getId(), testCaseIds, testCaseTestSteps, true, false);
	        
	        map.put("description", getAutomaticIssueDescription(testCase, testRun, (List)testCaseTestStepMap.get(testCaseId), comments));
			map.put("entityId", testCase.getId());
			
			Map meta = new HashMap();
			for(CustomField customField: (List<CustomField>)customFieldList){
	        	 // Only custom fields of the special tracker field type are copied, and for each
	        	 // only the first stored TestCaseField value is used.
	        	 if(jiraSpecialFieldTypeId.equals(customField.getFieldTypeId())){
	        		 List fields = testCaseFieldManager.get(testCase.getId(),customField.getId());
	        		 if(! fields.isEmpty()){
	        			 TestCaseField field = (TestCaseField)fields.get(0);
	        			 meta.put(customField.getName(), field.getValue());
	        		 }
	        	 }
	         }
			testcaseCustomDataMap.put(testCase.getId(), meta);
			autoIssueList.add(map);
		}
		
		Map entityIdLinkedIdMap = new HashMap();
		Map testCaseIdArtifactIdMap = new HashMap();
		if(! autoIssueList.isEmpty()){
			List projectIds = new ArrayList();
			Project project = projectManager.get(projectId);
			// Issues are created under the parent project when the project is a sub-project,
			// otherwise under the project itself.
			if(project.getParentId() != null){
				projectIds.add(project.getParentId());
			}else{
				projectIds.add(project.getId());
			}
			
			// The returned map is keyed by test case id, with the created issue ids as its value.
			Map result = jiraSync.createJiraIssuesByList(projectIds, autoIssueList);
			Map issueIdTCIdMap = new HashMap();
			if(result != null && !result.isEmpty()) {
				List externalArtifactsIds = new ArrayList();
				for (Iterator it = result.entrySet().iterator(); it.hasNext();) {
					Map.Entry pair = (Map.Entry)it.next();
					Long tcId = Util.getLong(pair.getKey());
					List issueIds = Util.getListOfStrings(pair.getValue());
					// Only the first issue id of each case is used to find artifacts, but every
					// returned issue id is mapped back to its case in issueIdTCIdMap.
					if( issueIds != null && !issueIds.isEmpty()){
						externalArtifactsIds.add((String)issueIds.get(0));
					}
					for(String newExternalId: (List<String>)issueIds) {
						issueIdTCIdMap.put(newExternalId, tcId);
					}
				}
				
				List<Artifact> artifacts = artifactManager.getByExternalIds(externalArtifactsIds);
				Map artifactHash = new HashMap();
				for(Artifact a: artifacts){
					artifactHash.put(a.getExternalId(), a.getId());
					Long tcId = (Long)issueIdTCIdMap.get(a.getExternalId());
					if(tcId != null){
						
						Map tcMeta = (Map)testcaseCustomDataMap.get(tcId);
						if(tcMeta != null && ! tcMeta.isEmpty()){
							for (Iterator itr=tcMeta.entrySet().iterator(); itr.hasNext();) {
								Map.Entry p = (Map.Entry)itr.next();
								// Special fields are written per artifact key. A failed write is
								// logged at error level and does not stop the loop.
								if(fieldInterface.updateSingleTextField(a.getArtifactKey(), (String)p.getKey(), (String)p.getValue())){
									log.debug("Special field for "+a.getArtifactKey()+" updated");
								}else{
									log.error("Special field for "+a.getArtifactKey()+" not updated");
								}
							}
						}
					}
				}
				

				// Second pass over the same result: a case is linked only when its first issue id
				// matched a local artifact, which fills both the artifact-to-case and the
				// case-to-artifact maps.
				for(Iterator it = result.entrySet().iterator(); it.hasNext();) {
					Map.Entry pair = (Map.Entry)it.next();
					Long testCaseId = Util.getLong(pair.getKey());
					List issueIds =Util.getListOfStrings(pair.getValue());
					
					String issueId = null;
					if( issueIds != null && !issueIds.isEmpty()){
						issueId = (String)issueIds.get(0);
					}
					if(artifactHash.get(issueId) != null){
						entityIdLinkedIdMap.put((Long)artifactHash.get(issueId), testCaseId);
						testCaseIdArtifactIdMap.put(testCaseId, (Long)artifactHash.get(issueId));
					}
				}
			}
		}
		// Runs even when nothing was created, in which case the map is empty.
		entityLinkManager.create(projectId, entityIdLinkedIdMap, "ARTIFACT", "TESTCASE", true, false, null);
		
		linkAutomaticIssueWithRequirement(projectId, testCaseIdArtifactIdMap);
	}
	
	/**
	 * Links each new issue artifact to the requirements of the test case it came from, unless the
	 * automatic issue linking config value is something other than "true"; a missing value counts
	 * as enabled. Example: case 10 with artifact 500 covering requirements 1 and 2, and case 11
	 * with artifact 501 covering requirement 1, give {1: [500, 501], 2: [500]}.
	 */
	private void linkAutomaticIssueWithRequirement(Long projectId, Map<Long, Long> testCaseIdArtifactIdMap) throws RMsisException {
		String autoIssuLinking = configManager.getValueByName(SimpleConstants.AUTO_ISSUE_LINKING_WITH_REQUIREMENT);
		if((autoIssuLinking == null || autoIssuLinking.equals("true")) && testCaseIdArtifactIdMap != null && ! testCaseIdArtifactIdMap.isEmpty()){
			List testCaseIds = new ArrayList(testCaseIdArtifactIdMap.keySet());
			Set requirementIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, requirementIds);
			if(rLinkMap != null && ! rLinkMap.isEmpty()){
				Map entityIdLinkedIdsMap = new HashMap();
				for(Iterator it = rLinkMap.entrySet().iterator(); it.hasNext();){
					Map.Entry pair = (Map.Entry)it.next();
					Long tcId = Util.getLong(pair.getKey());
					Long aId = Util.getLong(testCaseIdArtifactIdMap.get(tcId));
					List rIds = Util.getListOfLongs(pair.getValue());
					if(rIds != null && !rIds.isEmpty()){
						for(Long rId: (List<Long>)rIds){
							List aIds = (List)entityIdLinkedIdsMap.get(rId);
							if(aIds == null){
								aIds = new ArrayList();
							}
							aIds.add(aId);
							entityIdLinkedIdsMap.put(rId, aIds);
						}
						
					}
				}
				entityLinkManager.createByMultiMap(projectId, entityIdLinkedIdsMap, "REQUIREMENT", "ARTIFACT", false, true, null);
			}
		}
	}
	
	/**
	 * Builds "<run name> | <full key>[ | <external id>] | Fail" and keeps the total at most 254
	 * characters by shortening the run name. Example: key "TC-7" with no external id gives a
	 * 14-character suffix " | TC-7 | Fail". Run names up to 239 characters are kept whole, while
	 * longer names are cut to 236 characters plus " ..." for exactly 254.
	 */
	private String getAutomaticIssueSummary(TestCase tc, TestCycle tr){
		String summary = " | " + tc.fullKey();
		if( !(tc.getExternalId() == null || tc.getExternalId().equals(""))){
			summary = summary + " | "; 
			summary = summary + tc.getExternalId();
		}
		summary = summary + " | Fail";
		
		int endSize = summary.length();
		if(tr.getName().length() < 254 - endSize) {
			return tr.getName() + summary;
		} else {
			return tr.getName().substring(0, 250 - endSize) + " ..." + summary;
		}
	}
	
	/**
	 * Produces the issue description in wiki markup, with "h5." headings and a table whose header
	 * uses "||". It holds the test case summary, the optional case description, the optional run
	 * description, a step table and the run comments. Sections after the first are separated by a
	 * blank line, except the case description, which follows the summary after a single newline.
	 * Missing expected or actual results print "--", and other step values are appended as they
	 * are.
	 */
	private String getAutomaticIssueDescription(TestCase tc, TestCycle tr, List<Map> testStepList, List<Comment> comments){
		String breakLine = "\n\n";
		StringBuilder description = new StringBuilder();
		description.append("h5. Test Case Summary:");
		description.append("\n");
		description.append(tc.getSummary());
		description.append("\n");
		
		if(tc.getDescription() != null && !tc.getDescription().equals("")){
			description.append("h5. Test Case Description:");
			description.append("\n");
			description.append(tc.getDescription());
		}
		
		if(tr.getDescription() != null && !tr.getDescription().equals("")){
			description.append(breakLine);
			description.append("h5. Test Run Description:"); 
			description.append("\n");
			description.append(tr.getDescription());
		}
		
			if(testStepList != null && ! testStepList.isEmpty()){
				description.append(breakLine);
				description.append("h5. Test steps:");
				description.append("\n");
				
				// Columns are step id, action, expected results, actual results and status id, and
				// each row opens and closes with "|".
				description.append("||#||Action||Expected Results||Actual Results||Status||");
				description.append("\n");
				for(Map testStep: testStepList){
					String expected = "--";
					if(testStep.get("expectedResults") != null){
						expected = (String)testStep.get("expectedResults");
					}
					
					String actual = "--";
					if(testStep.get("actualResults") != null){
						actual = (String)testStep.get("actualResults");
					}
					
					description.append("|");
					description.append(testStep.get("testCaseTestStepId"));
					description.append("|");
					description.append(testStep.get("action"));
					description.append("|");
					description.append(expected);
					description.append("|");
					description.append(actual);
					description.append("|");
					description.append(testStep.get("statusId"));
					description.append("|");
					description.append("\n");
				}
			}
		
		if(comments != null && !comments.isEmpty()){
			description.append(breakLine);
			description.append("h5. Test Case Comments:"); 
			description.append("\n");
			description.append(Util.multipleCommentExportedString(comments, "\n"));
		}
		
		return description.toString();
	}
	
	/**
	 * Returns the run's link configuration after the edit permission and committed-run checks.
	 */
	@RequestMapping("/apis/getTestRunLinkConf")
	public ModelAndView getTestRunLinkInfo(@RequestParam("projectId") Long projectId, 
			@RequestParam("testRunId") Long testRunId
			) throws RMsisException{
		if(! security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		Map result = new HashMap();
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			
			result.put("linkConf", testCycleManager.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
		}
	}
	
	/**
	 * Links entities of the given entityType to a run through the manager and returns the
	 * refreshed link configuration; committed runs are refused.
	 */
	@RequestMapping("/apis/linkWithTestRun")
	public ModelAndView linkWithTestRun(@RequestParam("projectId") Long projectId, 
			@RequestParam("testRunId") Long testRunId,
			@RequestParam("entityType") String entityType,
			@RequestParam("entityIds") List<Long> entityIds
			) throws RMsisException{
		if(! security.hasPermission(projectId, "EDIT_TEST_RUN")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		Map result = new HashMap();
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			
			testCycleTestCaseManager.linkWithTestRun(projectId, testRun, entityType, entityIds);
			result.put("linkConf", testCycleManager.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
		}
	}
	
	/**
	 * Mirror of linkWithTestRun that removes the given entities from the run, with the same
	 * permission and committed-run checks.
	 */
	@RequestMapping("/apis/unlinkFromTestRun")
	public ModelAndView unlinkFromTestRun(@RequestParam("projectId") Long projectId, 
			@RequestParam("testRunId") Long testRunId,
			@RequestParam("entityType") String entityType,
			@RequestParam("entityIds") List<Long> entityIds
			) throws RMsisException{
		if(!security.hasPermission(projectId, Permission.EDIT_TEST_RUN)){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		Map result = new HashMap();
		if(testRunId != null && 0 < testRunId){
			TestCycle testRun = testCycleManager.get(testRunId);
			if(testRun != null && ! testRun.getIsEditable()){
				throw new RMsisException("Test run is commited", null);
			}
			
			testCycleTestCaseManager.unlinkFromTestRun(projectId, testRun, entityType, entityIds);
			result.put("linkConf", testCycleManager.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
		}
	}
	
	/**
	 * Recomputes statuses of the run's cases through the manager; project and run ids are
	 * validated before the UPDATE_STATUS_TEST_RUN check.
	 */
	@RequestMapping("apis/autoComputeTestCasesStatus")
	public ModelAndView autoComputeTestCasesStatus(@RequestParam("projectId") Long projectId, @RequestParam("testRunId") Long testRunId) throws RMsisException, JiraSyncException {
		Map result = new HashMap();
		if(null != projectId && 0 < projectId){
			if(testRunId != null && 0 < testRunId){
				if(! security.hasPermission(projectId, Permission.UPDATE_STATUS_TEST_RUN)){
					throw new RMsisException(ET.ACCESS_DENIED, null);
				}
				testCycleManager.autoComputeTestCasesStatus(projectId, testRunId);
				result.put("hasErrors", false);
				return new ModelAndView().addObject("result", result);
			}else{
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
			}
		}else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
	}
	
	/**
	 * Applies attributeName with optionValue to the given test cases in a run through
	 * bulkOperation, then reloads those cases and returns their run-specific maps. A null or empty
	 * ids list does nothing and still answers hasErrors false.
	 */
	@RequestMapping("trBulkOperation")
	public ModelAndView trBulkOperation(HttpSession session, @RequestParam("projectId") Long projectId, @RequestParam("testRunId") Long testRunId, @RequestParam(value = "ids", required = false) List<Long> ids,
			@RequestParam("attribute-name") String attributeName, @RequestParam(value = "attribute-value", required = false) Long optionValue
			) throws Exception{
		Map result = new HashMap();
		result.put("hasErrors", false);
		if(ids != null && !ids.isEmpty()) {
			Long orgId = (Long)session.getAttribute("organizationId");
			testCycleManager.bulkOperation(projectId, testRunId, ids, attributeName, optionValue);
			 List testCases = testCaseManager.getTestCasesByIds(ids, false);
			 result.put("entities", testCaseManager.getTestCaseListMap(orgId, projectId, testCases, testRunId));
		}
		return new ModelAndView().addObject("result", result);
	}

}
