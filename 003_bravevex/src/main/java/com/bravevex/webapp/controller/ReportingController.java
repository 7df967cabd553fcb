/*
 * Serves the reporting area: the saved-report page, the builders that turn a saved report into
 * rows, CSV exports, the activity tracking report, the test-run regression report, and the
 * requirement and baseline difference reports. A saved report is parsed by reportToArray into a
 * domain, columns, filters and sorts. The matching config*Report method loads that domain's rows
 * through the get*Map helpers and joins linked entities onto them with mapOneToOne, mapOneToMany
 * or mapOneToAll, and processReportContent then sorts the rows and formats each cell. The heavier
 * endpoints do not run their logic directly: the public method builds an AspectJ join point and
 * passes it to a static advice method, which takes the SyncAspect lock, runs the matching static
 * body, and calls releaseLock in a finally block. The injected HttpSession field supplies the
 * organization id to getRequirementMap and getIdNameMapByNodeName, while the handlers read it from
 * their own session parameter.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.report.ReportingNodes;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactReleaseManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.ReportingManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.webapp.util.RequestUtil;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.TestCycleTestCase;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.collections.map.MultiKeyMap;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.webapp.views.CsvView;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.helper.regex.EntityRegexProcessor;
import com.bravevex.rmsis.helper.regex.EntityTypeEnum;
import com.bravevex.rmsis.helper.regex.RegexContentWrapper;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementSource;
import java.util.Arrays;
import org.aspectj.runtime.internal.Conversions;
import com.bravevex.report.ReportComparator;
import java.util.Date;

/**
 * Handlers return one of two shapes: a named view filled through addAllObjects, or an unnamed
 * ModelAndView whose single entry, result, holds the response map; the apis/ endpoints use the
 * second shape. configureReport, removeReport and getReportDetail let RMsisException escape to the
 * caller, while the page handlers pass failures into the model through Util.handleException.
 */
@Controller
public class ReportingController extends DefaultController {
	
	/**
	 * Used by every Util.handleException call in the instance handlers and, through
	 * controller.log, by the static body methods further down.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Injected service beans. The static body methods below cannot use this, so they reach these
	 * beans through their controller parameter.
	 */
	@Autowired private ProjectManager projectManager;
	@Autowired private SecurityHelper security;
	@Autowired private UserPreferenceManager userPreferenceManager;
	@Autowired private BaselineManager baselineManager;
	@Autowired private RequirementManager requirementManager;
	@Autowired private ProjectReleaseManager releaseManager;
	@Autowired private TechnicalRiskManager technicalRiskManager;
	@Autowired private PriorityManager priorityManager;
	@Autowired private CriticalityManager criticalityManager;
	@Autowired private FeasibilityManager feasibilityManager;
	@Autowired private RequirementStatusManager requirementStatusManager;
	@Autowired private CategoryManager categoryManager;
	@Autowired private UserManager userManager;
	@Autowired private FieldTypeManager fieldTypeManager;
	@Autowired private RequirementFieldManager requirementFieldManager;
	@Autowired private FieldOptionManager fieldOptionManager;
	@Autowired private ArtifactManager artifactManager;
	@Autowired private TestCaseManager testCaseManager;
	@Autowired private FilterManager filterManager;
	@Autowired private ReleaseStatusManager releaseStatusManager;
	@Autowired private ProjectArtifactTypeManager projectArtifactTypeManager;
	@Autowired private ArtifactPriorityManager artifactPriorityManager;
	@Autowired private ArtifactStatusManager artifactStatusManager;
	@Autowired private TestCaseStatusManager testCaseStatusManager;
	@Autowired private TestCycleManager testCycleManager;
	@Autowired private ReportingManager reportingManager;
	/**
	 * entityLinkDao, together with commentDao below, is used only by the
	 * Util.getEntityIdCommentsMap call in configTestRunReport, which loads test-run test-case
	 * comments.
	 */
	@Autowired private EntityLinkDao entityLinkDao;
	@Autowired private EntityLinkManager entityLinkManager;
	@Autowired private TestCycleTestCaseManager testCycleTestCaseManager;
	@Autowired private ArtifactReleaseManager artifactReleaseManager;
	@Autowired private TestCaseCategoryManager testCaseCategoryManager;
	@Autowired private ConfigManager configManager;
	@Autowired private TestCaseFieldManager testCaseFieldManager;
	@Autowired private ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired private CommentDao commentDao;
	@Autowired private ChangeGroupManager changeGroupManager;
	/**
	 * Read by getRequirementMap and getIdNameMapByNodeName for the organization id; the request
	 * handlers use the session parameter passed to them instead.
	 */
	@Autowired private HttpSession session;
	@Autowired private EntityTypeManager entityTypeManager;
	@Autowired private WorkflowManager workflowManager;
	@Autowired private RequirementUserVoteManager voteManager;
	@Autowired private RequirementSourceManager requirementSourceManager;
	@Autowired private RequirementDependencyManager requirementDependencyManager;
	
	// join point descriptors of the woven SyncAspect advice
	private static JoinPoint.StaticPart ajc$tjp_0;
	/**
	 * Each descriptor is set once by preClinit. Those built as method-execution describe a whole
	 * handler run, such as tjp_1 for getReportContent; those built as method-call describe one
	 * call site inside a body, such as tjp_0 for the processReportContent call made by
	 * getReportContent.
	 */
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	
	static {
		// Has to run before any handler is invoked, because the handlers pass these static parts
		// to Factory.makeJP and any part not yet set would be null.
		preClinit();
	}
	
	/**
	 * Builds the saved-report page. With a missing or non-positive projectId, the project checks
	 * and the last-URL update are skipped, and the remaining lookups run with that projectId as
	 * given. With a real project, a disabled project or a missing VIEW_REPORTING permission stops
	 * the build. The single flat model holds option lists for the filterable fields, the user's
	 * private and public reports, custom field descriptors and the MANAGE_ALL_REPORTING flag.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value="/reporting")
	public ModelAndView getReportingTable(@RequestParam(value="projectId", required = false) Long projectId, 
			HttpServletRequest request, HttpServletResponse response, HttpSession session)
			throws IOException, RMsisException{
		
		// User and organization are read before the try block so the project list at the end can
		// still be built after an error.
		Long userId = this.security.getUserId();
		Long organizationId = (Long)session.getAttribute("organizationId");
		
		Map result = new HashMap();
		// hasError starts false; the generic catch below passes this same map to
		// Util.handleException.
		result.put("hasError", false);
		
		try {
			// The empty branch means a missing or non-positive id skips the project checks and
			// falls straight through to the lookups below.
			if (projectId == null || 0 >= projectId) {
			} else {
				Project project = this.projectManager.get(projectId);
				// A null isEnabled is treated as disabled, the same as false.
				if(project.getIsEnabled()==null || !project.getIsEnabled()){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if (this.security.hasPermission(projectId, "VIEW_REPORTING") == false) {
					// This AccessDeniedException is caught below and turned into a redirect to the
					// requirements page rather than an error entry in the model.
					throw new AccessDeniedException("Access denied... ");
				}
	
				// The last URL is recorded only after the project is known to be enabled and
				// viewable.
				Util.updateLastUrl(this.userPreferenceManager, userId, request);
			}
			
			Util.addFiltersAndTableColumnSettings(projectId, new String [] {DT.REPORTING_TABLE}, null, result, this.filterManager, null,
					null, null, null, this.security, false);

			result.put("baselineList", this.baselineManager.getBaselinesByProjectId(projectId));
			result.put("categoryList", this.categoryManager.getCategoryListByProjectId(projectId));
			// The second argument is false here and true for versionList below. getReleaseMap
			// fills the same position with its isExternal flag, so the two lists differ only in
			// that flag.
			result.put("releaseList", this.releaseManager.getReleaseListByProjectId(projectId, false, null));
			result.put("priorityList", this.priorityManager.getAllOptions());
			result.put("criticalityList", this.criticalityManager.getAllOptions());
			result.put("feasibilityList", this.feasibilityManager.getAllOptions());
			result.put("requirementStatusList", this.requirementStatusManager.getRequirementStatusList(true));
			result.put("technicalRiskList", this.technicalRiskManager.getAllOptions());
			result.put("releaseStatusList", this.releaseStatusManager.getAll());
			result.put("ownerList", this.userManager.getActiveUsersByProjectId(projectId));
			
			result.put("artifactTypeList", this.projectArtifactTypeManager.getByProjectId(projectId));
			result.put("artifactPriorityList", this.artifactPriorityManager.getAllExceptDeleted());
			result.put("artifactStatusList", this.artifactStatusManager.getAllExceptDeleted());
			result.put("versionList", this.releaseManager.getReleaseListByProjectId(projectId, true, null));
			
			result.put("testCaseCategoryList", this.testCaseCategoryManager.getTestCaseCategoryListByProjectId(projectId));
			result.put("testCaseStatusList", this.testCaseStatusManager.getAll());
			result.put("testRunList", this.testCycleManager.getByProjectId(projectId, null));
	
			// This two-argument lookup takes the user id; isReportAccessible relies on the same
			// call to decide which reports a user may open.
			List<Reporting> reports = this.reportingManager.getByProjectId(projectId, userId);
			result.put("reportList", reports);
			
			List<Reporting> private_reports = new ArrayList<Reporting>();
			List<Reporting> public_reports = new ArrayList<Reporting>();
			
			// Each report is placed in exactly one of the two lists, chosen by getIsPrivate.
			if(reports != null && !reports.isEmpty()) {
				// separate private and public reports
				for(Reporting report: reports) {
					if(report.getIsPrivate() == true) private_reports.add(report);
					else public_reports.add(report);
				}
			}
			
			result.put("privateReports", private_reports);
			result.put("publicReports", public_reports);
			
			// This replaces the reportList entry put above with the result of the one-argument
			// lookup, which takes no user id. The private and public lists still come from the
			// user-specific list.
			result.put("reportList", this.reportingManager.getByProjectId(projectId));

			/** Requirement Nodes Array **/
			result.put("requirementTypeList", ReportingNodes.getRequirementTypeList());
			
			result.put("projectId", projectId);

			List<String> tableNames = new ArrayList<String>();
			tableNames.add(DT.REPORTING_TABLE);
			
			// Filters saved for the reporting table, each converted to a map by
			// Util.getDomainHashMap.
			result.put("filterList", Util.getDomainHashMap((Collection) this.filterManager.getFilters(projectId, tableNames)));
			
			// Only enabled custom fields of this organization and project are offered, split by
			// entity type.
			List<CustomField> rCustomFields = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT");
			List<CustomField> tcCustomFields = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
			
			
			// Two lookup tables shared by both loops below: field type id to type name, and field
			// id to its options.
			Map<Long, String> fieldTypeHash = this.fieldTypeManager.getIdNameHash();
			Map fieldIdOptionsHash = this.fieldOptionManager.getFieldIdOptionsHash();
			
			
			List requirementCustomFieldOption = new ArrayList();
			List testCaseCustomFieldOption = new ArrayList();
			List requirementJiraDataField = new ArrayList();
			List testCaseJiraDataField = new ArrayList();
			
			if(rCustomFields != null) {
				// The loop runs from the last element to the first, so each option list comes out
				// in the reverse of the order the manager returned.
				for(int i=rCustomFields.size(); i>0; i--) {
					CustomField cf = rCustomFields.get(i-1);
					Map m = new HashMap();
					m.put("id", cf.getId());
					m.put("name", cf.getName());
					m.put("options", fieldIdOptionsHash.get(cf.getId()));
					
					String fType = fieldTypeHash.get(cf.getFieldTypeId());
					 
					// Type 0 marks a single-select field and type 1 a multi-select or hierarchical
					// field. The Jira special type goes to its own list, and fields of any other
					// type are left out of every list.
					if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(fType)) {
						m.put("type", 0);
						requirementCustomFieldOption.add(m);
					}else if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(fType) || 
							SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(fType)) {
						m.put("type", 1);
						requirementCustomFieldOption.add(m);
					}else if(SimpleConstants.JIRA_SPECIAL_FIELD.equals(fType)) {
						// Jira special fields are added without a type entry.
						requirementJiraDataField.add(m);
					}
				}
			}

			// Same classification as the requirement loop, applied to test case fields.
			if(tcCustomFields != null) {
				for(int i=tcCustomFields.size(); i>0; i--) {
					CustomField cf = tcCustomFields.get(i-1);
					Map m = new HashMap();
					m.put("id", cf.getId());
					m.put("name", cf.getName());
					m.put("options", fieldIdOptionsHash.get(cf.getId()));
					
					String fType = fieldTypeHash.get(cf.getFieldTypeId());
					 
					if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(fType)) {
						m.put("type", 0);
						testCaseCustomFieldOption.add(m);
					}else if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(fType) || 
							SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(fType)) {
						m.put("type", 1);
						testCaseCustomFieldOption.add(m);
					}else if(SimpleConstants.JIRA_SPECIAL_FIELD.equals(fType)) {
						testCaseJiraDataField.add(m);
					}
				}
			}
			
			result.put("requirementCustomFieldOption", requirementCustomFieldOption);
			result.put("testCaseCustomFieldOption", testCaseCustomFieldOption);
			result.put("requirementJiraDataField", requirementJiraDataField);
			result.put("testCaseJiraDataField", testCaseJiraDataField);
			
			
			/** ------ Custom Fields w.r.t. Requirement/TestCase ----- **/
			ObjectMapper mapper = new ObjectMapper();
			// These two lists are serialized to JSON strings, while the option lists above stay in
			// the model as Java objects.
			result.put("rCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(rCustomFields)));
			result.put("tcCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(tcCustomFields)));

			/** ------ Permissions related report manage ----- **/
			result.put("p_manageAll", this.security.hasPermission(projectId, "MANAGE_ALL_REPORTING"));
			
			
		}catch(AccessDeniedException e) {
			// Only the explicit permission failure redirects. Returning null means no view is
			// rendered, because the redirect has already been written to the response.
			Util.sendToRequirementsPage(projectId,this.projectManager, request, response);
			return null;
		}catch (Exception e) {
			// Any other failure still renders the page, with whatever lookups were added to result
			// before the failure.
			Util.handleException(e, result, this.log);
		}
		
		// Runs after the try block, so the project switcher is filled both on success and after a
		// handled error.
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, this.projectManager));
		result.put("isRTEAllowEquations", this.configManager.isRTEAllowEquations());
		
		return new ModelAndView("reportingTable").addAllObjects(result);
	}
	
	
	/** the report is one of the project's reports this user may see (others' private reports left out) */
	private boolean isReportAccessible(Long projectId, Reporting r) throws RMsisException {
		// Loads every report the user can see in the project and checks whether this report's id
		// is among them; a report from another project fails this check. A null report is rejected
		// before the lookup runs.
		return r != null && Util.getDomainIdList(this.reportingManager.getByProjectId(projectId, this.security.getUserId())).contains(r.getId());
	}
	
	private void checkRegressionAccess(Long projectId, List testRunIds) throws RMsisException {
		// The permission is checked first, so a caller without VIEW_REPORTING is refused even when
		// the id list is empty.
		if (!this.security.hasPermission(projectId, "VIEW_REPORTING")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		// Each requested test run must come back from getByIds scoped to this project. For ids [5,
		// 9] where only 5 is returned, containsAll is false and the request is refused. Null or
		// empty lists pass this step.
		if (testRunIds != null && !testRunIds.isEmpty()
				&& !Util.getDomainIdList(this.testCycleManager.getByIds(projectId, testRunIds)).containsAll(testRunIds)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Builds a filter holding maxResults and reportId and saves it for the reporting table; either
	 * value is null when the request omitted it.
	 */
	private void saveReportingFilter(Long projectId, Long reportId, Integer maxResults) throws Exception {
		@SuppressWarnings("rawtypes")
		Map filter = new java.util.HashMap(); 
		
		filter.put("maxResults", maxResults);
		filter.put("reportId", reportId);
		
		this.filterManager.saveFilter(projectId, DT.REPORTING_TABLE, filter);
	}
	
	/**
	 * Stores the chosen report and page size without loading the report. hasErrors false is set
	 * only after saveReportingFilter returns, because any exception it throws propagates out of
	 * this method.
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping("apis/saveReportContentFilter")
	public ModelAndView saveReportContentFilter(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId,
			@RequestParam(value = "results", required = false)Integer maxResults) throws Exception {
		
		Map result = new HashMap();
		
		saveReportingFilter(projectId, reportId, maxResults);
		result.put("hasErrors", false);
		
		return new ModelAndView("reportingTable").addObject("result", result);
	}
	
	/**
	 * Public entry for loading a saved report into the page. Its body,
	 * getReportContent_aroundBody2, runs only after getReportContent_aroundBody3$advice has taken
	 * the SyncAspect lock.
	 */
	@RequestMapping(value="apis/getReportContent")
	public ModelAndView getReportContent(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId,
			@RequestParam(value = "results", required = false)Integer maxResults,
			HttpSession session) throws RMsisException, IOException, ParseException{
		
		// the body runs through the SyncAspect around advice
		JoinPoint.StaticPart part = ajc$tjp_1;
		// The arguments are listed in parameter order because the join point exposes them as its
		// args.
		Object[] args = new Object[] {projectId, reportId, maxResults, session};
		JoinPoint point = Factory.makeJP(part, this, this, args);
		// The same object is passed to the advice both as the JoinPoint and as the
		// ProceedingJoinPoint.
		return (ModelAndView) getReportContent_aroundBody3$advice(this, projectId, reportId, maxResults, session, point,
				SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * CSV download of a saved report. getReportContentCSV_aroundBody7$advice takes the SyncAspect
	 * lock and then runs getReportContentCSV_aroundBody6.
	 */
	@RequestMapping("getReportContent.csv")
	public ModelAndView getReportContentCSV(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId,
			HttpSession session) throws IOException, RMsisException, ParseException{
		
		// the body runs through the SyncAspect around advice
		JoinPoint.StaticPart part = ajc$tjp_3;
		Object[] args = new Object[] {projectId, reportId, session};
		JoinPoint point = Factory.makeJP(part, this, this, args);
		return (ModelAndView) getReportContentCSV_aroundBody7$advice(this, projectId, reportId, session, point,
				SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * Creates a report (operation 1) or updates one (operation 0) from the client's JSON strings
	 * for columns, filters and sorts, then returns the stored report parsed back through
	 * reportToArray. Either manage permission lets the request in, and manage_all is passed on to
	 * the manager so it can apply that wider permission.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping("apis/configureReport")
	public ModelAndView configureReport(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "operation", required = false)Integer operation, 
			@RequestParam(value = "reportId", required = false)Long reportId, 
			@RequestParam(value = "name", required = false)String name, 
			@RequestParam(value = "domain", required = false)String domain,
			@RequestParam(value = "columns", required = false)String columns,
			@RequestParam(value = "filters", required = false)String filters, 
			@RequestParam(value = "sorts", required = false)String sorts, 
			@RequestParam(value = "isPrivate", required = false)Integer is_private) throws IOException, RMsisException, ParseException {
		
		Map result = new HashMap();
		Reporting report;
		Long userId = this.security.getUserId();
		Boolean isPrivate = null;
		
		Boolean manage_self = this.security.hasPermission(projectId, "MANAGE_SELF_REPORTING");
		Boolean manage_all = this.security.hasPermission(projectId, "MANAGE_ALL_REPORTING");
		
		// The request is refused only when neither of the two permissions is granted.
		if (manage_self != true && manage_all != true) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		// isPrivate defaults to true when omitted: null or 1 gives true, 0 gives false, and any
		// other number, such as 2, is rejected as an invalid argument.
		if (is_private == null || 1 == is_private) {
			isPrivate = true;
		} else if (0 == is_private) {
			isPrivate = false;
		} else {
			throw new RMsisException(ET.INVALID_ARGS, "isPrivate");
		}
		
		// Any operation other than 0 or 1 ends in an RMsisException before anything is stored.
		if (0 == operation) {
			
			report = this.reportingManager.update(projectId, userId, reportId, name, domain, columns, filters, sorts, isPrivate, manage_all);
			
		} else if (1== operation) {
			
			report = this.reportingManager.create(projectId, userId, name, domain, columns, filters, sorts, isPrivate, manage_all);
		} else {
			throw new RMsisException("Invalid operation", null);
		}
		
		result.put("hasErrors", false);
		// reportToArray parses the stored JSON strings, so a stored string that cannot be parsed
		// makes this call throw even though the report has already been saved.
		result.put("report", this.reportToArray(report));
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Deletes a report behind the same either-permission gate as configureReport. The manager
	 * receives the user id and manage_all so it can apply its own ownership rule.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping("apis/removeReport")
	public ModelAndView removeReport(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId) throws IOException, RMsisException, ParseException {
		
		Map result = new HashMap();
		Long userId = this.security.getUserId();
		
		Boolean manage_self = this.security.hasPermission(projectId, "MANAGE_SELF_REPORTING");
		Boolean manage_all = this.security.hasPermission(projectId, "MANAGE_ALL_REPORTING");
		
		if (manage_self != true && manage_all != true) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		this.reportingManager.removeById(reportId, userId, manage_all);
		
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Returns one saved report as a map. The request is refused without VIEW_REPORTING, or when
	 * the report is not among those isReportAccessible finds for this user and project.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping("apis/getReportDetail")
	public ModelAndView getReportDetail(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId) throws IOException, RMsisException, ParseException {
		Map result = new HashMap();
		
		Boolean view = this.security.hasPermission(projectId, "VIEW_REPORTING");
		if (view == true) {
			// A missing report comes back as null, which isReportAccessible rejects, so an unknown
			// id is reported as access denied.
			Reporting r = this.reportingManager.getById(reportId);
			if (!isReportAccessible(projectId, r)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			
			result.put("report", this.reportToArray(r));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}

	/**
	 * Landing page for the specific reports. Unless the request carries a report parameter, the
	 * LAST_SPECIFIC_REPORT_ID preference redirects the user to the specific report they opened
	 * last. Each of those four report pages calls updateIfNotExists with its own constant.
	 */
	@RequestMapping("/specificReports")
	public ModelAndView specificReport(@RequestParam(value="projectId", required=false)Long projectId,
			HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")){
					throw new RMsisException(ET.ACCESS_DENIED, null);
				}
							
				Util.updateLastUrl(userPreferenceManager, userId, request);
				
				// An explicit report parameter skips the redirect and calls updateIfNotExists with
				// NO_REPORT instead.
				if(request.getParameter("report") != null) {
					userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.NO_REPORT);
				} else {
					// A null from Util.getInteger means no preference is stored, and the landing
					// page simply renders.
					Integer lastReport = Util.getInteger(userPreferenceManager.getValue(userId, "LAST_SPECIFIC_REPORT_ID"));
					if(lastReport != null) {
						// Each matching value sends a redirect and returns null so no view is
						// rendered. A value that matches none of the four falls through to the
						// specificReport view.
						if(lastReport.equals(SimpleConstants.BASELINE_DIFF_REPORT)) {
							response.sendRedirect(RequestUtil.getAppURL(request) + "baselineDifference.html?projectId=" + projectId);
							return null;
						} else if(lastReport.equals(SimpleConstants.TEST_RUN_REGRESSION_REPORT)) {
							response.sendRedirect(RequestUtil.getAppURL(request) + "testRunRegressionReport.html?projectId=" + projectId);
							return null;
						} else if(lastReport.equals(SimpleConstants.TRACKING_REPORT)) {
							response.sendRedirect(RequestUtil.getAppURL(request) + "trackingReport.html?projectId=" + projectId);
							return null;
						} else if(lastReport.equals(SimpleConstants.REQUIREMENT_DIFF_REPORT)) {
							response.sendRedirect(RequestUtil.getAppURL(request) + "requirementDiffReport.html?projectId=" + projectId);
							return null;
						}
					}
				}
			}
		} catch(Exception e) {
			// Errors, including the disabled-project and access-denied exceptions thrown above,
			// become model entries and the page still renders.
			Util.handleException(e, result, log);
		}
		
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));		
    	return new ModelAndView("specificReport").addAllObjects(result);
	}
	
	/**
	 * Renders the regression report page. It records the preference, lists the test case statuses
	 * and releases, adds the project's test runs as a JSON string, and adds the saved filters of
	 * the regression table.
	 */
	@RequestMapping("/testRunRegressionReport")
	public ModelAndView testRunRegressionReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					// Unlike in getReportingTable, this AccessDeniedException is caught by the
					// generic catch below and does not redirect.
					throw new AccessDeniedException("Access denied...");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				// specificReport reads this preference to redirect here on the next visit.
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.TEST_RUN_REGRESSION_REPORT);
				result.put("reportName", "testrun-regression");
				
				result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
				result.put("releaseList", Util.getDomainHashMap((Collection) releaseManager.getReleaseListByProjectId(projectId, false, null)));

				ObjectMapper mapper = new ObjectMapper();
				// Only the test run list is serialized to JSON; the status and release lists stay
				// as Java maps.
				result.put("testRunList", mapper.writeValueAsString(Util.getDomainHashMap((Collection) testCycleManager.getByProjectId(projectId, null))));
				
				List tableNames = new ArrayList();
				tableNames.add(DT.TEST_RUN_REGRESSION_TABLE);
				result.put("filterList", Util.getDomainHashMap((Collection) filterManager.getFilters(projectId, tableNames)));
			}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}

		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
    	return new ModelAndView("testRunRegressionReport").addAllObjects(result);
	}
	
	/**
	 * Renders the tracking report page with the project's enabled requirement and test case custom
	 * fields; the row data comes from getTrackingReport.
	 */
	@RequestMapping("/trackingReport")
	public ModelAndView trackingReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					throw new AccessDeniedException("Access denied...");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.TRACKING_REPORT);
				result.put("reportName", "tracking-report");
				
				List rCustomFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT");
				List tcCustomFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
				
				result.put("requirementCustomFields", rCustomFields);
				result.put("testCaseCustomFields", tcCustomFields);
			}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}

		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
    	return new ModelAndView("trackingReport").addAllObjects(result);
	}
	
	/**
	 * Returns the change history of one entity domain as rows sorted newest first. Until a domain
	 * is given, the response carries hasErrors true and a prompt to configure the report. With a
	 * domain, the filters, the change groups and a key/version map per entity are combined into
	 * one row per activity.
	 */
	@RequestMapping("getTrackingReport")
	public ModelAndView getTrackingReport(@RequestParam(value="projectId", required=false) Long projectId, 
			@RequestParam(value="startIndex", required = false)Integer startIndex, 
			@RequestParam(value="results", required = false) Integer maxResults, 
			@RequestParam(value="domain", required = false) String domain, @RequestParam(value="fields", required = false) List<String> fields, 
			@RequestParam(value="sdate", required = false) String sdate, @RequestParam(value="edate", required = false) String edate,
			@RequestParam(value="isDeleted", required=false) Boolean isDeleted, HttpServletRequest request) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		// The permission is checked before anything else, so an unauthorised call gets an
		// exception rather than the configure prompt.
		if (!security.hasPermission(projectId, "VIEW_REPORTING")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		// Default response, left in place when domain is null or blank.
		result.put("hasErrors", true);
		result.put("error", "Please configure report");
		
		if(domain != null && !domain.trim().isEmpty()) {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("domain", domain);
			filters.put("fields", fields);
			filters.put("sdate", Util.strToDate(sdate));
			filters.put("edate", Util.strToDate(edate));
			filters.put("startIndex", startIndex);
			filters.put("maxResults", maxResults);
			// isDeleted is added only when true; both false and null leave the key out.
			if(Boolean.TRUE.equals(isDeleted)) filters.put("isDeleted", true);
			
			// Counted with the same filter map that the change group query below uses.
			result.put("totalRecords", changeGroupManager.getChangeGroupsCount(projectId, filters));
			
			List<ChangeGroup> changeGroups = changeGroupManager.getChangeGroups(projectId, filters);
			// Entity ids are collected in change group order, and an id repeats when one entity
			// has several change groups.
			List<Long> entityIds = new ArrayList<Long>();
			for (ChangeGroup changeGroup : changeGroups) {
				entityIds.add(changeGroup.getEntityId());
			}			
			Map<Long, Map<String, Object>> keyVersionMaps = new HashMap<Long, Map<String,Object>>();
			// Only REQUIREMENT and TESTCASE get key and version values. Any other domain leaves
			// keyVersionMaps empty, and the check below then produces an empty data list.
			if("REQUIREMENT".equals(domain)) {
				List<Requirement> requirements = requirementManager.get(entityIds);
				for (Requirement requirement : requirements) {
					Map<String, Object> keyVersionMap = new HashMap<String, Object>();
					keyVersionMap.put("key", requirement.getRequirementKey());
					keyVersionMap.put("version", requirement.getSequentialVersion());
					keyVersionMaps.put(requirement.getId(), keyVersionMap);
				}
			} else if("TESTCASE".equals(domain)) {
				List<TestCase> testCases = testCaseManager.getTestCasesByIds(entityIds, false);
				for (TestCase testCase : testCases) {
					Map<String, Object> keyVersionMap = new HashMap<String, Object>();
					keyVersionMap.put("key", testCase.getKey());
					keyVersionMap.put("version", testCase.getVersion());
					keyVersionMaps.put(testCase.getId(), keyVersionMap);
				}
			}
			List activities = Util.getReadableActivityStream(changeGroups, userManager, entityTypeManager, configManager, configManager.getTimeTracking());
			List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
			// Rows are built only when there are both key/version maps and activities.
			if(!keyVersionMaps.isEmpty() && !activities.isEmpty()) {
				
				for (Map activity : (List<Map>) activities) {
					Map<String, Object> data = new HashMap<String, Object>();
					// Each activity's entityId selects the key/version map of its entity, and the
					// activity id becomes the sort value.
					Long id = Util.getLong(activity.get("entityId"));
					data.put("sort", Util.getLong(activity.get("id")));
					data.put("id", id);
					// Copies the entity's key and version into the row.
					data.putAll(keyVersionMaps.get(id));
					data.put("username", activity.get("username"));
					data.put("date", activity.get("createdAt"));
					data.put("items", activity.get("items"));
					dataList.add(data);
				}
			}
			
			// newest activity first
			Collections.sort(dataList, new Comparator<Map<String,Object>>() {
				// Sorts by activity id, descending. For sort values 7 and 3, compare returns -1
				// and 7 comes first; equal values return 0.
				public int compare(Map<String, Object> o1,
						Map<String, Object> o2) {
					Long one = Util.getLong(o1.get("sort"));
					Long two = Util.getLong(o2.get("sort"));
					return one > two ? -1 : one.equals(two) ? 0 : 1;
				}
			});
			
			result.put("data", dataList);
			result.put("hasErrors", false);
		}
		
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Returns one row per test case found across the given test runs, each with a statusMap from
	 * test run id to status id. Its body, getRegressionData_aroundBody8, runs under the SyncAspect
	 * lock.
	 */
	public List<Map> getRegressionData(List<Long> testRunIds) throws RMsisException {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, testRunIds);
		return (List) getRegressionData_aroundBody9$advice(this, testRunIds, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * Returns regression data as JSON for the page. The body runs under the lock and calls
	 * getRegressionData through a second locked advice.
	 */
	@RequestMapping("/getTestRunRegressionReportData")
	public ModelAndView getTestRunRegressionReportData(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testRunIds", required = false) List<Long> testRunIds) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, projectId, testRunIds);
		return (ModelAndView) getTestRunRegressionReportData_aroundBody13$advice(this, projectId, testRunIds, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * Exports the regression table. Only csv is handled, and the body uses csv when no format is
	 * given.
	 */
	@RequestMapping("/exportTestRunRegressionReportData")
	public ModelAndView exportTestRunRegressionReportData(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testRunIds", required = false) List<Long> testRunIds, @RequestParam(value = "format", required = false) String format, HttpServletResponse response) throws Exception {
		Object[] args = new Object[] { projectId, testRunIds, format, response };
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, args);
		return (ModelAndView) exportTestRunRegressionReportData_aroundBody17$advice(this, projectId, testRunIds, format, response, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * Baseline difference page. It has the same Java name, specificReport, as the /specificReports
	 * handler; Spring tells the two apart by their mappings, and Java by their parameter lists.
	 */
	@RequestMapping("/baselineDifference")
	public ModelAndView specificReport(@RequestParam(value="projectId", required=false)Long projectId, HttpServletRequest request, HttpSession session) throws RMsisException {
		
		Map<String, 	Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					throw new AccessDeniedException("Access denied... ");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				
				// specificReport redirects to baselineDifference.html when it finds this value.
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.BASELINE_DIFF_REPORT);
				result.put("reportName", "baseline-difference");
				// Baselines of the project, from which the two compared by getBaselineDiff are
				// picked.
				result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
								
				List tableNames = new ArrayList();
				tableNames.add(DT.BASELINE_DIFF_TABLE);
				result.put("filterList", Util.getDomainHashMap((Collection) filterManager.getFilters(projectId, tableNames)));
			}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}

		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
    	return new ModelAndView("baselineDiff").addAllObjects(result);
	}
	
	/**
	 * Requirement difference page; the comparison rows come from getRequiermentDiff.
	 */
	@RequestMapping("/requirementDiffReport")
	public ModelAndView requirementDiffReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					throw new AccessDeniedException("Access denied...");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.REQUIREMENT_DIFF_REPORT);
				result.put("reportName", "requirement-diff-report");
			}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}

		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));
    	return new ModelAndView("requirementDiffReport").addAllObjects(result);
	}
	
	/**
	 * Compares two requirement versions given as key strings in the one and two parameters. The
	 * body, getRequiermentDiff_aroundBody18, runs under the SyncAspect lock.
	 */
	@RequestMapping("/getRequiermentDiff")
	public ModelAndView getRequiermentDiff(@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="one", required=false)String requirementOne, 
			@RequestParam(value="two", required=false)String requirementTwo,
			HttpSession session) throws RMsisException {
		Object[] args = new Object[] { projectId, requirementOne, requirementTwo, session };
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this, args);
		return (ModelAndView) getRequiermentDiff_aroundBody19$advice(this, projectId, requirementOne, requirementTwo, session, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	/**
	 * Builds one diff row whose keys keep the order column, equals, one, two. Two nulls count as
	 * equal; otherwise the values are compared with String.equals. So "5" and "5" are equal, while
	 * null and "" are not, and neither are "a" and null.
	 */
	private LinkedHashMap<String, Object> getRequirementDiffValues(String column, String valueOne, String valueTwo) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		
		map.put("column", column);
		
		if((valueOne == null && valueTwo == null) || (valueOne != null && valueOne.equals(valueTwo))) {
			map.put("equals", true);	
		} else {
			map.put("equals", false);
		}
		
		map.put("one", valueOne);
		map.put("two", valueTwo);
		
		return map;
	}
	
	/**
	 * Baseline comparison as a page model. getBaselineDiff_aroundBody22 runs under the lock and
	 * calls getBaselineDiffData, through its own locked advice, with saveFilter true.
	 */
	@RequestMapping("/getBaselineDiff")
	public ModelAndView getBaselineDiff(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="first-bl", required=false)Long firstBaselineId, @RequestParam(value="second-bl", required=false) Long secondBaselineId, @RequestParam(value="onlyChangedFields", required=false) Boolean onlyChangedFields, HttpSession session) throws Exception {
		Object[] args = new Object[] { projectId, firstBaselineId, secondBaselineId, onlyChangedFields, session };
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this, args);
		return (ModelAndView) getBaselineDiff_aroundBody23$advice(this, projectId, firstBaselineId, secondBaselineId, onlyChangedFields, session, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}

	/**
	 * CSV export of the same baseline comparison; unlike getBaselineDiff, its body calls
	 * getBaselineDiffData with saveFilter false.
	 */
	@RequestMapping(value="/exportBaselineDiffReport")
	public ModelAndView exportBaselineDiffReport(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="first-bl", required=false) Long firstBaselineId, @RequestParam(value="second-bl", required=false) Long secondBaselineId, @RequestParam(value="onlyChangedFields", required=false) Boolean onlyChangedFields, @RequestParam(value="format", required=false) String format, HttpSession session, HttpServletResponse response) throws Exception {
		// The export runs through the around advice of SyncAspect
		JoinPoint.StaticPart staticPart = ajc$tjp_13;
		// The seven arguments of the execution join point, in parameter order.
		Object[] args = new Object[7];
		args[0] = projectId;
		args[1] = firstBaselineId;
		args[2] = secondBaselineId;
		args[3] = onlyChangedFields;
		args[4] = format;
		args[5] = session;
		args[6] = response;
		JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, args);
		return (ModelAndView) exportBaselineDiffReport_aroundBody27$advice(this, projectId, firstBaselineId, secondBaselineId, onlyChangedFields, format, session, response, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
	}
	
	/**
	 * Flattens a saved report into a map and parses its three stored JSON strings with Jackson.
	 * columns becomes a List of column names, filters becomes a Map from filter key to a list of
	 * values, and sorts becomes a LinkedHashMap so the configured order of the sort keys is kept.
	 */
	private Map<String, Object> reportToArray(Reporting r) throws IOException, RMsisException, ParseException {
		Map m = new HashMap();
		m.put("id", r.getId());
		m.put("name", r.getName());
		m.put("domain", r.getDomain());
		m.put("ownerId", r.getOwnerId());
		m.put("isPrivate", r.getIsPrivate());
		
		ObjectMapper mapper = new ObjectMapper();
		// readValue throws when a stored string is not valid JSON, so every saved report has to
		// hold JSON in all three fields.
		m.put("columns", mapper.readValue(r.getColumns(), List.class));
		m.put("filters", mapper.readValue(r.getFilters(), Map.class));
		m.put("sorts", mapper.readValue(r.getSorts(), LinkedHashMap.class));
		
		return m;
	}
	
	/**
	 * Rows for a REQUIREMENT report. Requirement rows are filtered with the REQUIREMENT part of
	 * the filters, merged one-to-one with their release when the RL column is present, and then
	 * widened with linked test cases (TC), artifacts (A) or both. Links run from requirement to
	 * target here, so getLinkedEntityIdsMapByEntityIds is called with the requirement ids.
	 */
	private List<Map> configRequirementReport(Long projectId, Long userId, List columns, Map filters, TimeTracking timeTracking) throws Exception {
		
		Map rFilter = getFilter(filters, "REQUIREMENT");
		List rList = getRequirementMap(projectId, userId, rFilter);
		// The R values of the filtered rows; the link lookups below are restricted to these ids.
		List requirementIds = Util.getAttributeList("R", rList);
		
		if (columns.contains("RL")) {
			Map rlFilter = getFilter(filters, "RELEASE");
			Map externalReleaseMap = new HashMap();
			// Release rows are loaded with the RELEASE filter and keyed by RL, so each
			// requirement's R_RELEASE_ID picks at most one of them.
			List releaseList = getReleaseMap(projectId, false, rlFilter, externalReleaseMap, timeTracking);
			rList = mapOneToOne(rList, releaseList, "R_RELEASE_ID", "RL");
		}
		
		// With both TC and A, linked test cases and artifacts are loaded separately, and
		// mapOneToAll pairs them on rows using slaveMap, which maps each test case id to the
		// artifacts linked to it.
		if (columns.contains("TC") && columns.contains("A")) {
			Set tcIds = new HashSet();
			// The call fills tcIds with the linked test case ids, which then become the in entry
			// of the TESTCASE filter.
			Map tcLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "TESTCASE", tcIds, null);
			
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			
			Set aIds = new HashSet();
			Map aLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "ARTIFACT", aIds, null);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", new ArrayList(tcIds), slaveAIds);
			rList = mapOneToAll(rList, "R", tcList, "TC", tcLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("TC")) {
			Set tcIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "TESTCASE", tcIds, null);
			
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			rList = mapOneToMany(rList, tcList, "R", "TC", linkMap);
		} else if (columns.contains("A")) {
			Set aIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "ARTIFACT", aIds, null);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			rList = mapOneToMany(rList, aList, "R", "A", linkMap);
		}
		
		return rList;
	}
	
	/**
	 * Rows for a TESTCASE report, built like the requirement report but reading links in reverse:
	 * getEntityIdsMapByLinkedEntityIds finds the requirements and artifacts that link to these
	 * test cases.
	 */
	private List<Map> configTestCaseReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map tcFilter = getFilter(filters, "TESTCASE");
		List tcList = getTestCaseMap(projectId, tcFilter, false);
		List testCaseIds = Util.getAttributeList("TC", tcList);
		
		if (columns.contains("R") && columns.contains("A")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			// Requirement filters take the ids under inRequirementIds, while test case and
			// artifact filters use in.
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			Set aIds = new HashSet();
			Map aLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIds, aIds);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			// slaveMap maps each linked requirement to its artifacts, so mapOneToAll can put a
			// requirement and an artifact linked to it on the same row.
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
			tcList = mapOneToAll(tcList, "TC", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			tcList = mapOneToMany(tcList, rList, "TC", "R", linkMap);
		} else if (columns.contains("A")) {
			Set aIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIds, aIds);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			tcList = mapOneToMany(tcList, aList, "TC", "A", linkMap);
		}
		
		return tcList;
	}
	
	/**
	 * Rows for an ARTIFACT report. Requirements linking to the artifacts are found in reverse,
	 * test cases in the forward direction from the artifacts. When both are requested, slaveMap
	 * from requirement to test case lets mapOneToAll put linked pairs on one row.
	 */
	private List<Map> configArtifactReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map aFilter = getFilter(filters, "ARTIFACT");
		List aList = getArtifactMap(projectId, aFilter);
		List artifactIds = Util.getAttributeList("A", aList);
		
		if (columns.contains("R") && columns.contains("TC")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			Set tcIds = new HashSet();
			Map tcLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(artifactIds, "ARTIFACT", "TESTCASE", tcIds, null);
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "TESTCASE", slaveAIds, null);
			aList = mapOneToAll(aList, "A", rList, "R", rLinkMap, tcList, "TC", tcLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			aList = mapOneToMany(aList, rList, "A", "R", linkMap);
		} else if (columns.contains("TC")) {
			Set tcIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(artifactIds, "ARTIFACT", "TESTCASE", tcIds, null);
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			aList = mapOneToMany(aList, tcList, "A", "TC", linkMap);
		}
		
		return aList;
	}
	
	/**
	 * Rows for a TESTRUN report. Without TC the rows are the selected test runs themselves. With
	 * TC, each run row is copied once for every test case it holds that passes the TESTCASE
	 * filter, carrying that case's status and comments in the run. Those rows can then be widened
	 * with requirements and artifacts linked to the test cases.
	 */
	private List<Map> configTestRunReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map trFilter = getFilter(filters, "TESTRUN");
		// The ids entry of the TESTRUN filter selects the runs; see getTestRunMap.
		List trList = getTestRunMap(projectId, trFilter);
		List testRunIds = Util.getAttributeList("TR", trList);
		
		if (columns.contains("TC")) {
			Map tcFilter = getFilter(filters, "TESTCASE");
			// The third argument is false here; getRegressionData passes true to the same call.
			List trtcs = testCycleTestCaseManager.getListByTestRunIds(testRunIds, tcFilter, false);
			List tcIds = new ArrayList();
			Map map = new HashMap();
			
			List trtcIds = Util.getDomainIdList(trtcs);
			// Comments for each run/test case pairing, keyed by the pairing's own id.
			Map trtcCommentsMap = Util.getEntityIdCommentsMap("TESTRUN_TESTCASE", trtcIds, entityLinkDao, commentDao);
			
			MultiKeyMap trIdTcIdCommentsMap = new MultiKeyMap();
			
			// Builds map from run id to a list of [test case id, status id] pairs; for example,
			// run 4 holding cases 10 and 11 gives 4 -> [[10, s10], [11, s11]]. The loop also
			// indexes comments by run id and test case id.
			for (Iterator i = trtcs.iterator(); i.hasNext();) {
				TestCycleTestCase trtc = (TestCycleTestCase)i.next();
				tcIds.add(trtc.getTestCaseId());
				
				List list = null;
				if (map.get(trtc.getTestCycleId()) == null) {
					list = new ArrayList();
				} else {
					list = (List)map.get(trtc.getTestCycleId());
				}
				List sList = new ArrayList();
				sList.add(trtc.getTestCaseId());
				sList.add(trtc.getTestCaseStatusId());
				list.add(sList);
				map.put(trtc.getTestCycleId(), list);
				
				trIdTcIdCommentsMap.put(trtc.getTestCycleId(), trtc.getTestCaseId(), trtcCommentsMap.get(trtc.getId()));
			}
			
			// The TESTCASE filter gains the collected case ids, so only cases present in some run
			// are fetched. Passing true makes getTestCaseMap use getTestCaseListByFilter.
			tcFilter.put("in", tcIds);
			List tcList = getTestCaseMap(projectId, tcFilter, true);
			Map tcListMap = Util.getAttributeValueMap("TC", tcList);
			
			List nTrList = new ArrayList();
			
			// Expands each run row. size is nTrList's length before the run is handled, so when
			// none of the run's cases survived the filter, the plain run row is added instead. For
			// run 4 with cases 10 and 11 where only 10 passes, one merged row of run 4 and case 10
			// is added.
			for (Iterator i = trList.iterator(); i.hasNext();) {
				int size = nTrList.size();
				Map m = (Map)i.next();
				Long trId = Util.getLong(m.get("TR"));
				
				List list = (List)map.get(trId);
				if (list != null && !list.isEmpty()) {
					for (Iterator j = list.iterator(); j.hasNext();) {
						List aList = (List)j.next();
						Long tcId = Util.getLong(aList.get(0));
						Long tcsId = Util.getLong(aList.get(1));
						Map tc = (Map)tcListMap.get(tcId);
						if (tc != null) {
							// Run fields are copied first and case fields second, so a key present
							// in both takes the case's value. TR_TC_STATUS holds the case's status
							// within this run.
							Map o1 = new HashMap();
							o1.putAll(m);
							o1.putAll(tc);
							o1.put("TR_TC_STATUS", tcsId);
							
							nTrList.add(o1);
							
							List comments = (List)trIdTcIdCommentsMap.get(trId, tcId);
							String commentsString = "";
							// Comments are joined with CRLF, each written as [date, username] :
							// text, or as [date] : text when the comment has no user.
							for (int k = 0; k < comments.size(); k++) {
								Comment comment = (Comment)comments.get(k);
								if (k > 0) {
									commentsString += "\r\n";
								}
								String user = "";
								if (comment.getUser() != null) {
									user = ", "+comment.getUser().getUsername();
								}
								commentsString += "["+Util.getFormattedDate(comment.getCreatedAt(), "dd MMM yyyy")+user+"] : "+comment.getText();
							}
							
							o1.put("TR_TC_COMMENT", commentsString);
						}
					}
				}
				if (nTrList.size() == size) {
					nTrList.add(m);
				}
			}
			
			trList = nTrList;
			
			// The merges below key on TC, and a row without a TC value, such as a run with no
			// surviving case, is carried through unchanged.
			List testCaseIds = Util.getAttributeList("TC", trList);
			
			if (columns.contains("A") && columns.contains("R")) {
				Set rIds = new HashSet();
				Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
				
				Map rFilter = getFilter(filters, "REQUIREMENT");
				rFilter.put("inRequirementIds", new ArrayList(rIds));
				List rList = getRequirementMap(projectId, userId, rFilter);
				
				Map linkIdIdMap = new HashMap();
				// Committed test cases are looked up by their linked id. linkIdIdMap records which
				// row ids stand behind each linked id, so the artifact map can be re-keyed
				// afterwards.
				List testCaseIdsForArtifact = getTestCaseIdsForCommitedRelations(trList, linkIdIdMap);
				Set aIds = new HashSet();
				Map aLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIdsForArtifact, aIds);
				// Re-keys the artifact links so each committed case's own id maps to the artifacts
				// of its linked id.
				aLinkMap = processTestCaseArtifactLinkMap(aLinkMap, linkIdIdMap);
				
				Map aFilter = getFilter(filters, "ARTIFACT");
				aFilter.put("in", new ArrayList(aIds));
				List aList = getArtifactMap(projectId, aFilter);
				
				Set slaveAIds = new HashSet();
				Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
				trList = mapOneToAll(trList, "TC", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
			} else if (columns.contains("R")) {
				Set rIds = new HashSet();
				Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
				
				Map rFilter = getFilter(filters, "REQUIREMENT");
				rFilter.put("inRequirementIds", new ArrayList(rIds));
				List rList = getRequirementMap(projectId, userId, rFilter);
				trList = mapOneToMany(trList, rList, "TC", "R", linkMap);
			} else if (columns.contains("A")) {
				Map linkIdIdMap = new HashMap();
				List testCaseIdsForArtifact = getTestCaseIdsForCommitedRelations(trList, linkIdIdMap);
				Set aIds = new HashSet();
				Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIdsForArtifact, aIds);
				linkMap = processTestCaseArtifactLinkMap(linkMap, linkIdIdMap);
				Map aFilter = getFilter(filters, "ARTIFACT");
				aFilter.put("in", new ArrayList(aIds));
				List aList = getArtifactMap(projectId, aFilter);
				trList = mapOneToMany(trList, aList, "TC", "A", linkMap);
			}
		}
		
		return trList;
	}
	
	/**
	 * Rows for a RELEASE report. Requirements come from requirement-to-release links. Artifacts do
	 * not come from entity links: they come from the external release ids matched in
	 * processReleaseArtifactMap, using the externalReleaseMap that getReleaseMap fills.
	 */
	private List<Map> configReleaseReport(Long projectId, Long userId, List columns, Map filters, TimeTracking timeTracking) throws Exception {
		Map rlFilter = getFilter(filters, "RELEASE");
		Map externalReleaseMap = new HashMap();
		List rlList = getReleaseMap(projectId, false, rlFilter, externalReleaseMap, timeTracking);
		List releaseIds = Util.getAttributeList("RL", rlList);
		
		if (columns.contains("R") && columns.contains("A")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "RELEASE", releaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			List artifactIds = new ArrayList();
			// Fills artifactIds as a side effect, and that list becomes the in entry of the
			// artifact filter below.
			Map aLinkMap = processReleaseArtifactMap(externalReleaseMap, rlList, artifactIds);
			
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", artifactIds);
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
			rlList = mapOneToAll(rlList, "RL", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "RELEASE", releaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			rlList = mapOneToMany(rlList, rList, "RL", "R", linkMap);
		} else if (columns.contains("A")) {
			List artifactIds = new ArrayList();
			Map linkMap = processReleaseArtifactMap(externalReleaseMap, rlList, artifactIds);
			
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", artifactIds);
			List aList = getArtifactMap(projectId, aFilter);
			rlList = mapOneToMany(rlList, aList, "RL", "A", linkMap);
		}
		
		return rlList;
	}

	/**
	 * It returns Map having
	 * key as release id of rlList
	 * value as list of artifact ids linked to that release
	 * and adds the linked artifact ids to artifactIds
	 */
	private Map<Long, List<Long>> processReleaseArtifactMap(Map<String, Long> externalReleaseMap, List<Map> rlList, List<Long> artifactIds){
		// Works in two steps: it maps each release's external release id to the release's RL
		// value, then asks artifactReleaseManager for the artifacts of each external id. For
		// example, a row with RL 3 and RL_EXTERNAL_ID "X", where externalReleaseMap gives X -> 70
		// and artifacts 8 and 9 belong to 70, produces 3 -> [8, 9] and adds 8 and 9 to
		// artifactIds.
		Map linkMap = new HashMap();
		if(rlList != null && !rlList.isEmpty()){
			Map externalReleaseIdIdMap = new HashMap();
			for(Map aRlList : rlList){
				String externalId = Util.getString(aRlList.get("RL_EXTERNAL_ID"));
				// A row without an external id, or whose external id is absent from
				// externalReleaseMap, gets no artifacts.
				if(externalId != null){
					Long externalReleaseId = externalReleaseMap.get(externalId);
					if(externalReleaseId != null){
						// When two rows share an external release id, the later row's RL value is
						// kept.
						externalReleaseIdIdMap.put(externalReleaseId, Util.getLong(aRlList.get("RL")));
					}
				}
			}
			if(!externalReleaseIdIdMap.isEmpty()){
				MultiValueMap tLinkMap = artifactReleaseManager.getReleaseIdArtifactIdMap(new ArrayList(externalReleaseIdIdMap.keySet()));
				for(Map.Entry pair : (Set<Map.Entry>) externalReleaseIdIdMap.entrySet()){
					Long externalId = (Long) pair.getKey();
					Long id = (Long) pair.getValue();
					if(tLinkMap.get(externalId) != null){
						List aIds = Util.getListOfLongs(tLinkMap.get(externalId));
						// Empty artifact lists are not recorded, so mapOneToMany treats such a
						// release as unlinked.
						if(!aIds.isEmpty()){
							linkMap.put(id, aIds);
							artifactIds.addAll(aIds);
						}
					}
				}
				return linkMap;
			}else{
				return linkMap;
			}
		}else{
			return linkMap;
		}
	}

	/**
	 * Copies eMap and adds an entry for every id registered under a linked id in linkIdIdMap, all
	 * sharing the same artifact list. For example, eMap {50 -> [7]} with linkIdIdMap {50 -> [12,
	 * 13]} gives {50 -> [7], 12 -> [7], 13 -> [7]}. A null eMap gives an empty map.
	 */
	private Map<Long, List<Long>> processTestCaseArtifactLinkMap(Map<Long, List<Long>> eMap, Map<Long,List<Long>> linkIdIdMap){
		Map rMap = new HashMap();
		if(eMap != null){
			for(Map.Entry pair : eMap.entrySet()){
				Long key = (Long) pair.getKey();
				List value = (List) pair.getValue();
				rMap.put(key, value);
				List ids = linkIdIdMap.get(key);
				if(ids != null){
					for(Long id : (List<Long>) ids){
						rMap.put(id, value);
					}
				}
			}
			return rMap;
		}else{
			return rMap;
		}
	}

	// Committed test cases are replaced by their linked id; linkIdIdMap collects linked id -> original ids
	private List<Long> getTestCaseIdsForCommitedRelations(List<Map> tcs, Map<Long, List<Long>> linkIdIdMap){
		List ids = new ArrayList();
		// Example: rows {TC 12, committed, linked 50}, {TC 13, committed, linked 50} and {TC 14,
		// not committed} give ids [50, 50, 14] and linkIdIdMap {50 -> [12, 13]}. Rows without TC,
		// and committed rows without a linked id, add nothing.
		if(tcs != null && !tcs.isEmpty()){
			for(Map tc : tcs){
				if(tc.get("TC") != null){
					Long id = Util.getLong(tc.get("TC"));
					if(!Util.getBoolean(tc.get("TC_IS_COMMITED"))){
						ids.add(id);
					}else{
						if(tc.get("TC_LINKED_ID") != null){
							Long lId = Util.getLong(tc.get("TC_LINKED_ID"));
							ids.add(lId);
							List list = null;
							if(linkIdIdMap.get(lId) == null){
								list = new ArrayList();
							}else{
								list = linkIdIdMap.get(lId);
							}
							if(!list.contains(id)){
								list.add(id);
								linkIdIdMap.put(lId, list);
							}
						}
					}
				}
			}
			return ids;
		}else{
			return ids;
		}
	}

	/**
	 * Left join by id. Each master row is copied, and when its masterAttr value matches a slave
	 * row's slaveAttr value, that slave row's fields are added, overwriting shared keys. A
	 * requirement with R_RELEASE_ID 3 and a release row with RL 3 merge into one row, while
	 * R_RELEASE_ID 9 with no matching release keeps only the requirement fields. The output has
	 * the master list's length and order.
	 */
	private List<Map> mapOneToOne(List<Map> masterList, List<Map> slaveList, String masterAttr, String slaveAttr){
		List mList = new ArrayList();
		Map slaveAttrMap = Util.getAttributeValueMap(slaveAttr, slaveList);
		for(Map m : masterList){
			Map out = new HashMap();
			Map add = (Map) slaveAttrMap.get(Util.getLong(m.get(masterAttr)));
			out.putAll(m);
			if(add != null){
				out.putAll(add);
			}
			mList.add(out);
		}
		return mList;
	}

	/**
	 * Expands each master row into one row per linked slave present in slaveList, with the slave's
	 * fields overwriting the master's on shared keys. For example, R 1 linked to TC 10 and 11,
	 * with only 10 loaded after filtering, gives the single row R 1 + TC 10, and R 2 with no links
	 * stays one plain row. Master order is kept.
	 */
	private List<Map> mapOneToMany(List<Map> masterList, List<Map> slaveList, String masterAttr, String slaveAttr, Map<Long,List<Long>> masterSlaveMap){
		List mList = new ArrayList();
		Map slaveAttrMap = Util.getAttributeValueMap(slaveAttr, slaveList);

		// With no links at all, the master list itself is returned, not a copy.
		if(masterSlaveMap == null || masterSlaveMap.isEmpty()){
			mList = masterList;
		}else{
			for(Map m : masterList){
				// Rows without a master id pass through unchanged.
				if(m.get(masterAttr) == null){
					mList.add(m);
					continue;
				}
				List slaves = masterSlaveMap.get(m.get(masterAttr));
				int size = 0;
				if(slaves == null || slaves.isEmpty()){
					mList.add(m);
					continue;
				}else{
					// size marks mList's length before this master's slaves are added. If every
					// linked slave was filtered out, nothing was added and the plain master row is
					// kept below.
					size = mList.size();
					for(Long slave : (List<Long>) slaves){
						Map o = new HashMap();
						Long id = slave;
						if(slaveAttrMap.get(id) == null){
							continue;
						}else{
							o.putAll(m);
							o.putAll((Map) slaveAttrMap.get(id));
							mList.add(o);
						}
					}
				}

				if(size == mList.size()){
					mList.add(m);
				}
			}
		}

		return mList;
	}

	/**
	 * Expands master rows using two kinds of linked slaves. Where slavesMap links a first-kind
	 * slave to a second-kind slave that the master also links to, both go on one row; unpaired
	 * slaves of either kind get rows of their own. For example, requirement 1 with test cases
	 * [10], artifacts [20, 21] and slavesMap 10 -> [20] gives the rows R1+TC10+A20 and R1+A21.
	 */
	private List<Map> mapOneToAll(List<Map> masterList, String masterAttr, 
			List<Map> slaveListOne, String slaveAttrOne, Map<Long,List<Long>> masterSlaveMapOne, 
			List<Map> slaveListTwo, String slaveAttrTwo, Map<Long,List<Long>> masterSlaveMapTwo, 
			Map<Long,List<Long>> slavesMap){

		// If neither kind has any links, the master list is returned unchanged.
		if((masterSlaveMapOne == null || masterSlaveMapOne.isEmpty()) 
				&& (masterSlaveMapTwo == null || masterSlaveMapTwo.isEmpty())){

			return masterList;
		}else{
			if(masterSlaveMapOne != null && masterSlaveMapOne.size() > 0){
				if(masterSlaveMapTwo != null && masterSlaveMapTwo.size() > 0){
					List mList = new ArrayList();
					Map slaveAttrMapOne = Util.getAttributeValueMap(slaveAttrOne, slaveListOne);
					Map slaveAttrMapTwo = Util.getAttributeValueMap(slaveAttrTwo, slaveListTwo);
					// Without slavesMap no pairing is possible, so each slave of either kind gets
					// a separate row.
					Boolean vSlavesMap = slavesMap != null && !slavesMap.isEmpty();
					for(Map m : masterList){
						Long mId = Util.getLong(m.get(masterAttr));
						if(mId == null){
							mList.add(m);
							continue;
						}else{
							List oSlaves = masterSlaveMapOne.get(mId);
							List tSlaves = masterSlaveMapTwo.get(mId);
							int oSize = 0;
							int tSize = 0;
							if(oSlaves != null){
								oSize = oSlaves.size();
							}
							if(tSlaves != null){
								tSize = tSlaves.size();
							}
							int size = mList.size();
							// Both kinds are linked to this master, so pairs are formed wherever
							// slavesMap allows.
							if(oSize > 0 && tSize > 0){
								List tUsed = new ArrayList();
								for(int j = 0; j < oSize; j++){
									Long id = (Long) oSlaves.get(j);
									if(slaveAttrMapOne.get(id) == null){
										continue;
									}else{
										Boolean oUsed = false;
										Map o = new HashMap();
										o.putAll(m);
										o.putAll((Map) slaveAttrMapOne.get(id));
										// A first-kind slave with no slavesMap entry, or whose
										// partners the master does not link to, stays on a row of
										// its own.
										if(vSlavesMap){
											List slaves = slavesMap.get(id);
											if(slaves != null){
												for(int k = 0; k < tSize; k++){
													Map oo = new HashMap();
													oo.putAll(o);
													Long tId = (Long) tSlaves.get(k);
													if(slaveAttrMapTwo.get(tId) == null || !slaves.contains(tId)){
														continue;
													}else{
														oo.putAll((Map) slaveAttrMapTwo.get(tId));
														mList.add(oo);
														oUsed = true;
														tUsed.add(tId);
													}
												}
											}
										}
										if(!oUsed){
											mList.add(o);
										}
									}
								}
								// Second-kind slaves already placed in a pair are skipped, and the
								// rest become rows on their own. tUsed is collected per master, so
								// a second-kind slave can still pair with several first-kind
								// slaves, but once paired it is not also listed alone.
								for(int j = 0; j < tSize; j++){
									Map o = new HashMap();
									Long id = (Long) tSlaves.get(j);
									if(slaveAttrMapTwo.get(id) == null || tUsed.contains(id)){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapTwo.get(id));
										mList.add(o);
									}
								}
							}else if(oSize > 0){
								for(int j = 0; j < oSize; j++){
									Map o = new HashMap();
									Long id = (Long) oSlaves.get(j);
									if(slaveAttrMapOne.get(id) == null){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapOne.get(id));
										mList.add(o);
									}
								}
							}else if(tSize > 0){
								for(int j = 0; j < tSize; j++){
									Map o = new HashMap();
									Long id = (Long) tSlaves.get(j);
									if(slaveAttrMapTwo.get(id) == null){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapTwo.get(id));
										mList.add(o);
									}
								}
							}
							// If nothing was added for this master because every linked slave was
							// filtered out, the plain master row is kept.
							if(size == mList.size()){
								mList.add(m);
							}
						}
					}
					return mList;
				}else{
					// Only the first kind has links, so this reduces to a one-to-many merge.
					return mapOneToMany(masterList, slaveListOne, masterAttr, slaveAttrOne, masterSlaveMapOne);
				}
			}else{
				// Only the second kind has links, so this too reduces to a one-to-many merge.
				return mapOneToMany(masterList, slaveListTwo, masterAttr, slaveAttrTwo, masterSlaveMapTwo);
			}
		}
	}

	/**
	 * Loads the project's requirements in planned order with the filter, turns them into maps,
	 * renames their keys to report columns, and labels each row's R_TYPE as Container or
	 * Requirement according to R_IS_PARENT. An R_TYPE filter with exactly one value keeps only
	 * containers or only requirements; an absent filter, or one with two values, keeps both.
	 */
	private List<Map> getRequirementMap(Long projectId, Long userId, Map filter) throws Exception{
		// The organization id comes from the injected session field, not from a request parameter.
		Long orgId = (Long) session.getAttribute("organizationId");
		Project project = projectManager.get(projectId);
		List requirements = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
		List rList = requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirements, false, true);
		List subList = arrangeValueAsColumns(rList, "REQUIREMENT");
		List resultList = new ArrayList();
		Boolean include = null;
		
		if(filter.get("R_TYPE") != null){
			List values = Util.getListOfLongs(filter.get("R_TYPE"));
			// include is true when the single value is not R_CONTAINER_VALUE, which keeps only
			// requirements, and false when it is that constant, which keeps only containers.
			if(1 == values.size()){
				include = !values.contains(ReportingNodes.R_CONTAINER_VALUE);
			}
		}
		
		for(Map aSubList : (List<Map>) subList){
			Boolean isParent = Util.getBoolean(aSubList.get("R_IS_PARENT"));
			if(isParent){
				if(include != null && include){
					continue;
				}
				// The row's R_TYPE is overwritten with a readable label.
				aSubList.put("R_TYPE", "Container");
				resultList.add(aSubList);
			}else{
				if(include != null && !include){
					continue;
				}
				aSubList.put("R_TYPE", "Requirement");
				resultList.add(aSubList);
			}
		}
		return resultList;
	}

	/**
	 * Builds release rows for reports. Each row gets the planned and actual effort of its
	 * requirements; releases with an external id also get the estimated and actual effort of the
	 * artifacts in the matching external release. Every effort passes through
	 * timeTracking.getEffortValue. The method also fills externalReleaseMap, from external id to
	 * external release id, for the caller.
	 */
	private List<Map> getReleaseMap(Long projectId, Boolean isExternal, Map filter, 
			Map<String, Long> externalReleaseMap, TimeTracking timeTracking) throws RMsisException{
	    
		List releaseList = releaseManager.getReleaseListByProjectId(projectId, isExternal, filter);
		List releasesMap = Util.getDomainHashMap(releaseList);
		externalReleaseMap.putAll(releaseManager.getExternalIdExternalReleaseIdMap(releaseList));
		// releasesMap and releaseList are walked by the same index, which relies on
		// Util.getDomainHashMap returning the maps in releaseList's order.
		for(int i = 0; i < releasesMap.size(); i++){
			Map releaseMap = (Map) releasesMap.get(i);
			ProjectRelease release = (ProjectRelease) releaseList.get(i);
			// One effort lookup per release, keyed by the release map's id.
			Map effortMap = releaseManager.getReleaseEffort((Long) releaseMap.get("id"), requirementManager);
			releaseMap.put("plannedEffort", timeTracking.getEffortValue((Double) effortMap.get("plannedEffort")));
			releaseMap.put("actualEffort", timeTracking.getEffortValue((Double) effortMap.get("actualEffort")));
			
			// Artifact efforts stay 0.0 when no external release matches.
			Double artifactsPlannedEffort = 0.0d;
            Double artifactsActualEffort = 0.0d;
            if(release.getExternalId() != null){
                Long externalReleaseId = externalReleaseMap.get(release.getExternalId());
                if(externalReleaseId != null){
                    Map artifactsEffortMap = artifactManager.getReleaseEffort(projectId, externalReleaseId, false);
                    artifactsPlannedEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("estimatedEffort"));
                    artifactsActualEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("actualEffort"));
                }
            }
            releaseMap.put("artifactsPlannedEffort", artifactsPlannedEffort);
            releaseMap.put("artifactsActualEffort", artifactsActualEffort);
		}

		// Keys are renamed last, so the effort values reach the report only if ReportingNodes maps
		// their keys for RELEASE.
		return arrangeValueAsColumns(releasesMap, "RELEASE");
	}

	/**
	 * Builds test case rows. With onlyFilter true, getTestCaseListByFilter is used, which
	 * configTestRunReport needs for its in list of ids; with false, the project listing is used.
	 * Each row gains its linked category ids, depends-on and dependent-of lists, and custom field
	 * values before its keys are renamed for TESTCASE.
	 */
	private List<Map> getTestCaseMap(Long projectId, Map filter, Boolean onlyFilter) throws RMsisException{
		List testCaseList;
		if(onlyFilter){
			testCaseList = testCaseManager.getTestCaseListByFilter(projectId, filter, false);
		}else{
			testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
		}
		List ids = Util.getDomainIdList(testCaseList);
		// null as the fourth argument, so the linked category ids are not collected into a set
		// here.
		Map idCategoryIdMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(ids, 
				"TESTCASE", "TESTCASECATEGORY", null, null);
		List testCaseMap = new ArrayList();

		if(testCaseList != null && !testCaseList.isEmpty()){
			List conditionalIds = new ArrayList();
			for(TestCase tc : (List<TestCase>) testCaseList){
				conditionalIds.add(tc.getId());
			}
			Map idDependsOnMap = new HashMap();
			Map idDependentOfMap = new HashMap();
			// Fills both dependency maps in one call, keyed by test case id.
			testCaseManager.setTestCaseDependencies(conditionalIds, idDependsOnMap, idDependentOfMap);
			Map tcFieldMap = testCaseFieldManager.getMapByEntityIds(ids);

			for(TestCase aTestCaseList : (List<TestCase>) testCaseList){
				Map tMap = aTestCaseList.toMap();
				tMap.put("categories", idCategoryIdMap.get(aTestCaseList.getId()));
				tMap.put("dependsOn", getTCLinkedDependency(idDependsOnMap, aTestCaseList));
				tMap.put("dependentOf", getTCLinkedDependency(idDependentOfMap, aTestCaseList));
				MultiValueMap customFieldMap = (MultiValueMap) tcFieldMap.get(aTestCaseList.getId());
				// A case with no custom field entry gets customFieldMap set to null rather than
				// leaving the key out.
				if(customFieldMap != null){
				    tMap.put("customFieldMap", customFieldMap.getMap());
				}else{
				    tMap.put("customFieldMap", null);
				}
				testCaseMap.add(tMap);
			}
		}

		return arrangeValueAsColumns(testCaseMap, "TESTCASE");
	}

	/**
	 * Artifact rows, each carrying under releases the list of release ids from
	 * artifactReleaseManager when it has any, renamed for ARTIFACT.
	 */
	private List<Map> getArtifactMap(Long projectId, Map filter) throws RMsisException{
		List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);
		List artifactMap = Util.getDomainHashMap(artifactList);
		List ids = Util.getAttributeList("id", artifactMap);
		// An empty result skips the release lookup.
		if(ids != null && !ids.isEmpty()){
			MultiValueMap idReleaseIdsMap = artifactReleaseManager.getArtifactIdReleaseIdMap(ids);
			List nList = new ArrayList();
			for(Map o : (List<Map>) artifactMap){
				Long id = Util.getLong(o.get("id"));
				if(idReleaseIdsMap.get(id) != null){
					List list = Util.getListOfLongs(idReleaseIdsMap.get(id));
					o.put("releases", list);
				}
				nList.add(o);
			}
			artifactMap = nList;
		}

		return arrangeValueAsColumns(artifactMap, "ARTIFACT");
	}

	/**
	 * The runs are chosen only by the ids value of the TESTRUN filter and fetched through
	 * testCycleManager.getByIds scoped to the project; the other filter keys are not read here.
	 */
	private List<Map> getTestRunMap(Long projectId, Map filter) throws RMsisException{
		List testRunList = testCycleManager.getByIds(projectId, Util.getListOfLongs(filter.get("ids")));
		List testRunMap = Util.getDomainHashMap(testRunList);
		return arrangeValueAsColumns(testRunMap, "TESTRUN");
	}

	/**
	 * R_SUMMARY reads htmlText when the requirement summary is configured as rich text, and text
	 * otherwise.
	 */
	private Map<String, String> getRequirementConfigBasedColumns(){
		Map map = new HashMap();
		if(configManager.isRequirementSummaryRte()){
			map.put("R_SUMMARY", "htmlText");
		}else{
			map.put("R_SUMMARY", "text");
		}
		return map;
	}

	/**
	 * Renames the keys of each row through ReportingNodes.getColumnsMap and drops the keys that
	 * map has no name for. If the map sends id to R and has no entry for x, the row {id: 5, x: 1}
	 * becomes {R: 5}. For REQUIREMENT, columns in R_NULL_PARENT_COLUMNS are set to null on parent
	 * rows, and R_SUMMARY takes its value from the configured source key. A null list gives an
	 * empty list.
	 */
	private List<Map> arrangeValueAsColumns(List<Map> list, String domain){
		List l = new ArrayList();
		Map colMap = ReportingNodes.getColumnsMap(domain);
		List NULL_VALUE_COLUMS = new ArrayList();
		Map CONFIG_VALUE_COLUMNS = new HashMap();
		if(domain.equals("REQUIREMENT")){
			NULL_VALUE_COLUMS = ReportingNodes.R_NULL_PARENT_COLUMNS;
			CONFIG_VALUE_COLUMNS = getRequirementConfigBasedColumns();
		}
		if(list != null){
			for(Map n : list){
				Map m = new HashMap();
				for(Object o : n.entrySet()){
					Map.Entry pair = (Map.Entry) o;
					String key = (String) pair.getKey();
					String newKey = (String) colMap.get(key);
					if(newKey != null){
						// The parent check reads the source key isParent, before any renaming.
						if(domain.equals("REQUIREMENT") 
							&& Util.getBoolean(n.get("isParent")) 
							&& NULL_VALUE_COLUMS.contains(newKey)){

							m.put(newKey, null);
						}else if(domain.equals("REQUIREMENT") 
							&& CONFIG_VALUE_COLUMNS.containsKey(newKey)){

							// Reads another source key, such as htmlText, so the renamed column
							// holds the configured summary.
							m.put(newKey, n.get(CONFIG_VALUE_COLUMNS.get(newKey)));
						}else{
							m.put(newKey, pair.getValue());
						}
					}
				}
				l.add(m);
			}
			return l;
		}else{
			return l;
		}
	}

	/**
	 * Translates the stored report filters into the query filter of one domain. Keys unknown to
	 * ReportingNodes.getFilterMap for that domain, and empty value lists, are skipped. Key filters
	 * take the first value as a single Long, or an int for TC_KEY. Custom field keys are collected
	 * into one map from field id to string values, and every other key becomes a list of Longs.
	 */
	private Map<String, Object> getFilter(Map filters, String domain){
		Map filter = new HashMap();
		Iterator itr = filters.entrySet().iterator();
		Map filterMap = ReportingNodes.getFilterMap(domain);
		Map rCustomFieldFilter = new HashMap();
		Map tcCustomFieldFilter = new HashMap();

		while(itr.hasNext()){
			Map.Entry pair = (Map.Entry) itr.next();
			String key = (String) pair.getKey();
			List values = (List) pair.getValue();
			String filterKey = (String) filterMap.get(key);
			// Custom field keys carry the field id in their name, so they are matched by prefix
			// rather than through the filter map, and only within their own domain.
			if(key.startsWith("R_CUSTOM_FIELD") && domain.equals("REQUIREMENT")){
				filterKey = "R_CUSTOM_FIELD";
			}
			if(key.startsWith("TC_CUSTOM_FIELD") && domain.equals("TESTCASE")){
				filterKey = "TC_CUSTOM_FIELD";
			}

			if(filterKey == null || values == null || values.isEmpty()){
				continue;
			}

			// For example, A_KEY ["42", "7"] becomes the single Long 42 under its mapped key; a
			// first value that Util.getLong cannot read adds nothing.
			if(key.equals("R_KEY") || key.equals("A_KEY") || key.equals("TC_KEY")){
				Long l = Util.getLong(values.get(0));
				if(l != null){
					if(key.equals("TC_KEY")){
						// TC_KEY is stored as an int; the other key filters are stored as Long.
						filter.put(filterKey, l.intValue());
						continue;
					}
					filter.put(filterKey, l);
				}
				continue;
			}

			if(filterKey.equals("R_CUSTOM_FIELD")){
				Long id = Util.getLong(Util.getFixFormatString("R_CUSTOM_FIELD_", key));
				if(id != null){
					rCustomFieldFilter.put(id, Util.getListOfStrings(values));
				}
				continue;
			}

			if(filterKey.equals("TC_CUSTOM_FIELD")){
				Long id = Util.getLong(Util.getFixFormatString("TC_CUSTOM_FIELD_", key));
				if(id != null){
					tcCustomFieldFilter.put(id, Util.getListOfStrings(values));
				}
				continue;
			}

			// Values that Util.getListOfLongs turns into null or an empty list are dropped.
			List ll = Util.getListOfLongs(values);
			if(ll != null && !ll.isEmpty()){
				filter.put(filterKey, ll);
			}
		}
		
		// The custom field maps are stored under the names the filter map gives for R_CUSTOM_FIELD
		// and TC_CUSTOM_FIELD.
		if(!rCustomFieldFilter.isEmpty()){
			filter.put((String) filterMap.get("R_CUSTOM_FIELD"), rCustomFieldFilter);
		}if(!tcCustomFieldFilter.isEmpty()){
			filter.put((String) filterMap.get("TC_CUSTOM_FIELD"), tcCustomFieldFilter);
		}
		return filter;
	}

	private List<Map> getTCLinkedDependency(Map<Long, List<Map>> tcIdDependencyMapList, TestCase tc){
		// Returns null for a test case that has no entry in the map.
		return tcIdDependencyMapList.get(tc.getId());
	}

    // Body of getReportContent: the saved report's content for the reporting page.
    private static final ModelAndView getReportContent_aroundBody2(ReportingController controller, Long projectId,
            Long reportId, Integer maxResults, HttpSession session, JoinPoint point) {
        // The outer try/catch passes any throwable, checked ones included, through rethrow,
        // because this static body declares no exceptions.
        try {
            Map result = new HashMap();
            result.put("hasErrors", false);
            Long userId = controller.security.getUserId();
            Long organizationId = (Long) session.getAttribute("organizationId");
            // Checked outside the inner try, so a denied request throws instead of returning an
            // error model.
            if (!controller.security.hasPermission(projectId, "VIEW_REPORTING")) {
                throw new RMsisException(ET.ACCESS_DENIED, null);
            }
            try {
                // The chosen report and page size are saved before the id is validated, so they
                // are recorded even when reportId is missing.
                controller.saveReportingFilter(projectId, reportId, maxResults);
                if (reportId == null || 0L >= reportId) {
                    throw new RMsisException(ET.INVALID_ARGS, "report id");
                }
                Reporting r = controller.reportingManager.getById(reportId);
                // A report the user may not see is reported as not found, the same as an unknown
                // id.
                if (r == null || !controller.isReportAccessible(projectId, r)) {
                    throw new RMsisException(ET.ENTITY_NOT_FOUND, "Reporting");
                }
                TimeTracking timeTracking = controller.configManager.getTimeTracking();
                Map rMap = controller.reportToArray(r);
                String domain = Util.getString(rMap.get("domain"));
                List columns = (List) rMap.get("columns");
                Map filters = (Map) rMap.get("filters");
                LinkedHashMap sorts = (LinkedHashMap) rMap.get("sorts");
                List reportContent;
                // The domain selects the builder; REQUIREMENT and RELEASE also take timeTracking
                // for effort values. An unknown domain throws, and the catch below handles it.
                if (domain.equals("REQUIREMENT")) {
                    reportContent = controller.configRequirementReport(projectId, userId, columns, filters, timeTracking);
                } else if (domain.equals("RELEASE")) {
                    reportContent = controller.configReleaseReport(projectId, userId, columns, filters, timeTracking);
                } else if (domain.equals("TESTCASE")) {
                    reportContent = controller.configTestCaseReport(projectId, userId, columns, filters);
                } else if (domain.equals("TESTRUN")) {
                    reportContent = controller.configTestRunReport(projectId, userId, columns, filters);
                } else if (domain.equals("ARTIFACT")) {
                    reportContent = controller.configArtifactReport(projectId, userId, columns, filters);
                } else {
                    throw new RMsisException(ET.INVALID_ENTITY, "Reporting Domain");
                }
                // false keeps HTML markup in key cells and keeps the internal column names as
                // keys.
                Boolean ifCSV = false;
                // processReportContent is advised by SyncAspect, so the call goes through its lock
                Object[] args = new Object[] {organizationId, projectId, reportContent, columns, sorts, ifCSV};
                JoinPoint callJoinPoint = Factory.makeJP(ajc$tjp_0, controller, controller, args);
                List processedContent = (List) processReportContent_aroundBody5$advice(controller, controller, organizationId,
                        projectId, reportContent, columns, sorts, ifCSV, callJoinPoint, SyncAspect.aspectOf(),
                        (ProceedingJoinPoint) callJoinPoint);
                result.put("report", rMap);
                result.put("reportContent", processedContent);
                result.put("reportColumns", columns);
            } catch (Exception e) {
                // Any failure inside, validation errors included, becomes an error in result with
                // empty content and columns, so the page still receives a complete response.
                Util.handleException(e, result, controller.log);
                result.put("reportContent", new ArrayList());
                result.put("reportColumns", new ArrayList());
            }
            return new ModelAndView().addObject("result", result);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs getReportContent while holding the report lock of SyncAspect
    private static final Object getReportContent_aroundBody3$advice(ReportingController controller, Long projectId,
            Long reportId, Integer maxResults, HttpSession session, JoinPoint thisJoinPoint,
            SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
        // Takes the SyncAspect lock before running the body. If acquireLock returns false, the
        // request fails with a message asking the user to retry; if acquiring is interrupted, null
        // is returned. The finally block calls releaseLock whichever way the try block ends.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                // The ProceedingJoinPoint is passed on as the body's join point.
                retValue = getReportContent_aroundBody2(controller, projectId, reportId, maxResults, session,
                        proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                // Returns null, so Spring receives no ModelAndView for this request.
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Call body for the processReportContent calls in the page and CSV report bodies; it invokes
     * the instance method on target.
     */
    private static final List processReportContent_aroundBody4(ReportingController controller,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint point) {
        try {
            return target.processReportContent(organizationId, projectId, sourceList, columns, unprocessedSorts, ifCSV);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs processReportContent while holding the report lock of SyncAspect
    private static final Object processReportContent_aroundBody5$advice(ReportingController controller,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper around that call. Both the getReportContent and getReportContentCSV bodies
        // use it, each with its own join point.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = processReportContent_aroundBody4(controller, target, organizationId, projectId, sourceList,
                        columns, unprocessedSorts, ifCSV, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                // A null returned here becomes the content list seen by the calling body.
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds the CSV of a saved report. The report is fetched and checked with isReportAccessible
     * before the VIEW_REPORTING check. Rows are built by the domain's config method, formatted by
     * processReportContent with ifCSV true, and handed to CsvView under the file name.
     */
    private static final ModelAndView getReportContentCSV_aroundBody6(ReportingController controller, Long projectId,
            Long reportId, HttpSession session, JoinPoint point) {
        try {
            Long userId = controller.security.getUserId();
            Map csvViewMap = new HashMap();
            
            // Loaded before the permission check, so an inaccessible report throws not-found even
            // for a user who lacks the permission.
            Reporting r = controller.reportingManager.getById(reportId);
            Long organizationId = (Long) session.getAttribute("organizationId");
            
            if (r == null || !controller.isReportAccessible(projectId, r)) {
              throw new RMsisException(ET.ENTITY_NOT_FOUND, "Reporting");
            }
            
            if (controller.security.hasPermission(projectId, "VIEW_REPORTING")) {
                
                // For example, a report named "Open Items" gives
                // Report-Open-Items-<dd-MMM-yyyy>.csv; only spaces in the name are replaced.
                String fileName = "Report-" + r.getName().replace(' ', '-') + "-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";
                Map rMap = controller.reportToArray(r);
                TimeTracking timeTracking = controller.configManager.getTimeTracking();
                
                String domain = Util.getString(rMap.get("domain"));
                
                List columns = (List)rMap.get("columns");
                Map filters = (Map)rMap.get("filters");
                LinkedHashMap sorts = (LinkedHashMap)rMap.get("sorts");
                
                List resultRows = null;
                
                try {
                    if (domain.equals("REQUIREMENT")) {
                        resultRows = controller.configRequirementReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("RELEASE")) {
                        resultRows = controller.configReleaseReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("TESTCASE")) {
                        resultRows = controller.configTestCaseReport(projectId, userId, columns, filters);
                    } else if (domain.equals("TESTRUN")) {
                        resultRows = controller.configTestRunReport(projectId, userId, columns, filters);
                    } else if (domain.equals("ARTIFACT")) {
                        resultRows = controller.configArtifactReport(projectId, userId, columns, filters);
                    } else {
                        throw new RMsisException(ET.INVALID_ENTITY, "Reporting Domain");
                    }
                    
                    Boolean ifCSV = true;
                    
                    // processReportContent is advised by SyncAspect, so the call goes through its lock
                    Object[] processArgs = new Object[] {organizationId, projectId, resultRows, columns, sorts, ifCSV};
                    JoinPoint processJoinPoint = Factory.makeJP(ajc$tjp_2, controller, controller, processArgs);
                    resultRows = (List) processReportContent_aroundBody5$advice(controller, controller, organizationId,
                            projectId, resultRows, columns, sorts, ifCSV, processJoinPoint, SyncAspect.aspectOf(),
                            (ProceedingJoinPoint) processJoinPoint);
                    
                } catch (RMsisException me) {
                  // RMsisException passes through unchanged; any other exception is replaced by a
                  // generic message, and its cause is not kept.
                  throw me;
                } catch (Exception ex) {
                    throw new RMsisException("An error occured during report generation", null);
                }
                
                // CsvView receives the rows with the file name as the model key.
                csvViewMap.put(fileName, resultRows);
                
                // The column separator comes from configuration.
                return new ModelAndView(new CsvView(fileName, controller.configManager.getCSVColumnSeperatorChar()), csvViewMap);
                
            } else {
              throw new RMsisException(ET.ACCESS_DENIED, null);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs getReportContentCSV while holding the report lock of SyncAspect
    private static final Object getReportContentCSV_aroundBody7$advice(ReportingController controller, Long projectId,
            Long reportId, HttpSession session, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getReportContentCSV_aroundBody6(controller, projectId, reportId, session, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds regression rows: one per test case found in any of the given runs, in the order the
     * cases first appear, each with a statusMap from run id to that case's status in the run. The
     * row holds a reference to the per-case map, so statuses added for later runs still show. For
     * example, case 10 in run 1 with status 2, then in run 2 with status 3, ends with statusMap
     * {1: 2, 2: 3}.
     */
    private static final List getRegressionData_aroundBody8(ReportingController controller, List testRunIds,
            JoinPoint point) {
        try {
            List regressionData = new ArrayList();

            if(testRunIds != null) {
                Util.exclude(testRunIds, true, true);
                if(!testRunIds.isEmpty()) {
                    // The third argument is true here, where configTestRunReport passes false.
                    List trtcs = controller.testCycleTestCaseManager.getListByTestRunIds(testRunIds, null, true);

                    // test case id -> (test cycle id -> test case status id)
                    Map map = new HashMap();
                    Set tcIds = new HashSet();
                    Iterator<TestCycleTestCase> itr = ((List<TestCycleTestCase>) trtcs).iterator();
                    while (itr.hasNext()) {
                        TestCycleTestCase trtc = itr.next();
                        TestCase tc = trtc.getTestCase();

                        Map trtcMap = (Map) map.get(tc.getId());

                        if (trtcMap == null) {
                            trtcMap = new HashMap();
                            map.put(tc.getId(), trtcMap);
                        }
                        trtcMap.put(trtc.getTestCycleId(), trtc.getTestCaseStatusId());

                        if (!tcIds.contains(tc.getId())) {
                            tcIds.add(tc.getId());
                            Map tcMap = tc.toMap();
                            tcMap.put("statusMap", map.get(tc.getId()));
                            regressionData.add(tcMap);
                        }
                    }
                }
            }

            return regressionData;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs getRegressionData while holding the report lock of SyncAspect
    private static final Object getRegressionData_aroundBody9$advice(ReportingController controller, List testRunIds,
            JoinPoint thisJoinPoint, SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getRegressionData_aroundBody8(controller, testRunIds, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Call body for the getRegressionData call made from getTestRunRegressionReportData. It calls
     * the public method, whose own execution advice then runs the lookup.
     */
    private static final List getRegressionData_aroundBody10(ReportingController controller,
            ReportingController target, List testRunIds, JoinPoint point) {
        try {
            return target.getRegressionData(testRunIds);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs a call to getRegressionData while holding the report lock of SyncAspect
    private static final Object getRegressionData_aroundBody11$advice(ReportingController controller,
            ReportingController target, List testRunIds, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper for that call site; the public getRegressionData it reaches goes through
        // its own locked advice as well.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getRegressionData_aroundBody10(controller, target, testRunIds, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Checks access, loads the regression data for the requested runs, and saves the run selection
     * as the regression table filter. A missing or empty run list saves an empty filter and
     * returns no rows.
     */
    private static final ModelAndView getTestRunRegressionReportData_aroundBody12(ReportingController controller,
            Long projectId, List testRunIds, JoinPoint point) {
        try {
            Map result = new HashMap();
            List regressionData = new ArrayList();
            Map reportFilter = new HashMap();
            controller.checkRegressionAccess(projectId, testRunIds);

            if(testRunIds != null && !testRunIds.isEmpty()) {
                // getRegressionData is advised by SyncAspect, so the call goes through its lock
                JoinPoint regressionJoinPoint = Factory.makeJP(ajc$tjp_5, controller, controller, testRunIds);
                regressionData = (List) getRegressionData_aroundBody11$advice(controller, controller, testRunIds,
                        regressionJoinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) regressionJoinPoint);
                reportFilter.put("testRunIds", testRunIds);
            }
            // Saved even when no runs were given, in which case the stored filter holds no
            // testRunIds.
            controller.filterManager.saveFilter(projectId, DT.TEST_RUN_REGRESSION_TABLE, reportFilter);
            result.put("hasErrors", false);
            result.put("regressionData", regressionData);

            return new ModelAndView().addObject("result", result);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs getTestRunRegressionReportData while holding the report lock of SyncAspect
    private static final Object getTestRunRegressionReportData_aroundBody13$advice(ReportingController controller,
            Long projectId, List testRunIds, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper for the regression data endpoint; a refused lock reaches the request as an
        // RMsisException.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getTestRunRegressionReportData_aroundBody12(controller, projectId, testRunIds,
                        proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

	/**
	 * Call body for the getRegressionData call inside the regression export.
	 */
	private static final List getRegressionData_aroundBody14(ReportingController controller,
			ReportingController target, List testRunIds, JoinPoint joinPoint) {
		try {
			return target.getRegressionData(testRunIds);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Runs the regression lookup while holding the report lock of SyncAspect.
	private static final Object getRegressionData_aroundBody15$advice(ReportingController controller,
			ReportingController target, List testRunIds, JoinPoint thisJoinPoint, SyncAspect syncAspect,
			ProceedingJoinPoint proceedingJoinPoint) {
		// Lock wrapper for that call; a null return after an interrupted acquire reaches the
		// export as a null regressionData.
		try {
			Object retValue = null;
			try {
				SyncAspect.getLog(syncAspect)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.getLocksManager(syncAspect)
						.acquireLock()) {
					SyncAspect.getLog(syncAspect)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = getRegressionData_aroundBody14(controller, target, testRunIds, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.getLog(syncAspect)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.getLog(syncAspect)
						.debug("Releasing lock...");
				SyncAspect.getLocksManager(syncAspect)
						.releaseLock();
				SyncAspect.getLog(syncAspect)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Exports regression data as CSV. Each row is one test case with Id and Summary, followed by
	 * one column per requested run, named after the run and holding the case's status name there,
	 * or an empty string when the case was not in that run. Any format other than csv throws.
	 */
	@SuppressWarnings("unchecked")
	private static final ModelAndView exportTestRunRegressionReportData_aroundBody16(ReportingController controller,
			Long projectId, List testRunIds, String format, HttpServletResponse response, JoinPoint joinPoint) {
		try {
			if(format == null)
				format = "csv";
			
			// Access is checked before the project is loaded, so the project lookup for the file
			// name runs only for permitted requests.
			controller.checkRegressionAccess(projectId, testRunIds);
			Project project = controller.projectManager.get(projectId);
			// For example, a project named "Web App" gives
			// Web-App-testrun-regression-<dd-MMM-yyyy>.csv.
			String filename = project.getName().replace(' ', '-')+"-testrun-regression-"+Util.getCurrentDate("dd-MMM-yyyy")+"."+format;
			
			JoinPoint regressionJoinPoint = Factory.makeJP(ajc$tjp_7, controller, controller, testRunIds);
			List<Map> regressionData = (List<Map>) getRegressionData_aroundBody15$advice(controller, controller,
					testRunIds, regressionJoinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) regressionJoinPoint);
			
			if(format.equals("csv")) {
				Map viewData = new HashMap();
				List modelObjects = new ArrayList();
				
				// A null result gives a CsvView with no rows in its model.
				if(regressionData != null) {
					Map testCaseStatusMap = controller.testCaseStatusManager.getIdNameHash();
					Map testRunIdNameMap = controller.testCycleManager.getIdNameHashByTestRunIds(testRunIds);

					for(Map testCaseStatus:regressionData) {
						Map statusMap;
						Map modelObject = new LinkedHashMap();
						modelObject.put("Id", testCaseStatus.get("fullKey"));
						modelObject.put("Summary", testCaseStatus.get("summary"));
						
						statusMap = (Map)testCaseStatus.get("statusMap");
						if(statusMap == null)
							statusMap = new HashMap();
						
						// Columns follow the order of testRunIds, so the export matches the order
						// in which the caller listed the runs.
						Iterator<Long> itr = testRunIds.iterator(); 
						while(itr.hasNext()) {
							Long testRunId = itr.next();
							Long testCaseStatusId = (Long)statusMap.get(testRunId);
							String status = "";
							
							if(testCaseStatusId != null) {
								status = (String)testCaseStatusMap.get(testCaseStatusId);
							}

							// For example, runs 1 and 2 named Smoke and Full, with statusMap {1:
							// 5} and status 5 named Passed, give Smoke = Passed and Full = "".
							modelObject.put((String)testRunIdNameMap.get(testRunId), status);
						}
						
						modelObjects.add(modelObject);
					}
					
					viewData.put(filename, modelObjects);
				}

				return new ModelAndView(new CsvView(filename, controller.configManager.getCSVColumnSeperatorChar()), viewData);
			}
			// Reached only when the format is not csv; the message repeats the requested format.
			throw new RMsisException("Format \""+format+"\" not supported.");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Runs the regression report export while holding the report lock of SyncAspect.
	private static final Object exportTestRunRegressionReportData_aroundBody17$advice(ReportingController controller,
			Long projectId, List testRunIds, String format, HttpServletResponse response, JoinPoint thisJoinPoint,
			SyncAspect syncAspect, ProceedingJoinPoint proceedingJoinPoint) {
		// Lock wrapper for the regression export body.
		try {
			Object retValue = null;
			try {
				SyncAspect.getLog(syncAspect)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.getLocksManager(syncAspect)
						.acquireLock()) {
					SyncAspect.getLog(syncAspect)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = exportTestRunRegressionReportData_aroundBody16(controller, projectId, testRunIds, format,
						response, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.getLog(syncAspect)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.getLog(syncAspect)
						.debug("Releasing lock...");
				SyncAspect.getLocksManager(syncAspect)
						.releaseLock();
				SyncAspect.getLog(syncAspect)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

    /**
     * Builds a field-by-field comparison of two requirement versions identified by their full keys.
     */
    private static final ModelAndView getRequiermentDiff_aroundBody18(ReportingController controller, Long projectId,
                                                                      String requirementOne, String requirementTwo,
                                                                      HttpSession session, JoinPoint point) {
        try {
            Map result = new HashMap();

            // The organization id for the custom field lookup comes from the session.
            Long orgId = (Long) session.getAttribute("organizationId");

            List diffValueObject = new ArrayList();
            result.put("diff", diffValueObject);

            // The key strings are parsed with the REQUIREMENT regex processor; a null wrapper
            // means the string did not parse.
            EntityRegexProcessor entityRegexProcessor = new EntityRegexProcessor(EntityTypeEnum.REQUIREMENT);

            // Both strings are required; the else branch at the end says which one is missing.
            if (requirementOne != null && requirementTwo != null) {
                RegexContentWrapper expOneWrapper = entityRegexProcessor.process(requirementOne);
                RegexContentWrapper expTwoWrapper = entityRegexProcessor.process(requirementTwo);

                if (expOneWrapper == null || expTwoWrapper == null) {
                    result.put("hasErrors", true);
                    if (expOneWrapper == null && expTwoWrapper == null) {
                        result.put("error", "Invalid requirement keys provided");
                    } else if (expOneWrapper == null) {
                        result.put("error", "Invalid key for Requirement One");
                    } else {
                        result.put("error", "Invalid key for Requirement Two");
                    }
                    return new ModelAndView().addObject("result", result);
                }

                // The project ids come from the keys, not from projectId, and the user needs
                // VIEW_REPORTING in both projects. A key naming an unknown project is refused as
                // access denied.
                Long projectOneId = controller.projectManager.getIdByProjectKey(expOneWrapper.getProjectKey());
                Long projectTwoId = controller.projectManager.getIdByProjectKey(expTwoWrapper.getProjectKey());
                if (projectOneId == null || projectTwoId == null
                        || !controller.security.hasPermission(projectOneId, "VIEW_REPORTING")
                        || !controller.security.hasPermission(projectTwoId, "VIEW_REPORTING")) {
                    throw new RMsisException(ET.ACCESS_DENIED, null);
                }

                // Each requirement is fetched by its project-qualified key together with the
                // version parsed from the string.
                Requirement one = controller.requirementManager.getByKeyAndVersion(Util.getRequirementKey(expOneWrapper.getProjectKey(), expOneWrapper.getKey()), expOneWrapper.getVersion());
                Requirement two = controller.requirementManager.getByKeyAndVersion(Util.getRequirementKey(expTwoWrapper.getProjectKey(), expTwoWrapper.getKey()), expTwoWrapper.getVersion());

                if (one == null || two == null) {
                    result.put("hasErrors", true);
                    if (one == null && two == null) {
                        result.put("error", "Requirements not found");
                    } else if (one == null) {
                        result.put("error", "Requirement One not found");
                    } else {
                        result.put("error", "Requirement Two not found");
                    }
                    return new ModelAndView().addObject("result", result);
                }

                // Rows are appended in a fixed order, and the diff list keeps that order.
                diffValueObject.add(controller.getRequirementDiffValues("Id", Util.getFullRequirementKey(one), Util.getFullRequirementKey(two)));
                if (controller.configManager.isRequirementSummaryRte()) {
                    // The summary row compares htmlText when the summary is configured as rich
                    // text, and plain text otherwise.
                    diffValueObject.add(controller.getRequirementDiffValues("Requirement Summary", one.getHtmlText(), two.getHtmlText()));
                } else {
                    diffValueObject.add(controller.getRequirementDiffValues("Requirement Summary", one.getText(), two.getText()));
                }
                diffValueObject.add(controller.getRequirementDiffValues("External Id", one.getExternalId(), two.getExternalId()));
                diffValueObject.add(controller.getRequirementDiffValues("Description", one.getDescription(), two.getDescription()));

                // parent requirements have no own attributes, so their values stay empty
                boolean isParentRequirementOne = false;
                boolean isParentRequirementTwo = false;
                if (one.getRequirementHierarchyId() != null) {
                    isParentRequirementOne = !one.getRequirementHierarchy().getIsLeaf();
                }

                if (two.getRequirementHierarchyId() != null) {
                    isParentRequirementTwo = !two.getRequirementHierarchy().getIsLeaf();
                }

                // Parents get empty strings in the attribute rows, so two parents compare as equal
                // there.
                String priorityNameOne = "";
                String priorityNameTwo = "";
                if (!isParentRequirementOne) {
                    priorityNameOne = one.getPriority().getName();
                }

                if (!isParentRequirementTwo) {
                    priorityNameTwo = two.getPriority().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Priority", priorityNameOne, priorityNameTwo));

                String criticalityNameOne = "";
                String criticalityNameTwo = "";
                if (!isParentRequirementOne) {
                    criticalityNameOne = one.getCriticality().getName();
                }

                if (!isParentRequirementTwo) {
                    criticalityNameTwo = two.getCriticality().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Criticality", criticalityNameOne, criticalityNameTwo));

                String feasibilityNameOne = "";
                String feasibilityNameTwo = "";
                if (!isParentRequirementOne) {
                    feasibilityNameOne = one.getFeasibility().getName();
                }

                if (!isParentRequirementTwo) {
                    feasibilityNameTwo = two.getFeasibility().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Feasibility", feasibilityNameOne, feasibilityNameTwo));

                String technicalRiskNameOne = "";
                String technicalRiskNameTwo = "";
                if (!isParentRequirementOne) {
                    technicalRiskNameOne = one.getTechnicalRisk().getName();
                }

                if (!isParentRequirementTwo) {
                    technicalRiskNameTwo = two.getTechnicalRisk().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Technical Risk", technicalRiskNameOne, technicalRiskNameTwo));

                String statusNameOne = "";
                String statusNameTwo = "";
                if (!isParentRequirementOne) {
                    statusNameOne = one.getRequirementStatus().getName();
                }

                if (!isParentRequirementTwo) {
                    statusNameTwo = two.getRequirementStatus().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Status", statusNameOne, statusNameTwo));

                // Category ids are sorted before they are joined, so the same categories linked in
                // a different order still compare equal.
                String categoriesNameOne = "";
                String categoriesNameTwo = "";
                List ids = new ArrayList();
                List categoryIdsOne = new ArrayList();
                List categoryIdsTwo = new ArrayList();
                if (!isParentRequirementOne) {
                    categoryIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "CATEGORY");
                    Collections.sort(categoryIdsOne);
                    ids.addAll(categoryIdsOne);
                }
                if (!isParentRequirementTwo) {
                    categoryIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "CATEGORY");
                    Collections.sort(categoryIdsTwo);
                    ids.addAll(categoryIdsTwo);
                }
                // One name lookup covers the categories of both requirements.
                Map idNameHash = controller.categoryManager.getIdNameHashByIds(ids);
                if (!isParentRequirementOne) {
                    categoriesNameOne = Util.getValueStringByIdsAndMap(categoryIdsOne, idNameHash);
                }
                if (!isParentRequirementTwo) {
                    categoriesNameTwo = Util.getValueStringByIdsAndMap(categoryIdsTwo, idNameHash);
                }
                diffValueObject.add(controller.getRequirementDiffValues("Categories", categoriesNameOne, categoriesNameTwo));

                StringBuilder baselineNamesOne = new StringBuilder();
                StringBuilder baselineNamesTwo = new StringBuilder();
                // Baselines are sorted by name and joined with commas; for example, B2 and A1
                // become "A1, B2".
                Comparator baselineComparator = new Comparator<Baseline>() {
                    @Override
                    public int compare(Baseline o1, Baseline o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                };
                if (!isParentRequirementOne) {
                    List baselines = controller.baselineManager.getByRequirementId(one.getId());
                    Collections.sort(baselines, baselineComparator);
                    for (Iterator it = baselines.iterator(); it.hasNext(); ) {
                        Baseline baseline = (Baseline) it.next();
                        if (baselineNamesOne.length() > 0) {
                            baselineNamesOne.append(", ");
                        }
                        baselineNamesOne.append(baseline.getName());
                    }
                }
                if (!isParentRequirementTwo) {
                    List baselines = controller.baselineManager.getByRequirementId(two.getId());
                    Collections.sort(baselines, baselineComparator);
                    for (Iterator it = baselines.iterator(); it.hasNext(); ) {
                        Baseline baseline = (Baseline) it.next();
                        if (baselineNamesTwo.length() > 0) {
                            baselineNamesTwo.append(", ");
                        }
                        baselineNamesTwo.append(baseline.getName());
                    }
                }
                diffValueObject.add(controller.getRequirementDiffValues("Baselines", baselineNamesOne.toString(), baselineNamesTwo.toString()));

                String releaseNameOne = "";
                String releaseNameTwo = "";
                // Only the first linked release is compared.
                if (!isParentRequirementOne) {
                    List releaseIds = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "RELEASE");

                    if (!releaseIds.isEmpty()) {
                        ProjectRelease release = controller.releaseManager.get((Long) releaseIds.get(0));
                        if (release != null) {
                            releaseNameOne = release.getName();
                        }
                    }
                }
                if (!isParentRequirementTwo) {
                    List releaseIds = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "RELEASE");

                    if (!releaseIds.isEmpty()) {
                        ProjectRelease release = controller.releaseManager.get((Long) releaseIds.get(0));
                        if (release != null) {
                            releaseNameTwo = release.getName();
                        }
                    }
                }
                diffValueObject.add(controller.getRequirementDiffValues("Release Id", releaseNameOne, releaseNameTwo));

                // User sources of both requirements, resolved to usernames in one lookup.
                ids = new ArrayList();
                List internalSourcesIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                Collections.sort(internalSourcesIdsOne);
                ids.addAll(internalSourcesIdsOne);
                List internalSourcesIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                Collections.sort(internalSourcesIdsTwo);
                ids.addAll(internalSourcesIdsTwo);
                idNameHash = controller.userManager.getIdUsernameHashByIds(ids);
                String internalSourcesOne = Util.getValueStringByIdsAndMap(internalSourcesIdsOne, idNameHash);
                String internalSourcesTwo = Util.getValueStringByIdsAndMap(internalSourcesIdsTwo, idNameHash);

                diffValueObject.add(controller.getRequirementDiffValues("Internal Sources", internalSourcesOne, internalSourcesTwo));

                // The second sources row lists entries from the requirement source list, whose
                // names come from requirementSourceManager.
                ids = new ArrayList();
                internalSourcesIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "REQUIREMENTSOURCE");
                Collections.sort(internalSourcesIdsOne);
                ids.addAll(internalSourcesIdsOne);
                internalSourcesIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "REQUIREMENTSOURCE");
                Collections.sort(internalSourcesIdsTwo);
                ids.addAll(internalSourcesIdsTwo);
                List requirementSources = controller.requirementSourceManager.getByIds(ids);
                Map sourceNamesMap = new HashMap();
                for (Iterator it = requirementSources.iterator(); it.hasNext(); ) {
                    RequirementSource requirementSource = (RequirementSource) it.next();
                    sourceNamesMap.put(requirementSource.getId(), requirementSource.getName());
                }
                String sourcesOne = Util.getValueStringByIdsAndMap(internalSourcesIdsOne, sourceNamesMap);
                String sourcesTwo = Util.getValueStringByIdsAndMap(internalSourcesIdsTwo, sourceNamesMap);

                diffValueObject.add(controller.getRequirementDiffValues("Internal Sources", sourcesOne, sourcesTwo));

                // Efforts are formatted by the configured time tracking; a null effort, or a
                // parent requirement, gives an empty string.
                TimeTracking timeTracking = controller.configManager.getTimeTracking();

                String estimatedEffortOne = "";
                String estimatedEffortTwo = "";
                if (!isParentRequirementOne && one.getEffort() != null) {
                    estimatedEffortOne = timeTracking.formatEffort(one.getEffort());
                }
                if (!isParentRequirementTwo && two.getEffort() != null) {
                    estimatedEffortTwo = timeTracking.formatEffort(two.getEffort());
                }
                diffValueObject.add(controller.getRequirementDiffValues("Estimated Effort", estimatedEffortOne, estimatedEffortTwo));

                String actualEffortOne = "";
                String actualEffortTwo = "";
                if (!isParentRequirementOne && one.getActualEffort() != null) {
                    actualEffortOne = timeTracking.formatEffort(one.getActualEffort());
                }
                if (!isParentRequirementTwo && two.getActualEffort() != null) {
                    actualEffortTwo = timeTracking.formatEffort(two.getActualEffort());
                }
                diffValueObject.add(controller.getRequirementDiffValues("Actual Effort", actualEffortOne, actualEffortTwo));

                String sizeOne = "";
                String sizeTwo = "";
                if (!isParentRequirementOne && one.getSize() != null) {
                    sizeOne = one.getSize().toString();
                }
                if (!isParentRequirementTwo && two.getSize() != null) {
                    sizeTwo = two.getSize().toString();
                }
                // The size label carries the configured size unit.
                diffValueObject.add(controller.getRequirementDiffValues(FieldName.addUnit("Size", controller.configManager.getRequirementSizeUnit()), sizeOne, sizeTwo));

                String votesOne = "";
                String votesTwo = "";
                if (!isParentRequirementOne) {
                    // The vote count is compared as a string; parents show an empty string.
                    votesOne = controller.voteManager.getNoOfVotesByRequirementId(one.getId()).toString();
                }
                if (!isParentRequirementTwo) {
                    votesTwo = controller.voteManager.getNoOfVotesByRequirementId(two.getId()).toString();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Vote", votesOne, votesTwo));

                // The reporter row is filled for parents too, from the owner's username.
                String reporterOne = "";
                String reporterTwo = "";
                if (one.getOwner() != null) {
                    reporterOne = one.getOwner().getUsername();
                }
                if (two.getOwner() != null) {
                    reporterTwo = two.getOwner().getUsername();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Reporter", reporterOne, reporterTwo));

                // The Assignee row appears only when the workflow is not the basic one.
                if (!controller.configManager.isBasicWorkflow(controller.workflowManager)) {
                    String assigneeOne = "";
                    String assigneeTwo = "";
                    if (one.getAssignee() != null) {
                        assigneeOne = one.getAssignee().getUsername();
                    }
                    if (two.getAssignee() != null) {
                        assigneeTwo = two.getAssignee().getUsername();
                    }
                    diffValueObject.add(controller.getRequirementDiffValues("Assignee", assigneeOne, assigneeTwo));
                }

                // Uses the custom fields enabled for projectId; each field gets one row, labelled
                // with its unit.
                List customFields = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
                List requirementIds = Arrays.asList(new Long[]{one.getId(), two.getId()});
                Map requirementFieldMap = controller.requirementFieldManager.getMapByEntityIds(requirementIds);
                Map fieldTypesHash = controller.fieldTypeManager.getIdNameHash();
                Map optionsHash = controller.fieldOptionManager.getIdStringOptionHash();

                // Each requirement's stored field values are turned into display strings, with
                // multiple values joined by commas.
                Map customFieldOne = com.bravevex.Util.getViewableCustomFieldMap(
                        (MultiValueMap) requirementFieldMap.get(one.getId()), customFields,
                        fieldTypesHash, optionsHash, ", ", false,
                        false, true, false);

                Map customFieldTwo = com.bravevex.Util.getViewableCustomFieldMap(
                        (MultiValueMap) requirementFieldMap.get(two.getId()), customFields,
                        fieldTypesHash, optionsHash, ", ", false,
                        false, true, false);

                for (CustomField customField : (List<CustomField>) customFields) {
                    String customValueOne = (String) customFieldOne.get(customField.getId());
                    String customValueTwo = (String) customFieldTwo.get(customField.getId());
                    diffValueObject.add(controller.getRequirementDiffValues(com.bravevex.Util.getCustomFieldNameWithUnit(customField), customValueOne, customValueTwo));
                }

                // Depends On: the sorted ids of the requirements each side depends on, shown as
                // full keys; one name map serves both sides.
                List dependsOnIdsOne = new ArrayList();
                List dependsOnIdsTwo = new ArrayList();
                Map dependsOnNamesMap = new HashMap();
                List dependents = controller.requirementDependencyManager.getByRequirementId(one.getId());
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependents) {
                    dependsOnIdsOne.add(requirementDependency.getDependencyId());
                    dependsOnNamesMap.put(requirementDependency.getDependencyId(), Util.getFullRequirementKey(requirementDependency.getDependency()));
                }
                Collections.sort(dependsOnIdsOne);
                dependents = controller.requirementDependencyManager.getByRequirementId(two.getId());
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependents) {
                    dependsOnIdsTwo.add(requirementDependency.getDependencyId());
                    dependsOnNamesMap.put(requirementDependency.getDependencyId(), Util.getFullRequirementKey(requirementDependency.getDependency()));
                }
                Collections.sort(dependsOnIdsTwo);
                String dependsOnOne = Util.getValueStringByIdsAndMap(dependsOnIdsOne, dependsOnNamesMap);
                String dependsOnTwo = Util.getValueStringByIdsAndMap(dependsOnIdsTwo, dependsOnNamesMap);
                diffValueObject.add(controller.getRequirementDiffValues("Depends On", dependsOnOne, dependsOnTwo));

                List dependentIdsOne = new ArrayList();
                List dependentIdsTwo = new ArrayList();
                Map dependentsNamesMap = new HashMap();
                // Dependents: requirements whose dependency is this one, found through
                // getByDependencyIds with a single id.
                List dependencies = controller.requirementDependencyManager.getByDependencyIds(Collections.singletonList(one.getId()));
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependencies) {
                    dependentIdsOne.add(requirementDependency.getRequirementId());
                    dependentsNamesMap.put(requirementDependency.getRequirementId(), Util.getFullRequirementKey(requirementDependency.getRequirement()));
                }
                Collections.sort(dependentIdsOne);
                dependencies = controller.requirementDependencyManager.getByDependencyIds(Collections.singletonList(two.getId()));
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependencies) {
                    dependentIdsTwo.add(requirementDependency.getRequirementId());
                    dependentsNamesMap.put(requirementDependency.getRequirementId(), Util.getFullRequirementKey(requirementDependency.getRequirement()));
                }
                Collections.sort(dependentIdsTwo);
                String dependentsOne = Util.getValueStringByIdsAndMap(dependentIdsOne, dependentsNamesMap);
                String dependentsTwo = Util.getValueStringByIdsAndMap(dependentIdsTwo, dependentsNamesMap);
                diffValueObject.add(controller.getRequirementDiffValues("Dependents", dependentsOne, dependentsTwo));

                ids = new ArrayList();
                List testCaseIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "TESTCASE");
                Collections.sort(testCaseIdsOne);
                ids.addAll(testCaseIdsOne);
                List testCaseIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "TESTCASE");
                Collections.sort(testCaseIdsTwo);
                ids.addAll(testCaseIdsTwo);
                // Test cases of both requirements are loaded in one lookup and named by their full
                // test case key.
                List testCases = controller.testCaseManager.getByIds(ids);
                Map testCaseNames = new HashMap();
                for (Iterator it = testCases.iterator(); it.hasNext(); ) {
                    TestCase testCase = (TestCase) it.next();
                    testCaseNames.put(testCase.getId(), Util.getFullTestCaseKey(testCase));
                }
                String testCasesOne = Util.getValueStringByIdsAndMap(testCaseIdsOne, testCaseNames);
                String testCasesTwo = Util.getValueStringByIdsAndMap(testCaseIdsTwo, testCaseNames);

                diffValueObject.add(controller.getRequirementDiffValues("Test Cases", testCasesOne, testCasesTwo));

                ids = new ArrayList();
                List artifactIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "ARTIFACT");
                Collections.sort(artifactIdsOne);
                ids.addAll(artifactIdsOne);
                List artifactIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "ARTIFACT");
                Collections.sort(artifactIdsTwo);
                ids.addAll(artifactIdsTwo);
                // Artifacts of both sides are loaded together and named by their artifact key.
                List artifacts = controller.artifactManager.getArtifactsByIds(ids);
                Map artifactNames = new HashMap();
                for (Iterator it = artifacts.iterator(); it.hasNext(); ) {
                    Artifact artifact = (Artifact) it.next();
                    artifactNames.put(artifact.getId(), artifact.getArtifactKey());
                }
                String artifactsOne = Util.getValueStringByIdsAndMap(artifactIdsOne, artifactNames);
                String artifactsTwo = Util.getValueStringByIdsAndMap(artifactIdsTwo, artifactNames);

                diffValueObject.add(controller.getRequirementDiffValues("Artifacts", artifactsOne, artifactsTwo));
            } else {
                // At least one key string is missing; the error names which one.
                result.put("hasErrors", true);
                if (requirementOne == null && requirementTwo == null) {
                    result.put("error", "Invalid requirement keys provided");
                } else if (requirementOne == null) {
                    result.put("error", "Invalid key for Requirement One");
                } else {
                    result.put("error", "Invalid key for Requirement Two");
                }
            }

            return new ModelAndView().addObject("result", result);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Runs the requirement diff only while holding the shared report lock.
    private static final Object getRequiermentDiff_aroundBody19$advice(ReportingController controller, Long projectId,
            String requirementOne, String requirementTwo, HttpSession session, JoinPoint thisJoinPoint,
            SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getRequiermentDiff_aroundBody18(controller, projectId, requirementOne, requirementTwo, session,
                        proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Call body for the getBaselineDiffData call made from getBaselineDiff.
     */
    private static final List getBaselineDiffData_aroundBody20(ReportingController controller,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint point) {
        try {
            return target.getBaselineDiffData(orgId, projectId, firstBaselineId, secondBaselineId, onlyChangedFields,
                    saveFilter);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs the baseline diff data lookup only while holding the shared report lock.
    private static final Object getBaselineDiffData_aroundBody21$advice(ReportingController controller,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper around that call.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getBaselineDiffData_aroundBody20(controller, target, orgId, projectId, firstBaselineId,
                        secondBaselineId, onlyChangedFields, saveFilter, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Puts the baseline comparison rows and the session's jiraBaseUrl into the baselineDiff view.
     * This body has no rethrow wrapper; the advice it calls catches any throwable and rethrows it
     * through rethrow.
     */
    private static final ModelAndView getBaselineDiff_aroundBody22(ReportingController controller, Long projectId,
            Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, HttpSession session,
            JoinPoint point) {
        Map result = new HashMap<>();
        Long orgId = (Long) session.getAttribute("organizationId");
        // true makes getBaselineDiffData save the two baseline ids and onlyChangedFields as the
        // baseline table filter.
        boolean saveFilter = true;
        Object[] args = new Object[6];
        args[0] = orgId;
        args[1] = projectId;
        args[2] = firstBaselineId;
        args[3] = secondBaselineId;
        args[4] = onlyChangedFields;
        // The boolean is boxed to fit into the join point's argument array.
        args[5] = Conversions.booleanObject(saveFilter);
        JoinPoint dataJoinPoint = Factory.makeJP(ajc$tjp_10, controller, controller, args);
        List baselineDiffData = (List) getBaselineDiffData_aroundBody21$advice(controller, controller, orgId, projectId,
                firstBaselineId, secondBaselineId, onlyChangedFields, saveFilter, dataJoinPoint,
                SyncAspect.aspectOf(), (ProceedingJoinPoint) dataJoinPoint);
        result.put("baselineDiffData", baselineDiffData);
        // The Jira base URL is copied from the session into the view model.
        result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
        return new ModelAndView("baselineDiff").addObject("result", result);
    }

    // Runs the baseline diff page only while holding the shared report lock.
    private static final Object getBaselineDiff_aroundBody23$advice(ReportingController controller, Long projectId,
            Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, HttpSession session,
            JoinPoint thisJoinPoint, SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getBaselineDiff_aroundBody22(controller, projectId, firstBaselineId, secondBaselineId,
                        onlyChangedFields, session, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Call body for the getBaselineDiffData call inside the baseline export.
     */
    private static final List getBaselineDiffData_aroundBody24(ReportingController controller,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint point) {
        try {
            return target.getBaselineDiffData(orgId, projectId, firstBaselineId, secondBaselineId, onlyChangedFields,
                    saveFilter);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs the baseline diff data lookup for the export only while holding the shared report lock.
    private static final Object getBaselineDiffData_aroundBody25$advice(ReportingController controller,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getBaselineDiffData_aroundBody24(controller, target, orgId, projectId, firstBaselineId,
                        secondBaselineId, onlyChangedFields, saveFilter, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Exports the baseline comparison as CSV rows with Id, Attribute, First-Baseline and
     * Second-Baseline. Description values pass through Util.formatRichText with the CSV settings,
     * and other values are written as they are. Formats other than csv throw.
     */
    private static final ModelAndView exportBaselineDiffReport_aroundBody26(ReportingController controller,
            Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, String format,
            HttpSession session, HttpServletResponse response, JoinPoint point) {
        try {
            if (format == null) {
                format = "csv";
            }

            Project project = controller.projectManager.get(projectId);
            String fileName = project.getName().replace(' ', '-') + "-baseline-diff-" + Util.getCurrentDate("dd-MMM-yyyy") + "." + format;
            Long orgId = (Long) session.getAttribute("organizationId");

            // false keeps the export from overwriting the saved baseline table filter.
            boolean saveFilter = false;
            Object[] args = new Object[6];
            args[0] = orgId;
            args[1] = projectId;
            args[2] = firstBaselineId;
            args[3] = secondBaselineId;
            args[4] = onlyChangedFields;
            args[5] = Conversions.booleanObject(saveFilter);
            JoinPoint dataJoinPoint = Factory.makeJP(ajc$tjp_12, controller, controller, args);
            List baselineDiffData = (List) getBaselineDiffData_aroundBody25$advice(controller, controller, orgId,
                    projectId, firstBaselineId, secondBaselineId, onlyChangedFields, saveFilter, dataJoinPoint,
                    SyncAspect.aspectOf(), (ProceedingJoinPoint) dataJoinPoint);

            if (format.equals("csv")) {
                Map csvViewMap = new HashMap<>();
                List resultRows = new ArrayList<>();

                // getBaselineDiffData returns null when the project or either baseline id is
                // missing, and the CSV then has no rows.
                if (baselineDiffData != null) {
                    boolean isRemoveCRLFFromCSV = controller.configManager.isRemoveCRLFFromCSV();
                    boolean isRetainRichTextOutputInCSV = controller.configManager.isRetainRichTextOutputInCSV();

                    for (Map rMap : (List<Map>) baselineDiffData) {
                        LinkedHashMap resultRow = new LinkedHashMap<>();
                        resultRow.put("Id", rMap.get("requirementKey"));
                        String attribute = (String) rMap.get("attribute");
                        resultRow.put("Attribute", attribute);

                        // Only the Description attribute, identified by its label, is treated as
                        // rich text.
                        if (attribute != null && attribute.equals("Description")) {
                            resultRow.put("First-Baseline", Util.formatRichText(rMap.get("firstBl"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV));
                            resultRow.put("Second-Baseline", Util.formatRichText(rMap.get("secondBl"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV));
                        } else {
                            resultRow.put("First-Baseline", rMap.get("firstBl"));
                            resultRow.put("Second-Baseline", rMap.get("secondBl"));
                        }
                        resultRows.add(resultRow);
                    }
                    csvViewMap.put(fileName, resultRows);
                }

                return new ModelAndView(new CsvView(fileName, controller.configManager.getCSVColumnSeperatorChar()), csvViewMap);
            }
            throw new RMsisException("Format \"" + format + "\" not supported.");
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs the baseline diff export only while holding the shared report lock.
    private static final Object exportBaselineDiffReport_aroundBody27$advice(ReportingController controller,
            Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, String format,
            HttpSession session, HttpServletResponse response, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = exportBaselineDiffReport_aroundBody26(controller, projectId, firstBaselineId, secondBaselineId,
                        onlyChangedFields, format, session, response, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

	/**
	 * Loads the requirements of both baselines, adds their custom field values and linked
	 * entities, and passes them to the private overload to build the comparison rows. Returns
	 * null, not an empty list, when projectId is missing or non-positive, or when either baseline
	 * id is missing or non-positive.
	 */
	public List getBaselineDiffData(Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, boolean saveFilter) throws Exception {

		List dataList = null;
		
		Long userId = security.getUserId();
		
		// A null onlyChangedFields means all fields are shown, and this default is also what gets
		// saved in the filter.
		if(onlyChangedFields == null) {
			onlyChangedFields = false;
		}
		
		if (projectId != null && projectId > 0) {
			if (!security.hasPermission(projectId, "VIEW_REPORTING")) {
				// Thrown as AccessDeniedException, which the advice wrappers pass on unchanged.
				throw new AccessDeniedException("Access denied... ");
			}
			
			if(firstBaselineId != null && secondBaselineId != null && firstBaselineId > 0 && secondBaselineId > 0) {

				if (saveFilter) {
					Map reportFilter = new HashMap();
					reportFilter.put("first-bl", firstBaselineId);
					reportFilter.put("second-bl", secondBaselineId);
					reportFilter.put("onlyChangedFields", onlyChangedFields);
					filterManager.saveFilter(projectId, DT.BASELINE_DIFF_TABLE, reportFilter);
				}
				
				Map filter = new HashMap();
				// A single query returns the requirements in either baseline.
				filter.put("baselineIds", Arrays.asList(new Long[]{firstBaselineId, secondBaselineId}));
				Project project = projectManager.get(projectId);
				List requirementList = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
				List reqIds = Util.getDomainIdList(requirementList);
				
				// The two boolean flags here are false, false, whereas getRequirementMap passes
				// false, true to the same method.
				List requirementListMap = requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirementList, false, false);
				
				List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				
				Map fTypeHash = fieldTypeManager.getIdNameHash();
				Map optionHash = fieldOptionManager.getIdStringOptionHash();
				
				Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
				// Attaches each requirement's custom field values to its map.
				Util.addCustomFieldMapToEntityListMap(requirementListMap, reqFieldMap);
				
				// Adds link data to each map; the private overload reads dependsOn, dependents,
				// testCases and artifacts from there.
				Util.addTraceabilityInfoInRequirementListMap(reqIds, requirementListMap, artifactManager, testCaseManager);
				
				// Parent requirement ids per baseline. A parent counts as present in a baseline
				// when its id is in this list, even without that baseline id on the requirement.
				List firstBlParentIds = requirementManager.getBaselineRequirementsParentIds(firstBaselineId);
				List secondBlParentIds = requirementManager.getBaselineRequirementsParentIds(secondBaselineId);
				
				dataList = getBaselineDiffData(projectId, firstBaselineId, secondBaselineId, requirementListMap, firstBlParentIds, secondBlParentIds, customFieldList, fTypeHash, optionHash, onlyChangedFields.booleanValue());
				
			}
		}
		
		return dataList;
	}

	// One row per requirement attribute: its value in the first and in the second baseline
	private List getBaselineDiffData(Long projectId, Long firstBaselineId, Long secondBaselineId, List<Map> requirementListMap,
			List firstBlParentIds, List secondBlParentIds, List customFieldList, Map fTypeHash, Map optionHash, boolean onlyChangedFields) throws RMsisException {
		// the version of each requirement held by each baseline, in table order
		LinkedHashMap<Object, Map[]> versions = new LinkedHashMap<Object, Map[]>();
		// Each requirement map goes into slot 0 if it belongs to the first baseline and slot 1 if
		// it belongs to the second. For example, version 2 of a requirement in the first baseline
		// and version 3 in the second give the pair [v2, v3]; a version in both baselines fills
		// both slots.
		for(Map reqMap : requirementListMap) {
			Long id = Util.getLong(reqMap.get("id"));
			List baselineIds = Util.getListOfLongs(reqMap.get("baselines"));
			// uniqueId groups the different versions of one requirement; the LinkedHashMap keeps
			// the order of first appearance, which is the planned order of the list.
			Map[] pair = versions.get(reqMap.get("uniqueId"));
			if(pair == null) {
				pair = new Map[2];
				versions.put(reqMap.get("uniqueId"), pair);
			}
			if((baselineIds != null && baselineIds.contains(firstBaselineId)) || firstBlParentIds.contains(id)) {
				pair[0] = reqMap;
			}
			if((baselineIds != null && baselineIds.contains(secondBaselineId)) || secondBlParentIds.contains(id)) {
				pair[1] = reqMap;
			}
		}

		// names, listColumns and listNames are aligned by index: names[0] resolves priorityId for
		// the Priority row, and so on through Release.
		Map[] names = new Map[] {priorityManager.getIdNameHash(), criticalityManager.getIdNameHash(), feasibilityManager.getIdNameHash(),
				technicalRiskManager.getIdNameHash(), requirementStatusManager.getIdNameHash(true), releaseManager.getIdNameHashByProjectId(projectId, false)};
		String[] listColumns = new String[] {"priorityId", "criticalityId", "feasibilityId", "technicalRiskId", "requirementStatusId", "projectReleaseId"};
		String[] listNames = new String[] {"Priority", "Criticality", "Feasibility", "Technical Risk", "Status", "Release"};
		Map categoryHash = categoryManager.getIdNameHashByProjectId(projectId);
		String summary = configManager.isRequirementSummaryRte() ? "htmlText" : "text";
		boolean basicWorkflow = configManager.isBasicWorkflow(workflowManager);

		List rows = new ArrayList();
		for(Map[] pair : versions.values()) {
			// Groups where neither version belongs to either baseline are skipped.
			if(pair[0] == null && pair[1] == null) {
				continue;
			}
			// The key is taken from the first baseline's version when present, and from the
			// second's otherwise.
			String key = Util.getString((pair[0] != null ? pair[0] : pair[1]).get("requirementKey"));
			List<List<String>> values = new ArrayList<List<String>>();
			// values holds two lists, one per baseline, each with one string per attribute in the
			// order of attributes below; a side without a version stays an empty list.
			for(Map reqMap : pair) {
				List<String> v = new ArrayList<String>();
				values.add(v);
				if(reqMap == null) {
					continue;
				}
				// Parent rows, whose isParent is true, get null for list fields, categories,
				// efforts, size, assignee and custom fields, but still show version, summary,
				// description, external id, reporter and links.
				boolean leaf = !Util.getBoolean(reqMap.get("isParent"));
				v.add(Util.getString(reqMap.get("version")));
				v.add(Util.getString(reqMap.get(summary)));
				v.add(Util.getString(reqMap.get("description")));
				v.add(Util.getString(reqMap.get("externalId")));
				for(int i = 0; i < listColumns.length; i++) {
					v.add(leaf ? Util.getString(names[i].get(Util.getLong(reqMap.get(listColumns[i])))) : null);
				}
				v.add(leaf ? Util.getValueStringByIdsAndMap(Util.getListOfLongs(reqMap.get("categories")), categoryHash) : null);
				v.add(leaf ? Util.getString(reqMap.get("estimatedEffort")) : null);
				v.add(leaf ? Util.getString(reqMap.get("actualEffort")) : null);
				v.add(leaf ? Util.getString(reqMap.get("size")) : null);
				// In the basic workflow the Assignee value is null on both sides, so that
				// attribute never counts as changed.
				v.add(leaf && !basicWorkflow ? Util.getString(reqMap.get("assignee")) : null);
				v.add(Util.getString(reqMap.get("owner")));
				v.add(getBaselineDiffKeys((List) reqMap.get("dependsOn"), null));
				v.add(getBaselineDiffKeys((List) reqMap.get("dependents"), null));
				v.add(getBaselineDiffKeys((List) reqMap.get("testCases"), "fullKey"));
				v.add(getBaselineDiffKeys((List) reqMap.get("artifacts"), "artifactKey"));
				Map customValues = Util.getViewableCustomFieldMap((MultiValueMap) reqMap.get("customFieldMap"), customFieldList, fTypeHash, optionHash, ", ", false, false, true, false);
				for(CustomField cf : (List<CustomField>) customFieldList) {
					v.add(leaf ? Util.getString(customValues.get(cf.getId())) : null);
				}
			}
			// The labels must match the values added above in both order and count, because values
			// are read by index; an extra or missing label would shift every later row.
			List<String> attributes = new ArrayList<String>(Arrays.asList("Version", "Summary", "Description", "External Id"));
			attributes.addAll(Arrays.asList(listNames));
			attributes.addAll(Arrays.asList("Categories", "Estimated Effort", "Actual Effort", FieldName.addUnit("Size", configManager.getRequirementSizeUnit()),
					"Assignee", "Reporter", "Depends On", "Dependents", "Test Cases", "Artifacts"));
			for(CustomField cf : (List<CustomField>) customFieldList) {
				attributes.add(Util.getCustomFieldNameWithUnit(cf));
			}
			for(int i = 0; i < attributes.size(); i++) {
				// A side with no version reads as null, so an attribute present only in the second
				// baseline shows null first and counts as changed.
				String first = values.get(0).isEmpty() ? null : values.get(0).get(i);
				String second = values.get(1).isEmpty() ? null : values.get(1).get(i);
				// Two nulls are unchanged; null against "x" is changed; otherwise String.equals
				// decides.
				boolean changed = first == null ? second != null : !first.equals(second);
				// With onlyChangedFields set, unchanged attributes are left out, so a requirement
				// with no changes produces no rows.
				if(onlyChangedFields && !changed) {
					continue;
				}
				Map row = new LinkedHashMap();
				row.put("requirementKey", key);
				row.put("attribute", attributes.get(i));
				row.put("firstBl", first);
				row.put("secondBl", second);
				row.put("isChanged", changed);
				rows.add(row);
			}
		}
		return rows;
	}

	// comma separated keys of linked entities; requirements show their key and version
	private String getBaselineDiffKeys(List<Map> links, String keyName) {
		// Returns null for a missing or empty list, which the comparison treats as equal to
		// another null.
		if(links == null || links.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(Map link : links) {
			if(link != null) {
				if(sb.length() > 0) {
					sb.append(", ");
				}
				// When keyName is null, each link is formatted as a full requirement key;
				// otherwise the named field is read, fullKey for test cases and artifactKey for
				// artifacts.
				sb.append(keyName == null ? Util.getFullRequirementKeyByMap(link) : Util.getString(link.get(keyName)));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Turns report rows into display rows. sourceList is sorted in place by the configured sorts,
	 * and each row then becomes a LinkedHashMap holding only the requested columns, in their given
	 * order, each value converted according to its ReportingNodes column type; custom field
	 * columns take their type from the field definition. With ifCSV, values are plain text, nulls
	 * become empty strings and column names are translated through CSV_NAMES; otherwise key
	 * columns carry HTML labels.
	 */
	public List processReportContent(Long organizationId, Long projectId, List sourceList, List columns, LinkedHashMap unprocessedSorts, Boolean ifCSV ) throws RMsisException {

		List targetList = new ArrayList();
		
		// CSV settings, read once for the whole report.
		boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
		boolean isRetainRichTextOutputInCSV = configManager.isRetainRichTextOutputInCSV();
		
		int sourceListSize = sourceList.size();
		
		/* System configuration - Display assignee as fullname */
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		// An empty source list gives an empty result without loading any lookup table.
		if (sourceListSize > 0) {
			
			Map COLUMN_TYPES = ReportingNodes.COLUMN_TYPE;
			Map CSV_NAMES = new HashMap();
			Map LIST_MAP = new HashMap();
			
			LinkedHashMap sorts = getSorts(unprocessedSorts);
			
			if(ifCSV) {
				// The map assigned here is ReportingNodes.CSV_NAMES itself, so names put into it
				// below stay in that map after this call.
				CSV_NAMES = ReportingNodes.CSV_NAMES;
			}
			
			// Columns in the special sort list that are used as sort keys get their id-to-name map
			// loaded before sorting; LIST_MAP is then handed to ReportComparator.
			List specialSortList = ReportingNodes.getSpecialSortList();
			for(Iterator i = specialSortList.iterator(); i.hasNext(); ) {
				String column = (String)i.next();
				if(sorts.get(column) != null)
				{
					LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
				}
			}
			
			ReportComparator rc = new ReportComparator(sorts, LIST_MAP);
			// The caller's list is reordered in place.
			Collections.sort(sourceList, rc);
			
			//custom fields, if selected
			Map customFieldTypeHash = new HashMap();
			Map customFieldIdOptionsHash = new HashMap();
			Map idCustomFieldMap = new HashMap();
			// Requirement custom field definitions, field type names and options are loaded only
			// when the R_CF column is requested.
			if(columns.contains("R_CF")) {
				List customFields = Util.getDomainHashMap(projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT"));
				
				customFieldTypeHash = fieldTypeManager.getIdNameHash();
				customFieldIdOptionsHash = fieldOptionManager.getIdOptionHash(true);
				
				idCustomFieldMap = Util.getAttributeValueMap("id", customFields);
			}
			
			Map tcIdCustomFieldMap = new HashMap();
			if(columns.contains("TC_CF")) {
				List tcCustomFields = Util.getDomainHashMap(projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE"));
				
				// The type and option tables are shared with the requirement fields and loaded at
				// most once.
				if(customFieldTypeHash.isEmpty()) {
					customFieldTypeHash = fieldTypeManager.getIdNameHash();
				}
				
 				if(customFieldIdOptionsHash.isEmpty()) {
 					customFieldIdOptionsHash = fieldOptionManager.getIdOptionHash(true);
				}
				
				tcIdCustomFieldMap = Util.getAttributeValueMap("id", tcCustomFields);
			}
			
			for(Iterator i = sourceList.iterator(); i.hasNext();) {
				Map source = (Map) i.next();
				LinkedHashMap target = new LinkedHashMap();
				// Columns are handled in the configured order, which is also the key order of the
				// output row.
				for(Iterator j = columns.iterator(); j.hasNext();) {
					String column = (String) j.next();
					Integer columnType = (Integer) COLUMN_TYPES.get(column);
					
					Map R_CUSTOM_VALUES = (Map)source.get("R_CUSTOM_FIELD");
					Map TC_CUSTOM_VALUES = (Map)source.get("TC_CUSTOM_FIELD");
					
					int customType = 0; //(0: None, 1: Requirement Custom Field, 2: TC Custom Field)
					
					// Custom field columns are recognised by their prefix.
					if(column.startsWith("R_CUSTOM_FIELD")) {
						customType = 1;
					}
					else if(column.startsWith("TC_CUSTOM_FIELD")) {
						customType = 2;
					}
					
					if(customType > 0) {
						// The field id is read from the column name through
						// Util.getFixFormatString with the domain's prefix; without an id, the
						// column keeps its ReportingNodes type, if it has one.
						Long id = 1 == customType ? Util.getLong(Util.getFixFormatString("R_CUSTOM_FIELD_", column)) : Util.getLong(Util.getFixFormatString("TC_CUSTOM_FIELD_", column));
						if(id != null) {
							Map cMap = 1 == customType ? (Map)idCustomFieldMap.get(id) : (Map)tcIdCustomFieldMap.get(id);
							Object values = null;
							if(1 == customType && R_CUSTOM_VALUES != null) {
								values = R_CUSTOM_VALUES.get(id);
							}
							else if(2 == customType && TC_CUSTOM_VALUES != null) {
								values = TC_CUSTOM_VALUES.get(id); 
							}
							
							// Without a definition for the id, the column keeps its default type
							// and value.
							if(cMap != null) {
								String type = (String)customFieldTypeHash.get(Util.getLong(cMap.get("fieldTypeId")));
								if(type != null) {
									// Text-like fields use the first stored value; rich text is
									// typed RTE_TEXT and the others STRING.
									if(SimpleConstants.TEXT_FIELD.equals(type) || SimpleConstants.INTEGER_FIELD.equals(type) || SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type) || SimpleConstants.JIRA_SPECIAL_FIELD.equals(type)) {
										
										if (SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type)) {
											columnType = ReportingNodes.RTE_TEXT;
										}
										else {
											columnType = ReportingNodes.STRING;
										}
										
										if(values != null) {
											List pValues = Util.getList(values);
											if(pValues != null && !pValues.isEmpty()) {
												// The value is written back into the source row,
												// where the switch below reads it.
												source.put(column, pValues.get(0));
											}
										}
									}
									else if(SimpleConstants.REAL_VALUE_FIELD.equals(type)) {
										
										columnType = ReportingNodes.NUMBER;
										
										if(values != null) {
											List pValues = Util.getList(values);
											if(pValues != null && !pValues.isEmpty()) {
												source.put(column, pValues.get(0));
											}
										}
									}
									else if(SimpleConstants.DATE_FIELD.equals(type)) {
										
										columnType = ReportingNodes.DATE;
										
										// Date fields take the first value, which the DATE case
										// then parses and formats.
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											source.put(column, pValues.get(0));
										}
									}
									else if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(type)) {
										columnType = ReportingNodes.LIST_ID;
										
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											source.put(column, pValues.get(0));
										}
										
										// Both branches store the same option table, so
										// single-select custom columns of either domain resolve
										// their ids through customFieldIdOptionsHash.
										Map mm = (Map) LIST_MAP.get(column);
										if (mm == null) {
											if(1 == customType) {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
											else {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
										}
									}
									else if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(type) || SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(type)) {
										columnType = ReportingNodes.MULTI_LIST_ID;
										
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											// Multi-select fields keep the whole list for the
											// MULTI_LIST_ID case to join.
											source.put(column, pValues);
										}
										
										Map mm = (Map) LIST_MAP.get(column);
										if (mm == null) {
											if(1 == customType) {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
											else {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
										}
									}
								}
								
								// A custom column gets its field name as CSV header unless
								// CSV_NAMES already has an entry for it.
								if(ifCSV) {
									String name = (String) CSV_NAMES.get(column);
									if (name == null) {
										CSV_NAMES.put(column, Util.getString(cMap.get("name")));
									}
								}
								
								// Makes sure the key is present, with a null value, when the row
								// holds no value for it.
								if(source.get(column) == null) {
									source.put(column, null);
								}
							}
						}
					}
					
					// A column with no type, neither from COLUMN_TYPE nor from a custom field, is
					// left out of the output row.
					if (columnType != null) {
						Object data = source.get(column);
						
						switch (columnType) {
							case ReportingNodes.STRING: //String
								data = Util.getString(data);
								break;
							// NUMBER: null stays null, and anything else goes through
							// Util.getDouble.
							case ReportingNodes.NUMBER: //Double
								if (data == null) {
									data = null;
								}
								else {
									data = Util.getDouble(data);
								}
								break;
							// DATE: tries Util.getDate first, falls back to reading the value as a
							// millisecond timestamp, and formats the result as d MMM yyyy.
							case ReportingNodes.DATE: //Date
								if (data != null) {
									Date d = Util.getDate(data);
									if(d == null) {
										Long timeStamp = Util.getLong(data);
										if(timeStamp != null) {
											d = new Date(timeStamp);
										}
									}
									data = Util.getFormattedDate(d, "d MMM yyyy");
								}
								break;
							// List id columns turn one id into a name; the column's id-to-name
							// table is loaded on first use and kept in LIST_MAP for the following
							// rows.
							case ReportingNodes.LIST_ID:
							case ReportingNodes.S_LIST_ID:
								if (data != null) {
									Long l = Util.getLong(data);
									if(l != null) {
										Map m = (Map) LIST_MAP.get(column);
										if (m == null) {
											LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
										}
										m = (Map) LIST_MAP.get(column);
										data = Util.getString(m.get(l));
									}
									else {
										data = null;
									}
								}
								break;
							// Joins the names of several ids; for example, ids [3, 5] named Alpha
							// and Beta give "Alpha, Beta".
							case ReportingNodes.MULTI_LIST_ID:
								if(data != null) {
									List ll = Util.getListOfLongs(data);
									if(ll != null && !ll.isEmpty()) {
										Map m = (Map) LIST_MAP.get(column);
										if (m == null) {
											LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
										}
										
										m = (Map) LIST_MAP.get(column);
										String o = "";
										for(int k=0, c=ll.size(); k<c; k++) {
											o += Util.getString(m.get(ll.get(k)));
											if(k < c-1) {
												o += ", ";
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							// Requirement key with its version. For key K-7 and version 3 the CSV
							// value is "K-7 {3} "; on the page, the key is wrapped in a label
							// whose title is the summary as plain text, escaped for the attribute.
							case ReportingNodes.R_KEY:
								if(data != null) { //Requirements
									String r_key = Util.getString(data);
									String r_version = Util.getString(source.get("R_VERSION"));
									String r_text = Util.getHTMLToPlainText(Util.getString(source.get("R_SUMMARY"))); //R_SUMMARY as plain text
									String r = "";
									if(r_key != null) {
										if (!ifCSV) {
											r += "<label title=\"" + escapeAttribute(r_text) + "\">";
										}
										
										r += r_key;
										
										if (!ifCSV) {
											r += "<label>";
											r += "<span class=\"small\">";
										}
										r += " {" + r_version + "} ";
										if (!ifCSV) {
											r += "</span>";
										}
										data = r;
									}
									else {
										data = null;
									}
								}
								break;
							// In CSV, the TC_KEY column takes TC_FULL_KEY; on the page the stored
							// value is kept.
							case ReportingNodes.TC_KEY:
								if(ifCSV) {
									data = source.get("TC_FULL_KEY"); //full test case key in CSV
								}
								break;
							// Lists of linked requirements, each formatted like R_KEY from its own
							// requirementKey, text and version, joined with commas.
							case ReportingNodes.R_KEYS:
							  if (data != null) { //Requirement list
									List list = Util.getList(data);
									if(list != null && !list.isEmpty()) {
										String o = "";
										
										for(int k=0, c=list.size(); k<c; k++) {
											Map m = Util.getMap(list.get(k));
											if(m != null && !m.isEmpty()) {
												
												String r_key = Util.getString(m.get("requirementKey"));
												String r_text = Util.getString(m.get("text"));
												Integer r_version = Util.getInteger(m.get("version"));
												
												String r = "";
												if (!ifCSV) {
													r += "<label title=\"" + escapeAttribute(r_text) + "\">";
												}
												r += r_key;
												if (!ifCSV) {
													r += "<label>";
													r += "<span class=\"small\">";
												}
												r += " {" + r_version + "} ";
												if (!ifCSV) {
													r += "</span>";
												}
												o += r;
												
												if(k < c-1) {
													o += ", ";
												}
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							// Release status values are maps, and their name is shown.
							case ReportingNodes.RL_STATUS:
								if (data != null) {
									Map m = Util.getMap(data);
									data = Util.getString(m.get("name"));
								}
								break;
							// Linked test cases: htmlKey on the page, fullKey in CSV, joined with
							// commas.
							case ReportingNodes.TC_KEYS:
								if (data != null) {
									List list = Util.getList(data);
									if(list != null && !list.isEmpty()) {
										String o = "";
										
										for(int k=0, c=list.size(); k<c; k++) {
											Map m = Util.getMap(list.get(k));
											if(m != null && !m.isEmpty()) {
												String r = "";
												
												if (!ifCSV) {
													r += Util.getString(m.get("htmlKey"));
												}
												else {
													r += Util.getString(m.get("fullKey"));
												}
												
												o += r;
												
												if(k < c-1) {
													o += ", ";
												}
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							// Rich text is kept as is on the page and passed through
							// Util.formatRichText for CSV.
							case ReportingNodes.RTE_TEXT:
							  if(!ifCSV) {
									data = Util.getString(data);
								} 
								else {
									data = Util.formatRichText(data, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
								}
								break;
							// A type the switch does not handle aborts the whole report.
							default: throw new RMsisException("New Entity listed", null);

						}
						
						// CSV rows are keyed by the header name from CSV_NAMES, and null values
						// become empty strings.
						if(ifCSV) {
							column = (String)CSV_NAMES.get(column);
							if(data == null) {
								data = "";
							}
						}
						
						target.put(column, data);						
					}
				}
				
				targetList.add(target);
			}
		}
		
		return targetList;
	}

	// column -> true when sorted ascending, in the report's sorting order
	private LinkedHashMap getSorts(LinkedHashMap unprocessedSorts) {
		LinkedHashMap sorts = new LinkedHashMap();
		if(unprocessedSorts != null) {
			for(Object o : unprocessedSorts.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				// A value equal to SimpleConstants.DESC_ORDER, ignoring case, becomes false, and
				// any other value, null included, becomes true; the key order is kept.
				sorts.put(pair.getKey(), !SimpleConstants.DESC_ORDER.equalsIgnoreCase(Util.getString(pair.getValue())));
			}
		}
		return sorts;
	}

	// id -> name of the options a list column of the configurable report holds
	private Map getIdNameMapByNodeName(Long projectId, String column, boolean isAssigneeFullName) throws RMsisException {
		// Category, priority, criticality, feasibility, technical risk and external source columns
		// share tables with their UP_ counterparts, while R_STATUS and UP_STATUS differ only in
		// the flag passed to getIdNameHash.
		switch(column) {
			case "R_CATEGORY": case "UP_CATEGORY": return categoryManager.getIdNameHashByProjectId(projectId);
			case "TC_CATEGORY": return testCaseCategoryManager.getIdNameHashByProjectId(projectId);
			case "R_BASELINE": return baselineManager.getIdNameHashByProjectId(projectId);
			case "R_PRIORITY": case "UP_PRIORITY": return priorityManager.getIdNameHash();
			case "R_CRITICALITY": case "UP_CRITICALITY": return criticalityManager.getIdNameHash();
			case "R_FEASIBILITY": case "UP_FEASIBILITY": return feasibilityManager.getIdNameHash();
			case "R_TECHNICAL_RISK": case "UP_TECHNICAL_RISK": return technicalRiskManager.getIdNameHash();
			case "R_STATUS": return requirementStatusManager.getIdNameHash(true);
			case "UP_STATUS": return requirementStatusManager.getIdNameHash(false);
			// Requirement and test run release columns use the project's releases with false;
			// artifact releases use true.
			case "R_RELEASE_ID": case "TR_ASSOCIATED_RELEASE": return releaseManager.getIdNameHashByProjectId(projectId, false);
			case "A_RELEASE": return releaseManager.getIdNameHashByProjectId(projectId, true);
			case "R_EXTERNAL_SOURCE": case "UP_EXTERNAL_SOURCE": return requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId);
			case "A_TYPE": return projectArtifactTypeManager.getIdNameHashByProjectId(projectId);
			case "A_PRIORITY": return artifactPriorityManager.getIdNameHash();
			case "A_STATUS": return artifactStatusManager.getIdNameHash();
			case "TR_TC_STATUS": case "TC_EXEC_STATUS": case "TS_STATUS": case "TS_EXEC_STATUS": return testCaseStatusManager.getIdNameHash();
			default: break;
		}
		// the other list columns hold user ids (assignee, reporter, watchers, internal sources)
		Map names = new HashMap();
		// The organization id is read from the injected session field.
		Map users = userManager.getIdUserMapByOrganizationId((Long) session.getAttribute("organizationId"));
		for(Object o : users.entrySet()) {
			Map.Entry pair = (Map.Entry) o;
			User user = (User) pair.getValue();
			// With full-name display switched on, only the first name is used.
			names.put(pair.getKey(), isAssigneeFullName ? user.getFirstName() : user.getUsername());
		}
		return names;
	}

	// Escapes text placed inside a double-quoted HTML attribute
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again; for example, a"<b becomes a&quot;&lt;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

    /**
     * Execution body of processReportContent; it calls the instance method on the controller.
     */
    private static final List processReportContent_aroundBody30(ReportingController controller, Long organizationId,
            Long projectId, List sourceList, List columns, LinkedHashMap unprocessedSorts, Boolean ifCSV,
            JoinPoint point) {
        try {
            return controller.processReportContent(organizationId, projectId, sourceList, columns, unprocessedSorts, ifCSV);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs the report processing body while holding the shared report lock.
    private static final Object processReportContent_aroundBody31$advice(ReportingController controller,
            Long organizationId, Long projectId, List sourceList, List columns, LinkedHashMap unprocessedSorts,
            Boolean ifCSV, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper for that execution body.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = processReportContent_aroundBody30(controller, organizationId, projectId, sourceList, columns,
                        unprocessedSorts, ifCSV, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Call-site body: invokes processReportContent on the target controller.
    private static final List processReportContent_aroundBody32(ReportingController controller,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint point) {
        try {
            return target.processReportContent(organizationId, projectId, sourceList, columns, unprocessedSorts,
                    ifCSV);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Runs the processReportContent call while holding the shared report lock.
    private static final Object processReportContent_aroundBody33$advice(ReportingController controller,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper for the processReportContent call inside the jira/getReport body.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = processReportContent_aroundBody32(controller, target, organizationId, projectId, sourceList,
                        columns, unprocessedSorts, ifCSV, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Body of getReportContent: builds a saved report's content for the given project.
    private static final ModelAndView getReportContent_aroundBody34(ReportingController controller, String projectKey,
            Long reportId, HttpSession session, JoinPoint point) {
        // Unlike the page endpoint, this body takes the project from a key and always formats the
        // content as CSV text.
        try {
            Map result = new HashMap<>();
            result.put("hasErrors", false);
            Long userId = controller.security.getUserId();
            // An unknown project key throws before any permission check.
            Long projectId = controller.projectManager.getIdByProjectKey(projectKey);
            if (projectId == null) {
                throw new RMsisException(ET.INVALID_ARGS, "project key");
            }
            Long organizationId = (Long) session.getAttribute("organizationId");
            if (controller.security.hasPermission(projectId, "VIEW_REPORTING")) {
                try {
                    // Validation failures inside this try become errors in result, while an
                    // unknown project or a missing permission throws.
                    if (reportId == null || 0L >= reportId) {
                        throw new RMsisException(ET.INVALID_ARGS, "report id");
                    }
                    Reporting r = controller.reportingManager.getById(reportId);
                    // isReportAccessible also rejects a null report.
                    if (!controller.isReportAccessible(projectId, r)) {
                        throw new RMsisException(ET.ENTITY_NOT_FOUND, "Reporting");
                    }
                    TimeTracking timeTracking = controller.configManager.getTimeTracking();
                    // The saved filter holds only reportId, so no maxResults is stored with it.
                    Map saveFilterMap = new HashMap<>();
                    saveFilterMap.put("reportId", r.getId());
                    controller.filterManager.saveFilter(projectId, DT.REPORTING_TABLE, saveFilterMap);
                    Map rMap = controller.reportToArray(r);
                    String domain = Util.getString(rMap.get("domain"));
                    List columns = (List) rMap.get("columns");
                    Map filters = (Map) rMap.get("filters");
                    LinkedHashMap sorts = (LinkedHashMap) rMap.get("sorts");
                    List reportContent;
                    if (domain.equals("REQUIREMENT")) {
                        reportContent = controller.configRequirementReport(projectId, userId, columns, filters,
                                timeTracking);
                    } else if (domain.equals("RELEASE")) {
                        reportContent = controller.configReleaseReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("TESTCASE")) {
                        reportContent = controller.configTestCaseReport(projectId, userId, columns, filters);
                    } else if (domain.equals("TESTRUN")) {
                        reportContent = controller.configTestRunReport(projectId, userId, columns, filters);
                    } else {
                        if (!domain.equals("ARTIFACT")) {
                            throw new RMsisException(ET.INVALID_ENTITY, "Reporting Domain");
                        }
                        reportContent = controller.configArtifactReport(projectId, userId, columns, filters);
                    }
                    // true gives plain-text values keyed by CSV header names, with null values
                    // turned into empty strings.
                    Boolean ifCSV = true;
                    JoinPoint.StaticPart callSite = ajc$tjp_16;
                    Object[] args = new Object[6];
                    args[0] = organizationId;
                    args[1] = projectId;
                    args[2] = reportContent;
                    args[3] = columns;
                    args[4] = sorts;
                    args[5] = ifCSV;
                    JoinPoint callJoinPoint = Factory.makeJP(callSite, controller, controller, args);
                    List processedContent = (List) processReportContent_aroundBody33$advice(controller, controller,
                            organizationId, projectId, reportContent, columns, sorts, ifCSV, callJoinPoint,
                            SyncAspect.aspectOf(), (ProceedingJoinPoint) callJoinPoint);
                    // Column names are read from the first processed row, so with no rows the
                    // column list is empty.
                    List reportColumns = new ArrayList<>();
                    if (processedContent != null && !processedContent.isEmpty()) {
                        reportColumns = new ArrayList<>(((LinkedHashMap) processedContent.get(0)).keySet());
                    }
                    result.put("reportContent", processedContent);
                    result.put("reportColumns", reportColumns);
                    result.put("info", "RMsis report access");
                } catch (Exception e) {
                    Util.handleException(e, result, controller.log);
                    result.put("reportContent", new ArrayList<>());
                    result.put("reportColumns", new ArrayList<>());
                }
                return new ModelAndView().addObject("result", result);
            }
            throw new RMsisException(ET.ACCESS_DENIED, null);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Report content looked up by project key. It overloads getReportContent with a String key and
     * runs its body under the SyncAspect lock.
     */
    @RequestMapping("jira/getReport")
    public ModelAndView getReportContent(@RequestParam(value = "projectKey", required = true) String projectKey,
            @RequestParam(value = "reportId", required = true) Long reportId, HttpSession session)
            throws RMsisException, IOException, ParseException {
        JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this, new Object[] {projectKey, reportId, session});
        return (ModelAndView) getReportContent_aroundBody35$advice(this, projectKey, reportId, session, point,
                SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
    }

    // Runs the getReportContent body while holding the shared report lock.
    private static final Object getReportContent_aroundBody35$advice(ReportingController controller, String projectKey,
            Long reportId, HttpSession session, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        // Lock wrapper for the jira/getReport body.
        try {
            Object retValue = null;
            try {
                SyncAspect.getLog(aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.getLocksManager(aspectInstance)
                        .acquireLock()) {
                    SyncAspect.getLog(aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getReportContent_aroundBody34(controller, projectKey, reportId, session, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.getLog(aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.getLocksManager(aspectInstance)
                        .releaseLock();
                SyncAspect.getLog(aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Builds the static join point descriptors for the woven call and execution sites.
    private static void preClinit() {
        // Creates each static part once, with this class as the declaring type; each part pairs a
        // join point kind with the signature of the advised method.
        Factory factory = new Factory("ReportingController.java", ReportingController.class);
        // method-call parts describe a call made from inside a body; method-execution parts
        // describe a run of the named method itself.
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 396);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContent", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Integer:javax.servlet.http.HttpSession",
                "projectId:reportId:maxResults:session",
                "com.bravevex.exception.RMsisException:java.io.IOException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 347);
        ajc$tjp_10 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 1603);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaselineDiff", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:javax.servlet.http.HttpSession",
                "projectId:firstBaselineId:secondBaselineId:onlyChangedFields:session", "java.lang.Exception",
                "org.springframework.web.servlet.ModelAndView"), 1589);
        ajc$tjp_12 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 1635);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exportBaselineDiffReport",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:java.lang.String:javax.servlet.http.HttpSession:javax.servlet.http.HttpServletResponse",
                "projectId:firstBaselineId:secondBaselineId:onlyChangedFields:format:session:response",
                "java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1613);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 2689);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 2825);
        ajc$tjp_16 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 3386);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContent", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.String:java.lang.Long:javax.servlet.http.HttpSession", "projectKey:reportId:session",
                "com.bravevex.exception.RMsisException:java.io.IOException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 3332);
        ajc$tjp_2 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 485);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContentCSV",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:javax.servlet.http.HttpSession", "projectId:reportId:session",
                "java.io.IOException:com.bravevex.exception.RMsisException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 437);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 871);
        ajc$tjp_5 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 919);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getTestRunRegressionReportData",
                "com.bravevex.webapp.controller.ReportingController", "java.lang.Long:java.util.List",
                "projectId:testRunIds", "java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 908);
        ajc$tjp_7 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 948);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exportTestRunRegressionReportData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.util.List:java.lang.String:javax.servlet.http.HttpServletResponse",
                "projectId:testRunIds:format:response", "java.lang.Exception",
                "org.springframework.web.servlet.ModelAndView"), 931);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getRequiermentDiff", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.String:java.lang.String:javax.servlet.http.HttpSession",
                "projectId:requirementOne:requirementTwo:session", "com.bravevex.exception.RMsisException",
                "org.springframework.web.servlet.ModelAndView"), 1073);
    }

    // Rethrows any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is inferred at each call site, callers need not declare checked exceptions.
        // The cast is unchecked and erased, so the original throwable, checked or not, propagates
        // unchanged. Callers write throw rethrow(x) so the statement ends that path, even though
        // the method never returns normally.
        throw (T) thrown;
    }
}
