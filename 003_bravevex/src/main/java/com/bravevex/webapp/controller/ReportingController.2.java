package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.util.RequestUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private SecurityHelper security;

	@Autowired
	private UserPreferenceManager userPreferenceManager;

	@Autowired
	private BaselineManager baselineManager;

	@Autowired
	private RequirementManager requirementManager;

	@Autowired
	private ProjectReleaseManager releaseManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TestCaseManager testCaseManager;

	@Autowired
	private FilterManager filterManager;

	@Autowired
	private TestCaseStatusManager testCaseStatusManager;

	@Autowired
	private TestCycleManager testCycleManager;

	@Autowired
	private ConfigManager configManager;

	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	@Autowired
	private ChangeGroupManager changeGroupManager;

	@Autowired
	private EntityTypeManager entityTypeManager;

	// Join point descriptors for the @SingleExec methods woven by SyncAspect
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_11;

	@RequestMapping("/specificReports")
	public ModelAndView specificReport(@RequestParam(value="projectId", required=false)Long projectId,
			HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = (Project)projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(133, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")){
					throw new RMsisException(31, null);
				}
							
				Util.updateLastUrl(userPreferenceManager, userId, request);
				
				if(request.getParameter("report") != null) {
					userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.NO_REPORT);
				} else {
					Integer lastReport = Util.getInteger(userPreferenceManager.getValue(userId, "LAST_SPECIFIC_REPORT_ID"));
					if(lastReport != null) {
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
			Util.handleException(e, result, log);
		}
		
		result.put("projectList", Util.getProjectList(organizationId, userId, null, true, projectManager));		
    	return new ModelAndView("specificReport").addAllObjects(result);
	}
	
	@RequestMapping("/testRunRegressionReport")
	public ModelAndView testRunRegressionReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = (Project)projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(133, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					throw new AccessDeniedException("Access denied...");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.TEST_RUN_REGRESSION_REPORT);
				result.put("reportName", "testrun-regression");
				
				result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
				result.put("releaseList", Util.getDomainHashMap((Collection) releaseManager.getReleaseListByProjectId(projectId, false, null)));

				ObjectMapper mapper = new ObjectMapper();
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
	
	@RequestMapping("/trackingReport")
	public ModelAndView trackingReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = (Project)projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(133, project.getName());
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
	
	@RequestMapping("getTrackingReport")
	public ModelAndView getTrackingReport(@RequestParam(value="projectId", required=false) Long projectId, 
			@RequestParam(value="startIndex", required = false)Integer startIndex, 
			@RequestParam(value="results", required = false) Integer maxResults, 
			@RequestParam(value="domain", required = false) String domain, @RequestParam(value="fields", required = false) List<String> fields, 
			@RequestParam(value="sdate", required = false) String sdate, @RequestParam(value="edate", required = false) String edate,
			@RequestParam(value="isDeleted", required=false) Boolean isDeleted, HttpServletRequest request) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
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
			if(Boolean.TRUE.equals(isDeleted)) filters.put("isDeleted", true);
			
			result.put("totalRecords", changeGroupManager.getChangeGroupsCount(projectId, filters));
			
			List<ChangeGroup> changeGroups = changeGroupManager.getChangeGroups(projectId, filters);
			List<Long> entityIds = new ArrayList<Long>();
			for (ChangeGroup changeGroup : changeGroups) {
				entityIds.add(changeGroup.getEntityId());
			}			
			Map<Long, Map<String, Object>> keyVersionMaps = new HashMap<Long, Map<String,Object>>();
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
			if(!keyVersionMaps.isEmpty() && !activities.isEmpty()) {
				
				for (Map activity : (List<Map>) activities) {
					Map<String, Object> data = new HashMap<String, Object>();
					Long id = Util.getLong(activity.get("entityId"));
					data.put("sort", Util.getLong(activity.get("id")));
					data.put("id", id);
					data.putAll(keyVersionMaps.get(id));
					data.put("username", activity.get("username"));
					data.put("date", activity.get("createdAt"));
					data.put("items", activity.get("items"));
					dataList.add(data);
				}
			}
			
			// newest activity first
			Collections.sort(dataList, new Comparator<Map<String,Object>>() {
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

	@SingleExec
	public List<Map> getRegressionData(List<Long> testRunIds) throws RMsisException {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, testRunIds);
		return (List) getRegressionData_aroundBody9$advice(this, testRunIds, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	@SingleExec
	@RequestMapping("/getTestRunRegressionReportData")
	public ModelAndView getTestRunRegressionReportData(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testRunIds", required = false) List<Long> testRunIds) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, projectId, testRunIds);
		return (ModelAndView) getTestRunRegressionReportData_aroundBody13$advice(this, projectId, testRunIds, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	@SingleExec
	@RequestMapping("/exportTestRunRegressionReportData")
	public ModelAndView exportTestRunRegressionReportData(@RequestParam(value = "projectId", required = false) Long projectId, @RequestParam(value = "testRunIds", required = false) List<Long> testRunIds, @RequestParam(value = "format", required = false) String format, HttpServletResponse response) throws Exception {
		Object[] args = new Object[] { projectId, testRunIds, format, response };
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, args);
		return (ModelAndView) exportTestRunRegressionReportData_aroundBody17$advice(this, projectId, testRunIds, format, response, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
	@RequestMapping("/baselineDifference")
	public ModelAndView specificReport(@RequestParam(value="projectId", required=false)Long projectId, HttpServletRequest request, HttpSession session) throws RMsisException {
		
		Map<String, 	Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = (Project)projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(133, project.getName());
				}
				
				if(!security.hasPermission(projectId, "VIEW_REPORTING")) {
					throw new AccessDeniedException("Access denied... ");
				}
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				
				userPreferenceManager.updateIfNotExists(userId, "LAST_SPECIFIC_REPORT_ID", SimpleConstants.BASELINE_DIFF_REPORT);
				result.put("reportName", "baseline-difference");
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
	
	@RequestMapping("/requirementDiffReport")
	public ModelAndView requirementDiffReport(@RequestParam(value="projectId", required=false) Long projectId, HttpServletRequest request, HttpSession session) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long organizationId = (Long) session.getAttribute("organizationId");
		
		try {
			if(projectId != null && projectId > 0) {
				Project project = (Project)projectManager.get(projectId);
				if(project.getIsEnabled() == null || project.getIsEnabled() == false){
					throw new RMsisException(133, project.getName());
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
	
	@SingleExec
	@RequestMapping("/getRequiermentDiff")
	public ModelAndView getRequiermentDiff(@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="one", required=false)String requirementOne, 
			@RequestParam(value="two", required=false)String requirementTwo,
			HttpSession session) throws RMsisException {
		Object[] args = new Object[] { projectId, requirementOne, requirementTwo, session };
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this, args);
		return (ModelAndView) getRequiermentDiff_aroundBody19$advice(this, projectId, requirementOne, requirementTwo, session, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
	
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
	
	@SingleExec
	@RequestMapping("/getBaselineDiff")
	public ModelAndView getBaselineDiff(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="first-bl", required=false)Long firstBaselineId, @RequestParam(value="second-bl", required=false) Long secondBaselineId, @RequestParam(value="onlyChangedFields", required=false) Boolean onlyChangedFields, HttpSession session) throws Exception {
		Object[] args = new Object[] { projectId, firstBaselineId, secondBaselineId, onlyChangedFields, session };
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this, args);
		return (ModelAndView) getBaselineDiff_aroundBody23$advice(this, projectId, firstBaselineId, secondBaselineId, onlyChangedFields, session, point, SyncAspect.aspectOf(), (ProceedingJoinPoint) point);
	}
}
