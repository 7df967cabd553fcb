package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.ET;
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
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.rmsis.model.Role;
import com.bravevex.aspects.SyncAspect;
import java.util.LinkedHashMap;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.mail.MailAuthenticationException;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.webapp.util.RequestUtil;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.util.RequestFilterUtil;
import com.bravevex.webapp.views.MappingJacksonJsonNoCacheView;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JREmptyDataSource;
import org.springframework.security.web.savedrequest.SavedRequest;
import com.bravevex.rmsis.constants.BaselineStatus;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.RequirementHierarchy;
import java.util.HashSet;
import com.bravevex.webapp.views.CsvView;

/**
 * Every handler answers under the /apis/ prefix. Handlers that only build a model rely on the view
 * resolution configured elsewhere to render the "result" map; only loginResponse sets a JSON view
 * explicitly.
 */
@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {
	
	/**
	 * Used only to report exceptions caught in feedback and getRequirementByKey, by passing it to
	 * Util.handleException; the lock advice methods log through SyncAspect.getLog instead.
	 */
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
	/**
	 * Needed only together with entityLinkDao, so Util.getEntityIdCommentsMap can build
	 * requirement-id-to-comments maps for the CSV rows.
	 */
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
	/**
	 * Supplies the current user id and answers every project permission check made in this
	 * controller, whether the permission is given as a Permission constant or as a plain string.
	 */
	@Autowired
	private SecurityHelper security;
	/**
	 * Read only by getProjectUserListByProjectId, for one init parameter that decides whether
	 * project users may be created and deleted from that screen.
	 */
	@Autowired
	private ServletContext servletContext;
	/**
	 * Instance of Util used only for sendEmail in feedback; every other Util call in this class is
	 * static.
	 */
	@Autowired
	private Util util;
	/**
	 * Paired with commentDao; both are handed to Util.getEntityIdCommentsMap and are not called
	 * directly.
	 */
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
	/**
	 * A second field of the same type as tableColumnDisplayManager; it is read only in
	 * onProjectChangeFetchInformation, while the other field serves the remaining handlers.
	 */
	@Autowired
	private TableColumnDisplayManager tcdManager;
	/**
	 * Converts the window processor's page data into the nested rows sent to the planned grid.
	 */
	@Autowired
	private FullParentChildConverter fullParentChildConverter;
	/**
	 * Converts a full window of planned requirements into a RequirementsContainer whose
	 * requirement list and custom id list are index-aligned; both export paths for planned
	 * requirements use it.
	 */
	@Autowired
	private ExportParentChildConverter exportParentChildConverter;
	@Autowired
	private AttachmentManager attachmentManager;
	
	// AspectJ join point metadata
	private static JoinPoint.StaticPart ajc$tjp_0;
	/**
	 * Indices used by the export paths: 0 unplanned report, 1 planned report, 2 execution of the
	 * public planned row mapper, 3 the call to that mapper from the planned CSV body, 4 planned
	 * CSV, 5 unplanned CSV.
	 */
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	
	static {
		// Fills all six static join point parts once, when the class loads, so they are set before
		// any export handler passes them to Factory.makeJP.
		preClinit();
	}
	
	/**
	 * Returns one requirement for the detail panel. The requirement is loaded with
	 * getByRequirementId(reqId, true) and the call is refused with an access error unless
	 * Util.canViewRequirement accepts it for the current user. Planned requirements get the full
	 * hash map plus an effort map built from their parents; unplanned ones get the unplanned map.
	 * Both branches add the project's external source list, so a successful response always has
	 * "requirement" and "externalSourceList".
	 */
	@RequestMapping(value = "/getRequirement")
	public ModelAndView getRequirement(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long reqId, HttpServletRequest request) throws RMsisException {
		
		Map result = new HashMap();
		
		// The user id is needed both for the view check and for building the user-specific
		// requirement map.
		Long userId = security.getUserId();
		
		Requirement req = requirementManager.getByRequirementId(reqId, true);
		
		// This handler reads the organization id from a request attribute, while the list handlers
		// read it from the session; both end up passed to the manager's hash-map builders.
		Long orgId = (Long)request.getAttribute("organizationId");
		
		// The view check runs before any map is built, so a refused user gets no partial data in
		// the result.
		if(Util.canViewRequirement(req, userId, security)) {
			result.put("hasErrors", false);
			
			if(req.getIsPlanned()) {
				//fill information
				result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, userId));
				
				// Parents are looked up by project and requirement id and reduced by
				// Util.getEffortMap into the "updateEffort" entry; unplanned requirements skip
				// this step and get no "updateEffort" key.
				Collection parents = requirementManager.getParents(projectId, reqId);
				result.put("updateEffort", Util.getEffortMap(parents));
				//list of external requirement sources
				result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));
			} else {
				// Unplanned requirements use a separate map builder, so the client receives
				// different fields depending on getIsPlanned.
				result.put("requirement", requirementManager.getUnplannedRequirementHashMap(orgId, req, userId));

				//list of external requirement sources
				result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));
			}
					
		} else {
			// The message text completes the access-denied error, naming the action that was
			// refused.
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view this requirement");
		}
		
		return new ModelAndView().addObject("result", result);

	}
	
	/**
	 * Returns the readable change history of one requirement. It loads the requirement with
	 * get(reqId), applies the same view check as getRequirement, fetches change groups for entity
	 * type "REQUIREMENT" keyed by the requirement's own id within the project, and turns them into
	 * display entries with users, entity types, configuration and the configured time tracking. No
	 * "hasErrors" key is set on success.
	 */
	@RequestMapping(value = "/getRequirementActivity")
	public ModelAndView getRequirementActivity(
			@RequestParam("projectId") Long projectId,
			@RequestParam("requirementId") Long reqId) throws RMsisException {
		
		Map result = new HashMap();

		// get(reqId) is used here rather than getByRequirementId, so the entity comes from the
		// manager's plain lookup.
		Requirement req = requirementManager.get(reqId);

		Long userId = security.getUserId();
		if(!Util.canViewRequirement(req, userId, security)) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view this requirement");
		}
		
		// The project id limits the change groups to this project; the string names the entity
		// type the groups were recorded for.
		List cgs = changeGroupManager.getChangeGroupsByEntityId(projectId, req.getId(), "REQUIREMENT");
		// Time tracking is passed so effort values in the history can be rendered in the
		// configured unit.
		result.put("activity", Util.getReadableActivityStream(cgs, userManager, entityTypeManager, configManager, configManager.getTimeTracking()));
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Serves one page of the planned requirement tree. Access needs either the view-others or the
	 * edit-others planned permission. All filter parameters, plus custom field filters taken from
	 * the request, go into one map that is saved as the user's current planned-table filter and
	 * then handed, with the paging and expand/collapse state, to a window processor that decides
	 * which rows fall on the page. The response also carries lookups the grid needs: categories,
	 * releases, field options, workflow transitions and two flags.
	 */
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
		
		// Either permission suffices; a user with neither is refused before the filter is saved.
		if(!security.hasPermission(projectId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT) && !security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT)) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements.");
		}
		
		// Keys here must match what filterManager and getWindowProcessor read. HashMap keeps null
		// values, so an absent parameter is stored as an explicit null entry rather than left out.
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
		// Custom field conditions come from request parameters outside the named list above, so
		// they are parsed by Util.getCustomFieldFilter and stored under one key.
		filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
		
		// The filter is saved before the page is built, so the stored filter reflects this request
		// even if building the page fails later. saveOrUpdateNamedFilter reads the id of this
		// stored filter when a user names it.
		filterManager.saveFilter(projectId, DT.PLANNED_TABLE, filter);
		
		Long userId = security.getUserId();
		// The organization id comes from the session here and is passed to the converter that
		// builds the rows.
		Long orgId = (Long)session.getAttribute("organizationId");
		Project project = projectManager.get(projectId);
				
		// offset and rowPerPage are required parameters; isAllExpanded, the expanded and collapsed
		// id sets and pageWithId are optional and passed through as given, possibly null.
		WindowProcessor windowProcessor = requirementManager.getWindowProcessor(project, filter, offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);

		// Permission flags are computed on every page load and sent along, so the client can tell
		// whether creation and issue linking are allowed.
		Map permissions = new HashMap();
		permissions.put("create", security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT"));
		permissions.put("createIssue", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));
		result.put("permissions", permissions);
		
		// Only the processor's page data is converted, so "requirementList" holds just this page's
		// rows.
		result.put("requirementList", fullParentChildConverter.getData(windowProcessor.getPageData(), orgId, project, userId));
		// totalRecords and startIndex come from the processor rather than being echoed from the
		// request, so the client pages with the values the processor settled on.
		result.put("totalRecords", windowProcessor.getCount());
		result.put("startIndex", windowProcessor.getOffset());

		result.put("categoryList", Util.getDomainHashMap(categoryManager.getCategoryListByProjectId(projectId)));
		
		// The blank release sits at index 0, ahead of the project's releases, in "releaseList".
		ArrayList releases = new ArrayList();
		releases.add(Util.getBlankRelease());
		releases.addAll(Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));
		
		result.put("releaseList", releases);
		result.put("fieldIdOptionsHash", fieldOptionManager.getFieldIdOptionsHash());
		// The workflow id is stored as a configuration string and converted with Util.getLong. The
		// planned list asks for the transition map with true and the unplanned list with false.
		Long wfId = Util.getLong(configManager.getValueByName(SimpleConstants.WORKFLOW_ID));
		result.put("transitionsMap", workflowTransitionManager.getWorkflowTransitionMap(wfId, true).getMap());
		// Configuration flag passed through for the client; this controller does not act on it.
		result.put("isExportedJiraArtifactsInMultipleProjects", configManager.isExportedJiraArtifactsInMultipleProjects());
		// Reports the user's SHOW_CONTAINER_WARNING choice, which indentRequirements writes when
		// the client sends showContainerWarning=false.
		result.put("showContainerWarning", userPreferenceManager.showContainerWarning());
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Shared by the unplanned list, its report and its CSV export. It builds the filter map,
	 * writes the total count into the caller's result map under "totalRecords", adds sorting
	 * options from the request, saves the filter for the unplanned table and returns one page of
	 * requirements. The caller's result map is changed as a side effect; the CSV export passes a
	 * throwaway map.
	 */
	private List<Requirement> getUnPlannedRequirementsByProject(HttpServletRequest request, Project project, List<Long> categoryIds, List<Long> ownerIds, List<Long> statusIds, List<Long> externalSourceIds, List<Long> internalSourceIds,String searchText, Map<Long, List<String>> customFieldFilter, Integer startIndex, Integer maxResults, Map result, List<Long> priorityIds, List<Long> criticalityIds, List<Long> feasibilityIds, List<Long> technicalRiskIds) throws Exception {
		
		// Paging values sit in the same map as the filter conditions, so the count query, the
		// saved filter and the page query all receive them.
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
		
		// The count is taken before Util.addSortingOptions adds its keys. The report body later
		// casts this value to Integer, so the manager must return it as an Integer.
		result.put("totalRecords", requirementManager.getUnPlannedRequirementsCountByProject(project, filter));
		// Sorting options are read from the request parameters and merged into the same map, after
		// the count and before the filter is saved.
		Util.addSortingOptions(request, filter);
		
		// Saving after the sorting step means the stored unplanned filter also remembers the sort
		// order and the paging values.
		filterManager.saveFilter(project.getId(), DT.UNPLANNED_TABLE, filter);
		
		// The true flag is passed through to the manager unchanged.
		return requirementManager.getUnPlannedRequirementListByProject(project, filter, true);
	}
	
	/**
	 * Lists unplanned requirements for the project grid. Either the view-self or the view-others
	 * unplanned permission is enough; without both the call fails with a bare access-denied error.
	 * Paging and filtering are done by getUnPlannedRequirementsByProject, which also writes
	 * "totalRecords" into result. The response adds the converted rows, categories, a
	 * create-permission flag and the unplanned workflow transition map.
	 */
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
		
		// Permissions are given as strings here, while the planned list uses Permission constants.
		if(security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") || security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
		
			Project project = projectManager.get(projectId);
			Long orgId = (Long)session.getAttribute("organizationId");
			// Custom field filter conditions are parsed once from the request and passed down so
			// they are both queried and saved with the rest of the filter.
			Map customFieldFilter = Util.getCustomFieldFilter(request);
			// The shared helper receives result so it can put "totalRecords" there before this
			// method adds its own keys.
			List requirementList = getUnPlannedRequirementsByProject(request, project, categoryIds, ownerIds, statusIds, externalSourceIds, internalSourceIds, search, customFieldFilter, startIndex, maxResults, result, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds);

			Map permissions = new HashMap();
			permissions.put("create", security.hasPermission(projectId, "CREATE_UNPLANNED_REQUIREMENT"));
			// Rows are converted with the unplanned map builder; the false flag is passed through
			// as given.
			result.put("requirementList", requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirementList, false));
			result.put("categoryList", Util.getDomainHashMap(categoryManager.getCategoryListByProjectId(projectId)));
			result.put("permissions", permissions);
			
			Long wfId = Util.getLong(configManager.getValueByName(SimpleConstants.WORKFLOW_ID));
			// The unplanned list asks for the transition map with false; compare the planned list,
			// which passes true.
			result.put("transitionsMap", workflowTransitionManager.getWorkflowTransitionMap(wfId, false).getMap());
			result.put("hasErrors", false);
		} else {
			// Thrown with a null detail, unlike most access checks in this class, which name the
			// refused action.
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Single entry point for inline grid edits. A requirementId of zero creates a requirement from
	 * text, previous requirement id, isPlanned and level; description and the other attributes are
	 * not used on that path. Otherwise updateRequirementAttributeIfNotNull applies the attributes,
	 * receiving result so it can add keys of its own. The requirement's fresh hash map is
	 * returned. An error saying the requirement must be assigned gets a hint appended when the
	 * planned table's assignee column is hidden for this project.
	 */
	@RequestMapping(value = "/updateRequirementAttribute")
	public ModelAndView updateRequirementAttribute(@RequestParam("projectId") Long projectId, @RequestParam("requirementId") Long reqId, @RequestParam(value="text", required=false) String text, @RequestParam(value="description", required=false) String description, @RequestParam(value="technicalRiskId", required=false) Long technicalRiskId, @RequestParam(value="priorityId", required=false) Long priorityId, @RequestParam(value="criticalityId", required=false) Long criticalityId, @RequestParam(value="feasibilityId", required=false) Long feasibilityId, @RequestParam(value="requirementStatusId", required=false) Long requirementStatusId, @RequestParam(value="projectReleaseId", required=false) Long projectReleaseId, @RequestParam(value="forceSameRelease", required=false) Boolean forceSameRelease, @RequestParam(value="prevRequirementId", required=false) Long prevRequirementId, @RequestParam(value="isPlanned", required=false) Boolean isPlanned, @RequestParam(value="level", required=false) Integer level, @RequestParam(value="assigneeId", required=false) Long assigneeId, HttpServletRequest request) throws RMsisException{
		
		Map result = new HashMap();
		// A missing forceSameRelease is defaulted to false so the manager always receives a
		// definite Boolean.
		if(forceSameRelease == null) {
			forceSameRelease = false;
		}
		
		try {
			Requirement req = null;
			// an id of 0 means the requirement does not exist yet
			if(0l == reqId) {
				// The null argument is passed for the description; an existing requirement's text
				// and description are only changed through the update branch.
				req = requirementManager.createRequirement(projectId, text, null, prevRequirementId, isPlanned, level);
			} else {
				// Each attribute parameter may be null, and forceSameRelease is never null at this
				// point.
				req = requirementManager.updateRequirementAttributeIfNotNull(reqId, text, description, technicalRiskId, priorityId, criticalityId, feasibilityId, requirementStatusId, projectReleaseId, forceSameRelease, assigneeId, result);
			}

			// User id and organization id are read only after the create or update succeeds,
			// because they are needed only to build the returned map.
			Long userId = security.getUserId();
			Long orgId = (Long)request.getAttribute("organizationId");
			
			result.put("requirement", requirementManager.getRequirementHashMap(orgId, req, userId));
			result.put("hasErrors", false);
		} catch(RMsisException re) {
			// Only this one error code gets special handling; every other caught error is rethrown
			// unchanged at the end of the block.
			if(re.getErrorCode() == ET.REQUIREMENT_MUST_BE_ASSIGNED) {
				// Visibility is checked for the planned table's REQ_ASSIGNEE column, scoped to
				// this project.
				boolean isColumnVisible = tableColumnDisplayManager.isColumnVisible(projectId, DT.PLANNED_TABLE, "REQ_ASSIGNEE");
				if(!isColumnVisible) {
					// The new exception carries the original message plus instructions for showing
					// the column; it replaces the original exception, which is not rethrown on
					// this path.
					throw new RMsisException(re.getMessage() + "\n\nTo assign this requirement, first make the column \"Assignee\" visible by clicking on settings icon near the help icon.");
				}
			}
			// Reached for every other error code, and for the assignment error when the column is
			// already visible.
			throw re;
		}

		return new ModelAndView().addObject("result", result);
	}	
	
	/**
	 * Creates a requirement with the same manager call as the create branch of
	 * updateRequirementAttribute, with a null description, and returns its hash map. text,
	 * prevRequirementId, isPlanned and level may all be absent and are passed through as null.
	 */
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
	
	/**
	 * Pastes the listed requirements after prevRequirementId at the given level. The manager
	 * builds and returns the result map itself; this method only adds "hasErrors".
	 */
	@RequestMapping(value = "/pasteRequirements")
	public ModelAndView pasteRequirement(@RequestParam("projectId") Long projectId, @RequestParam("requirementIds") List<Long> requirementIds, @RequestParam(value="text", required=false) String text, @RequestParam(value="prevRequirementId", required=false) Long prevRequirementId, @RequestParam(value="level", required=false) Integer level) throws Exception{
	
		Project project = projectManager.get(projectId);
		Map result = requirementManager.pasteRequirements(project, requirementIds, prevRequirementId, level);
		result.put("hasErrors", false);

		return new ModelAndView().addObject("result", result);
	}	
	
	/**
	 * Creates new versions, branches or copies of the listed requirements. The operation must be
	 * exactly "version", "branch" or "copy" (case-sensitive); null gives a not-specified error and
	 * any other value an unsupported error naming it. The copy flags are passed through as Boolean
	 * and may be null. removeLinks is echoed back in the response.
	 */
	@RequestMapping(value = "/createVersions")
	public ModelAndView createVersions(@RequestParam("projectId") Long projectId, @RequestParam("requirementIds") List<Long> requirementIds, @RequestParam("operation") String operation, @RequestParam(value="confirmForLeaf", required=false) Boolean confirmForLeaf, @RequestParam(value="copyDependency", required=false) Boolean copyDependency, @RequestParam(value="copyDependents", required=false) Boolean copyDependents, @RequestParam(value="copyTestCases", required=false) Boolean copyTestCases, @RequestParam(value="copyArtifacts", required=false) Boolean copyArtifacts, @RequestParam(value="copySources", required=false) Boolean copySources, @RequestParam(value="copyComments", required=false) Boolean copyComments, @RequestParam(value="removeLinks", required=false) Boolean removeLinks) throws RMsisException {
		Map result = new HashMap();

		if(operation == null) {
			throw new RMsisException(ET.OPR_NOT_SPECIFIED, null);
		}
		
		// String equality keeps the check case-sensitive, so "Copy" is rejected as unsupported.
		if(operation.equals("version") || operation.equals("branch") || operation.equals("copy")) {
			// The manager writes its own outcome keys into result, which are returned alongside
			// "hasErrors".
			requirementManager.createVersions(projectId, requirementIds, operation, confirmForLeaf, result, copyDependency, copyDependents, copyTestCases, copyArtifacts, copySources, copyComments, removeLinks);
		} else {
			throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, operation);
		}
		
		result.put("hasErrors", false);
		result.put("removeLinks", removeLinks);
		return new ModelAndView().addObject("result", result);
	}

    /**
     * Same operation checks as createVersions, but the ids come from getSelectProcessor, which
     * combines the request's current requirement filter with the selected and unselected sets and
     * the all-selected and leaf flags. The operation is validated before the select processor is
     * built, so a bad operation fails without loading the project or running the filter.
     */
    @RequestMapping("/createVersionsFILTERED")
    public ModelAndView createVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "operation", required = true) String operation,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "copyDependency", required = false) Boolean copyDependency,
            @RequestParam(value = "copyDependents", required = false) Boolean copyDependents,
            @RequestParam(value = "copyTestCases", required = false) Boolean copyTestCases,
            @RequestParam(value = "copyArtifacts", required = false) Boolean copyArtifacts,
            @RequestParam(value = "removeLinks", required = false) Boolean removeLinks,
            @RequestParam(value = "copySources", required = false) Boolean copySources,
            @RequestParam(value = "copyComments", required = false) Boolean copyComments,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if (operation == null)
            throw new RMsisException(ET.OPR_NOT_SPECIFIED, null);
        if (!operation.equals("version") && !operation.equals("branch") && !operation.equals("copy"))
            throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, operation);

        // The project id is passed so getSelectProcessor can load the project before asking the
        // manager for the processor.
        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        // getData() supplies the id list that createVersions takes directly from the request.
        requirementManager.createVersions(projectId, selectProcessor.getData(), operation, confirmForLeaf, result, copyDependency, copyDependents, copyTestCases, copyArtifacts, copySources, copyComments, removeLinks);
        result.put("hasErrors",  false);
        result.put("removeLinks",  removeLinks);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Commits the listed requirement versions through the manager; confirmForLeaf is passed as
     * given and the manager adds its own keys to result.
     */
    @RequestMapping(value = "/commitVersions")
    public ModelAndView commitVersions(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        requirementManager.commitVersions(projectId, requirementIds, confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Reverses commits for the listed versions, but only for users holding UNCOMMIT_REQUIREMENT on
     * the project; the check runs before the manager is called.
     */
    @RequestMapping(value = "/uncommitVersions")
    public ModelAndView uncommitVersions(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if(!security.hasPermission(projectId, "UNCOMMIT_REQUIREMENT"))
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "uncommit requirement version");
        requirementManager.uncommitVersions(projectId, requirementIds, confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Commit for a filter-based selection: the select processor resolves the ids, then the same
     * commitVersions call runs as in the plain handler.
     */
    @RequestMapping("/commitVersionsFILTERED")
    public ModelAndView commitVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.commitVersions(projectId, selectProcessor.getData(), confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Uncommit for a filter-based selection; as in the plain handler, the permission is checked
     * first, so a refused user never triggers the selection query.
     */
    @RequestMapping("/uncommitVersionsFILTERED")
    public ModelAndView uncommitVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if(!security.hasPermission(projectId, "UNCOMMIT_REQUIREMENT"))
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "uncommit requirement version");

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.uncommitVersions(projectId, selectProcessor.getData(), confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Moves one requirement within the planned tree. uniqueIdString names the requirement being
     * moved; the neighbour ids and target level are optional and interpreted by the manager, which
     * also receives the organization, project and user so it can write updated data into result.
     */
    @RequestMapping(value = "/moveRequirement")
    public ModelAndView moveRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "uniqueIdString", required = true) String uniqueIdString,
            @RequestParam(value = "prevRequirementId", required = false) Long prevRequirementId,
            @RequestParam(value = "nextRequirementId", required = false) Long nextRequirementId,
            @RequestParam(value = "level", required = false) Integer level,
            HttpServletRequest request
    ) throws Exception {
        Map<String, Object> result = new HashMap<>();
        // The project entity is loaded here because moveRequirement takes the Project object
        // rather than its id.
        Project p = projectManager.get(projectId);
        Long userId = security.getUserId();
        Long organizationId = (Long)request.getAttribute("organizationId");
        
        requirementManager.moveRequirement(organizationId, p, userId, uniqueIdString, prevRequirementId, nextRequirementId, level, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Updates effort and size of one requirement. Each effort arrives as text and is parsed with
     * the configured TimeTracking; an absent parameter stays null and is passed on as null. Size
     * is already numeric and passed through. The manager fills result and receives a final null
     * argument.
     */
    @RequestMapping(value = "/updateRequirementEffort")
    public ModelAndView updateRequirementEffort(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long reqId,
            @RequestParam(value = "estimatedEffort", required = false) String plannedEffortStr,
            @RequestParam(value = "actualEffort", required = false) String actualEffortStr,
            @RequestParam(value = "remainingEffort", required = false) String remainingEffortStr,
            @RequestParam(value = "size", required = false) Double size,
            HttpServletRequest request
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<>();
        // Parsing uses the same TimeTracking configuration that getRequirementActivity and the
        // reports use to show efforts, so input and output follow one unit setting.
        TimeTracking timeTracking = configManager.getTimeTracking();
        Double plannedEffort = null, actualEffort = null, remainingEffort = null;
        if (plannedEffortStr != null)
            plannedEffort = timeTracking.parseEffort(plannedEffortStr);
        if (actualEffortStr != null)
            actualEffort = timeTracking.parseEffort(actualEffortStr);
        if (remainingEffortStr != null)
            remainingEffort = timeTracking.parseEffort(remainingEffortStr);
        Long organizationId = (Long) request.getAttribute("organizationId");
        
        requirementManager.updateRequirementEffort(organizationId, projectId, reqId, plannedEffort, actualEffort,
                remainingEffort, size, result, null);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Deletes the listed requirements; the manager may put warnings or outcomes into result.
     */
    @RequestMapping("/deleteRequirements")
    public ModelAndView deleteRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "checkWarnings", required = false) Boolean checkWarnings,
            HttpServletRequest request
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();
        // An absent checkWarnings defaults to true, so a client must pass false explicitly to
        // change the manager's behaviour.
        if (checkWarnings == null) checkWarnings = true;
        Long organizationId = (Long)request.getAttribute("organizationId");

        requirementManager.deleteRequirements(organizationId, projectId, requirementIds, checkWarnings, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Deletion for a filter-based selection; checkWarnings defaults to true exactly as in
     * deleteRequirements.
     */
    @RequestMapping("/deleteRequirementsFILTERED")
    public ModelAndView deleteRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "checkWarnings", required = false) Boolean checkWarnings,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if (checkWarnings == null) checkWarnings = true;
        Long organizationId = (Long)request.getAttribute("organizationId");

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.deleteRequirements(organizationId, projectId, selectProcessor.getData(), checkWarnings, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Indents the listed requirements one level. When the client sends showContainerWarning=false,
     * the SHOW_CONTAINER_WARNING preference is written as "false" before the indent; true or an
     * absent value leaves the preference alone. getPlannedRequirementListByProjectId reads this
     * preference back.
     */
    @RequestMapping(value = "/indentRequirements")
    public ModelAndView indentRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "showContainerWarning", required = false) Boolean showContainerWarning
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        Long userId = security.getUserId();
        // The null check comes first so an absent Boolean is never unboxed.
        if (showContainerWarning != null && !showContainerWarning) {
            // updateIfNotExists is given the user id, preference name and value; the preference is
            // written even if the indent below fails.
            userPreferenceManager.updateIfNotExists(userId, "SHOW_CONTAINER_WARNING", "false");
        }
        requirementManager.indentRequirementsStateless(projectId, requirementIds, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Filter-based twin of indentRequirements with the same preference handling, done before the
     * selection is resolved.
     */
    @RequestMapping("/indentRequirementsFILTERED")
    public ModelAndView indentRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "showContainerWarning", required = false) Boolean showContainerWarning,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        Long userId = security.getUserId();

        if (showContainerWarning != null && !showContainerWarning) {
            userPreferenceManager.updateIfNotExists(userId, "SHOW_CONTAINER_WARNING", "false");
        }

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.indentRequirementsStateless(projectId, selectProcessor.getData(), result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Outdents the listed requirements through the stateless manager call; the manager writes its
     * outcome into result.
     */
    @RequestMapping(value= "/outdentRequirements")
    public ModelAndView outdentRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        requirementManager.outdentRequirementsStateless(projectId, requirementIds, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Filter-based twin of outdentRequirements.
     */
    @RequestMapping("/outdentRequirementsFILTERED")
    public ModelAndView outdentRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.outdentRequirementsStateless(projectId, selectProcessor.getData(), result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Creates or renames a category for the project through the manager and returns the saved
     * category as a map.
     */
    @RequestMapping(value= "/saveOrUpdateCategory")
    public ModelAndView saveOrUpdateCategory(
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "name", required = true) String name
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        // categoryId is a required parameter and goes to the manager unchanged; the manager
        // decides between creating and updating.
        Category category = categoryManager.saveOrUpdateCategory(categoryId, name, projectId);

        result.put("hasErrors",  false);
        result.put("category", category.toMap());
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Saves a category by name and attaches it to the requirement in one manager call, which
     * writes the updated data into result.
     */
    @RequestMapping(value= "/saveCategoryAndUpdateRequirement")
    public ModelAndView saveCategoryAndUpdateRequirement(
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "name", required = true) String name
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        requirementManager.saveCategoryAndUpdateRequirement(projectId, requirementId, name, result);

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Removes entity links whose linked entity is the CATEGORY with the given id, through
     * entityLinkManager.removeByLinkedEntityId; no call to categoryManager is made here.
     */
    @RequestMapping(value= "/deleteCategory")
    public ModelAndView deleteCategory(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "categoryId", required = true) Long categoryId
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        entityLinkManager.removeByLinkedEntityId("CATEGORY", categoryId);

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Links an existing category to a requirement and returns the requirement's refreshed hash
     * map, so the grid row can be redrawn.
     */
    @RequestMapping(value= "/addCategoryToRequirement")
    public ModelAndView addCategoryToRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            HttpServletRequest request
    ) throws RMsisException {
        Requirement req;
        Map<String, Object> result = new HashMap<String, Object>();
        // The manager returns the updated requirement and may also add keys to result.
        req = requirementManager.addCategoryToRequirement(projectId, requirementId, categoryId, result);

        result.put("hasErrors",  false);
        Long organizationId = (Long)request.getAttribute("organizationId");
        // The organization id is read from the request attribute, as in getRequirement.
        result.put("requirement", requirementManager.getRequirementHashMap(organizationId, req, security.getUserId()));
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Unlinks a category from a requirement and returns the refreshed requirement map, mirroring
     * addCategoryToRequirement.
     */
    @RequestMapping(value= "/removeCategoryFromRequirement")
    public ModelAndView removeCategoryFromRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            HttpServletRequest request
    ) throws RMsisException {
        Requirement req;
        Map<String, Object> result = new HashMap<String, Object>();
        req = requirementManager.removeCategoryFromRequirement(projectId, requirementId, categoryId, result);

        result.put("hasErrors",  false);
        Long organizationId = (Long)request.getAttribute("organizationId");
        result.put("requirement", requirementManager.getRequirementHashMap(organizationId, req, security.getUserId()));
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Returns the project's users as domain hash maps; the cast lets Util.getDomainHashMap accept
     * whatever collection type the manager returns.
     */
    @RequestMapping(value= "/getUserListByProjectId")
    public ModelAndView getUserListByProjectId(
            @RequestParam(value = "projectId", required = true) Long projectId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("userList", Util.getDomainHashMap((Collection) projectManager.getUsersByProjectId(projectId)));
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Adds a user to a project. A missing session organization id gives an invalid-entity error
     * before the permission is checked; without MANAGE_PROJECT_USERS the call is refused. When
     * createIfNotExists returns a project user, the role named "Team Member" in this organization
     * is assigned and its map is returned as the only element of "roles"; when it returns null, no
     * role is assigned and "roles" is absent.
     */
    @RequestMapping(value= "/assignProjectToUser")
    public ModelAndView assignProjectToUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "userId", required = true) Long userId,
            HttpSession session
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        Long organizationId = (Long)session.getAttribute("organizationId");

        if (organizationId != null) {
            if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
                ProjectUser pu = projectUserManager.createIfNotExists(projectId, userId);
                if (pu != null) {
                    // The role is found by name within the organization, which is why the
                    // organization id must be present.
                    ProjectUserRole pur = projectUserManager.assignRoleByName(pu.getId(), "Team Member", organizationId);
                    List<Object> roles = new ArrayList<Object>();
                    // The role is reloaded by id so the client receives the full role map.
                    roles.add(roleManager.get(pur.getRoleId()).toMap());
                    result.put("roles", roles);
                }
                result.put("hasErrors",  false);
                return new ModelAndView().addObject("result", result);
            } else {
                throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage project users");
            }
        } else {
            throw new RMsisException(ET.INVALID_ENTITY, "Organization Id");
        }
    }

    /**
     * Gives a project member an additional role. The user must already be a member of the project;
     * otherwise a generic error is thrown. createIfNotExists is given the membership id and role
     * id.
     */
    @RequestMapping(value= "/assignRoleToUser")
    public ModelAndView assignRoleToUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleId", required = true) Long roleId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            ProjectUser pu = projectUserManager.get(projectId, userId);
            if (pu == null) throw new RMsisException("An error has occurred");
            projectUserRoleManager.createIfNotExists(pu.getId(),roleId);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Removes one role from a project member; a user who is not a member gets the same generic
     * error as in assignRoleToUser.
     */
    @RequestMapping(value= "/removeRoleFromUser")
    public ModelAndView removeRoleFromUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleId", required = true) Long roleId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            ProjectUser pu = projectUserManager.get(projectId, userId);
            if (pu == null) throw new RMsisException("An error has occurred");
            projectUserRoleManager.remove(pu.getId(),roleId);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Lists a project's users with their roles for the user management screen. The permission
     * check comes first, then the project id must be positive. The search, role and paging filter
     * is saved for the project-users table before the count is taken. Create and delete flags are
     * false only when the servlet init parameter read here parses as true.
     */
    @RequestMapping(value= "/getProjectUserListByProjectId")
    public ModelAndView getProjectUserListByProjectId(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleIds", required = false) List<Long> roleIds,
            @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @RequestParam(value = "results", required = false) Integer maxResults,
            @RequestParam(value = "search", required = false) String search
    ) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            // Rejects a null, zero or negative project id.
            if (projectId == null || projectId <= 0) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project id");
    
            Map<String, Object> permissions = new HashMap<String, Object>();
            Map<String, Object> filter = new HashMap<String, Object>();
            filter.put("search", search);
            filter.put("roleIds", roleIds);
            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);
            // Saving before the query means the stored filter reflects this request even if the
            // count or list fails.
            filterManager.saveFilter(projectId, DT.MANAGE_PROJECT_USERS_TABLE, filter);
            result.put("totalRecords", projectUserManager.getProjectUsersCountByProjectId(projectId, filter));
    
    
            // Boolean.valueOf yields true only for the text "true" in any letter case; any other
            // value, or no parameter, keeps the flag false, so create and delete stay allowed.
            Boolean jira = false;
            if(servletContext.getInitParameter("jira")!= null) {
                jira = Boolean.valueOf(servletContext.getInitParameter("jira"));
            }
            permissions.put("create", !jira);
            permissions.put("delete", !jira);
            
            // Util.getProjectUserWithRoles turns the project user entities into maps that include
            // their roles.
            result.put("userList", Util.getProjectUserWithRoles(projectUserManager.getByProjectId(projectId,filter)));
    
            result.put("permissions", permissions);
            result.put("hasErrors",  false);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage project users");
        }
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/deleteProjectUser")
    public ModelAndView deleteProjectUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            projectUserManager.remove(projectId,userId);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Sends the user's feedback by mail to a fixed support address, with the body built by
     * Util.userFeedbackEmail. A mail authentication failure gets its own error text; any other
     * exception is turned into an error entry by Util.handleException instead of propagating. In
     * every case the messageTemplate view renders the result map.
     */
    @RequestMapping("/feedback")
    public ModelAndView feedback(@RequestParam("email") String email, @RequestParam("feedback") String feedback){
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            util.sendEmail("support@vendor.example", "Vendor Product : feedback", Util.userFeedbackEmail(email, feedback));

            result.put("hasErrors", false);
            result.put("message", "Your Feedback has been taken, Thanks!");
        } catch (MailAuthenticationException authEx) {
            result.put("hasErrors", true);
            result.put("error", "Authentication Failed!! Invalid mail configuration.");
        } catch (Exception e) {
            Util.handleException(e, result, log);
        }
        return new ModelAndView("messageTemplate").addObject("result", result);
    }

    /**
     * Report (PDF by default) of unplanned requirements, reachable under two paths. All arguments
     * are packed, in declared order, into a join point built from ajc$tjp_0, and the static advice
     * method runs the lock protocol around
     * getUnPlannedRequirementListByProjectIdExport_aroundBody0, which does the work. The advice
     * returns Object, hence the cast.
     */
    @RequestMapping({"/getUnPlannedRequirementListByProjectIdExport", "exportUnPlannedRequirements"})
    public ModelAndView getUnPlannedRequirementListByProjectIdExport(HttpServletRequest request, HttpSession session, @RequestParam("projectId") Long projectId,
                                                                     @RequestParam(value="startIndex", required=false) Integer startIndex,
                                                                     @RequestParam(value="results", required=false) Integer maxResults,
                                                                     @RequestParam(value="categoryIds", required=false) List<Long> categoryIds,
                                                                     @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                     @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                     @RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
                                                                     @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                     @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
                                                                     @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                                     @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                     @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds,
                                                                     @RequestParam(value="search", required=false) String search,
                                                                     @RequestParam(value="storedVarName", required=false) String exportVarName) throws Exception{

        // Runs the method body through the SyncAspect around advice
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { request, session, projectId,
                startIndex, maxResults, categoryIds, ownerIds, statusIds, priorityIds, criticalityIds, feasibilityIds,
                technicalRiskIds, externalSourceIds, internalSourceIds, search, exportVarName });
        // The same join point object is passed twice, once as the plain join point and once cast
        // to ProceedingJoinPoint, together with the SyncAspect instance that owns the lock
        // manager.
        return (ModelAndView) getUnPlannedRequirementListByProjectIdExport_aroundBody1$advice(this, request, session,
                projectId, startIndex, maxResults, categoryIds, ownerIds, statusIds, priorityIds, criticalityIds,
                feasibilityIds, technicalRiskIds, externalSourceIds, internalSourceIds, search, exportVarName,
                joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

    /**
     * Report (PDF by default) of planned requirements. Arguments go into a join point built from
     * ajc$tjp_1 in declared order, and the static advice takes the report lock before running
     * getPlannedRequirementListByProjectIdExport_aroundBody2.
     */
    @RequestMapping("/getPlannedRequirementListByProjectIdExport")
    public ModelAndView getPlannedRequirementListByProjectIdExport(HttpServletRequest request, HttpSession session, @RequestParam("projectId") Long projectId,
                                                                   @RequestParam(value="baselineId", required=false) Long baselineId,
                                                                   @RequestParam(value="baselineTypes", required=false) List<Integer> baselineTypes,
                                                                   @RequestParam(value="categoryIds", required=false) List<Long> categoryIds,
                                                                   @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                   @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds,
                                                                   @RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
                                                                   @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                   @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
                                                                   @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                   @RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds,
                                                                   @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                   @RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
                                                                   @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                                   @RequestParam(value="search", required=false) String search,
                                                                   @RequestParam(value="storedVarName", required=false) String exportVarName) throws Exception{

        // The argument array must keep the same order as the parameter list recorded for ajc$tjp_1
        // in preClinit.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this, new Object[] { request, session, projectId,
                baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds, search,
                exportVarName });
        return (ModelAndView) getPlannedRequirementListByProjectIdExport_aroundBody3$advice(this, request, session,
                projectId, baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds, search,
                exportVarName, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }
    /**
     * Saves one column preference for a table: visibility, widths given as JSON, or sort order. A
     * request is accepted only when tableName and columnId are present and at least one of
     * isVisible, widthMap and sortOrder is given; otherwise "hasErrors" stays true. For example
     * isVisible and widthMap absent with sortOrder=3 is accepted; all three absent is not.
     */
    @RequestMapping("/saveTableColumnPreference")
    public ModelAndView saveTableColumnPreference(@RequestParam("tableName") String tableName,
                                                  @RequestParam("columnId") String columnId, 
                                                  @RequestParam(value="isVisible", required=false) Boolean isVisible,
                                                  @RequestParam(value="widthMap", required=false) String wMap,
                                                  @RequestParam(value="sortOrder", required=false) Integer sortOrder,
                                                  @RequestParam(value="projectId", required=false) Long projectId,
                                                  @RequestParam(value="oldSortOrder", required=false) Integer oldSortOrder) throws Exception{
        Map<String, Object> result = new HashMap<String, Object>();

        // Starts as an error so every path that does not reach the save step reports failure.
        result.put("hasErrors", true);
        if(tableName != null && columnId != null && (isVisible != null || wMap != null || sortOrder != null)){
            // Stays an empty map when no widths were sent, so the manager never receives a null
            // width map.
            Map<String, Object> widthMap = new HashMap<String, Object>();

            if (wMap != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The text must be a JSON object; Jackson throws on malformed input, and the
                // exception leaves the handler because it declares Exception.
                widthMap = mapper.readValue(wMap, Map.class);
            }

            // A project id of 0 is turned into null before saving, so 0 and an absent id are
            // stored the same way; resetColumnOrder does the same.
            if(projectId != null && projectId == 0L){
                projectId = null;
            }

            // oldSortOrder is passed alongside the new sort order so the manager can reposition
            // the column.
            tableColumnDisplayManager.updateIfNotExists(tableName, columnId, isVisible, (Map) widthMap, sortOrder, oldSortOrder, projectId);
            result.put("hasErrors", false);
        }else{
            result.put("hasErrors", true);
        }
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Returns the data a grid needs after the user switches project, limited to the names in
     * informationList. "baselineList" adds the project's baselines. "customFieldList" or
     * "tableColumnDisplayConf" loads the enabled requirement custom fields; the field list is
     * returned in both cases, and the column configuration only when asked for.
     */
    @RequestMapping("onProjectChangeFetchInformation")
    public ModelAndView onProjectChangeFetchInformation(@RequestParam("projectId") Long projectId, 
                                                        @RequestParam("tableName") String tableName,
                                                        @RequestParam("informationList") List<String> informationList,
                                                        HttpSession session) throws RMsisException{
        Map<String, Object> result = new HashMap<String, Object>();
        // The organization id is needed because enabled custom fields are looked up per
        // organization and project.
        Long orgId = (Long)session.getAttribute("organizationId");

        if(informationList.contains("baselineList")) {
            // The null and false arguments are passed through as given to the baseline lookup.
            result.put("baselineList", Util.getDomainHashMap((Collection) baselineManager.getBaselinesByProjectId(projectId, null, false)));
        }

        if(informationList.contains("customFieldList") || informationList.contains("tableColumnDisplayConf")) {
            // Loaded once and reused for both the plain field list and the custom columns of the
            // display configuration.
            List cfList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

            result.put("customFieldList", Util.getDomainHashMap(cfList));
            if(informationList.contains("tableColumnDisplayConf")){
                List customColumns = DT.getCustomFieldColumnsMap(cfList);
                // Passes null for the columns to remove, unlike selectNamedFilter, which drops
                // REQ_ASSIGNEE from the planned table under a basic workflow.
                result.put("tableColumnDisplayConf", DT.getTableColumnDisplayConf(tableName, tcdManager.get(tableName, projectId), customColumns, null, configManager.isBasicWorkflow(workflowManager)));
            }
        }

        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Public entry for building planned requirement CSV rows. It packs the arguments, with the
     * three flags boxed by Conversions.booleanObject, into a join point from ajc$tjp_2 and calls
     * the locked advice, which runs getPlannedRequirementListMapByProjectId_aroundBody4. The
     * parameter named cfColumns here arrives there as customIds and fills the "Custom Id" column.
     */
    public List<LinkedHashMap<String, Object>> getPlannedRequirementListMapByProjectId(Long orgId, Long projectId,
                                                                                              List<Requirement> requirementList,
                                                                                              List<String> stdColumns,
                                                                                              List<String> tableColumnsHeadingKeys,
                                                                                              boolean removeCRLF,
                                                                                              boolean retainRichTextOutput,
                                                                                              boolean summaryRTE,
                                                                                              List<String> cfColumns,
                                                                                              HttpServletRequest request) throws RMsisException{
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, new Object[] { orgId, projectId, requirementList,
                stdColumns, tableColumnsHeadingKeys, Conversions.booleanObject(removeCRLF),
                Conversions.booleanObject(retainRichTextOutput), Conversions.booleanObject(summaryRTE), cfColumns,
                request });
        return (List) getPlannedRequirementListMapByProjectId_aroundBody5$advice(this, orgId, projectId,
                requirementList, stdColumns, tableColumnsHeadingKeys, removeCRLF, retainRichTextOutput, summaryRTE,
                cfColumns, request, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

    /**
     * CSV export of planned requirements; arguments go into a join point from ajc$tjp_4 and the
     * locked advice runs getPlannedRequirementListByProjectIdCSV_aroundBody8.
     */
    @RequestMapping("/getPlannedRequirementListByProjectId.csv")
    public ModelAndView getPlannedRequirementListByProjectIdCSV(@RequestParam("projectId") Long projectId,
                                                                @RequestParam(value="baselineId", required=false) Long baselineId, 
                                                                @RequestParam(value="baselineTypes", required=false) List<Integer> baselineTypes, 
                                                                @RequestParam(value="categoryIds", required=false) List<Long> categoryIds, 
                                                                @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds, 
                                                                @RequestParam(value="priorityIds", required=false) List<Long> priorityIds, 
                                                                @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds, 
                                                                @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                @RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds, 
                                                                @RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
                                                                @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds, 
                                                                @RequestParam(value="search", required=false) String search, 
                                                                @RequestParam(value="storedVarName", required=false) String exportVarName, HttpServletRequest request, HttpSession session) throws Exception {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this, new Object[] { projectId, baselineId,
                baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
                feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search, exportVarName,
                request, session });
        return (ModelAndView) getPlannedRequirementListByProjectIdCSV_aroundBody9$advice(this, projectId, baselineId,
                baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
                feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search, exportVarName,
                request, session, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

    /**
     * Builds one ordered row map per unplanned requirement for the CSV file. Every lookup
     * (statuses, risks, votes, comments, custom fields, sources, users, attachments) is fetched
     * once for the whole id list before the loop, so the loop does only map lookups. When
     * resultColumns is non-null, header labels for the column ids in filteredColumns are appended
     * to it in a fixed order; the CSV export passes null for both. Rows are LinkedHashMaps, so
     * cell order follows insertion order.
     */
    @SuppressWarnings("unchecked")
    public List<LinkedHashMap<String,Object>> getUnPlannedRequirementListMapByProjectId(Long orgId, Long projectId, List<Requirement> requirements, List<String> filteredColumns, List<String> resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, HttpServletRequest request) throws Exception{
        Long userId = security.getUserId();
        // Ids come from the same list that drives the loop, so every batched lookup below covers
        // exactly these requirements.
        List<Long> requirementIds = Util.getDomainIdList(requirements);

        // The returned list must match requirements in length and order, because the loop pairs
        // element i of each.
        List<Map<String,Object>> requirementList = (List) requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);

        // Unplanned exports ask for status names with false; the planned paths pass true.
        Map<Long, String> statusMap = requirementStatusManager.getIdNameHash(false);
        Map<Long, String> technicalRiskMap = technicalRiskManager.getIdNameHash();
        Map<Long, String> priorityMap = priorityManager.getIdNameHash();
        Map<Long, String> criticalityMap = criticalityManager.getIdNameHash();
        Map<Long, String> feasibilityMap = feasibilityManager.getIdNameHash();
        String effortUnit = configManager.getEffortUnit();
        String sizeUnit = configManager.getRequirementSizeUnit();

        MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(requirementIds);

        // Comments are grouped by requirement id for entity type "REQUIREMENT"; a requirement
        // without comments has no entry and gets a null list below.
        Map rCommentMap = Util.getEntityIdCommentsMap("REQUIREMENT", requirementIds, entityLinkDao, commentDao);

        List<CustomField> customFieldList = (List)projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

        // Custom field values are grouped per requirement id, each as a MultiValueMap of field
        // values.
        Map<Long, MultiValueMap> reqFieldMap = (Map) requirementFieldManager.getMapByEntityIds(requirementIds);
        Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
        Map<String, String> optionHash = fieldOptionManager.getIdStringOptionHash();
        Map<Long, RequirementSource> externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
        // All users of the organization are loaded once so internal source ids can be resolved to
        // usernames without a query per row.
        Map<Long, User> userMap = userManager.getIdUserMapByOrganizationId(orgId);

        // For each requirement, the ids of linked REQUIREMENTSOURCE entities (external sources)
        // and, on the next line, of linked REQUIREMENT_USER_SOURCE entities (internal sources,
        // resolved through userMap); the null arguments are passed through as given.
        Map<Long, List<Long>> esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
        Map<Long, List<Long>> isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", null, null);
        
        // Starts empty; whatever getAttachmentCSVMap puts here is read per row, and a requirement
        // with no entry gets a null attachment count.
        Map<Long, Integer> attachmentCounts = new HashMap<Long, Integer>();

        Map<Long, String> attachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, requirementIds, "REQUIREMENT", attachmentCounts, request);

        // Header labels are built only when the caller supplies a list to fill; filteredColumns
        // must then be non-null, since it is iterated without a check.
        if(resultColumns != null){
            Map<String, Boolean> colExistence = new HashMap<String, Boolean>();

            // Turns the requested column ids into a lookup set; a non-null get below means the
            // column was requested. For example filteredColumns ["ID", "REQ_STATUS"] yields the
            // labels "Id" and "Status", in that order.
            for(String filteredColumn: filteredColumns){
                colExistence.put(filteredColumn, true);
            }

            if(colExistence.get("ID") != null){
                resultColumns.add("Id");
            }
            if(colExistence.get("REQ_TEXT") != null){
                resultColumns.add("Requirement Summary");
            }
            if(colExistence.get("REQ_DESCRIPTION") != null){
                resultColumns.add("Description");
            }
            if(colExistence.get("REQ_EFFORT") != null){
                // The label includes the configured effort unit with a "man " prefix, and must
                // equal the key used for the cell further down, otherwise the header and the cells
                // would not line up.
                resultColumns.add(FieldName.addUnit("Estimated Effort", "man "+effortUnit));
            }
            if(colExistence.get("REQ_SIZE") != null){
                resultColumns.add(FieldName.addUnit("Size", sizeUnit));
            }

            if(colExistence.get("CATEGORY") != null){
                resultColumns.add("Categories");
            }
            
            if(colExistence.get("REQUIREMENTSOURCE") != null){
                resultColumns.add("External Sources");
            }
            
            if(colExistence.get("REQUIREMENT_USER_SOURCE") != null){
                resultColumns.add("Internal Sources");
            }                        
            
            if(colExistence.get("REQ_STATUS") != null){
                resultColumns.add("Status");
            }
            if(colExistence.get("REQ_PRIORITY") != null){
                resultColumns.add("Priority");
            }
            if(colExistence.get("REQ_CRITICALITY") != null){
                resultColumns.add("Criticality");
            }
            if(colExistence.get("REQ_FEASIBILITY") != null){
                resultColumns.add("Feasibility");
            }
            if(colExistence.get("REQ_TECHNICAL_RISK") != null){
                resultColumns.add("Technical Risk");
            }
            if(colExistence.get("REQ_REPORTER") != null){
                resultColumns.add("Reporter");
            }
            if(colExistence.get("CREATED_AT") != null){
                resultColumns.add("Created On");
            }
            if(colExistence.get("UPDATED_AT") != null){
                resultColumns.add("Updated On");
            }
            if(colExistence.get("REQ_VOTE") != null){
                resultColumns.add("Vote");
            }         
            if(colExistence.get("COMMENT") != null){
                resultColumns.add("Comments");
            }

            // A custom field column is requested under the id made by Util.getCustomFieldName from
            // the field id, and its header label includes the field's unit.
            for(CustomField cf : customFieldList){
                String cfName = Util.getCustomFieldName(cf.getId());

                if(colExistence.get(cfName) != null){
                    resultColumns.add(Util.getCustomFieldNameWithUnit(cf));
                }
            }
        }

        List<LinkedHashMap<String,Object>> resultRows = new ArrayList<LinkedHashMap<String,Object>>();

        // The loop runs over the hash-map list; requirements.get(i) assumes the entity list is at
        // least as long.
        int itr = requirementList.size();

        for(int i=0; i<itr; i++){
            Map<String,Object> rMap = requirementList.get(i);

            Requirement requirement = requirements.get(i);

            Long reqId = requirement.getId();

            LinkedHashMap<String, Object> resultRow = new LinkedHashMap<String, Object>();

		    // Values of several fields are joined with ", "; the two CSV flags decide whether line
		    // breaks are stripped and whether rich text output is kept.
		    Map<Long, Object> customFieldMap = Util.getViewableCustomFieldMap(reqFieldMap.get(requirement.getId()), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);

            resultRow.put("Id", Util.getFullRequirementKey(requirement));

            // When summaries are rich text, the HTML form is formatted with the same two flags as
            // the description; otherwise the plain "text" entry is used unchanged.
            if(isSummaryRTE){
                String htmlText = Util.formatRichText(rMap.get("htmlText"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
                resultRow.put("Requirement Summary", htmlText);
            }
            else{
                resultRow.put("Requirement Summary", rMap.get("text"));
            }

            // Descriptions are always run through formatRichText, whatever isSummaryRTE says.
            String description = Util.formatRichText(rMap.get("description"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);

            resultRow.put("Description", description);

            // Effort and size are copied as they appear in the requirement map, under labels that
            // carry their units.
            resultRow.put(FieldName.addUnit("Estimated Effort", "man "+effortUnit), rMap.get("estimatedEffort"));
            resultRow.put(FieldName.addUnit("Size", sizeUnit), rMap.get("size"));

            // Expects "categories" to be a list of maps with a "name" entry. Names are joined with
            // ", ", with no separator after the last, so names A, B and C give "A, B, C" and an
            // empty list gives "".
            List<Map<String, Object>> categoriesMapList = (List<Map<String, Object>>)rMap.get("categories");
            String categories = "";

            int len = categoriesMapList.size();

            for(int j=0; j<len; j++){
                categories += categoriesMapList.get(j).get("name");

                if(j != categoriesMapList.size() - 1){
                    categories += ", ";
                }
            }

            
            
            String isValue = "";
            String esValue = "";
            
            // Either list is null when the requirement has no links of that kind, leaving its cell
            // as "".
            List<Long> internalSourceIds = isMap.get(reqId);
            List<Long> externalSourceIds = esMap.get(reqId);
            
            if(internalSourceIds != null){
            	int count = internalSourceIds.size();				
                for(int j=0; j<count; j++){
                	// Ids with no matching user in the organization map are skipped.
                	User user = userMap.get(internalSourceIds.get(j));
                	
                	if(user != null){
                		if(j > 0){
                			isValue += ", ";
                		}
                		
                		isValue += user.getUsername();
                	}
                }
            }
            
            if(externalSourceIds != null){
            	int count = externalSourceIds.size();
            	for(int j=0; j<count; j++){
            		// Sources are resolved against the project's external sources; ids with no
            		// match are skipped.
            		RequirementSource es = externalSourceMap.get(externalSourceIds.get(j));
            			
            		if(es != null){
            			if(j > 0){
            				esValue += ", ";
            			}
            				
            			esValue += es.getName();
            		}
            	}
            }
            
            resultRow.put("External Sources", esValue);
            resultRow.put("Internal Sources", isValue);

            resultRow.put("Categories", categories);

            // Names are looked up by the ids found in the requirement map; an id missing from a
            // lookup table gives a null cell.
            resultRow.put("Status", statusMap.get(rMap.get("requirementStatusId")));
            resultRow.put("Priority", priorityMap.get(rMap.get("priorityId")));
            resultRow.put("Criticality", criticalityMap.get(rMap.get("criticalityId")));
            resultRow.put("Feasibility", feasibilityMap.get(rMap.get("feasibilityId")));
            resultRow.put("Technical Risk", technicalRiskMap.get(rMap.get("technicalRiskId")));
            resultRow.put("Reporter", rMap.get("owner"));
            // Both attachment values come from the batch call before the loop and may be null for
            // requirements without attachments.
            resultRow.put("Number Of Attachments", attachmentCounts.get(reqId));
            resultRow.put("Attachments", attachmentCSVMap.get(reqId));

            // Dates are formatted from the entity, not the hash map, with the same pattern used by
            // getRequirementByKey.
            resultRow.put("Created On", Util.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy hh:mm a"));
            resultRow.put("Updated On", Util.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy hh:mm a"));
            
            // The vote count is the number of voter ids recorded for the requirement; it stays 0
            // when there is no vote map or no entry.
            int noOfVotes = 0;

            if(voteMap != null){
                List userIds = voteMap.get(requirement.getId());

                if(userIds != null){
                    noOfVotes = userIds.size();
                }
            }

            resultRow.put("Vote", noOfVotes);
            List comments = (List)rCommentMap.get(requirement.getId());

            // Comments are flattened into one cell with ", " between them.
            resultRow.put("Comments", Util.multipleCommentExportedString(comments, ", "));

            // Every enabled custom field gets a cell keyed by its name with unit, matching the
            // header label built above; fields without a value get null.
            for(CustomField cf : customFieldList){
                resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
            }

            resultRows.add(resultRow);
        }

        return resultRows;
    }

    /**
     * CSV export of unplanned requirements; the arguments go into a join point from ajc$tjp_5 and
     * the locked advice runs getUnPlannedRequirementListByProjectIdCSV_aroundBody10.
     */
    @RequestMapping("/getUnPlannedRequirementListByProjectId.csv")
    public ModelAndView getUnPlannedRequirementListByProjectIdCSV(@RequestParam("projectId") Long projectId,
    		@RequestParam(value = "categoryIds", required = false) List<Long> categoryIds, 
			@RequestParam(value = "statusIds", required = false) List<Long> statusIds,
			@RequestParam(value = "priorityIds", required = false) List<Long> priorityIds,
			@RequestParam(value = "criticalityIds", required = false) List<Long> criticalityIds,
			@RequestParam(value = "feasibilityIds", required = false) List<Long> feasibilityIds,
			@RequestParam(value = "technicalRiskIds", required = false) List<Long> technicalRiskIds,
			@RequestParam(value = "ownerIds", required = false) List<Long> reporterIds,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "externalSourceIds", required = false) List<Long> externalSourceIds,
			@RequestParam(value = "internalSourceIds", required = false) List<Long> internalSourceIds,
			@RequestParam(value = "storedVarName", required = false) String storedVarName,
			@RequestParam(value = "startIndex", required = false) Integer startIndex, 
			@RequestParam(value = "results", required = false) Integer maxResults,
			HttpServletRequest request,
			HttpSession session) throws Exception{

        // The export runs through SyncAspect's around advice.
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, new Object[]{projectId, categoryIds, statusIds,
                priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
                externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session});

        // The advice returns Object, so the result is cast back to the ModelAndView the body
        // builds.
        return (ModelAndView)getUnPlannedRequirementListByProjectIdCSV_aroundBody11$advice(this, projectId, categoryIds,
                statusIds, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
                externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session, point,
                SyncAspect.aspectOf(), (ProceedingJoinPoint)point);
    }

    /**
     * Lists every version of the requirement matching a query typed by the user. The query is
     * parsed against the project's key into a unique id, all versions with that unique id are
     * fetched, and each map's "requirementKey" is rewritten as the key plus "-v" plus the version;
     * for example key "X-7" with version 3 becomes "X-7-v3". The maps are changed in place and
     * collected into a new list.
     */
    @RequestMapping("/getRequirementKeysByQuery")
    public ModelAndView getRequirementKeysByQuery(@RequestParam("projectId") Long projectId, @RequestParam("query") String query) throws RMsisException{
        Map<String,Object> result = new HashMap<String,Object>();
        Project project = projectManager.get(projectId);

        String projectKey = project.getProjectKey();

        // The project key is needed because the query is expected to contain it;
        // Util.getUniqueIdByUniqueIdString extracts the numeric unique id.
        Long uniqueId = Util.getUniqueIdByUniqueIdString(projectKey, query);

        List<Map<String,Object>> requirementList = (List) requirementManager.getIdVersionMapByUniqueId(uniqueId,projectId);
        List<Map<String,Object>> updatedRequirementList = new ArrayList<Map<String,Object>>();
        for (Map<String,Object> requirement : requirementList) {
            String requirementKey = Util.getString(requirement.get("requirementKey")) + "-v" + Util.getString(requirement.get("version"));
            requirement.put("requirementKey", requirementKey);
            updatedRequirementList.add(requirement);
        }
        result.put("requirementList",updatedRequirementList);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Returns all versions that share the requirement's unique id within its project, which the
     * client draws as an evolution diagram; an unknown id gives an invalid-entity error.
     */
    @RequestMapping("/getRequirementEvolutionDiagram")
    public ModelAndView getRequirementEvolutionDiagram(@RequestParam("id") Long requirementId) throws RMsisException{
        Map<String,Object> result = new HashMap<String,Object>();

        // Set before the lookup; when the lookup fails the method throws, so this map is never
        // returned with it.
        result.put("hasErrors", false);

        Requirement requirement = requirementManager.get(requirementId);
        if(requirement == null){
            throw new RMsisException(ET.INVALID_ENTITY, "requirement");
        }

        List<Map<String,Object>> requirementList = (List) requirementManager.getIdVersionMapByUniqueId(requirement.getUniqueId(),requirement.getProjectId());
        result.put("requirementList",requirementList);
        return new ModelAndView().addObject("result", result);
    }

	/**
	 * Resolves a textual key of the form "<project key>-<one character><number>", plus an optional
	 * sequential version, to one requirement and returns a flat, display-ready map: names instead
	 * of ids, joined strings for lists, attachment links and custom field values. Attributes that
	 * do not apply to parents or to unplanned requirements are sent as "". Any exception,
	 * including the argument and access errors raised inside, is caught at the end and turned into
	 * an error result by Util.handleException.
	 */
	@RequestMapping("/getRequirementByKey")
	public ModelAndView getRequirementByKey(@RequestParam(value="requirementKey", required=true) String requirementKey, @RequestParam(value="version", required=false) Integer version, HttpServletRequest request, HttpSession session) throws RMsisException, IOException {
		Map result = new HashMap();

		try{

			Long orgId = (Long)session.getAttribute("organizationId");

			// For example "ABC-R12" splits into "ABC" and "R12": the project is found by "ABC" and
			// substring(1) drops the first character, leaving 12. A key without "-" makes
			// values[1] fail, which the catch block reports.
			String[] values = requirementKey.split("-");
			Long projectId = projectManager.getIdByProjectKey(values[0]);
			Long uniqueId = Util.getLong(values[1].substring(1));

			Long requirementId = 0L;
			Integer ver = 0;

			// Rejects a key whose project or unique id cannot be resolved or is not positive.
			if(projectId == null || 0L >= projectId || uniqueId == null || 0L >= uniqueId)
				throw new RMsisException(ET.INVALID_ARGS, "requirement key");

			List list = requirementManager.getIdVersionMapByUniqueId(uniqueId, projectId);
			if(list == null || list.isEmpty())
				throw new RMsisException(ET.INVALID_ARGS, "requirement key");

			// Picks the version. With entries (id 10, sequential version 1) and (id 14, version
			// 2), version=2 stops at id 14; an absent version never matches and the loop keeps the
			// highest id, 14. If version=5 matches nothing, ver ends as the last entry's version
			// and the check below rejects the request.
			for(Iterator it = list.iterator(); it.hasNext();){
                Map m = (Map)it.next();
				Long id = Util.getLong(m.get("id"));
				ver = Util.getInteger(m.get("sequentialVersion"));

				// Integer.equals with a null argument is false, so an absent version always falls
				// through to the highest-id rule.
				if(ver.equals(version))
				{
					requirementId = id;
					break;
				}
				else if(id > requirementId) {
					requirementId = id;
				}
			}

			if(version != null && !ver.equals(version)) {
				throw new RMsisException(ET.INVALID_ARGS, "requirement version");
			}

			Long userId = security.getUserId();

			boolean isPlanned = false;

			// The chosen id is loaded with getByRequirementId and checked with canViewRequirement,
			// exactly as in getRequirement.
			Requirement requirement = requirementManager.getByRequirementId(requirementId, true);

			if(!Util.canViewRequirement(requirement, userId, security))
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view this requirement");


			result.put("hasErrors", false);


			Map rMap = null;
			// isPlanned drives which map builder is used and, further down, which attributes are
			// filled.
			if(requirement.getIsPlanned()) {
				isPlanned = true;
				rMap = requirementManager.getRequirementHashMap(orgId, requirement, userId);
			} else {
				rMap = requirementManager.getUnplannedRequirementHashMap(orgId, requirement, userId);
			}

			// Parents have no priority, release, status, feasibility, criticality, technical risk,
			// baselines or categories in this output; those fields stay "".
			boolean isParent = Util.getBoolean(rMap.get("isParent"));

			Map reqMap = new HashMap();

			if(rMap != null) {
				String key = Util.getString(rMap.get("requirementKey"));

				// The display key has the form "KEY {version}", the same form used for
				// dependencies and dependents below.
				key = key + " {";
				key = key + Util.getString(rMap.get("version"));
				key = key + "}";

				reqMap.put("key", key);

				reqMap.put("text", rMap.get("text"));

				String description = (String)rMap.get("description");
				if(description == null) { description = ""; }
				reqMap.put("description", description);

				String priority = "";
				// Priority, release, feasibility, criticality and technical risk are filled only
				// for planned leaves; status, a few lines below, is filled for every non-parent,
				// planned or not.
				if(!isParent && isPlanned) {
					Long priorityId = Util.getLong(rMap.get("priorityId"));
					if(priorityId != null)
						priority = priorityManager.getNameById(priorityId);
				}
				reqMap.put("priority", priority);


				String release = "";
				if(!isParent && isPlanned) {
					Long releaseId = Util.getLong(rMap.get("projectReleaseId"));
					if(releaseId != null)
						release = releaseManager.getNameById(releaseId);
				}
				reqMap.put("release", release);

				String requirementStatus = "";
				if(!isParent) {
					Long requirementStatusId = Util.getLong(rMap.get("requirementStatusId"));
					if(requirementStatusId != null)
						requirementStatus = requirementStatusManager.getNameById(requirementStatusId);
				}
				reqMap.put("status", requirementStatus);


				String feasibility = "";
				if(!isParent && isPlanned) {
					Long feasibilityId = Util.getLong(rMap.get("feasibilityId"));
					if(feasibilityId != null)
						feasibility = feasibilityManager.getNameById(feasibilityId);
				}
				reqMap.put("feasibility", feasibility);

				String criticality = "";
				if(!isParent && isPlanned) {
					Long criticalityId = Util.getLong(rMap.get("criticalityId"));
					if(criticalityId != null)
						criticality = criticalityManager.getNameById(criticalityId);
				}
				reqMap.put("criticality", criticality);

				String technicalRisk = "";
				if(!isParent && isPlanned) {
					Long technicalRiskId = Util.getLong(rMap.get("technicalRiskId"));
					if(technicalRiskId != null)
						technicalRisk = technicalRiskManager.getNameById(technicalRiskId);
				}
				reqMap.put("technicalRisk", technicalRisk);

				reqMap.put("estimatedEffort", rMap.get("estimatedEffort"));

				reqMap.put("actualEffort", rMap.get("actualEffort"));

				// Size is read from the entity, while the efforts above come from the hash map.
				reqMap.put("size", requirement.getSize());

				reqMap.put("reporter", rMap.get("owner"));

				String createdAt = "";
				Date d1 = Util.getDate(rMap.get("createdAt"));
				if(d1 == null) {
					Long timeStamp = Util.getLong(d1);
					if(timeStamp != null)
						d1 = new Date(timeStamp);
				}
				// Both dates are formatted with the pattern used by the CSV rows.
				createdAt = Util.getFormattedDate(d1, "dd MMM yyyy hh:mm a");
				reqMap.put("createdAt", createdAt);

				Date d2 = Util.getDate(rMap.get("updatedAt"));
				if(d2 == null) {
					Long timeStamp = Util.getLong(d2);
					if(timeStamp != null)
						d2 = new Date(timeStamp);
				}
				String updatedAt = Util.getFormattedDate(d2, "dd MMM yyyy hh:mm a");
				reqMap.put("updatedAt", updatedAt);


				String assignee = "";
				// Assignee, dependencies, dependents and baselines are resolved only for planned
				// requirements.
				if(isPlanned) {
					Long assigneeId = Util.getLong(rMap.get("assigneeId"));
					if(assigneeId != null)
						assignee = userManager.getUsernameById(assigneeId);
				}
				reqMap.put("assignee", assignee);

				String dependencies = "";
				if(isPlanned) {
					// Each dependency entry is a map; non-empty ones become "key {version}" and
					// entries are joined with ", ".
					List l = Util.getList(rMap.get("dependsOn"));
					if(l != null && !l.isEmpty()) {
						int c = l.size();
						for(int i=0; i<c; i++) {
							Map m = Util.getMap(l.get(i));
							if(m != null && !m.isEmpty()) {
								String r = Util.getString(m.get("requirementKey"));
								r = r + " {";
								r = r + Util.getString(m.get("version"));
								r = r + "}";
								dependencies = dependencies + r;
							}
							if(i < c-1) {
								dependencies = dependencies + ", ";
							}
						}
					}
				}
				reqMap.put("dependencies", dependencies);

				String dependents = "";
				if(isPlanned) {
					List l = Util.getList(rMap.get("dependents"));
					if(l != null && !l.isEmpty()) {
						int c = l.size();
						for(int i=0; i<c; i++) {
							Map m = Util.getMap(l.get(i));
							if(m != null && !m.isEmpty()) {
								String r = Util.getString(m.get("requirementKey"));
								r = r + " {";
								r = r + Util.getString(m.get("version"));
								r = r + "}";
								dependents = dependents + r;
							}
							if(i < c-1) {
								dependents = dependents + ", ";
							}
						}
					}
				}
				reqMap.put("dependents", dependents);

				String baselines = "";
				if(isPlanned && !isParent) {
					// Baseline ids are turned into names through one id-to-name hash for the whole
					// project, loaded only when there is at least one id.
					List l = Util.getListOfLongs(rMap.get("baselines"));
					if(l != null && !l.isEmpty()) {
						Map bm = baselineManager.getIdNameHashByProjectId(projectId);
						int c = l.size();
						for(int i=0; i<c; i++) {
							baselines = baselines + Util.getString(bm.get(l.get(i)));
							if(i < c-1) {
								baselines = baselines + ", ";
							}
						}
					}
				}
				reqMap.put("baselines", baselines);

				String categories = "";
				if(!isParent) {
					// Here the categories entry is read as a list of ids and named through the
					// project's category hash, loaded only when there is at least one id.
					List l = Util.getListOfLongs(rMap.get("categories"));
					if(l != null && !l.isEmpty()) {
						Map cm = categoryManager.getIdNameHashByProjectId(projectId);
						int c = l.size();
						for(int i=0; i<c; i++) {
							categories = categories + Util.getString(cm.get(l.get(i)));
							if(i < c-1) {
								categories = categories + ", ";
							}
						}
					}
				}
				reqMap.put("categories", categories);

				List externalSources = new ArrayList();
				List externalSourceIds = Util.getListOfLongs(rMap.get("externalSourceIds"));

				if(externalSourceIds != null && !externalSourceIds.isEmpty()){
					// External sources are returned as full maps, not names, so the client can
					// show all of their fields.
					List sources = requirementSourceManager.getByIds(externalSourceIds);
                    for (Iterator sourceIter = sources.iterator(); sourceIter.hasNext();) {
                        RequirementSource source = (RequirementSource)sourceIter.next();
						externalSources.add(source.toMap());
					}
				}
				reqMap.put("externalSources", externalSources);

				String internalSourceList = "";
				List internalSourceIds = Util.getListOfLongs(rMap.get("internalSourceIds"));

				if(internalSourceIds != null && !internalSourceIds.isEmpty()) {
					// Internal sources are users; their usernames are joined with ", " into one
					// string.
					List users = userManager.getByIds(internalSourceIds);
                    for (Iterator userIter = users.iterator(); userIter.hasNext();) {
                        User user = (User)userIter.next();
						if(internalSourceList.isEmpty())
							internalSourceList = internalSourceList.concat(user.getUsername());
						else
							internalSourceList = internalSourceList.concat(", ".concat(user.getUsername()));
					}
				}
				reqMap.put("internalSourceList", internalSourceList);

				// Builds the base of a link to the attachment download endpoint, carrying the
				// entity type, requirement id and project id as query parameters and ending with
				// an empty attachmentId parameter that each attachment's id completes.
				String bUrl = RequestUtil.getAppURL(request);
				bUrl = bUrl + "apis/getAttachment.json?entityType=";
				bUrl = bUrl + "requirement" + "&entityId=";
				bUrl = bUrl + requirementId;
				bUrl = bUrl + "&projectId=";
				bUrl = bUrl + projectId;
				bUrl = bUrl + "&attachmentId=";
				List attachments = new ArrayList();
				List atchs = Util.getList(rMap.get("attachments"));
				if(atchs != null && !atchs.isEmpty()) {
                    for (Iterator attachmentIter = atchs.iterator(); attachmentIter.hasNext();) {
                        Map atch = (Map)attachmentIter.next();
						Map am = Util.getMap(atch);
						String url = Util.getString(am.get("url"));
						Long dId = Util.getLong(am.get("documentId"));

						// An attachment with its own url keeps it; one stored as a document gets
						// the base link plus its id; one with neither ends up with a null link.
						if(url == null && dId != null) {
							url = bUrl + am.get("id");
						}

						String name = Util.getString(am.get("fileName"));

						Map m = new HashMap();
						m.put("name", name);
						m.put("link", url);
						attachments.add(m);
					}
				}
				reqMap.put("attachments", attachments);

				// Prepare custom field map
				List cfMap = new ArrayList();

				// Every enabled requirement custom field appears in the output in this list's
				// order, with "" when the requirement has no value for it.
				List customFieldList = projectCustomFieldManager
						.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				MultiValueMap oldReqFieldMap = requirementFieldManager.getMapByEntityId(requirementId);

				// list options for multiselect or single select custom field
				Map fTypeHash = fieldTypeManager.getIdNameHash();
				Map optionHash = fieldOptionManager.getIdStringOptionHash();

				// This overload of getViewableCustomFieldMap takes two flags instead of the
				// separator and flag list used by the export paths.
				Map customFieldMap = Util.getViewableCustomFieldMap(oldReqFieldMap, customFieldList,
						fTypeHash, optionHash, false, true);

				if (customFieldList != null && !customFieldList.isEmpty()) {
                    for (Iterator fieldIter = customFieldList.iterator(); fieldIter.hasNext();) {
                        CustomField cf = (CustomField) fieldIter.next();
						Map m = new HashMap();
						m.put("name", cf.getName());
						if (customFieldMap.get(cf.getId()) != null) {
							m.put("value", customFieldMap.get(cf.getId()));
						} else
							m.put("value", "");
						cfMap.add(m);
					}
				}
				reqMap.put("customFieldMap", cfMap);
			}

			result.put("requirement", reqMap);

		}catch(Exception e){
			// Every failure in the block ends here, so the method returns a model with the error
			// entry rather than propagating the exception.
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Stores a list of requirement ids in the session and returns the key under "id". The key is
	 * the user id, "-", the current time in milliseconds and Util.getRandomString(); for user 42,
	 * millisecond value T and random text S it is "42-TS". The export handlers accept this key as
	 * storedVarName, read the ids and remove the attribute, so each stored list serves one export.
	 */
	@RequestMapping("storeSelectedIds")
	public ModelAndView storeValueInSession(HttpSession session, @RequestParam(value="ids") List<Long> ids) throws RMsisException{
		Map result = new HashMap();

		Long userId = security.getUserId();
		String randomStr = userId+"-"+(new Date().getTime())+Util.getRandomString();

		session.setAttribute(randomStr, ids);

		result.put("hasErrors", false);
		result.put("id", randomStr);

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Same as storeSelectedIds, but the stored ids come from getSelectProcessor, so a filter-based
	 * selection can also be exported later by key.
	 */
	@RequestMapping("storeSelectedIdsFILTERED")
	public ModelAndView storeValueInSession(HttpSession session, @RequestParam(value="projectId") Long projectId, @RequestParam(value="selected",required=false) Set<Long> selected, @RequestParam(value="unselected",required=false) Set<Long> unselected, @RequestParam(value="isAllSelected",required=false) Boolean isAllSelected, @RequestParam(value="isLeafOperation",required=false) Boolean isLeafOperation, HttpServletRequest request) throws Exception{
		Map result = new HashMap();

		Long userId = security.getUserId();
		String randomStr = userId+"-"+(new Date().getTime())+Util.getRandomString();

		SelectProcessor selectProcessor = getSelectProcessor(	projectId, selected, unselected, isAllSelected, isLeafOperation, request);
		// The session holds whatever list the select processor returns; the export handlers treat
		// a null or empty list as missing.
		session.setAttribute(randomStr, selectProcessor.getData());

		result.put("hasErrors", false);
		result.put("id", randomStr);

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Changes one attribute on many requirements at once. Planned and unplanned tables are
	 * handled, "TESTCASE" is accepted and left unchanged, and any other table name is rejected.
	 * For the planned table the ids always come from getSelectProcessor and any ids parameter is
	 * ignored; for the unplanned table the ids parameter is used as sent. The manager returns the
	 * changed requirements, which are sent back as "entities".
	 */
	@RequestMapping("bulkOperation")
	public ModelAndView bulkOperation(
			HttpSession session,
			@RequestParam(value="tableName") String tableName,
			@RequestParam(value="projectId") Long projectId,
			@RequestParam(value="ids",required=false) List<Long> ids,
			@RequestParam(value="attribute-name") String attrName,
			@RequestParam(value="attribute-value", required=false) Long optionValue,
			@RequestParam(value="confirmForLeaf", required=false) Boolean confirmForLeaf,
			@RequestParam(value="checked", required=false) List<Long> checked,
			@RequestParam(value="unchecked", required=false) List<Long> unchecked,
			@RequestParam(value="middle-checked", required=false) List<Long> middleChecked,
			@RequestParam(value="selected",required=false) Set<Long> selected,
			@RequestParam(value="unselected",required=false) Set<Long> unselected,
			@RequestParam(value="isAllSelected",required=false) Boolean isAllSelected,
			@RequestParam(value="isLeafOperation",required=false) Boolean isLeafOperation,
			HttpServletRequest request) throws Exception{
		Map result = new HashMap();

		Long userId = security.getUserId();

		// Set up front, so the accepted no-op table also answers with hasErrors false.
		result.put("hasErrors", false);

		if(tableName.equals(DT.PLANNED_TABLE) || tableName.equals(DT.UNPLANNED_TABLE)) {
			Long orgId = (Long)session.getAttribute("organizationId");
			boolean isPlanned = true;
			if(tableName.equals(DT.UNPLANNED_TABLE)) {
				isPlanned = false;
			} else {
				SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);
				ids = selectProcessor.getData();
			}

			// optionValue carries the new value; the checked, unchecked and middle-checked lists
			// are passed through for multi-value attributes, and the manager may add its own keys
			// to result.
			List reqs = requirementManager.bulkOperation(orgId, projectId, ids, attrName, optionValue, checked, unchecked, middleChecked, isPlanned, confirmForLeaf, result);

			// The returned maps are built with the planned or unplanned builder, matching the
			// table the request came from.
			if(isPlanned) {
				result.put("entities", requirementManager.getRequirementsHashMap(orgId, projectId, userId, reqs, false, true));
			} else {
				result.put("entities", requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, reqs, false));
			}
		} else if(tableName.equals("TESTCASE")) {
			// test case tables are accepted but nothing is changed for them
		} else {
			throw new RMsisException(ET.TABLE_NAME_NOT_SUPPORTED, tableName);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Saves or updates a named filter that points to the user's current saved filter for this
	 * table, found with filterManager.getFilterId; the filter saved by the last list request is
	 * therefore the one that gets named. The manager receives result and may add keys; a null
	 * named filter leaves "hasErrors" true.
	 */
	@RequestMapping("saveOrUpdateNamedFilter")
	public ModelAndView saveOrUpdateNamedFilter(@RequestParam(value="projectId") Long projectId,
												@RequestParam(value="namedFilterId") Long namedFilterId,
												@RequestParam(value="name") String name,
												@RequestParam(value="description") String description,
												@RequestParam(value="tableName") String tableName,
												@RequestParam(value="isPublic") Boolean isPublic,
												@RequestParam(value="visibleColumns") List<String> visibleColumns) throws Exception{

		Map result = new HashMap();
		NamedFilter nf = null;

		Long filterId = filterManager.getFilterId(projectId, tableName);
		nf = namedFilterManager.saveOrUpdateNamedFilter(
				projectId, namedFilterId, name, description,
				isPublic, filterId, tableName, visibleColumns, result);
		if(nf != null) {
			result.put("namedFilter", nf.toArrayWithFilter());
			result.put("hasErrors", false);
		} else {
			result.put("hasErrors", true);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Deletes a named filter by id; "hasErrors" is set first, but if deletion throws, the
	 * exception propagates and the map is never returned.
	 */
	@RequestMapping("deleteNamedFilter")
	public ModelAndView deleteNamedFilter(@RequestParam(value="namedFilterId") Long namedFilterId) throws Exception{

		Map result = new HashMap();

		result.put("hasErrors", false);
		namedFilterManager.deleteNamedFilter(namedFilterId);

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Applies a named filter to a table. Allowed when the named filter is public or when its
	 * underlying filter belongs to the current user; then the filter's saved column display
	 * becomes the current display for the table and project. The response carries the named filter
	 * with its filter and the column configuration, whose extra columns depend on the table.
	 */
	@RequestMapping(value = {"selectNamedFilter"})
	public ModelAndView selectNamedFilter(HttpServletRequest request, @RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "tableName", required = true) String tableName, @RequestParam(value = "namedFilterId", required = true) Long namedFilterId)
			throws Exception {
		
		Long orgId = (Long) request.getAttribute("organizationId");
		Map result = new HashMap();
		NamedFilter nf = namedFilterManager.get(namedFilterId);
		Filter f = filterManager.get(nf.getFilterId());
		Long userId = security.getUserId();
		
		// A null isPublic counts as not public, so such a filter is usable only by its owner.
		if((nf.getIsPublic()!=null && nf.getIsPublic()) || f.getUserId().equals(userId)) {
			// Copying the column display runs before the configuration is read back below, so the
			// returned configuration already reflects the selected filter.
			tableColumnDisplayManager.saveCurrentColumnDisplayByFilterId(tableName, nf.getFilterId(), projectId );
		}
		else {
			throw new RMsisException(ET.ONLY_SELF_FILTERS_CAN_BE_DELETED, null);
		}
		
		List tcds = tableColumnDisplayManager.getByTableNameAndFilterId(tableName,nf.getFilterId());
		List customColumns = null;
		List removeColumns = null;
		
		// Planned and unplanned tables add requirement custom field columns; the planned table may
		// also drop the assignee column.
		if (tableName.equals(DT.PLANNED_TABLE) || tableName.equals(DT.UNPLANNED_TABLE)) {
			List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
			if (customFieldList != null) {
				customColumns = DT.getCustomFieldColumnsMap(customFieldList);
			}
			if(tableName.equals(DT.PLANNED_TABLE)) {
				removeColumns = new ArrayList<String>();
				// Under a basic workflow, the planned table's REQ_ASSIGNEE column is removed from
				// the returned configuration.
				if (configManager.isBasicWorkflow(this.workflowManager)) {
					removeColumns.add("REQ_ASSIGNEE");
				}	
			}
		} else if (tableName.equals(DT.TRACEABILITY_TABLE)) {
			// The traceability table gets one column per artifact type of the project, with the
			// type's name used as column name, id and label.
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
			// Test case and test run tables add the enabled TESTCASE custom fields instead.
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
	
	/**
	 * Landing page after a login redirect. If the request saved by Spring Security targeted a URL
	 * containing ".json", the saved request is cleared and a JSON error with errorcode 1 is
	 * returned, so a script that called a JSON endpoint gets data instead of a login page.
	 * Otherwise, including when there is no saved request, the "login" view is rendered.
	 */
	@RequestMapping(value = {"loginResponse.html"})
	public ModelAndView loginResponse(HttpServletResponse response, HttpSession session) {
		
		SavedRequest savedRequest = (SavedRequest) session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
		if (savedRequest != null) {
			String origURL = savedRequest.getRedirectUrl();
			// Clearing the attribute here means a later login does not redirect back to the JSON
			// URL.
			session.setAttribute("SPRING_SECURITY_SAVED_REQUEST", null);
			if (origURL.contains(".json")) {
				// The header is set directly on the response, and the view is a no-cache JSON
				// view, so the browser neither treats the body as HTML nor caches it.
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
	
	/**
	 * Lists the projects that use the given artifact type and that the current user can access, as
	 * resolved by the manager from the artifact type id and user id.
	 */
	@RequestMapping(value = {"getProjectsByArtifactTypeId"})
	public ModelAndView getProjectsByArtifactTypeId(@RequestParam(value = "artifactTypeId", required = true) Long artifactTypeId) throws Exception {
		
		Long userId = security.getUserId();
		Map result = new HashMap();
		List<Project> list = projectArtifactTypeManager.getProjectsByArtifactTypeIdAndUserId(artifactTypeId, userId);
		result.put("projectList", Util.getDomainHashMap(list));
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Resets the current user's column settings for a table and returns to the last page the user
	 * visited. A project id of 0 is treated as no project, as in saveTableColumnPreference. The
	 * LAST_URL preference decides the redirect; without it a message page asks the user to log in
	 * again.
	 */
	@RequestMapping("resetColumnOrder.html")
	public ModelAndView resetColumnOrder(@RequestParam(value = "tableName", required = true) String tableName, @RequestParam(value = "projectId", required = true) Long projectId) {
		
		Long userId = security.getUserId();
		// projectId is a required parameter, so the comparison unboxes a value that is present.
		if(projectId==0) {
			projectId = null;
		}
		tableColumnDisplayManager.deleteByTableNameAndUser(userId , tableName, projectId);
		String lastUrl = Util.getString(userPreferenceManager.getValue(userId,"LAST_URL"));
		
		// The stored value is used as given after "redirect:"; no check is made on its form.
		if (lastUrl != null)
			return new ModelAndView("redirect:" + lastUrl);
		else {
			Map result = new HashMap();
			result.put("hasErrors", true);
			result.put("error", "Please click on Jira Menu bar to relogin");
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
	}
	
	/**
	 * Shared by every FILTERED handler, storeSelectedIds FILTERED and bulkOperation. It loads the
	 * project, reads the current requirement filter from the request with RequestFilterUtil, and
	 * lets the manager build a SelectProcessor whose getData() yields the chosen ids. Note the
	 * argument order at the manager call: isAllSelected comes before selected and unselected.
	 */
	private SelectProcessor getSelectProcessor(Long projectId, Set<Long> selected, Set<Long> unselected, 
				Boolean isAllSelected, Boolean isLeafOperation, HttpServletRequest request) throws Exception {
		Project project = projectManager.get(projectId);
		
		return requirementManager.getSelectProcessor(project, RequestFilterUtil.getRequirementIdsFilter(request),isAllSelected, selected, unselected, isLeafOperation);
	}
	
	/**
	 * Returns the ids of the requirement's children that pass the request's current filter. An
	 * empty list is reported as an error asking the user to reload, since the client asked for
	 * children its view believed exist.
	 */
	@RequestMapping({"/getChildrenRequirementIds"})
	public ModelAndView getChildRequirementIds(@RequestParam(value="projectId", required=true) Long projectId, @RequestParam(value="requirementId", required=true) Long id, HttpServletRequest request) throws Exception { 
		Map result = new HashMap();
		Map filter =  RequestFilterUtil.getRequirementIdsFilter(request);
		Project project = projectManager.get(projectId);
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
	
	// Body of the woven getUnPlannedRequirementListByProjectIdExport; runs inside _aroundBody1$advice
	private ModelAndView getUnPlannedRequirementListByProjectIdExport_aroundBody0(HttpServletRequest request, HttpSession session, Long projectId,
			Integer startIndex, Integer maxResults, List categoryIds, List ownerIds, List statusIds, List priorityIds, List criticalityIds,
			List feasibilityIds, List technicalRiskIds, List externalSourceIds, List internalSourceIds, String search, String storedVarName) throws Exception {
		// Body of the unplanned report; it runs only while its caller holds the report lock. It
		// checks permission, names the file after the project and current date, and picks the
		// requirements either from an id list stored in the session or from the filter parameters.
		// In the filter case it also builds a readable filter summary and footer. Each row then
		// gets names for its ids, units for size and effort, custom field values, PDF attachment
		// links and font-size wrapping for rich text; the view renders the
		// "unplannedRequirementsReport" report.
		Map result = new HashMap();
		// The same two permissions as the unplanned list; either one allows the export.
		if(!security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") && !security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view unplanned requirements");
		}
	
		Long userId = security.getUserId();
		Long orgId = (Long) session.getAttribute("organizationId");
		Project project = projectManager.get(projectId);
		String projectName = project.getName();
		// Only spaces are replaced, so a project named "My Project" yields
		// "My-Project-unplanned-requirements-" followed by the current date in dd-MMM-yyyy form.
		String fileName = projectName.replace(' ', '-') + "-unplanned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy");
		result.put("fileName", fileName);
		result.put("project", projectName);
		// A missing start index becomes 0 before it is passed to the query and to the footer.
		if(startIndex == null) {
			startIndex = 0;
		}
		
		// Id-to-name tables are loaded once and serve both the filter summary and the row values.
		Map requirementStatusHash = requirementStatusManager.getIdNameHash(false);
		Map priorityHash = priorityManager.getIdNameHash();
		Map criticalityHash = criticalityManager.getIdNameHash();
		Map feasibilityHash = feasibilityManager.getIdNameHash();
		Map technicalRiskHash = technicalRiskManager.getIdNameHash();
		// A LinkedHashMap keeps the summary entries in the order they are added below.
		Map filterMap = new LinkedHashMap();
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
		Map fTypeHash = fieldTypeManager.getIdNameHash();
		Map optionHash = fieldOptionManager.getIdStringOptionHash();

		List requirements;
		if(storedVarName !=null) {
			// The stored list is put there by storeSelectedIds under the key the client passes as
			// storedVarName.
			List reqIds = ((List) session.getAttribute(storedVarName));
			
			if (reqIds == null || reqIds.isEmpty()) {
				// A missing or empty list, for example a key already used by an earlier export,
				// stops the export with an error.
				throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
			}
			
			// The attribute is removed only after the fetch succeeds, so a failed fetch leaves the
			// ids in the session.
			requirements = requirementManager.getByRequirementIds(projectId, reqIds, true, false);
			result.put("totalRecords", requirements.size());
			session.removeAttribute(storedVarName);
			// In the stored-ids path the filter summary stays empty and the footer simply says the
			// rows were selected.
			result.put("filterFooter", "Selected Records");
		} else {
			
			/* These filters used for display only and are not used in database query */
			if(search != null && !search.trim().equals("")){
				// Blank or whitespace-only search text is left out of the summary.
				filterMap.put("Search Text", search);
			}
			if(categoryIds!=null && !categoryIds.isEmpty()){
				// Category names are looked up only for the selected ids and joined by
				// Util.getValueStringByIdsAndMap.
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
				// The owner id -2 has no user record, so it gets a fixed label instead of a
				// username, followed by ", " when other ids follow; for example [-2, 5] gives the
				// label, ", " and the name of user 5.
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
			
			// Runs the same query as the unplanned list and writes "totalRecords" into result,
			// which the footer below reads and casts to Integer.
			requirements = getUnPlannedRequirementsByProject(request, project, categoryIds, ownerIds, statusIds, externalSourceIds, internalSourceIds, search, customFieldFilter, startIndex, maxResults, result, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds);
			// Custom field conditions are added to the summary after the query, using the option
			// hash to turn stored option ids into labels.
			Util.addCustomFieldFilterMap(filterMap, customFieldFilter, customFieldList, optionHash);
			
			// The footer is built from the start index, the number of rows on this page and the
			// total count.
			Util.addFilterFooter(result, filterMap, startIndex, requirements.size(), (Integer)result.get("totalRecords"), "requirements");
		}
		result.put("filterMap", filterMap);
		result.put("startIndex", startIndex);

		// Element i of this list belongs to element i of requirements; the loop below relies on
		// that pairing.
		List reqsMap = requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);
		
		List reqIds = Util.getDomainIdList(requirements);
		Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
		String sizeUnit = configManager.getRequirementSizeUnit();
		TimeTracking timeTracking = configManager.getTimeTracking();
		
		int count = reqsMap.size();
		for (int i = 0; i < count; i++) {
			Map reqMap = (Map) reqsMap.get(i);
			Requirement req = (Requirement) requirements.get(i);
			// Names are looked up from the entity's ids, not the map's, and overwrite the map
			// entries the template reads.
			reqMap.put("requirementStatus", requirementStatusHash.get(req.getRequirementStatusId()));
			reqMap.put("priority", priorityHash.get(req.getPriorityId()));
			reqMap.put("criticality", criticalityHash.get(req.getCriticalityId()));
			reqMap.put("feasibility", feasibilityHash.get(req.getFeasibilityId()));
			reqMap.put("technicalRisk", technicalRiskHash.get(req.getTechnicalRiskId()));
			// Size gets the configured unit appended, for example size 5 with unit U becomes "5
			// U"; a null size stays null.
			reqMap.put("size", req.getSize() == null ? null :(req.getSize() + " " + sizeUnit));
			// Stored effort is converted with timeTracking.getEffortValue and labelled "man" plus
			// the configured unit; a null effort stays null.
			reqMap.put("estimatedEffort", req.getEffort() == null ? null : timeTracking.getEffortValue(req.getEffort().doubleValue()) + " man " + timeTracking.getRMsisEffortUnit());

			MultiValueMap fieldMap = (MultiValueMap) reqFieldMap.get(req.getId());
			// Custom fields are prepared in two steps: the first call joins multiple values with
			// "<br/>", the second turns the result into the shape the template reads, with "" as
			// the filler.
			Map storedCustomFieldMap = Util.getViewableCustomFieldMap(fieldMap, customFieldList, fTypeHash, optionHash, "<br/>", true, false, false, true);
			reqMap.put("customFieldMap", Util.getViewableCustomFieldMap(storedCustomFieldMap, customFieldList, ""));
			
			List attachments = (List) reqMap.get("attachments");
			// Attachments are replaced by PDF-ready maps, while the count below is taken from the
			// list as it was before the replacement; no attachments gives 0.
			reqMap.put("attachments", Util.getPDFAttachmentsMap(attachments, projectId, "REQUIREMENT", (Long) reqMap.get("id"), request));
			int cnt = 0;
			if (attachments != null) {
				cnt = attachments.size();
			}
			reqMap.put("noOfAttachment", cnt);
			// Description and HTML summary are wrapped so the report renders them at a fixed font
			// size.
			reqMap.put("description", Util.wrapWithFontSize((String) reqMap.get("description")));
			reqMap.put("htmlText", Util.wrapWithFontSize((String) reqMap.get("htmlText")));

		}
		result.put("requirementList", reqsMap);
		// The output format comes from the "format" request parameter, defaulting to "pdf".
		if(request.getParameter("format")!=null){
			result.put("format", request.getParameter("format"));
		} else {
			result.put("format", "pdf");
		}
		// JasperReports' empty data source supplies a single empty record, so the report runs once
		// and takes its content from the other model entries.
		result.put("reportDatasource", new JREmptyDataSource());
		result.put("orgName", request.getAttribute("organization"));
		ModelAndView mv = new ModelAndView("unplannedRequirementsReport", result);
		
		return mv;
	}

	// Runs the unplanned requirement export while holding the report lock of SyncAspect
	private static final Object getUnPlannedRequirementListByProjectIdExport_aroundBody1$advice(ServiceController self,
			HttpServletRequest request, HttpSession session, Long projectId, Integer startIndex, Integer maxResults,
			List categoryIds, List ownerIds, List statusIds, List priorityIds, List criticalityIds, List feasibilityIds,
			List technicalRiskIds, List externalSourceIds, List internalSourceIds, String search, String storedVarName,
			JoinPoint thisJoinPoint, SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
		// The outer try hands any Throwable to rethrow, so checked exceptions can leave this
		// static method, which declares none. A refused lock becomes an error before the body
		// runs. The finally block calls releaseLock on every exit path, including that refusal and
		// an interruption.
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
				// The report body runs on the controller instance with the original arguments, in
				// the same order as the public handler received them.
				retValue = self.getUnPlannedRequirementListByProjectIdExport_aroundBody0(request, session, projectId, startIndex,
						maxResults, categoryIds, ownerIds, statusIds, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds,
						externalSourceIds, internalSourceIds, search, storedVarName);
			} catch (InterruptedException e) {
				SyncAspect.getLog(aspectInstance)
						.debug("Lock Thread Interrupted ", e);
				// If waiting for the lock is interrupted, the method returns null instead of a
				// model.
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
			// Rethrown unchanged, so callers see the original exception type, not a wrapper.
			throw rethrow(undeclared);
		}
	}

    /**
     * Body of the planned report; it runs only while the advice holds the report lock. It picks
     * requirements either from a stored id list or from the filter parameters through a full
     * window processor, converts the window into a parent-child ordered list with custom ids, and
     * builds readable values per row. Parent rows show "--" for the attributes that only leaves
     * carry. The rendered view is "plannedRequirementsReport".
     */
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

            // The same permission pair as the planned list; either one allows the export.
            if (!controller.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")
                    && !controller.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
                throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
            }

            Project project = controller.projectManager.get(projectId);

            Baseline baseline = null;
            // The default label is kept when the baseline id is negative but not -1, and when a
            // positive id is given but no baseline object is used.
            String viewName = "----";

            FullWindowProcessor fullWindowProcessor = null;
            Map filter = new HashMap();

            Map customFieldFilter = null;

            // Stored ids come from storeSelectedIds; in this path no filter summary is built and
            // the footer says the rows were selected.
            if (storedVarName != null) {
                List requirementIds = (List) session.getAttribute(storedVarName);
                if (requirementIds == null || requirementIds.isEmpty()) {
                    throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
                }
                // This overload takes the id list directly instead of a filter map.
                fullWindowProcessor = controller.requirementManager.getFullWindowProcessor(project, requirementIds);
                // The attribute is removed after the processor is built, so one stored key serves
                // one export.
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
                // The baseline id selects the view: null or 0 gives latest versions ("Latest
                // View"), -1 gives all versions ("All Versions"), and a positive id loads that
                // baseline so its name can be shown in the summary.
                if (baselineId == null || baselineId.equals(0L)) {
                    filter.put("latestVersions", true);
                    viewName = "Latest View";
                } else if (baselineId.equals(-1L)) {
                    filter.put("allVersions", true);
                    viewName = "All Versions";
                } else if (baselineId > 0) {
                    baseline = controller.baselineManager.get(baselineId);
                }
            }

            String projectName = project.getName();

            Long userId = controller.security.getUserId();

            Long orgId = (Long) session.getAttribute("organizationId");
            String fileName = projectName.replace(' ', '-') + "-planned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy");

            // When this setting is on, assignees are shown by first name instead of username, both
            // in the summary and in the rows.
            boolean isAssigneeFullName = controller.configManager.isDisplayAssigneeFullName();
            Map priorityHash = controller.priorityManager.getIdNameHash();
            Map criticalityHash = controller.criticalityManager.getIdNameHash();
            Map feasibilityHash = controller.feasibilityManager.getIdNameHash();

            // Planned exports ask for status names with true; the unplanned report passes false.
            Map requirementStatusHash = controller.requirementStatusManager.getIdNameHash(true);
            Map technicalRiskHash = controller.technicalRiskManager.getIdNameHash();
            // All organization users are loaded once for assignee names.
            Map userHash = controller.userManager.getIdUserMapByOrganizationId(orgId);

            Map releaseHash = controller.releaseManager.getIdNameHashByProjectId(projectId, false);
            // Release id 0 maps to "???", and rows with no release are given id 0 below, so
            // unreleased requirements show "???" rather than an empty cell.
            releaseHash.put(0L, "???");

            List customFieldList = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

            Map fTypeHash = controller.fieldTypeManager.getIdNameHash();
            Map optionHash = controller.fieldOptionManager.getIdStringOptionHash();

            result.put("fileName", fileName);
            result.put("project", projectName);

            Map filterMap = new LinkedHashMap();

            // The readable summary is only built in the filter path; in the stored-ids path
            // filterMap stays empty.
            if (storedVarName == null) {
                if (search != null && !search.trim().equals("")) {
                    filterMap.put("Search Text", search);
                }

                if (baseline != null) {
                    filterMap.put("Baseline", baseline.getName());
                } else {
                    // Without a baseline the summary shows the view label chosen above instead.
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
                    // Baseline status ids are named through the fixed BaselineStatus map rather
                    // than a manager lookup.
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

                // Assignee ids are turned into names one by one: null ids are skipped, id 0 is
                // shown as "???", and other ids use the user's first name or username according to
                // the setting read above.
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
                    // The owner id -2 gets the same fixed label as in the unplanned report.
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

                // In the filter path the processor is built after the summary, from the same
                // filter map; both paths end with a non-null processor.
                fullWindowProcessor = controller.requirementManager.getFullWindowProcessor(project, filter);
            }

            //convert window into parent child list
            RequirementsContainer exportRequirements = controller.exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(), project);
            // The container holds the requirements in parent-child order and, at the same index,
            // each one's custom id.
            List requirements = exportRequirements.getRequirementList();
            List customIds = exportRequirements.getCustomIds();

            // The total comes from the processor, so for a stored selection it counts the selected
            // rows.
            result.put("totalRecords", fullWindowProcessor.getCount());
            result.put("filterMap", filterMap);

            List reqIds = Util.getDomainIdList(requirements);
            Map reqFieldMap = controller.requirementFieldManager.getMapByEntityIds(reqIds);

            Map customFieldMap;
            // Filled inside the loop, so a parent label is found only when the parent appears
            // earlier in the list than its child; otherwise the parent cell is null.
            Map parentHash = new HashMap();

            // Element i of reqsMap belongs to element i of requirements, which the loop relies on.
            List reqsMap = controller.requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirements, true, true);

            TimeTracking timeTracking = controller.configManager.getTimeTracking();
            String sizeUnit = controller.configManager.getRequirementSizeUnit();
            // Every effort in the report shares one label built from the configured time-tracking
            // unit.
            String effortUnit = "man " + timeTracking.getRMsisEffortUnit();

            Requirement req;
            int count = reqsMap.size();
            for (int i = 0; i < count; i++) {
                Map reqMap = (Map) reqsMap.get(i);
                req = (Requirement) requirements.get(i);
                RequirementHierarchy rh = req.getRequirementHierarchy();
                // The label has the form "full key - text", for example "X-7 - Login page" for a
                // requirement with key X-7 and that text.
                parentHash.put(req.getId(), Util.getFullRequirementKey(req) + " - " + req.getText());
                customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap) reqFieldMap.get(req.getId()), customFieldList, fTypeHash, optionHash, "<br/>", true, false, false,
                        true);

                // Non-leaf rows get "--" for every leaf-only attribute and no categories, so the
                // report shows them as containers.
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
                    // A missing release id becomes 0, which the release hash maps to "???".
                    Long releaseId = Util.getLong(reqMap.get("projectReleaseId"));
                    if (releaseId == null) {
                        releaseId = 0L;
                    }
                    reqMap.put("release", releaseHash.get(releaseId));
                    reqMap.put("requirementStatus", requirementStatusHash.get(req.getRequirementStatusId()));
                }

                Long parentRequirementId = rh.getParentId();
                // Looked up by the parent id from the hierarchy; a top-level requirement or a
                // parent not yet seen gives null.
                reqMap.put("parentRequirement", parentHash.get(parentRequirementId));
                reqMap.put("parentRequirementId", parentRequirementId);
                // Custom ids come from the container at the same index as the requirement.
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

            // The output format comes from the "format" request parameter, defaulting to "pdf", as
            // in the unplanned report.
            if (request.getParameter("format") != null) {
                result.put("format", request.getParameter("format"));
            } else {
                result.put("format", "pdf");
            }
            result.put("reportDatasource", new JREmptyDataSource());
            result.put("orgName", request.getAttribute("organization"));
            return new ModelAndView("plannedRequirementsReport", result);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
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
        // Same lock protocol as the other advice methods: a refused lock throws before the body
        // runs, interruption returns null, and the finally block always calls releaseLock.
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
                // The proceeding join point is passed as the body's last argument, which the body
                // accepts but does not read.
                retValue = getPlannedRequirementListByProjectIdExport_aroundBody2(controller, request, session, projectId,
                        baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                        criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds,
                        search, storedVarName, proceedingJoinPoint);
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
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds planned requirement CSV rows, with one LinkedHashMap per requirement in the
     * container's order. It checks the planned view permissions, loads every lookup for the whole
     * id list once (releases, baselines, dependencies, attachments, sources, votes, names,
     * comments, custom fields), optionally fills resultColumns with header labels, then builds
     * rows. Leaf rows get full values; parent rows get "" for leaf-only columns. customIds, when
     * not null, must be index-aligned with requirements.
     */
    private static final List getPlannedRequirementListMapByProjectId_aroundBody4(ServiceController controller, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint point){
        try {
        // The check repeats the planned permission pair so callers of the public mapper are also
        // refused without those permissions.
        if(!controller.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") && !controller.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")){
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
        }
        Long userId = controller.security.getUserId();
        List requirementIds = Util.getDomainIdList(requirements);
        // Row source maps come from the same builder the unplanned CSV uses; element i belongs to
        // requirement i.
        List requirementList = controller.requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);
        // Maps each requirement id to one linked release id, which is later named through
        // releaseMap.
        Map releaseMapping = controller.entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(requirementIds, "REQUIREMENT", "RELEASE");
        // Maps each requirement id to its list of linked baseline ids, named through the project's
        // baseline hash.
        Map rbMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "BASELINE",null,null);
        Map baselineMap = controller.baselineManager.getIdNameHashByProjectId(projectId);
        
        // Both dependency lookups add every related id to this one set, so all dependencies and
        // dependents can be fetched with a single query below.
        Set allDependencyIds = new HashSet();
        MultiValueMap rdMap = controller.requirementManager.getRequirementDependenciesMapByRequirementIds(requirementIds, allDependencyIds);
        MultiValueMap drMap = controller.requirementManager.getRequirementDependentsMapByRequirementIds(requirementIds, allDependencyIds);
        
        Map dependencyIdReqMap = new HashMap();
        
        // Skipping an empty set avoids a query; dependency and dependent cells then receive null
        // id lists.
        if(!allDependencyIds.isEmpty()){
            List dependencyReqs = controller.requirementManager.get(allDependencyIds);
            for(Iterator itr = dependencyReqs.iterator(); itr.hasNext();){
                Requirement dependency = (Requirement)itr.next();
                // Dependencies are shown by full requirement key only, without version.
                dependencyIdReqMap.put(dependency.getId(), Util.getFullRequirementKey(dependency));
            }
        }
        
        Map attachmentCounts = new HashMap();
        // As in the unplanned mapper, counts are collected in attachmentCounts by this call, and
        // an id without an entry gives a null count.
        Map attachmentCSVMap = controller.attachmentManager.getAttachmentCSVMap(projectId, requirementIds, "REQUIREMENT", attachmentCounts, request);
        
        Map externalSourceMap = controller.requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
        Map userMap = controller.userManager.getIdUserMapByOrganizationId(orgId);
        Map esMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE",null,null);
        Map isMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE",null,null);
        
        MultiValueMap voteMap = controller.requirementUserVoteManager.getRequirementIdVotesMap(requirementIds);
        
        Map technicalRiskMap = controller.technicalRiskManager.getIdNameHash();
        Map priorityMap = controller.priorityManager.getIdNameHash();
        Map criticalityMap = controller.criticalityManager.getIdNameHash();
        Map feasibilityMap = controller.feasibilityManager.getIdNameHash();
        Map statusMap = controller.requirementStatusManager.getIdNameHash(true);
        // The false flag is passed through to the release lookup as in the planned report.
        Map releaseMap = controller.releaseManager.getIdNameHashByProjectId(projectId, false);
        // Filled inside the row loop, so a parent's key is known only if the parent's row came
        // earlier.
        Map parentRequirementMap = new HashMap();
        Map rCommentMap = Util.getEntityIdCommentsMap("REQUIREMENT", requirementIds, controller.entityLinkDao, controller.commentDao);

        List customFieldList = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
        Map reqFieldMap = controller.requirementFieldManager.getMapByEntityIds(requirementIds);        
        
        Map fTypeHash = controller.fieldTypeManager.getIdNameHash();
        Map optionHash = controller.fieldOptionManager.getIdStringOptionHash();
        
        String effortUnit = controller.configManager.getEffortUnit();
        String sizeUnit = controller.configManager.getRequirementSizeUnit();
        // Decides whether the "Assignee" header is offered; the row cells are filled either way.
        boolean isBasicWorkflow = controller.configManager.isBasicWorkflow(controller.workflowManager);
        
        // Headers are built only when a list to fill is given; filteredColumns must then be
        // non-null. For example ["ID", "RELEASE"] gives "Id" and "Release Id".
        if(resultColumns != null){
            Map colExistence = new HashMap();
            for(Iterator itr = filteredColumns.iterator(); itr.hasNext();){
                colExistence.put((String)itr.next(), true);
            }
            
            if(colExistence.get("ID") != null){
                resultColumns.add("Id");
            }
            
            if(colExistence.get("REQ_TEXT") != null){
                resultColumns.add("Requirement Summary");
            }
            
            if(colExistence.get("REQ_DESCRIPTION") != null){
                resultColumns.add("Description");
            }
            
            if(colExistence.get("REQ_EFFORT") != null){
                resultColumns.add(FieldName.addUnit("Estimated Effort", "man " + effortUnit));
            }
            
            if(colExistence.get("REQ_ACTUAL_EFFORT") != null){
                resultColumns.add(FieldName.addUnit("Actual Effort", "man " + effortUnit));
            }
            
            if(colExistence.get("REQ_SIZE") != null){
                resultColumns.add(FieldName.addUnit("Size", sizeUnit));
            }
            
            if(colExistence.get("REQUIREMENTSOURCE") != null){
                resultColumns.add("External Sources");
            }
            
            if(colExistence.get("REQUIREMENT_USER_SOURCE") != null){
                resultColumns.add("Internal Sources");
            }
            
            if(colExistence.get("REQ_BASELINES") != null){
                resultColumns.add("Baselines");
            }
            
            if(colExistence.get("CATEGORY") != null){
                resultColumns.add("Categories");
            }
            
            if(colExistence.get("REQ_DEPENDENCY") != null){
                resultColumns.add("Depends On");
            }
            
            if(colExistence.get("REQ_DEPENDENT") != null){
                resultColumns.add("Dependents");
            } 
            
            if(colExistence.get("REQ_PRIORITY") != null){
                resultColumns.add("Priority");
            }
            
            if(colExistence.get("REQ_CRITICALITY") != null){
                resultColumns.add("Criticality");
            }
            
            if(colExistence.get("REQ_FEASIBILITY") != null){
                resultColumns.add("Feasibility");
            }
            
            if(colExistence.get("REQ_TECHNICAL_RISK") != null){
                resultColumns.add("Technical Risk");
            }
            
            if(colExistence.get("REQ_VOTE") != null){
                resultColumns.add("Vote"); 
            }  
            
            if(colExistence.get("REQ_STATUS") != null){
                resultColumns.add("Status");
            }        
            
            if(colExistence.get("RELEASE") != null){
                resultColumns.add("Release Id"); 
            }       	
            
            if(colExistence.get("PARENT_REQUIREMENT") != null){
                resultColumns.add("Parent Requirement"); 
            }
            
            // Under a basic workflow the assignee column is never added, even when requested.
            if(!isBasicWorkflow){
                if(colExistence.get("REQ_ASSIGNEE") != null){
                    resultColumns.add("Assignee"); 
                } 
            }

            if(colExistence.get("REQ_REPORTER") != null){
                resultColumns.add("Reporter"); 
            } 
            
            if(colExistence.get("CREATED_AT") != null){
                resultColumns.add("Created On");
            }
            
            if(colExistence.get("UPDATED_AT") != null){
                resultColumns.add("Updated On");
            }
            
            if(colExistence.get("COMMENT") != null){
                resultColumns.add("Comments");
            }
            
            if(colExistence.get("REQ_CUSTOM_ID") != null){
                resultColumns.add("Custom Id");
            }
            
            if(colExistence.get("REQ_EXTERNAL_ID") != null){
                resultColumns.add("External Id");
            }
            
            // Custom field headers use Util.getCustomFieldName for the requested id and include
            // the field's unit in the label.
            for(Iterator itr = customFieldList.iterator(); itr.hasNext();){
                CustomField cf = (CustomField)itr.next();
                String cfName = Util.getCustomFieldName(cf.getId());
                if(colExistence.get(cfName) != null){
                    resultColumns.add(Util.getCustomFieldNameWithUnit(cf));
                }
            }
        }
        
        List resultRows = new ArrayList();        
        // The loop runs over the hash-map list and reads requirements and customIds at the same
        // index.
        int cnt = requirementList.size();
        
        for(int i=0; i < cnt; i++){
            Map rMap = (Map)requirementList.get(i);
            Requirement requirement = (Requirement)requirements.get(i);            
            Long reqId = requirement.getId();
        	RequirementHierarchy requirementHierarchy = requirement.getRequirementHierarchy();
            
            // Recorded before the row is built, so children listed after this requirement can show
            // it as their parent.
            parentRequirementMap.put(requirement.getId(), Util.getFullRequirementKey(requirement));
            
            LinkedHashMap resultRow = new LinkedHashMap();            
            
            // Multiple values are joined with ", "; the CSV flags control line-break removal and
            // rich text output.
            Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap)reqFieldMap.get(reqId), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
            
            String description = null;
            resultRow.put("Id", Util.getFullRequirementKey(requirement));
            
            // Rich text summaries are formatted from the HTML form; otherwise the plain text is
            // used.
            if(isSummaryRTE){
                String htmlText = Util.formatRichText(rMap.get("htmlText"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);                
                resultRow.put("Requirement Summary", htmlText);
            }else{
                resultRow.put("Requirement Summary", rMap.get("text"));
            }
            
            description = Util.formatRichText(rMap.get("description"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
                        
            resultRow.put("Description", description);
            
            String isValue = "";
            String esValue = "";
            List internalSourceIds = (List)isMap.get(reqId);
            List externalSourceIds = (List)esMap.get(reqId);
            
            // Internal sources are users resolved through the organization map; ids without a user
            // are skipped.
            if(internalSourceIds != null){
                int count1 = internalSourceIds.size();
                for(int j = 0; j < count1; j++){
                    User user = (User)userMap.get(internalSourceIds.get(j));
                    if(user != null){
                        if(j > 0){
                            isValue += ", ";
                        }
                        isValue += user.getUsername();
                    }
                }
            }
            
            // External sources are resolved through the project's source map; ids without a source
            // are skipped.
            if(externalSourceIds != null){
                int count1 = externalSourceIds.size();
                for(int j = 0; j < count1; j++){
                    RequirementSource es = (RequirementSource)externalSourceMap.get(externalSourceIds.get(j));
                    if(es != null){
                        if(j > 0){
                            esValue += ", ";
                        }
                        esValue += es.getName();
                    }
                }
            }

            // Leaf rows get real values; parent rows, in the else branch, get "" for effort, size,
            // baselines, categories, ratings, vote, release and status. Sources are filled in both
            // branches.
            if(requirementHierarchy.getIsLeaf()){
                resultRow.put(FieldName.addUnit("Estimated Effort", "man " + effortUnit), rMap.get("estimatedEffort"));
                resultRow.put(FieldName.addUnit("Actual Effort", "man " + effortUnit), rMap.get("actualEffort"));
                resultRow.put(FieldName.addUnit("Size", sizeUnit), rMap.get("size"));
                resultRow.put("External Sources", esValue);
                resultRow.put("Internal Sources", isValue);
                
                // A requirement without baselines gives a null id list, which
                // Util.getValueStringByIdsAndMap receives as is.
                List baselineIds = (List)rbMap.get(reqId);
                resultRow.put("Baselines", Util.getValueStringByIdsAndMap(baselineIds, baselineMap));
                
                // Expects "categories" to be a list of maps with "name"; names are joined with ",
                // ", with no separator after the last.
                List categoriesMapList = (List)rMap.get("categories");
                String categories = "";
                for(int j = 0, itr = categoriesMapList.size(); j < itr; j++){
                    Map catMap = (Map)categoriesMapList.get(j);
                    categories += catMap.get("name");
                    if(j != categoriesMapList.size()-1){
                        categories += ", ";
                    }
                }
                resultRow.put("Categories", categories);
                resultRow.put("Priority", priorityMap.get(rMap.get("priorityId")));
                resultRow.put("Criticality", criticalityMap.get(rMap.get("criticalityId")));
                resultRow.put("Feasibility", feasibilityMap.get(rMap.get("feasibilityId")));
                resultRow.put("Technical Risk", technicalRiskMap.get(rMap.get("technicalRiskId")));
                
                int noOfVotes = 0;
                
                if(voteMap != null){
                    List userIds = voteMap.get(reqId);
                    if(userIds != null){
                        noOfVotes = userIds.size();
                    }
                }                
                resultRow.put("Vote", noOfVotes);
                // Two lookups: requirement id to release id, then release id to name; a missing
                // link gives a null cell.
                resultRow.put("Release Id", releaseMap.get(releaseMapping.get(reqId)));                
                resultRow.put("Status", statusMap.get(rMap.get("requirementStatusId")));
            }else{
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
            
            // Dependency and dependent ids are named through the single map built before the loop.
            List dependencyIds = rdMap.get(reqId);
            
            List dependentIds = drMap.get(reqId);
            
            resultRow.put("Depends On", Util.getValueStringByIdsAndMap(dependencyIds, dependencyIdReqMap));
            resultRow.put("Dependents", Util.getValueStringByIdsAndMap(dependentIds, dependencyIdReqMap));           
            
            // Parent key of the requirement, or null when it has no parent or the parent's row has
            // not been built yet.
            resultRow.put("Parent Requirement", parentRequirementMap.get(requirementHierarchy.getParentId()));
            
            // Parents get empty assignee cells; leaves get username and first name when the
            // assignee is known, otherwise "".
            if(!requirementHierarchy.getIsLeaf()){
                resultRow.put("Assignee", "");
                resultRow.put("Assignee Full Name", "");
            }else{
            	String assignee = "";
            	String assigneeFullName="";
                if(requirement.getAssigneeId() != null){
                	User user=(User)userMap.get(requirement.getAssigneeId());
                	if(user!=null){
                		assignee = user.getUsername();  
                		assigneeFullName=user.getFirstName();
                	}
                }    
                resultRow.put("Assignee", assignee);
                resultRow.put("Assignee Full Name", assigneeFullName);
            }
            resultRow.put("Reporter", rMap.get("owner"));
            resultRow.put("Number Of Attachments", attachmentCounts.get(reqId));
            resultRow.put("Attachments", attachmentCSVMap.get(reqId));
            
            resultRow.put("Created On", Util.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy hh:mm a"));
            resultRow.put("Updated On", Util.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy hh:mm a"));
            
            // With no custom id list the row has no "Custom Id" key at all, rather than an empty
            // cell.
            if(customIds != null){
                resultRow.put("Custom Id", customIds.get(i));
            }
            
            resultRow.put("External Id", rMap.get("externalId"));
            
            List comments=(List)rCommentMap.get(reqId);
            resultRow.put("Comments", Util.multipleCommentExportedString(comments, ", "));  
            
            for(Iterator itr = customFieldList.iterator(); itr.hasNext();){
                CustomField cf = (CustomField)itr.next();
                resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
            }
            // Added last, so the indentation level is the final cell of each row.
            resultRow.put("Indentation Level", requirementHierarchy.getLevel());
            
            resultRows.add(resultRow);
        }
        return resultRows;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Runs the report body only while holding the shared report lock.
    private static final Object getPlannedRequirementListMapByProjectId_aroundBody5$advice(ServiceController controller, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint thisJoinPoint, SyncAspect syncAspect, ProceedingJoinPoint proceedingJoinPoint){
        // Unlike the other advice methods, an interrupted wait is only logged here; control falls
        // through the finally block to return retValue, which is still null.
        try {
        Object retValue = null;
        try {
            SyncAspect.getLog(syncAspect).debug("Acquiring lock for processing");
            // Only a true result runs the body; false throws the busy error, and the finally block
            // still calls releaseLock.
            boolean gotLock = SyncAspect.getLocksManager(syncAspect).acquireLock();
            if(gotLock){
                retValue = getPlannedRequirementListMapByProjectId_aroundBody4(controller, orgId, projectId, requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request, proceedingJoinPoint);
            }
            else{
                SyncAspect.getLog(syncAspect).debug("Lock could not be acquired for processing");
		        throw new RMsisException("Another report request is in progress, please try after some time!");
            }
        }
        catch(InterruptedException e) {
		    SyncAspect.getLog(syncAspect).debug("Lock Thread Interrupted ", e);
		}
	    finally {
	        SyncAspect.getLog(syncAspect).debug("Releasing lock...");
	        SyncAspect.getLocksManager(syncAspect).releaseLock();
	        SyncAspect.getLog(syncAspect).debug("Lock released...");
	    }
	    return retValue;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Calls the target's public getPlannedRequirementListMapByProjectId, which itself goes through
     * _aroundBody5$advice. When reached from the CSV export, this call is therefore nested inside
     * _aroundBody9$advice and _aroundBody7$advice, each of which has already called acquireLock;
     * the outcome of the repeated calls is up to the lock manager.
     */
    private static final List getPlannedRequirementListMapByProjectId_aroundBody6(ServiceController caller, ServiceController target, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint point){
        try {
            return target.getPlannedRequirementListMapByProjectId(orgId, projectId, requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }    

	// Runs the planned requirement list mapping while holding the report lock of SyncAspect
	private static final Object getPlannedRequirementListMapByProjectId_aroundBody7$advice(ServiceController self,
			ServiceController target, Long orgId, Long projectId, List requirements, List filteredColumns,
			List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE,
			List customIds, HttpServletRequest request, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
			ProceedingJoinPoint proceedingJoinPoint) {
		// Same lock protocol as the other advice methods: a refused lock throws, an interrupted
		// wait returns null, and releaseLock runs in the finally block.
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
				// Self and target are the same controller when called from the planned CSV body.
				retValue = getPlannedRequirementListMapByProjectId_aroundBody6(self, target, orgId, projectId,
						requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV,
						isSummaryRTE, customIds, request, proceedingJoinPoint);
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
	 * To export planned requirements
	 */
	private static final ModelAndView getPlannedRequirementListByProjectIdCSV_aroundBody8(ServiceController self,
			Long projectId, Long baselineId, List baselineTypes, List categoryIds, List externalSourceIds,
			List internalSourceIds, List priorityIds, List criticalityIds, List feasibilityIds, List statusIds,
			List assigneeIds, List releaseIds, List ownerIds, List technicalRiskIds, String search,
			String storedVarName, HttpServletRequest request, HttpSession session, JoinPoint point) {
		// Body of the planned CSV export. It checks permission, names the file, and builds a full
		// window processor either from a stored id list or from the filter parameters. The window
		// is converted to a parent-child ordered list with custom ids, and the rows are built
		// through the planned row mapper, called via its join point and advice. The rows are
		// stored under the file name and rendered by a CsvView with the configured column
		// separator.
		try {
			Map valuesMap = new HashMap();

			// To prevent un-necessary calls/requests if not enough privilege is there
			if(!self.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") && !self.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "export planned requirements");
			}

			Long organizationId = (Long)session.getAttribute("organizationId");
			Project project = self.projectManager.get(projectId);
			// Only spaces in the project name are replaced; the date follows the dd-MMM-yyyy
			// pattern and ".csv" is appended.
			String fileName = project.getName().replace(' ', '-') + "-planned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

			FullWindowProcessor requirementWindowProcessor = null;

			if(storedVarName != null) {
				List requirementIds = (List) session.getAttribute(storedVarName);
				// A missing or empty stored list stops the export with an error, as in the report
				// paths.
				if(requirementIds == null || requirementIds.isEmpty()) {
					throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
				}
				requirementWindowProcessor = self.requirementManager.getFullWindowProcessor(project, requirementIds);
				// The attribute is removed after the processor is built, so one stored key serves
				// one export.
				session.removeAttribute(storedVarName);
			} else {
				// Keys mirror the planned list's filter map so the processor reads the same
				// conditions; the custom field filter is parsed from the request here.
				Map valueMap = new HashMap();
				valueMap.put("baselineId", baselineId);
				valueMap.put("baselineTypes", baselineTypes);
				valueMap.put("categoryIds", categoryIds);
				valueMap.put("externalSourceIds", externalSourceIds);
				valueMap.put("internalSourceIds", internalSourceIds);
				valueMap.put("priorityIds", priorityIds);
				valueMap.put("criticalityIds", criticalityIds);
				valueMap.put("feasibilityIds", feasibilityIds);
				valueMap.put("statusIds", statusIds);
				valueMap.put("assigneeIds", assigneeIds);
				valueMap.put("releaseIds", releaseIds);
				valueMap.put("technicalRiskIds", technicalRiskIds);
				valueMap.put("ownerIds", ownerIds);
				valueMap.put("search", search);
				valueMap.put("customFieldFilter", Util.getCustomFieldFilter(request));

				requirementWindowProcessor = self.requirementManager.getFullWindowProcessor(project, valueMap);
			}

			// The three CSV settings are read once and passed to the row mapper for every row.
			boolean isRemoveCRLFFromCSV = self.configManager.isRemoveCRLFFromCSV();
			boolean isRetainRichTextOutputInCSV = self.configManager.isRetainRichTextOutputInCSV();
			boolean isSummaryRTE = self.configManager.isRequirementSummaryRte();

			// The container supplies the ordered requirements and, at the same index, their custom
			// ids.
			RequirementsContainer hierarchyRequirementsContainer = self.exportParentChildConverter.getListOfRequirement(requirementWindowProcessor.getPageData(), project);
			List requirements = hierarchyRequirementsContainer.getRequirementList();
			List customIds = hierarchyRequirementsContainer.getCustomIds();

			// The list mapping call is advised by SyncAspect, so it goes through its join point
			Object[] callArgs = new Object[10];
			callArgs[0] = organizationId;
			callArgs[1] = projectId;
			callArgs[2] = requirements;
			// Null filteredColumns and resultColumns make the mapper skip header building; the
			// rows still carry every column key.
			callArgs[3] = null;
			callArgs[4] = null;
			callArgs[5] = Conversions.booleanObject(isRemoveCRLFFromCSV);
			callArgs[6] = Conversions.booleanObject(isRetainRichTextOutputInCSV);
			callArgs[7] = Conversions.booleanObject(isSummaryRTE);
			// Custom ids are passed in the tenth parameter slot, which the public mapper names
			// cfColumns.
			callArgs[8] = customIds;
			callArgs[9] = request;
			// Built from ajc$tjp_3, the static part that describes this call site.
			JoinPoint callPoint = Factory.makeJP(ajc$tjp_3, self, self, callArgs);
			// Goes through _aroundBody7$advice, which calls acquireLock before reaching the mapper
			// via _aroundBody6.
			List list = (List) getPlannedRequirementListMapByProjectId_aroundBody7$advice(self, self,
					organizationId, projectId, requirements, null, null, isRemoveCRLFFromCSV,
					isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request, callPoint, SyncAspect.aspectOf(),
					(ProceedingJoinPoint) callPoint);
			// The row list is stored under the same file name given to the CsvView.
			valuesMap.put(fileName, list);
			// The separator character comes from configuration, so the same export can produce
			// comma- or otherwise-separated output.
			return new ModelAndView(new CsvView(fileName, self.configManager.getCSVColumnSeperatorChar()), valuesMap);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Runs the planned requirement CSV export while holding the report lock of SyncAspect
	private static final Object getPlannedRequirementListByProjectIdCSV_aroundBody9$advice(ServiceController self,
			Long projectId, Long baselineId, List baselineTypes, List categoryIds, List externalSourceIds,
			List internalSourceIds, List priorityIds, List criticalityIds, List feasibilityIds, List statusIds,
			List assigneeIds, List releaseIds, List ownerIds, List technicalRiskIds, String search,
			String storedVarName, HttpServletRequest request, HttpSession session, JoinPoint thisJoinPoint,
			SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
		// Same lock protocol as the other advice methods: a refused lock throws before the CSV
		// body runs, interruption returns null, and releaseLock runs in the finally block.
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
				retValue = getPlannedRequirementListByProjectIdCSV_aroundBody8(self, projectId, baselineId,
						baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
						feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search,
						storedVarName, request, session, proceedingJoinPoint);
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
	 * To export unplanned requirements
	 */
	private static final ModelAndView getUnPlannedRequirementListByProjectIdCSV_aroundBody10(ServiceController self,
			Long projectId, List categoryIds, List statusIds, List priorityIds, List criticalityIds,
			List feasibilityIds, List technicalRiskIds, List reporterIds, String search, List externalSourceIds,
			List internalSourceIds, String storedVarName, Integer startIndex, Integer maxResults,
			HttpServletRequest request, HttpSession session, JoinPoint point) {
		// Body of the unplanned CSV export. It checks permission, names the file, and loads
		// requirements either from a stored id list or through getUnPlannedRequirementsByProject
		// with the filter parameters. The rows are built with
		// getUnPlannedRequirementListMapByProjectId, called directly with null column lists, and
		// rendered by a CsvView with the configured separator.
		try {
			Map valuesMap = new HashMap();

			// To prevent un-necessary calls/requests if not enough privilege is there
			if(!self.security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") && !self.security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "export unplanned requirements");
			}

			Long organizationId = (Long)session.getAttribute("organizationId");
			Project project = self.projectManager.get(projectId);
			List requirements = null;

			// Same naming rule as the planned CSV: spaces become hyphens, followed by the current
			// date and ".csv".
			String fileName = project.getName().replace(' ', '-') + "-unplanned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

			if(storedVarName != null) {
				List requirementIds = (List) session.getAttribute(storedVarName);
				if(requirementIds == null || requirementIds.isEmpty()) {
					throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
				}
				requirements = self.requirementManager.getByRequirementIds(projectId, requirementIds, true, false);
				// The stored ids are removed after the requirements are loaded, so the key cannot
				// be reused.
				session.removeAttribute(storedVarName);
			} else {
				// A throwaway HashMap receives the "totalRecords" entry, which the CSV does not
				// need. The parameter named ownerIds in the helper receives the reporter ids here.
				requirements = self.getUnPlannedRequirementsByProject(request, project, categoryIds, reporterIds,
						statusIds, externalSourceIds, internalSourceIds, search,
						Util.getCustomFieldFilter(request), startIndex, maxResults, new HashMap(), priorityIds,criticalityIds, feasibilityIds, technicalRiskIds);
			}

			boolean isRemoveCRLFFromCSV = self.configManager.isRemoveCRLFFromCSV();
			boolean isRetainRichTextOutputInCSV = self.configManager.isRetainRichTextOutputInCSV();
			boolean isSummaryRTE = self.configManager.isRequirementSummaryRte();

			// Called directly rather than through a join point, so building the rows takes no
			// further lock.
			List list = self.getUnPlannedRequirementListMapByProjectId(organizationId, projectId, requirements, null, null, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, request);
			valuesMap.put(fileName, list);
			return new ModelAndView(new CsvView(fileName, self.configManager.getCSVColumnSeperatorChar()), valuesMap);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Runs the unplanned requirement CSV export while holding the report lock of SyncAspect
	private static final Object getUnPlannedRequirementListByProjectIdCSV_aroundBody11$advice(ServiceController self,
			Long projectId, List categoryIds, List statusIds, List priorityIds, List criticalityIds,
			List feasibilityIds, List technicalRiskIds, List reporterIds, String search, List externalSourceIds,
			List internalSourceIds, String storedVarName, Integer startIndex, Integer maxResults,
			HttpServletRequest request, HttpSession session, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
			ProceedingJoinPoint proceedingJoinPoint) {
		// Same lock protocol as the other advice methods: a refused lock throws before the body
		// runs, interruption returns null, and releaseLock runs in the finally block.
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
				retValue = getUnPlannedRequirementListByProjectIdCSV_aroundBody10(self, projectId, categoryIds,
						statusIds, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
						externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session,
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

	// Builds the static join point descriptions used by the woven advice calls
	private static void preClinit() {
		// One Factory per class, given the source file name and class, creates every static part
		// below.
		Factory factory = new Factory("ServiceController.java", ServiceController.class);
		// Each static part records the join point kind and the advised method's name, declaring
		// type, parameter types, parameter names, declared exception and return type. The
		// parameter lists mirror the method's declaration, so changing a handler's parameters
		// leaves this description out of date unless it is edited too.
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUnPlannedRequirementListByProjectIdExport",
				"com.bravevex.webapp.controller.ServiceController",
				"javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession:java.lang.Long:java.lang.Integer:java.lang.Integer:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String",
				"request:session:projectId:startIndex:maxResults:categoryIds:ownerIds:statusIds:priorityIds:criticalityIds:feasibilityIds:technicalRiskIds:externalSourceIds:internalSourceIds:search:storedVarName",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1212);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListByProjectIdExport",
				"com.bravevex.webapp.controller.ServiceController",
				"javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession:java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String",
				"request:session:projectId:baselineId:baselineTypes:categoryIds:externalSourceIds:internalSourceIds:priorityIds:criticalityIds:feasibilityIds:statusIds:assigneeIds:ownerIds:releaseIds:technicalRiskIds:search:storedVarName",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1427);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListMapByProjectId",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:boolean:boolean:boolean:java.util.List:javax.servlet.http.HttpServletRequest",
				"orgId:projectId:requirements:filteredColumns:resultColumns:isRemoveCRLFFromCSV:isRetainRichTextOutputInCSV:isSummaryRTE:customIds:request",
				"com.bravevex.exception.RMsisException", "java.util.List"), 1848);
		// The only "method-call" part: it describes the call from the planned CSV body to the row
		// mapper, while the others describe method executions.
		ajc$tjp_3 = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "getPlannedRequirementListMapByProjectId",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:boolean:boolean:boolean:java.util.List:javax.servlet.http.HttpServletRequest",
				"orgId:projectId:requirements:filteredColumns:resultColumns:isRemoveCRLFFromCSV:isRetainRichTextOutputInCSV:isSummaryRTE:customIds:request",
				"com.bravevex.exception.RMsisException", "java.util.List"), 2312);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListByProjectIdCSV",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession",
				"projectId:baselineId:baselineTypes:categoryIds:externalSourceIds:internalSourceIds:priorityIds:criticalityIds:feasibilityIds:statusIds:assigneeIds:releaseIds:ownerIds:technicalRiskIds:search:storedVarName:request:session",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 2226);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUnPlannedRequirementListByProjectIdCSV",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.util.List:java.util.List:java.lang.String:java.lang.Integer:java.lang.Integer:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession",
				"projectId:categoryIds:statusIds:priorityIds:criticalityIds:feasibilityIds:technicalRiskIds:reporterIds:search:externalSourceIds:internalSourceIds:storedVarName:startIndex:maxResults:request:session",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 2568);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T has no runtime effect, so the original throwable is thrown as it
		// is, checked or not. The RuntimeException return type lets callers write "throw
		// rethrow(t)" so their statement ends in a throw.
		throw (T) thrown;
	}
}
