/*
 * Serves HTTP endpoints that read and edit dependency links between requirements, and each puts
 * its output in a single "result" map wrapped in a ModelAndView. The two grid endpoints check
 * permissions on the requirement's own project and on the requested project, and they reject
 * unplanned requirements. They then build a filter map from the request and ask RequirementManager
 * for a WindowProcessor that pages the project's requirement hierarchy. That page goes through
 * DependencyParentChildConverter, with lookup lists and column settings added by
 * attachExtraConfParams unless the caller opts out. The four add/remove endpoints hand the change
 * and the result map to RequirementManager, then add the refreshed requirement for the
 * organization taken from the request attribute "organizationId".
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hierarchy.converter.DependencyParentChildConverter;
import com.bravevex.rmsis.hierarchy.window.WindowProcessor;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DependencyController extends DefaultController {
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	TechnicalRiskManager technicalRiskManager;
	
	@Autowired 
	private ProjectManager        projectManager;
	
	@Autowired 
	private RequirementManager requirementManager;
	
	@Autowired
	private OperationManager operationManager;
	
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private PriorityManager priorityManager;
	
	@Autowired
	private CriticalityManager criticalityManager;
	
	@Autowired
	private FeasibilityManager feasibilityManager;
	
	@Autowired
	private RequirementStatusManager requirementStatusManager;
	
	@Autowired
	private ProjectReleaseManager releaseManager;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;
	
	@Autowired
	private TableColumnDisplayManager tcdManager;
	
	/**
	 * Turns a WindowProcessor's page data into the "requirementList" rows returned by both grid
	 * endpoints.
	 */
	@Autowired
	private DependencyParentChildConverter dependencyParentChildConverter;

	/**
	 * Returns the requirements this one depends on and its baseline status map. Access is checked
	 * against two projects that may differ: the requirement's own project and the projectId passed
	 * in.
	 */
	@RequestMapping("/getDependencyByRequirementId")
	public ModelAndView getDependencyByRequirementId(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long reqId) throws Exception{
		Map<String, Object> result = new HashMap<String, Object>();
		
		Requirement req = requirementManager.get(reqId);
		// Passes when the user has VIEW_TRACEABILITY or MANAGE_TRACEABILITY on the requirement's
		// project, and also VIEW_OTHERS_PLANNED_REQUIREMENT on projectId. Missing either side
		// denies access. The checks go through SecurityHelper with permission names as strings,
		// not OperationManager with Permission constants.
		if(!(security.hasPermission(req.getProjectId(), "VIEW_TRACEABILITY") || security.hasPermission(req.getProjectId(), "MANAGE_TRACEABILITY"))
				|| !security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}

		// A null planned flag is treated the same as false, so the request is refused.
		if (req.getIsPlanned() == null || !req.getIsPlanned()) {
			throw new RMsisException(ET.REQ_NOT_PLANNED, null);
		}  
		
		result.put("baselineStatusMap", Util.getBaselineStatusMap(req));
		// Keys the direct dependencies of reqId into a link map for the client.
		result.put("dependsOn", Util.getRequirementsLinkHashMap(requirementManager.getDependencies(reqId)));
		result.put("hasErrors", false);

		return new ModelAndView().addObject("result",result);
	}
	
	/**
	 * Feeds the grid used to pick dependencies for a requirement. "conf" carries the result of the
	 * dependency check for this requirement, and the rows are a filtered, paged and expandable
	 * view of projectId's hierarchy. offset and rowPerPage are required, so Spring rejects a
	 * request that omits them before this body runs.
	 */
	@RequestMapping("/getDependencyConfByRequirementId")
	public ModelAndView getDependencyConfByRequirementId(
			@RequestParam("projectId") Long projectId, 
			@RequestParam("requirementId") Long reqId, 
			@RequestParam(value="search", required=false) String search,
			@RequestParam(value="baselineId", required=false) Long baselineId,
			@RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
			@RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
			@RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
			@RequestParam(value="statusIds", required=false) List<Long> statusIds,
			@RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
			@RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
			@RequestParam(value="sendExtraConf", required=false) Boolean sendExtraConf,
			@RequestParam(value="offset", required=true) Integer offset,
			@RequestParam(value="rowPerPage", required=true) Integer rowPerPage,
			@RequestParam(value="isAllExpanded", required=false) Boolean isAllExpanded,
			@RequestParam(value="expanded", required=false) Set<Long> expanded,
			@RequestParam(value="collapsed", required=false) Set<Long> collapsed,
			@RequestParam(value="pageWithId", required=false) Long pageWithId,
			HttpServletRequest request) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		// Only projectId is range-checked here. A zero or negative id fails with INVALID_ENTITY
		// before any lookup.
		if(projectId == null || projectId <= 0) throw new RMsisException(ET.INVALID_ENTITY, "project id");
		Long userId = security.getUserId();
		Requirement requirement = requirementManager.get(reqId);
		// Both conditions must hold: VIEW_TRACEABILITY on the requirement's project and
		// VIEW_OTHERS_PLANNED_REQUIREMENT on projectId. Unlike getDependencyByRequirementId,
		// MANAGE_TRACEABILITY alone does not grant access.
		if(!(operationManager.hasPermission(requirement.getProjectId(), userId, Permission.VIEW_TRACEABILITY) 
				&& operationManager.hasPermission(projectId, userId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT))){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}

		Project project = projectManager.get(projectId);
		if (requirement.getIsPlanned()) {
			result.put("conf", requirementManager.getRequirementDependencyCheck(requirement.getId(), null));
			
			Map<String, Object> filter = getFilterMap(search, baselineId, priorityIds, criticalityIds, feasibilityIds,
					statusIds, technicalRiskIds, releaseIds, request);
			WindowProcessor windowProcessor;
			// Filtering, paging, expand/collapse state and pageWithId are all resolved inside the
			// processor. This method only reads back its page, count and offset.
			windowProcessor = requirementManager.getWindowProcessor(project, filter, offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);
			result.put("requirementList", dependencyParentChildConverter.getData(windowProcessor.getPageData()));
			result.put("totalRecords", windowProcessor.getCount());
			// startIndex comes from the processor rather than echoing the requested offset, so the
			// client gets whatever offset the processor settled on.
			result.put("startIndex", windowProcessor.getOffset());
			
			// The organization id is read from a request attribute, not from a request parameter.
			Long orgId = (Long) request.getAttribute("organizationId");
			
			// Extra lists are sent when sendExtraConf is null or true. Only an explicit false
			// skips them, so a client that already holds the lists can send sendExtraConf=false to
			// get just the rows.
			if (!Boolean.FALSE.equals(sendExtraConf)) {
				attachExtraConfParams(orgId, projectId, result);
			}
			
			result.put("permissions", getPermissions(projectId, userId));
			result.put("hasErrors",false);
		} else {
			throw new RMsisException(ET.REQ_NOT_PLANNED, null);
		}
		return new ModelAndView().addObject("result",result);
	}
	
	/**
	 * Identical to getDependencyConfByRequirementId except for "conf", which holds the dependent
	 * check instead of the dependency check. A change to one endpoint usually belongs in both.
	 */
	@RequestMapping("/getDependentConfByRequirementId")
	public ModelAndView getDependentConfByRequirementId(
			@RequestParam("projectId") Long projectId, 
			@RequestParam("requirementId") Long reqId, 
			@RequestParam(value="search", required=false) String search,
			@RequestParam(value="baselineId", required=false) Long baselineId,
			@RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
			@RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
			@RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
			@RequestParam(value="statusIds", required=false) List<Long> statusIds,
			@RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
			@RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
			@RequestParam(value="sendExtraConf", required=false) Boolean sendExtraConf,
			@RequestParam(value="offset", required=true) Integer offset,
			@RequestParam(value="rowPerPage", required=true) Integer rowPerPage,
			@RequestParam(value="isAllExpanded", required=false) Boolean isAllExpanded,
			@RequestParam(value="expanded", required=false) Set<Long> expanded,
			@RequestParam(value="collapsed", required=false) Set<Long> collapsed,
			@RequestParam(value="pageWithId", required=false) Long pageWithId,
			HttpServletRequest request) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		if(projectId == null || projectId <= 0) throw new RMsisException(ET.INVALID_ENTITY, "project id");
		Long userId = security.getUserId();
		Requirement requirement = requirementManager.get(reqId);
		if(!(operationManager.hasPermission(requirement.getProjectId(), userId, Permission.VIEW_TRACEABILITY) 
				&& operationManager.hasPermission(projectId, userId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT))){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		Project project = projectManager.get(projectId);
		if (requirement.getIsPlanned()) {
			result.put("conf", requirementManager.getRequirementDependentCheck(requirement.getId(), null));
			Map<String, Object> filter = getFilterMap(search, baselineId, priorityIds, criticalityIds, feasibilityIds,
					statusIds, technicalRiskIds, releaseIds, request);
			WindowProcessor windowProcessor;
			windowProcessor = requirementManager.getWindowProcessor(project, filter, offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);
			result.put("requirementList", dependencyParentChildConverter.getData(windowProcessor.getPageData()));
			result.put("totalRecords", windowProcessor.getCount());
			result.put("startIndex", windowProcessor.getOffset());
			
			Long orgId = (Long) request.getAttribute("organizationId");
			
			if (!Boolean.FALSE.equals(sendExtraConf)) {
				attachExtraConfParams(orgId, projectId, result);
			}
			
			result.put("permissions", getPermissions(projectId, userId));
			result.put("hasErrors",false);
		} else {
			throw new RMsisException(ET.REQ_NOT_PLANNED, null);
		}
		return new ModelAndView().addObject("result",result);
	}
	
	/**
	 * Links dependencyId as a dependency of requirementId. The result map is passed to the manager
	 * so it can add its own entries. hasErrors is put afterwards and overwrites any value the
	 * manager stored under that key.
	 */
	@RequestMapping("/addDependencyToRequirement")
	public ModelAndView addDependencyToRequirement(@RequestParam("requirementId") Long requirementId, 
			@RequestParam("dependencyId") Long dependencyId, HttpServletRequest request) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Requirement req = requirementManager.addDependencyToRequirement(requirementId, dependencyId, result);
		result.put("hasErrors", false);
		
		Long orgId = (Long) request.getAttribute("organizationId");
		
		// The updated requirement is sent back as a map built for the caller's organization and
		// user id.
		result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, security.getUserId()));
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * The reverse of addDependencyToRequirement, with the same response shape.
	 */
	@RequestMapping("/removeDependencyFromRequirement")
	public ModelAndView removeDependencyFromRequirement(@RequestParam("requirementId") Long requirementId, 
			@RequestParam("dependencyId") Long dependencyId, HttpServletRequest request) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Requirement req = requirementManager.removeDependencyFromRequirement(requirementId, dependencyId, result);
		result.put("hasErrors", false);
		
		Long orgId = (Long) request.getAttribute("organizationId");
		
		result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, security.getUserId()));
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Works like addDependencyToRequirement but in the other direction, through the manager's
	 * addDependentToRequirement with the dependentId parameter.
	 */
	@RequestMapping("/addDependentToRequirement")
	public ModelAndView addDependentToRequirement(@RequestParam("requirementId") Long requirementId, 
			@RequestParam("dependentId") Long dependentId, HttpServletRequest request) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Requirement req = requirementManager.addDependentToRequirement(requirementId, dependentId, result);
		result.put("hasErrors", false);
		
		Long orgId = (Long) request.getAttribute("organizationId");
		
		result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, security.getUserId()));
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping("/removeDependentFromRequirement")
	public ModelAndView removeDependentFromRequirement(@RequestParam("requirementId") Long requirementId, 
			@RequestParam("dependentId") Long dependentId, HttpServletRequest request) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Requirement req = requirementManager.removeDependentFromRequirement(requirementId, dependentId, result);
		result.put("hasErrors", false);
		
		Long orgId = (Long) request.getAttribute("organizationId");
		
		result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, security.getUserId()));
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * The client flag "manage_traceability" is derived from CREATE_PLANNED_REQUIREMENT on the
	 * project, not from a traceability permission.
	 */
	private HashMap<String, Boolean> getPermissions(Long projectId, Long userId) throws RMsisException {
		HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();

		permissions.put("manage_traceability",
				operationManager.hasPermission(projectId, userId, Permission.CREATE_PLANNED_REQUIREMENT));
		return permissions;
	}

	/**
	 * Fills the option lists the grid's filters need, then the column layout of the requirement
	 * dependency table. Several manager results are cast to raw Collection so that
	 * Util.getDomainHashMap accepts them.
	 */
	private void attachExtraConfParams(Long orgId, Long projectId, Map<String, Object> result) throws RMsisException {
		result.put("releaseList", Util.getDomainHashMap((Collection) releaseManager.getReleaseListByProjectId(projectId, false, null)));
		result.put("priorityList", Util.getDomainHashMap(priorityManager.getAllOptions()));
		result.put("criticalityList", Util.getDomainHashMap(criticalityManager.getAllOptions()));
		result.put("feasibilityList", Util.getDomainHashMap(feasibilityManager.getAllOptions()));
		result.put("requirementStatusList",
				Util.getDomainHashMap((Collection) requirementStatusManager.getRequirementStatusList(true)));
		result.put("technicalRiskList", Util.getDomainHashMap(technicalRiskManager.getAllOptions()));
		
		// Only custom fields enabled for REQUIREMENT in this project are sent. The same list then
		// supplies the extra table columns.
		List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
		result.put("customFieldList",Util.getDomainHashMap((Collection) customFieldList));
		
		List<Map<String, Object>> customColumns = DT.getCustomFieldColumnsMap(customFieldList);
		// Merges the stored display settings for REQ_DEPENDENCY_TABLE in this project with the
		// custom-field columns built just above.
		result.put("tableColumnDisplayConf", DT.getTableColumnDisplayConf(DT.REQ_DEPENDENCY_TABLE,
			tcdManager.<Object>get(DT.REQ_DEPENDENCY_TABLE, projectId), customColumns, null, false));
		
	}

	/**
	 * baselineId and search are added only when present. Every id list is put even when null, so
	 * consumers find those keys with a null value rather than absent. Custom-field filter values
	 * are parsed from the raw request.
	 */
	private Map<String, Object> getFilterMap(String search, Long baselineId, List<Long> priorityIds,
			List<Long> criticalityIds, List<Long> feasibilityIds, List<Long> statusIds, List<Long> technicalRiskIds,
			List<Long> releaseIds, HttpServletRequest request) {
		Map<String, Object> filter = new HashMap<String, Object>();
		if (baselineId != null)
			filter.put("baselineId", baselineId);
		if (search != null) 
			filter.put("search", search);
		filter.put("priorityIds", priorityIds);
		filter.put("criticalityIds", criticalityIds);
		filter.put("feasibilityIds", feasibilityIds);
		filter.put("statusIds", statusIds);
		filter.put("technicalRiskIds", technicalRiskIds);
		filter.put("releaseIds", releaseIds);
		filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
		return filter;
	}
	
	
}
