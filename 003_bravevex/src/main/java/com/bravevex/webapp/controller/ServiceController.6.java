package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.Synchronize;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.rmsis.util.RequestFilterUtil;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.webapp.views.MappingJacksonJsonNoCacheView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JREmptyDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {

	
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
	private UserPreferenceManager userPreferenceManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private FilterManager filterManager;
	
	@Autowired
	private NamedFilterManager namedFilterManager;
	
	@Autowired
	private TableColumnDisplayManager tableColumnDisplayManager;
	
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
	private WorkflowManager workflowManager;
	
	@Autowired
	private ProjectArtifactTypeManager projectArtifactTypeManager;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;
	
	@Autowired
	private RequirementSourceManager requirementSourceManager;

	@RequestMapping(value = {"selectNamedFilter"})
	public ModelAndView selectNamedFilter(HttpServletRequest request, @RequestParam(value = { "projectId" }, required = true) Long projectId,
			@RequestParam(value = { "tableName" }, required = true) String tableName, @RequestParam(value = { "namedFilterId" }, required = true) Long namedFilterId)
			throws Exception {
		
		Long orgId = (Long) request.getAttribute("organizationId");
		Map result = new HashMap();
		NamedFilter nf = (NamedFilter) namedFilterManager.get(namedFilterId);
		Filter f = (Filter) filterManager.get(nf.getFilterId());
		Long userId = security.getUserId();
		
		if((nf.getIsPublic()!=null && nf.getIsPublic()) || f.getUserId().equals(userId)) {
			tableColumnDisplayManager.saveCurrentColumnDisplayByFilterId(tableName, nf.getFilterId(), projectId );
		}
		else {
			throw new RMsisException(130, null);
		}
		
		List tcds = tableColumnDisplayManager.getByTableNameAndFilterId(tableName,nf.getFilterId());
		List customColumns = null;
		List removeColumns = null;
		
		if (tableName.equals(DT.PLANNED_TABLE) || tableName.equals(DT.UNPLANNED_TABLE)) {
			List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
			if (customFieldList != null) {
				customColumns = DT.getCustomFieldColumnsMap(customFieldList);
			}
			if(tableName.equals(DT.PLANNED_TABLE)) {
				removeColumns = new ArrayList<String>();
				if (configManager.isBasicWorkflow(this.workflowManager)) {
					removeColumns.add("REQ_ASSIGNEE");
				}	
			}
		} else if (tableName.equals(DT.TRACEABILITY_TABLE)) {
			List<ArtifactType> ats = projectArtifactTypeManager.getByProjectId(projectId);
			
			customColumns = new ArrayList();
			for (ArtifactType at : ats) {
				Map colMap = new HashMap();
				String colName = at.getName();
				colMap.put("columnName", colName);
				colMap.put("id", colName);
				colMap.put("label", colName);
				customColumns.add(colMap);
			}
		} else if (tableName.equals(DT.TEST_CASES_TABLE) || tableName.equals(DT.TEST_RUNS_TABLE)) {
			List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTCASE");
			if (customFieldList != null) {
				customColumns = DT.getCustomFieldColumnsMap(customFieldList);
			}
		} 

		List tcdConf = DT.getTableColumnDisplayConf(tableName, tcds, customColumns, removeColumns, configManager.isBasicWorkflow(this.workflowManager));
		
		result.put("namedFilter", nf.toArrayWithFilter());
		result.put("tableColumnDisplayConf", tcdConf);
		result.put("hasErrors", false);
		ModelAndView mv = new ModelAndView().addObject("result", result);

		return mv;
		

	}
	
	@RequestMapping(value = {"loginResponse.html"})
	public ModelAndView loginResponse(HttpServletResponse response, HttpSession session) {
		
		SavedRequest savedRequest = (SavedRequest) session.getAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY");
		if (savedRequest != null) {
			String origURL = savedRequest.getRedirectUrl();
			session.setAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY", null);
			if (origURL.contains(".json")) {
				response.setHeader("Content-Type", "application/json; charset=UTF-8");
				Map result = new HashMap();
				result.put("hasErrors", true);
				result.put("error", "Login required");
				result.put("errorcode", 1);
				ModelAndView mv = new ModelAndView();
				MappingJacksonJsonNoCacheView view = new MappingJacksonJsonNoCacheView();
				mv.setView(view);
				mv.addObject("result", result);
				
				return mv;	
			}
		}
		return new ModelAndView("login");
	}
	
	@RequestMapping(value = {"getProjectsByArtifactTypeId"})
	public ModelAndView getProjectsByArtifactTypeId(@RequestParam(value = { "artifactTypeId" }, required = true) Long artifactTypeId) throws Exception {
		
		Long userId = security.getUserId();
		Map result = new HashMap();
		List<Project> list = projectArtifactTypeManager.getProjectsByArtifactTypeIdAndUserId(artifactTypeId, userId);
		result.put("projectList", Util.getDomainHashMap(list));
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping("resetColumnOrder.html")
	public ModelAndView resetColumnOrder(@RequestParam(value = { "tableName" }, required = true) String tableName, @RequestParam(value = { "projectId" }, required = true) Long projectId) {
		
		Long userId = security.getUserId();
		if(projectId==0) {
			projectId = null;
		}
		tableColumnDisplayManager.deleteByTableNameAndUser(userId , tableName, projectId);
		String lastUrl = Util.getString(userPreferenceManager.getValue(userId,"LAST_URL"));
		
		if (lastUrl != null)
			return new ModelAndView("redirect:" + lastUrl);
		else {
			Map result = new HashMap();
			result.put("hasErrors", true);
			result.put("error", "Please click on Jira Menu bar to relogin");
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
	}
	
	private SelectProcessor getSelectProcessor(Long projectId, Set<Long> selected, Set<Long> unselected, 
				Boolean isAllSelected, Boolean isLeafOperation, HttpServletRequest request) throws Exception {
		Project project = (Project) projectManager.get(projectId);
		
		return requirementManager.getSelectProcessor(project, RequestFilterUtil.getRequirementIdsFilter(request),isAllSelected, selected, unselected, isLeafOperation);
	}
	
	@RequestMapping({"/getChildrenRequirementIds"})
	public ModelAndView getChildRequirementIds(@RequestParam(value={"projectId"}, required=true) Long projectId, @RequestParam(value={"requirementId"}, required=true) Long id, HttpServletRequest request) throws Exception { 
		Map result = new HashMap();
		Map filter =  RequestFilterUtil.getRequirementIdsFilter(request);
		Project project = (Project)projectManager.get(projectId);
		result.put("hasErrors", false);
		List ids = requirementManager.getChildrenIdsBasedOnFilter(project, filter, id);
		
		if(ids.isEmpty()) { 
			result.put("hasErrors", true);
			result.put("error", "Current view is out of sync, and there no children to this requirement, please reload your view to sync again"); 
		}
		else {
			result.put("ids", ids);
		}
		
		return new ModelAndView().addObject("result", result);
	}
	
	// Runs under the report lock of SyncAspect; fails if another report request holds it
	@Synchronize
	@RequestMapping({"exportUnPlannedRequirements"})
	public ModelAndView getUnPlannedRequirementListByProjectIdExport(HttpServletRequest request, HttpSession session, @RequestParam(value={"projectId"}, required=true) Long projectId, 
			@RequestParam(value={"offset"}, required=false) Integer startIndex, @RequestParam(value={"limit"}, required=false) Integer maxResults, 
			@RequestParam(value={"categoryId[]"}, required=false) List categoryIds, @RequestParam(value={"ownerId[]"}, required=false) List ownerIds, 
			@RequestParam(value={"statusId[]"}, required=false) List statusIds, @RequestParam(value={"priorityId[]"}, required=false) List priorityIds,
			@RequestParam(value={"criticalityId[]"}, required=false) List criticalityIds,@RequestParam(value={"feasibilityId[]"}, required=false) List feasibilityIds,
			@RequestParam(value={"technicalRiskId[]"}, required=false) List technicalRiskIds, @RequestParam(value={"externalSourceId[]"}, required=false) List externalSourceIds,
			@RequestParam(value={"internalSourceId[]"}, required=false) List internalSourceIds,
			@RequestParam(value={"search"}, required=false) String search, @RequestParam(value={"storedVarName"}, required=false) String storedVarName) throws Exception {
		Map result = new HashMap();
		if(!security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") && !security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
			throw new RMsisException(92, "view unplanned requirements");
		}
	
		Long userId = security.getUserId();
		Long orgId = (Long) session.getAttribute("organizationId");
		Project project = (Project) projectManager.get(projectId);
		String projectName = project.getName();
		String fileName = projectName.replace(' ', '-') + "-unplanned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy");
		result.put("fileName", fileName);
		result.put("project", projectName);
		if(startIndex == null) {
			startIndex = 0;
		}
		
		Map requirementStatusHash = requirementStatusManager.getIdNameHash(false);
		Map priorityHash = priorityManager.getIdNameHash();
		Map criticalityHash = criticalityManager.getIdNameHash();
		Map feasibilityHash = feasibilityManager.getIdNameHash();
		Map technicalRiskHash = technicalRiskManager.getIdNameHash();
		Map filterMap = new LinkedHashMap();
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
		Map fTypeHash = fieldTypeManager.getIdNameHash();
		Map optionHash = fieldOptionManager.getIdStringOptionHash();

		List requirements;
		if(storedVarName !=null) {
			List reqIds = ((List) session.getAttribute(storedVarName));
			
			if (reqIds == null || reqIds.isEmpty()) {
				throw new RMsisException(119, null);
			}
			
			requirements = requirementManager.getByRequirementIds(projectId, reqIds, true, false);
			result.put("totalRecords", requirements.size());
			session.removeAttribute(storedVarName);
			result.put("filterFooter", "Selected Records");
		} else {
			
			/* These filters used for display only and are not used in database query */
			if(search != null && !search.trim().equals("")){
				filterMap.put("Search Text", search);
			}
			if(categoryIds!=null && !categoryIds.isEmpty()){
				Map categoryHash = categoryManager.getIdNameHashByIds(categoryIds);
				String categoryString = Util.getValueStringByIdsAndMap(categoryIds,categoryHash);
				filterMap.put("Category", categoryString);
			}
			if(externalSourceIds!=null && !externalSourceIds.isEmpty()) {
				Map externalSourceHash = requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId);
				String externalSourcesString = Util.getValueStringByIdsAndMap(externalSourceIds, externalSourceHash);
				filterMap.put("External Sources", externalSourcesString);
			}
			if(internalSourceIds!=null && !internalSourceIds.isEmpty()) {
				Map internalSourceHash = userManager.getIdUsernameHashByIds(internalSourceIds);
				String internalSourcesString = Util.getValueStringByIdsAndMap(internalSourceIds, internalSourceHash);
				filterMap.put("Internal Sources", internalSourcesString);
			}
			if(ownerIds!=null && !ownerIds.isEmpty()){
				String userString = "";
				if (ownerIds.contains(-2L)) {
					userString = "Non RMsis User";
					if (ownerIds.size() > 1) {
						userString += ", ";
					}
				}
				Map userHash = userManager.getIdUsernameHashByIds(ownerIds);
				userString += Util.getValueStringByIdsAndMap(ownerIds,userHash);
				
				filterMap.put("Reporter", userString);
			}
			if(priorityIds!=null && !priorityIds.isEmpty()) {
				filterMap.put("Priority", Util.getValueStringByIdsAndMap(priorityIds,priorityHash));
			}
			if(criticalityIds!=null && !criticalityIds.isEmpty()) {
				filterMap.put("Criticality", Util.getValueStringByIdsAndMap(criticalityIds,criticalityHash));
			}
			if(feasibilityIds!=null && !feasibilityIds.isEmpty()) {
				filterMap.put("Feasibility", Util.getValueStringByIdsAndMap(feasibilityIds,feasibilityHash));
			}
			if(technicalRiskIds!=null && !technicalRiskIds.isEmpty()){
				filterMap.put("Technical Risk", Util.getValueStringByIdsAndMap(technicalRiskIds,technicalRiskHash));
			}
			if(statusIds!=null && !statusIds.isEmpty()){
				String statusString = Util.getValueStringByIdsAndMap(statusIds,requirementStatusHash);
				filterMap.put("Status", statusString);
			}
			Map customFieldFilter = Util.getCustomFieldFilter(request);
			
			requirements = getUnPlannedRequirementsByProject(request, project, categoryIds, ownerIds, statusIds, externalSourceIds, internalSourceIds, search, customFieldFilter, startIndex, maxResults, result, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds);
			Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);
			
			Util.addFilterFooter(result, filterMap, startIndex, requirements.size(), (Integer)result.get("totalRecords"), "requirements");
		}
		result.put("filterMap", filterMap);
		result.put("startIndex", startIndex);

		List reqsMap = requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);
		
		List reqIds = Util.getDomainIdList(requirements);
		Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
		String sizeUnit = configManager.getRequirementSizeUnit();
		TimeTracking timeTracking = configManager.getTimeTracking();
		
		int count = reqsMap.size();
		for (int i = 0; i < count; i++) {
			Map reqMap = (Map) reqsMap.get(i);
			Requirement req = (Requirement) requirements.get(i);
			reqMap.put("requirementStatus", requirementStatusHash.get(req.getRequirementStatusId()));
			reqMap.put("priority", priorityHash.get(req.getPriorityId()));
			reqMap.put("criticality", criticalityHash.get(req.getCriticalityId()));
			reqMap.put("feasibility", feasibilityHash.get(req.getFeasibilityId()));
			reqMap.put("technicalRisk", technicalRiskHash.get(req.getTechnicalRiskId()));
			reqMap.put("size", req.getSize() == null ? null :(req.getSize() + " " + sizeUnit));
			reqMap.put("estimatedEffort", req.getEffort() == null ? null : timeTracking.getEffortValue(req.getEffort().doubleValue()) + " man " + timeTracking.getRMsisEffortUnit());

			MultiValueMap fieldMap = (MultiValueMap) reqFieldMap.get(req.getId());
			Map storedCustomFieldMap = Util.getViewableCustomFieldMap(fieldMap, customFieldList, fTypeHash, optionHash, "<br/>", true, false, false, true);
			reqMap.put("customFieldMap", Util.getViewableCustomFieldMap(storedCustomFieldMap, customFieldList, ""));
			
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
		if(request.getParameter("format")!=null){
			result.put("format", request.getParameter("format"));
		} else {
			result.put("format", "pdf");
		}
		result.put("reportDatasource", new JREmptyDataSource());
		result.put("orgName", request.getAttribute("organization"));
		ModelAndView mv = new ModelAndView("unplannedRequirementsReport", result);
		
		return mv;
	}
}
