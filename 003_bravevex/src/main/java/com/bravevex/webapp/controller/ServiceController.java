package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.FullParentChildConverter;
import com.bravevex.rmsis.hierarchy.window.WindowProcessor;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.AttachmentManager;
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
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {
	
	protected final Log log = LogFactory.getLog(getClass());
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
	private CommentDao commentDao;
	@Autowired
	private CategoryManager categoryManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private UserPreferenceManager userPreferenceManager;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private ProjectUserManager projectUserManager;
	@Autowired
	private ProjectUserRoleManager projectUserRoleManager;
	@Autowired
	private RoleManager roleManager;
	@Autowired
	private BaselineManager baselineManager;
	@Autowired
	private ChangeGroupManager changeGroupManager;
	@Autowired
	private EntityTypeManager entityTypeManager;
	@Autowired
	private FilterManager filterManager;
	@Autowired
	private NamedFilterManager namedFilterManager;
	@Autowired
	private TableColumnDisplayManager tableColumnDisplayManager;
	@Autowired
	private SecurityHelper security;
	@Autowired
	private ServletContext servletContext;
	@Autowired
	private Util util;
	@Autowired
	private EntityLinkDao entityLinkDao;
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private WorkflowTransitionManager workflowTransitionManager;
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
	private RequirementUserVoteManager requirementUserVoteManager;
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	@Autowired
	private TableColumnDisplayManager tcdManager;
	@Autowired
	private FullParentChildConverter fullParentChildConverter;
	@Autowired
	private ExportParentChildConverter exportParentChildConverter;
	@Autowired
	private AttachmentManager attachmentManager;
	
	// AspectJ join point metadata
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	
	static {
		ajc$preClinit();
	}
	
	@RequestMapping(value = "/getRequirement")
	public ModelAndView getRequirement(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long reqId, HttpServletRequest request) throws RMsisException {
		
		Map result = new HashMap();
		
		Long userId = security.getUserId();
		
		Requirement req = requirementManager.getByRequirementId(reqId, true);
		
		Long orgId = (Long)request.getAttribute("organizationId");
		
		if(Util.canViewRequirement(req, userId, security)) {
			result.put("hasErrors", false);
			
			if(req.getIsPlanned()) {
				//fill information
				result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, userId));
				
				Collection parents = requirementManager.getParents(projectId, reqId);
				result.put("updateEffort", Util.getEffortMap(parents));
				//list of external requirement sources
				result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));
			} else {
				result.put("requirement", requirementManager.getUnplannedRequirementHashMap(orgId, req, userId));

				//list of external requirement sources
				result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));
			}
					
		} else {
			throw new RMsisException(92, "view this requirement");
		}
		
		return new ModelAndView().addObject("result", result);

	}
	
	@RequestMapping(value = "/getRequirementActivity")
	public ModelAndView getRequirementActivity(
			@RequestParam("projectId") Long projectId,
			@RequestParam("requirementId") Long reqId) throws RMsisException {
		
		Map result = new HashMap();

		Requirement req = requirementManager.get(reqId);

		Long userId = security.getUserId();
		if(!Util.canViewRequirement(req, userId, security)) {
			throw new RMsisException(92, "view this requirement");
		}
		
		List cgs = changeGroupManager.getChangeGroupsByEntityId(projectId, req.getId(), "REQUIREMENT");
		result.put("activity", Util.getReadableActivityStream(cgs, userManager, entityTypeManager, configManager, configManager.getTimeTracking()));
		
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value = "/getPlannedRequirementListByProjectId")
	public ModelAndView getPlannedRequirementListByProjectId(
			HttpServletRequest request,
			@RequestParam("projectId") Long projectId, 
			@RequestParam(value="baselineId", required=false) Long baselineId,
			@RequestParam(value="baselineTypes", required=false) List<Integer> baselineTypes,
			@RequestParam(value="categoryIds", required=false)List<Long> categoryIds, 
			@RequestParam(value="priorityIds", required=false)List<Long> priorityIds,
			@RequestParam(value="criticalityIds", required=false)List<Long> criticalityIds,
			@RequestParam(value="feasibilityIds", required=false)List<Long> feasibilityIds,
			@RequestParam(value="statusIds", required=false)List<Long> statusIds,
			@RequestParam(value="releaseIds", required=false)List<Long> releaseIds,
			@RequestParam(value="assigneeIds", required=false)List<Long> assigneeIds,
			@RequestParam(value="technicalRiskIds", required=false)List<Long> technicalRiskIds,
			@RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds, 
			@RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds, 
			@RequestParam(value="ownerIds", required=false)List<Long> ownerIds,
			@RequestParam(value="search", required=false) String search,
			@RequestParam(value="offset", required=true) Integer offset,
			@RequestParam(value="rowPerPage", required=true) Integer rowPerPage,
			@RequestParam(value="isAllExpanded", required=false) Boolean isAllExpanded,
			@RequestParam(value="expanded", required=false) Set<Long> expanded,
			@RequestParam(value="collapsed", required=false) Set<Long> collapsed,
			@RequestParam(value="pageWithId", required=false) Long pageWithId,
			HttpSession session) throws Exception {
		
		Map result = new HashMap();
		
		if(!security.hasPermission(projectId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT) && !security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT)) {
			throw new RMsisException(92, "view planned requirements.");
		}
		
		Map filter = new HashMap();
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
		filter.put("search", search);
		filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
		
		filterManager.saveFilter(projectId, DT.PLANNED_TABLE, filter);
		
		Long userId = security.getUserId();
		Long orgId = (Long)session.getAttribute("organizationId");
		Project project = projectManager.get(projectId);
				
		WindowProcessor windowProcessor = requirementManager.getWindowProcessor(project, filter, offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);

		Map permissions = new HashMap();
		permissions.put("create", security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT"));
		permissions.put("createIssue", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));
		result.put("permissions", permissions);
		
		result.put("requirementList", fullParentChildConverter.getData(windowProcessor.getPageData(), orgId, project, userId));
		result.put("totalRecords", windowProcessor.getCount());
		result.put("startIndex", windowProcessor.getOffset());

		result.put("categoryList", Util.getDomainHashMap(categoryManager.getCategoryListByProjectId(projectId)));
		
		ArrayList releases = new ArrayList();
		releases.add(Util.getBlankRelease());
		releases.addAll(Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));
		
		result.put("releaseList", releases);
		result.put("fieldIdOptionsHash", fieldOptionManager.getFieldIdOptionsHash());
		Long wfId = Util.getLong(configManager.getValueByName(SimpleConstants.WORKFLOW_ID));
		result.put("transitionsMap", workflowTransitionManager.getWorkflowTransitionMap(wfId, true).getMap());
		result.put("isExportedJiraArtifactsInMultipleProjects", configManager.isExportedJiraArtifactsInMultipleProjects());
		result.put("showContainerWarning", userPreferenceManager.showContainerWarning());
		
		return new ModelAndView().addObject("result", result);
	}
	
	private List<Requirement> getUnPlannedRequirementsByProject(HttpServletRequest request, Project project, List<Long> categoryIds, List<Long> ownerIds, List<Long> statusIds, List<Long> externalSourceIds, List<Long> internalSourceIds,String searchText, Map<Long, List<String>> customFieldFilter, Integer startIndex, Integer maxResults, Map result, List<Long> priorityIds, List<Long> criticalityIds, List<Long> feasibilityIds, List<Long> technicalRiskIds) throws Exception {
		
		Map filter = new HashMap();
		filter.put("categoryIds", categoryIds);
		filter.put("ownerIds", ownerIds);
		filter.put("statusIds", statusIds);
		filter.put("externalSourceIds", externalSourceIds);
		filter.put("internalSourceIds", internalSourceIds);
		filter.put("search", searchText);
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		filter.put("customFieldFilter", customFieldFilter);
		filter.put("priorityIds", priorityIds);
		filter.put("criticalityIds", criticalityIds);
		filter.put("feasibilityIds", feasibilityIds);
		filter.put("technicalRiskIds", technicalRiskIds);
		
		result.put("totalRecords", requirementManager.getUnPlannedRequirementsCountByProject(project, filter));
		Util.addSortingOptions(request, filter);
		
		filterManager.saveFilter(project.getId(), DT.UNPLANNED_TABLE, filter);
		
		return requirementManager.getUnPlannedRequirementListByProject(project, filter, true);
	}
	
	@RequestMapping(value = "/getUnPlannedRequirementListByProjectId")
	public ModelAndView getUnPlannedRequirementListByProjectId(HttpServletRequest request,
			HttpSession session, 
			@RequestParam("projectId") Long projectId, 
			@RequestParam(value="ordered", required=false) Boolean ordered,
			@RequestParam(value="startIndex", required=false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults,
			@RequestParam(value="categoryIds", required=false)List<Long> categoryIds, 
			@RequestParam(value="ownerIds", required=false)List<Long> ownerIds,
			@RequestParam(value="statusIds", required=false)List<Long> statusIds,
			@RequestParam(value="priorityIds", required=false)List<Long> priorityIds,
			@RequestParam(value="criticalityIds", required=false)List<Long> criticalityIds,
			@RequestParam(value="feasibilityIds", required=false)List<Long> feasibilityIds,
			@RequestParam(value="technicalRiskIds", required=false)List<Long> technicalRiskIds,
			@RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds, 
			@RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds, 
			@RequestParam(value="search", required=false) String search) throws Exception {
		
		Map result = new HashMap();
		
		Long userId = security.getUserId();
		
		if(security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") || security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
		
			Project project = projectManager.get(projectId);
			Long orgId = (Long)session.getAttribute("organizationId");
			Map customFieldFilter = Util.getCustomFieldFilter(request);
			List requirementList = getUnPlannedRequirementsByProject(request, project, categoryIds, ownerIds, statusIds, externalSourceIds, internalSourceIds, search, customFieldFilter, startIndex, maxResults, result, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds);

			Map permissions = new HashMap();
			permissions.put("create", security.hasPermission(projectId, "CREATE_UNPLANNED_REQUIREMENT"));
			result.put("requirementList", requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirementList, false));
			result.put("categoryList", Util.getDomainHashMap(categoryManager.getCategoryListByProjectId(projectId)));
			result.put("permissions", permissions);
			
			Long wfId = Util.getLong(configManager.getValueByName(SimpleConstants.WORKFLOW_ID));
			result.put("transitionsMap", workflowTransitionManager.getWorkflowTransitionMap(wfId, false).getMap());
			result.put("hasErrors", false);
		} else {
			throw new RMsisException(31, null);
		}
		
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value = "/updateRequirementAttribute")
	public ModelAndView updateRequirementAttribute(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long reqId, @RequestParam(value="text", required=false) String text, @RequestParam(value="description", required=false) String description, @RequestParam(value="technicalRiskId", required=false) Long technicalRiskId, @RequestParam(value="priorityId", required=false) Long priorityId, @RequestParam(value="criticalityId", required=false) Long criticalityId, @RequestParam(value="feasibilityId", required=false) Long feasibilityId, @RequestParam(value="requirementStatusId", required=false) Long requirementStatusId, @RequestParam(value="projectReleaseId", required=false) Long projectReleaseId, @RequestParam(value="forceSameRelease", required=false) Boolean forceSameRelease, @RequestParam(value="prevRequirementId", required=false) Long prevRequirementId, @RequestParam(value="isPlanned", required=false) Boolean isPlanned, @RequestParam(value="level", required=false) Integer level, @RequestParam(value="assigneeId", required=false) Long assigneeId, HttpServletRequest request) throws RMsisException{
		
		Map result = new HashMap();
		if(forceSameRelease == null) {
			forceSameRelease = false;
		}
		
		try {
			Requirement req = null;
			// an id of 0 means the requirement does not exist yet
			if(0l == reqId) {
				req = requirementManager.createRequirement(projectId, text, null, prevRequirementId, isPlanned, level);
			} else {
				req = requirementManager.updateRequirementAttributeIfNotNull(reqId, text, description, technicalRiskId, priorityId, criticalityId, feasibilityId, requirementStatusId, projectReleaseId, forceSameRelease, assigneeId, result);
			}

			Long userId = security.getUserId();
			Long orgId = (Long)request.getAttribute("organizationId");
			
			result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, userId));
			result.put("hasErrors", false);
		} catch(RMsisException re) {
			if(re.getErrorCode() == 110) {
				boolean isColumnVisible = tableColumnDisplayManager.isColumnVisible(projectId, DT.PLANNED_TABLE, "REQ_ASSIGNEE");
				if(!isColumnVisible) {
					throw new RMsisException(re.getMessage() + "\n\nTo assign this requirement, first make the column \"Assignee\" visible by clicking on settings icon near the help icon.");
				}
			}
			throw re;
		}

		return new ModelAndView().addObject("result", result);
	}	
	
	@RequestMapping(value = "/createRequirement")
	public ModelAndView createRequirement(@RequestParam("projectId") Long projectId, @RequestParam(value="text", required=false) String text, @RequestParam(value="prevRequirementId", required=false) Long prevRequirementId, @RequestParam(value="isPlanned", required=false) Boolean isPlanned, @RequestParam(value="level", required=false) Integer level, HttpServletRequest request) throws RMsisException{
		
		Map result = new HashMap();
		Requirement req = requirementManager.createRequirement(projectId, text, null, prevRequirementId, isPlanned, level);

		Long userId = security.getUserId();
		Long orgId = (Long)request.getAttribute("organizationId");
		
		result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, userId));
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value = "/pasteRequirements")
	public ModelAndView pasteRequirement(@RequestParam("projectId") Long projectId, @RequestParam("requirementIds") List<Long> requirementIds, @RequestParam(value="text", required=false) String text, @RequestParam(value="prevRequirementId", required=false) Long prevRequirementId, @RequestParam(value="level", required=false) Integer level) throws Exception{
	
		Project project = projectManager.get(projectId);
		Map result = requirementManager.pasteRequirements(project, requirementIds, prevRequirementId, level);
		result.put("hasErrors", false);

		return new ModelAndView().addObject("result", result);
	}	
	
	@RequestMapping(value = "/createVersions")
	public ModelAndView createVersions(@RequestParam("projectId") Long projectId, @RequestParam("requirementIds") List<Long> requirementIds, @RequestParam("operation") String operation, @RequestParam(value="confirmForLeaf", required=false) Boolean confirmForLeaf, @RequestParam(value="copyDependency", required=false) Boolean copyDependency, @RequestParam(value="copyDependents", required=false) Boolean copyDependents, @RequestParam(value="copyTestCases", required=false) Boolean copyTestCases, @RequestParam(value="copyArtifacts", required=false) Boolean copyArtifacts, @RequestParam(value="copySources", required=false) Boolean copySources, @RequestParam(value="copyComments", required=false) Boolean copyComments, @RequestParam(value="removeLinks", required=false) Boolean removeLinks) throws RMsisException {
		Map result = new HashMap();

		if(operation == null) {
			throw new RMsisException(91, null);
		}
		
		if(operation.equals("version") || operation.equals("branch") || operation.equals("copy")) {
			requirementManager.createVersions(projectId, requirementIds, operation, confirmForLeaf, result, copyDependency, copyDependents, copyTestCases, copyArtifacts, copySources, copyComments, removeLinks);
		} else {
			throw new RMsisException(20, operation);
		}
		
		result.put("hasErrors", false);
		result.put("removeLinks", removeLinks);
		return new ModelAndView().addObject("result", result);
	}
}
