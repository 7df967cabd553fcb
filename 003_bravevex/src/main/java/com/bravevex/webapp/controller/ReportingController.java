package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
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

@Controller
public class ReportingController extends DefaultController {
	
	protected final Log log = LogFactory.getLog(getClass());
	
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
	@Autowired private HttpSession session;
	@Autowired private EntityTypeManager entityTypeManager;
	@Autowired private WorkflowManager workflowManager;
	@Autowired private RequirementUserVoteManager voteManager;
	@Autowired private RequirementSourceManager requirementSourceManager;
	@Autowired private RequirementDependencyManager requirementDependencyManager;
	
	// join point descriptors of the woven SyncAspect advice
	private static JoinPoint.StaticPart ajc$tjp_0;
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
		ajc$preClinit();
	}
	
	@SuppressWarnings("unchecked")
	@RequestMapping(value="/reporting")
	public ModelAndView getReportingTable(@RequestParam(value="projectId", required = false) Long projectId, 
			HttpServletRequest request, HttpServletResponse response, HttpSession session)
			throws IOException, RMsisException{
		
		Long userId = this.security.getUserId();
		Long organizationId = (Long)session.getAttribute("organizationId");
		
		Map result = new HashMap();
		result.put("hasError", false);
		
		try {
			if (projectId == null || 0 >= projectId) {
			} else {
				Project project = (Project) this.projectManager.get(projectId);
				if(project.getIsEnabled()==null || !project.getIsEnabled()){
					throw new RMsisException(133, project.getName());
				}
				
				if (this.security.hasPermission(projectId, "VIEW_REPORTING") == false) {
					throw new AccessDeniedException("Access denied... ");
				}
	
				Util.updateLastUrl(this.userPreferenceManager, userId, request);
			}
			
			Util.addFiltersAndTableColumnSettings(projectId, new String [] {DT.REPORTING_TABLE}, null, result, this.filterManager, null,
					null, null, null, this.security, false);

			result.put("baselineList", this.baselineManager.getBaselinesByProjectId(projectId));
			result.put("categoryList", this.categoryManager.getCategoryListByProjectId(projectId));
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
	
			List<Reporting> reports = this.reportingManager.getByProjectId(projectId, userId);
			result.put("reportList", reports);
			
			List<Reporting> private_reports = new ArrayList<Reporting>();
			List<Reporting> public_reports = new ArrayList<Reporting>();
			
			if(reports != null && !reports.isEmpty()) {
				// separate private and public reports
				for(Reporting report: reports) {
					if(report.getIsPrivate() == true) private_reports.add(report);
					else public_reports.add(report);
				}
			}
			
			result.put("privateReports", private_reports);
			result.put("publicReports", public_reports);
			
			result.put("reportList", this.reportingManager.getByProjectId(projectId));

			/** Requirement Nodes Array **/
			result.put("requirementTypeList", ReportingNodes.getRequirementTypeList());
			
			result.put("projectId", projectId);

			List<String> tableNames = new ArrayList<String>();
			tableNames.add(DT.REPORTING_TABLE);
			
			result.put("filterList", Util.getDomainHashMap((Collection) this.filterManager.getFilters(projectId, tableNames)));
			
			List<CustomField> rCustomFields = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT");
			List<CustomField> tcCustomFields = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE");
			
			
			Map<Long, String> fieldTypeHash = this.fieldTypeManager.getIdNameHash();
			Map fieldIdOptionsHash = this.fieldOptionManager.getFieldIdOptionsHash();
			
			
			List requirementCustomFieldOption = new ArrayList();
			List testCaseCustomFieldOption = new ArrayList();
			List requirementJiraDataField = new ArrayList();
			List testCaseJiraDataField = new ArrayList();
			
			if(rCustomFields != null) {
				for(int i=rCustomFields.size(); i>0; i--) {
					CustomField cf = rCustomFields.get(i-1);
					Map m = new HashMap();
					m.put("id", cf.getId());
					m.put("name", cf.getName());
					m.put("options", fieldIdOptionsHash.get(cf.getId()));
					
					String fType = fieldTypeHash.get(cf.getFieldTypeId());
					 
					if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(fType)) {
						m.put("type", 0);
						requirementCustomFieldOption.add(m);
					}else if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(fType) || 
							SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(fType)) {
						m.put("type", 1);
						requirementCustomFieldOption.add(m);
					}else if(SimpleConstants.JIRA_SPECIAL_FIELD.equals(fType)) {
						requirementJiraDataField.add(m);
					}
				}
			}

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
			result.put("rCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(rCustomFields)));
			result.put("tcCustomFieldList", mapper.writeValueAsString(Util.getDomainHashMap(tcCustomFields)));

			/** ------ Permissions related report manage ----- **/
			result.put("p_manageAll", this.security.hasPermission(projectId, "MANAGE_ALL_REPORTING"));
			
			
		}catch(AccessDeniedException e) {
			Util.sendToRequirementsPage(projectId,this.projectManager, request, response);
			return null;
		}catch (Exception e) {
			Util.handleException(e, result, this.log);
		}
		
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, this.projectManager));
		result.put("isRTEAllowEquations", this.configManager.isRTEAllowEquations());
		
		return new ModelAndView("reportingTable").addAllObjects(result);
	}
	
	
	private void saveReportingFilter(Long projectId, Long reportId, Integer maxResults) throws Exception {
		@SuppressWarnings("rawtypes")
		Map filter = new java.util.HashMap(); 
		
		filter.put("maxResults", maxResults);
		filter.put("reportId", reportId);
		
		this.filterManager.saveFilter(projectId, DT.REPORTING_TABLE, filter);
	}
	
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
	
	@RequestMapping(value="apis/getReportContent")
	@SingleExec
	public ModelAndView getReportContent(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId,
			@RequestParam(value = "results", required = false)Integer maxResults,
			HttpSession session) throws RMsisException, IOException, ParseException{
		
		// the body runs through the SyncAspect around advice
		JoinPoint.StaticPart part = ajc$tjp_1;
		Object[] args = new Object[] {projectId, reportId, maxResults, session};
		JoinPoint point = Factory.makeJP(part, this, this, args);
		return (ModelAndView) getReportContent_aroundBody3$advice(this, projectId, reportId, maxResults, session, point,
				SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	@SingleExec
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
		
		if (manage_self != true && manage_all != true) {
			throw new RMsisException(31, null);
		}
		
		if (is_private == null || 1 == is_private) {
			isPrivate = true;
		} else if (0 == is_private) {
			isPrivate = false;
		} else {
			throw new RMsisException(32, "isPrivate");
		}
		
		if (0 == operation) {
			
			report = this.reportingManager.update(projectId, userId, reportId, name, domain, columns, filters, sorts, isPrivate, manage_all);
			
		} else if (1== operation) {
			
			report = this.reportingManager.create(projectId, userId, name, domain, columns, filters, sorts, isPrivate, manage_all);
		} else {
			throw new RMsisException("Invalid operation", null);
		}
		
		result.put("hasErrors", false);
		result.put("report", this.reportToArray(report));
		return new ModelAndView().addObject("result", result);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping("apis/removeReport")
	public ModelAndView removeReport(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId) throws IOException, RMsisException, ParseException {
		
		Map result = new HashMap();
		Long userId = this.security.getUserId();
		
		Boolean manage_self = this.security.hasPermission(projectId, "MANAGE_SELF_REPORTING");
		Boolean manage_all = this.security.hasPermission(projectId, "MANAGE_ALL_REPORTING");
		
		if (manage_self != true && manage_all != true) {
			throw new RMsisException(31, null);
		}
		
		this.reportingManager.removeById(reportId, userId, manage_all);
		
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping("apis/getReportDetail")
	public ModelAndView getReportDetail(@RequestParam(value = "projectId", required = true)Long projectId, 
			@RequestParam(value = "reportId", required = false)Long reportId) throws IOException, RMsisException, ParseException {
		Map result = new HashMap();
		
		Boolean view = this.security.hasPermission(projectId, "VIEW_REPORTING");
		if (view == true) {
			Reporting r = this.reportingManager.getById(reportId);
			
			result.put("report", this.reportToArray(r));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}else {
			throw new RMsisException(31, null);
		}
	}
	
}
