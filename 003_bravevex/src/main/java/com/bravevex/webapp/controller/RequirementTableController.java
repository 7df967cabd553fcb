/*
 * Spring MVC controller that serves the requirement table page, the single-requirement detail page
 * and the AJAX actions run from the table: search, copying to another project, duplication,
 * creating external issues and blank test cases, moving or copying links to the latest version,
 * and voting. Every handler builds a fresh result map and returns it either as the model of a
 * named view or under the "result" key for the client. The bulk actions share getSelectProcessor,
 * which turns the table's selection parameters and the request's requirement filter into the list
 * of requirement ids to act on. Apart from the injected managers, the only shared state is the
 * application context, which is used to publish the table pre-load event.
 */
package com.bravevex.webapp.controller;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.annotation.CreateJiraIssueSync;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.jira.sync.custom.FieldInterface;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.BaselineStatus;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.rmsis.util.RequestFilterUtil;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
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
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no per-request data in fields. Everything written per call lives in the local result map,
 * and the fields are only set by Spring through injection and setApplicationContext.
 */
@Controller
public class RequirementTableController extends DefaultController implements ApplicationContextAware {
	/**
	 * Passed to Util.handleException by the two page handlers and used to record the outcome of
	 * special-field updates after external issues are created.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private ProjectReleaseManager projectReleaseManager;
	
	@Autowired
	private TechnicalRiskManager technicalRiskManager;
	
	@Autowired
	private PriorityManager priorityManager;
	
	@Autowired
	private CriticalityManager criticalityManager;
	
	@Autowired
	private CommentManager commentManager;
	
	@Autowired
	private AttachmentManager attachmentManager;
	
	@Autowired
	private FeasibilityManager feasibilityManager;
	
	@Autowired
	private RequirementStatusManager requirementStatusManager;
	
	@Autowired
	private CategoryManager categoryManager;
	
	@Autowired
	private RequirementManager requirementManager;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private BaselineManager baselineManager;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private UserPreferenceManager userPreferenceManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private FilterManager filterManager;
	
	@Autowired 
	private NamedFilterManager namedFilterManager;
	
	
	@Autowired
	private RequirementHierarchyManager requirementHierarchyManager;
	
	@Autowired
	private OperationManager operationManager;
	
	@Autowired
	private CustomFieldManager customFieldManager;
	
	@Autowired
	private FieldTypeManager fieldTypeManager;
	
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	
	@Autowired
	private FieldOptionManager fieldOptionManager;

	@Autowired
	private TableColumnDisplayManager tcdManager;
	
	@Autowired
	private ConfigManager configManager;
	
	@Autowired
	private WorkflowManager workflowManager;
	
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private ProjectArtifactTypeManager projectArtifactTypeManager;
	
	@Autowired
	private RequirementUserVoteManager requirementUserVoteManager;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;
	
	@Autowired
	private JiraSync jiraSync;
	
	@Autowired
	private TestCaseManager testCaseManager;
	
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private FieldInterface fieldInterface;
	
	@Autowired
	private ExportParentChildConverter exportParentChildConverter;
	
	@Autowired
	private RequirementDependencyManager requirementDependencyManager;
   
    /**
     * Set by Spring through ApplicationContextAware before any request is handled. It is read only
     * when getRequirementTable publishes the table pre-load event.
     */
    private ApplicationContext ctx;

    /**
     * Spring calls this callback once while the bean is being initialised, so ctx is not null by
     * the time a request mapping runs.
     */
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }
	
	
	/**
	 * Builds the model for the "requirementTable" view. The projectId is optional. When it is
	 * missing or not positive, the project block is skipped and only user-level data and the
	 * project picker are filled. Any exception raised inside the try block is turned into error
	 * entries by Util.handleException, and the page still renders with the entries added after the
	 * block.
	 */
	@RequestMapping(value="/requirements")
	public ModelAndView getRequirementTable(HttpServletRequest request, @RequestParam(value="projectId", required=false) Long projectId) throws Exception {
		Map result = new HashMap();
		// Expects a Long organizationId attribute on the request. This cast and the user lookup
		// run outside the try block, so a failure here propagates instead of being written into
		// the result.
		Long orgId = (Long)request.getAttribute("organizationId");
		Long userId = security.getUserId();

		
		try {
			
			// A non-positive id is treated the same as no id. For example, projectId=0 renders the
			// page with only the project list and the user-level settings.
			if(projectId != null && projectId > 0){
				Project project = projectManager.get(projectId);
				// Boolean.TRUE.equals treats a null isEnabled the same as false, so a project
				// without the flag set is rejected as disabled.
				if (!Boolean.TRUE.equals(project.getIsEnabled())) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				String projectKey = project.getProjectKey();
				
				// The planned table needs the permission to view others' planned requirements. The
				// unplanned table is visible when the user may view either their own or others'
				// unplanned requirements.
				boolean viewPlannedTable = security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT");
				boolean viewUnplannedTable = (security.hasPermission(projectId, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT) || security.hasPermission(projectId, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT));
				
				String preDesc = "requirement table pre load event";
				Long preEventType = EventType.REQUIREMENT_TABLE_PRE_LOAD;
				DomainEvent preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
				    
				// Published synchronously unless the context's event multicaster was given an
				// executor. Listeners therefore run before any of the lookups below, and an
				// exception they throw ends up in the catch block.
				ctx.publishEvent(preEvent); 
				
				result.put("view_planned_table", viewPlannedTable);
				result.put("view_unplanned_table", viewUnplannedTable);
				result.put("projectName", project.getName());
				
				// The option lists are loaded only when at least one table is viewable. Without
				// either permission, the view gets the two false flags plus the custom-field and
				// column data that follow.
				if(viewPlannedTable || viewUnplannedTable){
					
					result.put("preferences", userPreferenceManager.getPreferenceMapByUserId(userId));
					
					result.put("technicalRiskList", technicalRiskManager.getAllOptions());
					result.put("priorityList", priorityManager.getAllOptions());
					result.put("criticalityList", criticalityManager.getAllOptions());
					result.put("feasibilityList", feasibilityManager.getAllOptions());
					result.put("plannedRequirementStatusList", requirementStatusManager.getRequirementStatusList(true));
					result.put("unplannedRequirementStatusList", requirementStatusManager.getRequirementStatusList(false));
					result.put("categoryList", categoryManager.getCategoryListByProjectId(projectId));
					result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
					result.put("baselineStatusList", BaselineStatus.getBaselineStatusList());
					result.put("completeBaselineStatusList", BaselineStatus.getCompleteBaselineStatusList());
					// The assignee choices are limited to users who hold the permission to edit
					// allocated planned requirements in this project, not all project members.
					result.put("assigneeList", Util.getDomainHashMap(userManager.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT)));
					result.put("reporterList", Util.getDomainHashMap(userManager.getActiveUsersByProjectId(projectId)));
					result.put("externalSourceList", Util.getDomainHashMap(requirementSourceManager.getByProjectId(projectId, null)));
					
					Map filterISL = new HashMap();
					// The double-brace initialiser creates an anonymous ArrayList subclass holding
					// both statuses, so deleted users stay in the internal-source lookup next to
					// active ones.
					filterISL.put("in-status", new ArrayList<Integer>(){{add(UserStatus.ACTIVE); add(UserStatus.DELETED);}});  
					result.put("internalSourceList", Util.getDomainHashMap(userManager.getUsersByOrganizationId(orgId, filterISL)));
					result.put("latestIssueTypes", jiraSync.getProjectIssueTypes(projectId));
					
					// The list of projects an artifact can be exported to is loaded only when the
					// configuration allows exports into several projects. It is limited to
					// projects where the user can manage traceability.
					boolean isExportedJiraArtifactsInMultipleProjects = configManager.isExportedJiraArtifactsInMultipleProjects();
					if(isExportedJiraArtifactsInMultipleProjects) {
					   result.put("exportJiraArtifactProjects", projectManager.getProjectsByPermission(userId, orgId, Permission.MANAGE_TRACEABILITY, null, true));
					}
				}
				
				// Placed outside the permission check, so the key length reaches the view even
				// when neither table is viewable.
				result.put("projectKeyLength", projectKey.length());

				// The custom fields, field types and field options are serialised to JSON strings
				// with Jackson here, whereas the detail page puts customFieldList into the model
				// as objects.
				ObjectMapper mapper = new ObjectMapper();
				
				List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));
				result.put("fieldTypeHash",	mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
				result.put("fieldIdOptionsHash",mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
				
				
			   // The same array is passed twice to Util.addFiltersAndTableColumnSettings, once as
			   // the filter names and once as the column-setting names, so every table gets both.
			   String[] tableNames = {DT.PLANNED_TABLE, DT.UNPLANNED_TABLE, DT.REQ_DEPENDENCY_TABLE};
			   
		       boolean isBasicWF = configManager.isBasicWorkflow(workflowManager);
		       
			   Map removeColumnsMap = new HashMap();
			   List removePlannedColumns = new ArrayList();
			   // In the basic workflow the assignee column is dropped, but only from the planned
			   // table. The other two tables get no removal entry at all.
			   if(isBasicWF) {
				   removePlannedColumns.add("REQ_ASSIGNEE");
			   }
			   removeColumnsMap.put(DT.PLANNED_TABLE, removePlannedColumns);
			   
			   Map customColumnsMap = new HashMap();
			   // A single list of custom-field columns is shared by all three tables, so the
			   // dependency table shows the same custom columns as the planned and unplanned
			   // tables.
			   List customColumns = DT.getCustomFieldColumnsMap(customFieldList);
			   customColumnsMap.put(DT.PLANNED_TABLE, customColumns);
			   customColumnsMap.put(DT.UNPLANNED_TABLE, customColumns);
			   customColumnsMap.put(DT.REQ_DEPENDENCY_TABLE, customColumns);
				
			   // Writes the filters and column settings directly into result, which is why the map
			   // is passed in rather than returned.
			   Util.addFiltersAndTableColumnSettings(projectId,	tableNames, tableNames, result, filterManager, 
					namedFilterManager, tcdManager, customColumnsMap, removeColumnsMap, security, isBasicWF);
			}
			
			// Runs for every request that gets this far, including ones without a project, so the
			// user's last URL is always updated.
			Util.updateLastUrl(userPreferenceManager, userId, request);
			result.put("manage_project_users", security.hasPermission(projectId, Permission.MANAGE_PROJECT_USERS));
			result.put("viewableProjectList", Util.getProjectViewDomainHashMap(projectManager.getProjectsByPermission(
					userId, orgId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, null, true)));
			result.put("isAssigneeFullname", configManager.isDisplayAssigneeFullName());
			result.put("projectId", projectId);
			result.put("effortUnit", configManager.getEffortUnit());
			result.put("sizeUnit", configManager.getRequirementSizeUnit());
			
			// Uncommitting needs both the user's project permission and the global switch. If
			// either is false, the view receives an explicit false rather than a missing key.
			if(security.hasPermission(projectId, Permission.UNCOMMIT_REQUIREMENT) && configManager.isUncommitRequirementEnabled()) {
				result.put("isUncommitAllowed", true);	
			}
			else {
				result.put("isUncommitAllowed", false);	
			}
		}
		catch (Exception e) {
			// Swallows the exception after recording it in result. Execution continues to the
			// entries below, so a disabled project still gets the project picker.
			Util.handleException(e, result, log);
		}
		
		// These entries sit after the try block so that the page can offer another project even
		// when loading the requested one failed.
		result.put("projectList", Util.getDomainHashMap(Util.getProjectList(orgId, userId, null, true, projectManager)));
		result.put("lastRequirementTable", userPreferenceManager.getValue(userId, "LAST_REQUIREMENT_TABLE_IN_VIEW"));
		result.put("isDisplayCommentFullName", configManager.isDisplayCommentFullName());
		result.put("isRequirementSummaryRte", configManager.isRequirementSummaryRte());
        result.put("isRTEAllowEquations", configManager.isRTEAllowEquations());
		return new ModelAndView("requirementTable").addAllObjects(result);
	}

	/**
	 * Builds the "requirement" detail view for one requirement id. Missing requirements,
	 * requirements the user may not view and any other error all render "messageTemplate" with the
	 * handled error instead of throwing.
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping(value="/requirement")
	public ModelAndView requirement(HttpSession session, @RequestParam("id") Long reqId) {
		Map result = new HashMap();
		
		try{
			Long userId = security.getUserId();
			// Unlike the table handlers, which read organizationId from a request attribute, this
			// handler reads it from the session.
			Long orgId = (Long)session.getAttribute("organizationId");
			Requirement requirement = requirementManager.getByRequirementId(reqId, true);
			
			if(requirement == null){
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			
			// The view permission is checked right after loading and before any related data is
			// fetched, so a denied user triggers no further queries.
			if(!Util.canViewRequirement(requirement, userId, security)){
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view this requirement");
			}
			
			Long projectId = requirement.getProjectId();
			
			// Holds at most two ids, the assignee and the owner. The resulting idUserMap is handed
			// to Util.getRequirementHashMap for display names.
			List userIds = new ArrayList();
			Long assigneeId = requirement.getAssigneeId();
			Long ownerId = requirement.getOwnerId();
			if(assigneeId != null){
				userIds.add(assigneeId);
			}
			if(ownerId != null){
				userIds.add(ownerId);
			}
			
			Map idUserMap = userManager.getIdUserHashByIds(userIds);
			
			List comments = commentManager.getByRequirementId(requirement.getId());
			// Starts as a copy of the assignee and owner users so that comment authors who are the
			// same people are not fetched again.
			Map cIdUserMap = new HashMap();
			if(idUserMap != null){
				cIdUserMap.putAll(idUserMap);
			}
			
			Set cUserIds = new HashSet();
			
			// Collects each comment's author, deleter and editor id unless it is already known.
			// For example, comments by users 5 and 7, with 5 as the assignee, leave only 7 to
			// fetch.
			for(Object obj: comments){
				Comment comment = (Comment)obj;
				Long cUserId = comment.getUserId();
				Long cDeletedById = comment.getDeletedById();
				Long cEditedById = comment.getEditedById();
				
				if(cUserId != null && (!cUserIds.contains(cUserId)) && (!cIdUserMap.containsKey(cUserId))){
					cUserIds.add(cUserId);
				}
				if(cDeletedById != null && (!cUserIds.contains(cDeletedById)) && (!cIdUserMap.containsKey(cDeletedById))){
					cUserIds.add(cDeletedById);
				}
				if(cEditedById != null && (!cUserIds.contains(cEditedById)) && (!cIdUserMap.containsKey(cEditedById))){
					cUserIds.add(cEditedById);
				}
			}
			
			
			// The second user query is skipped when every comment participant was already among
			// the assignee and owner.
			if(!cUserIds.isEmpty()){
				cIdUserMap.putAll(userManager.getIdUserHashByIds(cUserIds));
			}
			
			boolean hasEditPermission = Util.canEditRequirement(requirement, userId, security);
			
			RequirementHierarchy rh = requirement.getRequirementHierarchy();
			Map reqMap = Util.getRequirementHashMap(requirement, configManager.getTimeTracking(), idUserMap, configManager.isDisplayAssigneeFullName());
			// isParent is set only for planned requirements and is the inverse of the hierarchy's
			// leaf flag, so a requirement with children reports true.
			if(requirement.getIsPlanned()){
				reqMap.put("isParent",(rh.getIsLeaf() == false));
			}
			
			if(requirement.getOwner() != null){
				reqMap.put("owner", requirement.getOwner().toMap());
			}
			if(requirement.getPriority() != null){
				reqMap.put("priority", requirement.getPriority().getName());
			}
			if(requirement.getCriticality() != null){
				reqMap.put("criticality", requirement.getCriticality().getName());
			}
			if(requirement.getFeasibility() != null){
				reqMap.put("feasibility", requirement.getFeasibility().getName());
			}
			if(requirement.getTechnicalRisk() != null){
				reqMap.put("technicalRisk", requirement.getTechnicalRisk().getName());
			}
			
			if(requirement.getRequirementStatus() != null){
				reqMap.put("requirementStatus", requirement.getRequirementStatus().getName());
			}
			
			// With the full-name setting the assignee is shown by first name only, otherwise by
			// username.
			if(requirement.getAssignee() != null){
				if(configManager.isDisplayAssigneeFullName()) {
					reqMap.put("assignee", requirement.getAssignee().getFirstName());
				}
				else {
					reqMap.put("assignee", requirement.getAssignee().getUsername());
				}
			}
			
			// Release, baselines, custom id, dependencies and versions are resolved only for
			// planned requirements. An unplanned one gets none of these keys.
			if(requirement.getIsPlanned() != null && requirement.getIsPlanned()){
				
				// The release is found through the generic entity link from REQUIREMENT to RELEASE
				// rather than through a field on the requirement.
				Long releaseId = entityLinkManager.getLinkedEntityIdByEntityId(requirement.getId(), 
						"REQUIREMENT", "RELEASE");
				if(releaseId != null){
					ProjectRelease release = projectReleaseManager.get(releaseId);
					reqMap.put("release", release.getName());
				}
				
				// The baseline names are joined with ", " and no trailing separator. Baselines B1
				// and B2 give "B1, B2", and with no baselines the key is left out.
				List baselines = baselineManager.getByRequirementId(requirement.getId());
				if(!baselines.isEmpty()){
					String baselinesStr = "";
					for(int i = 0; i < baselines.size(); i++){
						Baseline baseline = (Baseline)baselines.get(i);
						baselinesStr += baseline.getName();
						if(i != baselines.size() - 1){
							baselinesStr += ", ";
						}
					}
					reqMap.put("baselines", baselinesStr);					
				}
				
				// The display id is worked out by building the export hierarchy for the page
				// window around this requirement. customIds is read in parallel with the
				// requirement list by index.
				FullWindowProcessor windowProcessor = requirementManager.getProcessorForId(requirement.getId());
				
				RequirementsContainer exportRequirements = exportParentChildConverter.getListOfRequirement(windowProcessor.getPageData(), 
																			requirement.getProject());
				List requirements = exportRequirements.getRequirementList();
				List customIds = exportRequirements.getCustomIds();
				
				int size = requirements.size();
				// Linear scan for this requirement's position. If it is at index 3,
				// customIds.get(3) becomes customId. If it is absent from the window, no customId
				// key is set.
				for(int i = 0; i < size; i++){
					if(((Requirement)requirements.get(i)).getId().equals(requirement.getId())){
						reqMap.put("customId", customIds.get(i));
						break;
					}
				}
				
				List dependencies = requirementManager.getDependencies(requirement.getId());
				reqMap.put("dependencies", Util.getRequirementsLinkHashMap(dependencies));
				
				List dependents = requirementManager.getDependents(requirement.getId());
				reqMap.put("dependents", Util.getRequirementsLinkHashMap(dependents));
				
				// Lists the versions that share this requirement's uniqueId inside the project, so
				// the view can switch between versions.
				result.put("idVersionList", requirementManager.getIdVersionMapByUniqueId(requirement.getUniqueId(), projectId));
			}
			
			// Categories apply to planned and unplanned requirements alike and are joined with ",
			// " in the same way as the baselines.
			List categories = categoryManager.getByRequirementId(requirement.getId());
			if(!categories.isEmpty()){
				String categoriesStr = "";
				for(int i = 0; i < categories.size(); i++){
					Category category = (Category)categories.get(i);
					categoriesStr += category.getName();
					if(i != categories.size() - 1){
						categoriesStr += ", ";
					}
				}
				reqMap.put("categories", categoriesStr);
			}
			
			// Each attachment map gets its uploader as a nested map when one is present, plus a
			// size formatted by Util.getAttachmentSize in place of the raw value.
			List attachments = attachmentManager.getByRequirementId(requirement.getId());
			if(!attachments.isEmpty()){
				List attachmentsMap = new ArrayList();
				for(Object obj: attachments){
					Attachment attachment = (Attachment)obj;
					Map attachmentMap = attachment.toMap();
					
					if(attachment.getUser() != null){
						attachmentMap.put("user", attachment.getUser().toMap());			
					}
					attachmentMap.put("size", Util.getAttachmentSize(attachment.getSize()));
					attachmentsMap.add(attachmentMap);
				}
				
				reqMap.put("attachments", attachmentsMap);
			}
			
			boolean isCommentFullName = configManager.isDisplayCommentFullName();				    
			// Passes cIdUserMap so that every author, editor and deleter resolves without further
			// queries. hasEditPermission decides what comment actions the ordered list exposes.
			reqMap.put("comments", commentManager.getOrderedComments(orgId, comments, null, false, cIdUserMap, hasEditPermission, false, isCommentFullName));
			
			reqMap.put("noOfVotes", requirementUserVoteManager.getNoOfVotesByRequirementId(requirement.getId()));
			reqMap.put("hasVoted", requirementUserVoteManager.hasVoted(requirement.getId(), userId));
			
			result.put("edit", hasEditPermission);
			// Commenting is always offered on this page once the view permission has passed.
			result.put("canComment", true);
			result.put("isBasicWorkflow", configManager.isBasicWorkflow(workflowManager));
			
			List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
			result.put("customFieldList", customFieldList);

			// The stored field values are keyed by the id from the request, and the cast assumes
			// the manager returns a MultiValueMap.
			MultiValueMap oldReqFieldMap = (MultiValueMap)requirementFieldManager.getMapByEntityId(reqId);
			Map fTypeHash = fieldTypeManager.getIdNameHash();
			Map optionHash = fieldOptionManager.getIdStringOptionHash();
			// Combines the stored values with the enabled fields, the type names and the option
			// labels to produce the display values for the enabled custom fields.
			Map customFieldMap = Util.getViewableCustomFieldMap(oldReqFieldMap, customFieldList, 
				fTypeHash, optionHash, false, true);
			result.put("customFieldMap", customFieldMap);
			
			result.put("requirement", reqMap);
			result.put("effortUnit", configManager.getEffortUnit());
			result.put("isDisplayCommentFullName", configManager.isDisplayCommentFullName());
			result.put("isRequirementSummaryRte", configManager.isRequirementSummaryRte());
			result.put("isRTEAllowEquations", configManager.isRTEAllowEquations());
		}
		catch (Exception e) {
			Util.handleException(e, result, log);
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
		
		return new ModelAndView("requirement").addAllObjects(result);
	}
	
	/**
	 * Returns label, shortLabel and value entries for planned requirements of the project that
	 * match searchText, in the order the manager returns them. Any exception, including an
	 * RMsisException, is rewrapped with its message.
	 */
	@SuppressWarnings({ "rawtypes", "serial" })
	@RequestMapping(value="/searchPlannedRequirements")
	public ModelAndView searchPlannedRequirements(@RequestParam("projectId") Long projectId, 
			@RequestParam("searchText") String searchText) throws RMsisException {
		
		List reqsMap = new ArrayList();
		try{
			Map filter = new HashMap();
			// The search text travels as the "search" entry of the filter map that the ordered
			// planned-requirement query reads.
			filter.put("search", searchText);
			Project project = projectManager.get(projectId);
			
			List requirementList = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
			
			for(Object obj: requirementList){
				Requirement req = (Requirement)obj;
				Map reqMap = new HashMap();
				// The label is the full requirement key, then " : ", then the text. shortLabel is
				// the key alone and value is the database id.
				reqMap.put("label", Util.getFullRequirementKey(req) + " : " + req.getText());
				reqMap.put("shortLabel", Util.getFullRequirementKey(req));
				reqMap.put("value", req.getId());
				reqsMap.add(reqMap);
			}
		}
		catch(Exception e){
			throw new RMsisException(e.getMessage(), e);
		}
		return new ModelAndView().addObject("result", reqsMap);
	}
	
	/**
	 * Resolves the selection and lets the manager write the copy preview into result. The project
	 * list is then added so the client can pick the target project.
	 */
	@RequestMapping(value="/previewCopyRequirements")
	public ModelAndView previewCopyRequirements(@RequestParam("projectId") Long projectId,
			@RequestParam(value = "selected", required=false) Set<Long> selected, 
			@RequestParam(value = "unselected", required=false) Set<Long> unselected, 
			@RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
			@RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
			HttpServletRequest request) throws Exception {
		
		Map result = new HashMap();
		Long orgId = (Long)request.getAttribute("organizationId");
		Long userId = security.getUserId();

		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
		
		requirementManager.getCopyRequirementsPreview(projectId, selectProcessor.getData(), result);

		
		result.put("projectList", Util.getDomainHashMap(Util.getProjectList(orgId, userId, null, true, projectManager)));
		result.put("isRTEAllowEquations", configManager.isRTEAllowEquations());
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	
	/**
	 * Copies the selected requirements into another project. The user must be able to create
	 * planned requirements in the target project, checked through operationManager, before the
	 * selection is resolved or anything is copied.
	 */
	@RequestMapping(value="/copyRequirementsToProject")
	public ModelAndView copyRequirementsToProject(@RequestParam("projectId") Long projectId,
			@RequestParam("targetProjectId") Long targetProjectId,
			@RequestParam(value = "copyDependency", required=false) Boolean copyDependency,
			@RequestParam(value = "copyDependents", required=false) Boolean copyDependents,
			@RequestParam(value = "copyArtifacts", required=false) Boolean copyArtifacts,
			@RequestParam(value = "copyComments", required=false) Boolean copyComments,
			@RequestParam(value = "selected", required=false) Set<Long> selected, 
			@RequestParam(value = "unselected", required=false) Set<Long> unselected, 
			@RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
			@RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
			HttpServletRequest request) throws Exception {
		
		Map result = new HashMap();
		
		Long userId = security.getUserId();
		
		boolean hasPermission = operationManager.hasPermission(targetProjectId, userId, "CREATE_PLANNED_REQUIREMENT");
		
		if(!hasPermission){
			// The project manager's email is added to the denial message only when the target
			// project has a manager, so the plain message is used otherwise.
			User manager = projectManager.getManager(targetProjectId);
			
			String msg = "You don't have permission to create planned requirements in target project.";
			
			if(manager != null){
				msg += " Please contact manager \""+manager.getEmail()+"\" of target project or contact administrator.";
			}
			
			throw new RMsisException(msg);
		}
		
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
		
		// The optional copy flags are passed through as possibly-null Booleans, so the manager
		// decides what a missing flag means.
		requirementManager.copyRequirementsToProject(projectId, selectProcessor.getData(), targetProjectId, copyDependency, copyDependents, copyArtifacts, copyComments);
		
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Duplicates an explicit list of requirement ids inside the same project after checking the
	 * create-planned-requirement permission there. Returned rows are capped at
	 * SimpleConstants.MAX_DUPLICATE_RETURN.
	 */
	@RequestMapping(value="/apis/duplicateRequirements")
	public ModelAndView duplicateRequirements(@RequestParam("projectId") Long projectId,
			@RequestParam(value = "requirementIds", required=false) List<Long> requirementIds,
			@RequestParam(value = "confirmForLeaf", required=false) Boolean confirmForLeaf,
			@RequestParam(value = "copyDependency", required=false) Boolean copyDependency,
			@RequestParam(value = "copyDependents", required=false) Boolean copyDependents,
			@RequestParam(value = "copyTestCases", required=false) Boolean copyTestCases,
			@RequestParam(value = "copyArtifacts", required=false) Boolean copyArtifacts,		
			@RequestParam(value = "copySources", required=false) Boolean copySources,
			@RequestParam(value = "copyComments", required=false) Boolean copyComments,
			@RequestParam(value = "removeLinks", required=false) Boolean removeLinks) throws RMsisException {
		
		Map result = new HashMap();
		
		Long userId = security.getUserId();
		
		if(!security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT")){
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create planned requirements");
		}
		
		// result is handed to the manager, which may add its own entries before the flags below
		// are written.
		List requirements = requirementManager.duplicateRequirements(projectId, 
				requirementIds, confirmForLeaf, result, copyDependency, 
				copyDependents, copyTestCases, copyArtifacts, copySources, 
				copyComments, removeLinks);
		
		int size = requirements.size();

		result.put("maxDuplicateExceeded", false);
		
		// When the count is at or below the cap, the new rows are sent back for in-place display.
		// One duplicate more than the cap sends only maxDuplicateExceeded=true, leaving the client
		// to reload.
		if (size <= SimpleConstants.MAX_DUPLICATE_RETURN) {
			result.put("duplicateRequirements", requirementManager.getRequirementsHashMap(null,
					projectId, userId, requirements, false, true));
		} else {
			result.put("maxDuplicateExceeded", true);
		}
		
		result.put("hasErrors", false);
		result.put("removeLinks", removeLinks);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Same as duplicateRequirements, except that the ids come from the table selection and the
	 * request filter through getSelectProcessor instead of an explicit list.
	 */
	@RequestMapping(value="/apis/duplicateRequirementsFILTERED")
	public ModelAndView duplicateRequirementsFILTERED( @RequestParam("projectId") Long projectId,
			@RequestParam(value = "confirmForLeaf", required=false) Boolean confirmForLeaf,
			@RequestParam(value = "copyDependency", required=false) Boolean copyDependency,
			@RequestParam(value = "copyDependents", required=false) Boolean copyDependents,
			@RequestParam(value = "copyTestCases", required=false) Boolean copyTestCases,
			@RequestParam(value = "copyArtifacts", required=false) Boolean copyArtifacts,		
			@RequestParam(value = "copySources", required=false) Boolean copySources,
			@RequestParam(value = "copyComments", required=false) Boolean copyComments,
			@RequestParam(value = "removeLinks", required=false) Boolean removeLinks,
			@RequestParam(value = "selected", required=false) Set<Long> selected, 
			@RequestParam(value = "unselected", required=false) Set<Long> unselected, 
			@RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
			@RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
			HttpServletRequest request) throws Exception {
		
		Map result = new HashMap();
		
		Long userId = security.getUserId();
		
		if(!security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT")){
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create planned requirements");
		}
		
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
		
		List requirements = requirementManager.duplicateRequirements(projectId, 
				selectProcessor.getData(), confirmForLeaf, result, copyDependency, 
				copyDependents, copyTestCases, copyArtifacts, copySources, 
				copyComments, removeLinks);
		
		int size = requirements.size();

		result.put("maxDuplicateExceeded", false);
		
		if (size <= SimpleConstants.MAX_DUPLICATE_RETURN) {
			result.put("duplicateRequirements", requirementManager.getRequirementsHashMap(null,
					projectId, userId, requirements, false, true));
		} else {
			result.put("maxDuplicateExceeded", true);
		}
		
		result.put("hasErrors", false);
		result.put("removeLinks", removeLinks);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Creates external issues for requirements. It checks traceability permission on every target,
	 * optionally asks for confirmation when requirements already have artifacts, and rejects
	 * summaries over 255 characters before any remote call. It then creates the issues, links the
	 * returned artifacts to their requirements and writes special custom-field values into each
	 * new issue. hasErrors stays true until the final success path.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(value="apis/createJiraIssuesByRequirements")
	@CreateJiraIssueSync
	public ModelAndView createJiraIssuesByRequirements(HttpSession session, 
													   @RequestParam("projectId") Long projectId,
													   @RequestParam(value="forceCreate", required=false) Boolean forceCreate,
													   @RequestParam("targetProjectIds") List<String> projectIdIssueTypeCouples,
													   @RequestParam(value = "selected", required=false) Set<Long> selected, 
													   @RequestParam(value = "unselected", required=false) Set<Long> unselected, 
													   @RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
													   @RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
													   @RequestParam(value="isFakeReqIds", required=false) Boolean isFakeRequirementIds,
													   @RequestParam(value="requirementIds", required=false) List<Long> requestIds,
													   HttpServletRequest request) throws Exception {
		Map result = new HashMap();
		result.put("hasErrors", true);
		
		Long userId = security.getUserId();
		Long orgId = (Long)request.getAttribute("organizationId");
		// get list of projects with manage traceability permission
		List projectIds = projectManager.getProjectIdsByPermission(userId, orgId, Permission.MANAGE_TRACEABILITY, null, true);
		// project creating artifacts
		com.bravevex.rmsis.model.Project project = projectManager.get(projectId);
		// A project with a parent is refused before any selection or remote work is done.
		if(project.getParentId() != null) {
		   throw new RMsisException("Feature is disable for sub projects");
		}
        List requirementIds;
		// When isFakeReqIds is true the ids come from the table selection. Otherwise the explicit
		// requirementIds list is used as given, and it may be null.
		if(Boolean.TRUE.equals(isFakeRequirementIds)) {
		   SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
		   requirementIds = selectProcessor.getData();
		}else {
		   requirementIds = requestIds;
		}
		
		List targetProjectIds = new ArrayList();
		List externalProjectIssueTypeCouples = new ArrayList();
		
		// Each entry has the form "projectId:issueType". For example, "12:Story", where project 12
		// has external id 10001, adds 12 to targetProjectIds and "10001:Story" to the external
		// couples.
		for(String projectIdIssueTypeCouple: projectIdIssueTypeCouples) {
		   List couple = Util.split(projectIdIssueTypeCouple, ":");
		   Long targetProjectId = Util.getLong(couple.get(0));
		   targetProjectIds.add(targetProjectId);
		   
		   String issueType = (String) couple.get(1);
		   Project targetProject = projectManager.get(targetProjectId);
		   externalProjectIssueTypeCouples.add(new StringBuilder(String.valueOf(targetProject.getExternalId())).append(":").append(issueType).
		                                                     toString());
		}
		// Checked only after all targets are resolved, and it compares Long values. One target
		// outside the permitted list denies the whole request.
		if(!projectIds.containsAll(targetProjectIds)){
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "link JIRA issue(s) in project");
		}

		// checking to confirm if some requirements are selected that are linked to artifact.
		if(forceCreate == null || !forceCreate){
			
			List entityIds = entityLinkManager.filterEntityIds(requirementIds, "REQUIREMENT", "ARTIFACT", true);
    		if(!entityIds.isEmpty()) {
			   List reqs = requirementManager.getByRequirementIds(projectId, entityIds, false, true);
			   result.put("confirm", RMsisException.generateMessage(ET.REQS_HAS_ALREADY_EXPORTED_ARTIFACTS, reqs));
			   result.put("hasErrors", false);
			   return new ModelAndView().addObject("result", result);
			}
		}
		
		// prepare the request for creation of jira issues
		List<Map<String, Object>> issueList = new ArrayList<Map<String,Object>>();
		// With forceCreate, requirements that are already linked are included as well, so they
		// receive further issues.
		List reqs = requirementManager.getByRequirementIds(projectId, requirementIds, false, true);
		String prefix = configManager.getExportedJiraArtifactPrefix();
		// collect the requirements which exceeds the max length and throw exception
		List exceededLengthReqs = new ArrayList();
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(
				orgId, projectId, "REQUIREMENT");
		Long jiraSpecialFieldTypeId = fieldTypeManager.getIdByName(SimpleConstants.JIRA_SPECIAL_FIELD);
		Map<Long, Map<String, String>> requirementCustomDataMap = new HashMap<Long, Map<String,String>>();
		for(Object object: reqs) {
		   Requirement req = (Requirement)object;
		   Map<String, Object> map = new HashMap<String, Object>();
		   // The trimmed prefix is joined to the requirement text with one space. A prefix of "
		   // REQ " and the text "Login" give "REQ Login", and this string is what the
		   // 255-character limit checks.
		   String summary = new StringBuilder(prefix.trim()).append(" ").append(req.getText()).toString();
		   map.put("summary", summary);
		   String desc = "Please refer to requirement for details.";
		   map.put("description", desc);
		   // Every issue entry points at the same list of external couples, so each requirement is
		   // created in every target project.
		   map.put("projectIssueTypeCouples", externalProjectIssueTypeCouples);
		   map.put("entityId", req.getId());
		   
		   // check for special custom fields
		   Map meta = new HashMap();
		   // Only custom fields of the special field type are considered, and only the first
		   // stored value of each is kept, under the field's name.
		   for(Object cfO: customFieldList) {
			  CustomField customField = (CustomField)cfO;
			  if(jiraSpecialFieldTypeId.equals(customField.getFieldTypeId())) {
			     List fields = requirementFieldManager.get(req.getId(), customField.getId());
			     if(!fields.isEmpty()) {
			    	 RequirementField field = (RequirementField)fields.get(0);
		             meta.put(customField.getName(), field.getValue());
			     }
			  }
		   }
		   // put this in map to later update in DB
		   requirementCustomDataMap.put(req.getId(), meta);
		   issueList.add(map);
		   
		   // Overlong summaries are collected across all requirements first, so the exception
		   // reports every offending requirement at once and no issue is created.
		   if(summary.length() > 255) {
		      exceededLengthReqs.add(req);
		   }
		}
		
		if(!exceededLengthReqs.isEmpty()) {
		   throw new RMsisException(ET.CREATE_JIRA_ISSUES_LENGTH_EXCEEDED, exceededLengthReqs);
		}
		
		if(!issueList.isEmpty()) {
		   // The raw cast matches the sync method's parameter. The response maps requirement ids
		   // to the external ids created for them.
		   Map response = jiraSync.createJiraIssuesByList(targetProjectIds, (List) issueList);
		   // response will be null if no issue was created
		   Map issueIdReqIdMap = new HashMap();
		   // A null or empty response, meaning nothing was created, ends in an ET.ERROR exception
		   // rather than a success result.
		   if(response != null && !response.isEmpty()) {
			   List externalIds = new ArrayList();
			   Iterator itr = response.entrySet().iterator();
			   while(itr.hasNext()) {
				  Map.Entry pair = (Map.Entry)itr.next();
				  Long reqId = Util.getLong(pair.getKey());
				  //external id can be a single id or a list of ids for multiple requirements.
				  List newExternalIds = Util.getListOfStrings(pair.getValue());
				  externalIds.addAll(newExternalIds);
				  // since every item is an id and a requirement id is needed later to create link
				  // this map will be used to get requirement id by external id.
				  for(String newExternalId: (Collection<String>)newExternalIds) {
			         issueIdReqIdMap.put(newExternalId, reqId);
				  }
			   }
			   
			   // Loads the artifact records for every returned external id. Each one is grouped
			   // under its requirement in entityIdLinkedIdsMap so that the links can be created in
			   // one call.
			   List artifacts = artifactManager.getByExternalIds(externalIds);
			   // collects the linked artifact ids per requirement id
			   MultiValueMap entityIdLinkedIdsMap = new MultiValueMap();
			   // fill the map
			   for (Object object : artifacts) {
				   Artifact artifact = (Artifact)object;
				   // put all the ids for every requirement id in the same multimap
				   entityIdLinkedIdsMap.put((Long)issueIdReqIdMap.get(artifact.getExternalId()), artifact.getId());
				   // set the value for special field
				   Long requirementId = (Long) issueIdReqIdMap.get(artifact.getExternalId());
	               if(requirementId != null) {
	            	   Map requirementMeta = requirementCustomDataMap.get(requirementId);
		               if(requirementMeta != null && !requirementMeta.isEmpty()){
		            	   Iterator<Map.Entry<String, String>> requirementMetaEntryIterator = requirementMeta.entrySet().iterator();
		            	   while(requirementMetaEntryIterator.hasNext()) {
		            		   Map.Entry<String, String> metaEntry = requirementMetaEntryIterator.next();
		            		   // Writes each special field's value into the new issue by artifact
		            		   // key. A failed update is only logged, so the links are still
		            		   // created and the request still succeeds.
		            		   boolean updated = fieldInterface.updateSingleTextField(artifact.getArtifactKey(), metaEntry.getKey(), metaEntry.getValue());
		            		   if(updated) {
			            		   log.debug("Special field for "+artifact.getArtifactKey()+" updated");
			            	   }
			            	   else {
			            		   // this is just to keep the error on the server side.
			            		   log.error("Special field for "+artifact.getArtifactKey()+" not updated");
			            	   }
		            	   }
		               }
	               }
			   }
			   
			   
			   // All requirement-to-artifact links are created together, after every artifact has
			   // been processed.
			   entityLinkManager.createByMultiMap(projectId, entityIdLinkedIdsMap.getMap(), "REQUIREMENT", "ARTIFACT", true, true, null);
			   
			   //To show/display the link in the dialog box of created issues.
			   if(artifacts.size() == 1) {
			      result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
			      Map aMap = ((Artifact)artifacts.get(0)).toMap();
			      aMap.remove("assignee");
			      result.put("artifact", aMap);
			   }
		}else {
				throw new RMsisException(ET.ERROR, null);
			}
		}else {
		   throw new RMsisException("No Requirements found to create JIRA issues.");
		}
		
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Creates one blank test case per selected requirement through testCaseManager. Without the
	 * create-test-case permission it throws before resolving the selection.
	 */
	@SuppressWarnings({"rawtypes" })
	@RequestMapping(value="apis/createBlankTestCasesByRequirements")
	public ModelAndView createBlankTestCasesByRequirements( @RequestParam("projectId") Long projectId,
													   @RequestParam(value = "selected", required=false) Set<Long> selected, 
													   @RequestParam(value = "unselected", required=false) Set<Long> unselected, 
													   @RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
													   @RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
													   HttpServletRequest request) throws Exception {
		Map result = new HashMap();
		result.put("hasErrors", true);
		boolean hasPermission = security.hasPermission(projectId, "CREATE_TEST_CASE");
		if(hasPermission) {
		   SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
					isLeafOperation, request);
		   List requirements = requirementManager.getByRequirementIds(projectId, selectProcessor.getData(), false, true);
		   testCaseManager.createTestCasesByRequirements(projectId, requirements);
		   result.put("hasErrors", false);
		   return new ModelAndView().addObject("result", result);
		}else {
		   throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create test case(s)");
		}
	}
	
	/**
	 * For each selected requirement that is not the latest version, finds the latest version with
	 * the same uniqueId. Test-case and artifact links are copied to it and then removed from the
	 * old version, and the dependencies are handled the same way. Requires the manage-traceability
	 * permission.
	 */
	@RequestMapping(value="apis/moveLinksToLatest")
	public ModelAndView moveLinksToLatest( @RequestParam("projectId") Long projectId,
			   @RequestParam(value = "selected", required=false) Set<Long> selected, 
			   @RequestParam(value = "unselected", required=false) Set<Long> unselected, 
			   @RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
			   @RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
			   HttpServletRequest request) throws Exception {
	   Map result = new HashMap();
	   result.put("hasErrors", true);
	   boolean hasPermission = security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY);
	   Long userId = security.getUserId();
	   if(hasPermission) {
	   	SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
       	List requirements = requirementManager.getByRequirementIds(projectId, selectProcessor.getData(), false, true );
       	
       	Map previousCurrentMap = new HashMap();
			List updates = new ArrayList();
       	
       	for (Object object : requirements) {
			Requirement requirement = (Requirement)object;
       		// Requirements that are already the latest are skipped entirely and appear neither in
       		// the map nor in the returned rows.
       		if(!requirement.getIsLatest()){
       			Requirement latest = requirementManager.getRequirementByUniqueId(requirement.getUniqueId(), requirement.getProjectId());
       			// The old version is added before the latest is looked up, so it is returned for
       			// refresh even when no latest version is found. Only the pairs that are found
       			// enter previousCurrentMap.
       			updates.add(requirement);
       			if(latest != null) {
       				previousCurrentMap.put(requirement.getId(), latest.getId());
       				updates.add(latest);
       			}
       		}
       	}
       	
       	List linkedEntityTypes = new ArrayList();
       	linkedEntityTypes.add("TESTCASE");
       	linkedEntityTypes.add("ARTIFACT");
       	
       	// Only old versions that have a latest counterpart are touched. Copying comes before
       	// removal so that the links are read from the old versions before they are deleted.
       	List ids = new ArrayList(previousCurrentMap.keySet());
       	// copy links
       	entityLinkManager.copyEntityLinks(ids, "REQUIREMENT", linkedEntityTypes, previousCurrentMap);
       	// delete links
       	entityLinkManager.removeByEntityIdsAndLinkedTypes(ids, "REQUIREMENT", linkedEntityTypes);
       	
       	// dependency copy and delete
       	// deleting old and copying current dependencies and dependents.
       	requirementDependencyManager.copyRequirementDependencies(ids, previousCurrentMap, true, true, true);
       	result.put("hasErrors", false);
       	result.put("updatedRequirement", requirementManager.getRequirementsHashMap(null, projectId, userId, updates, false, true));
       	return new ModelAndView().addObject("result", result);
	   }else {
	   	throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create test case(s)");
	   }
	}
	
	/**
	 * Same flow as moveLinksToLatest, except that the old versions keep their links and
	 * dependencies, and only the latest versions are returned for refresh.
	 */
	@RequestMapping(value="apis/copyLinksToLatest")
	public ModelAndView copyLinksToLatest( @RequestParam("projectId") Long projectId,
			   @RequestParam(value = "selected", required=false) Set<Long> selected, 
			   @RequestParam(value = "unselected", required=false) Set<Long> unselected, 
			   @RequestParam(value = "isAllSelected", required=false) Boolean isAllSelected,
			   @RequestParam(value = "isLeafOperation", required=false) Boolean isLeafOperation,
			   HttpServletRequest request) throws Exception {
	   Map result = new HashMap();
	   result.put("hasErrors", true);
	   boolean hasPermission = security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY);
	   Long userId = security.getUserId();
	   if(hasPermission) {
	   	SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, 
				isLeafOperation, request);
       	List requirements = requirementManager.getByRequirementIds(projectId, selectProcessor.getData(), false, true );
       	
       	Map previousCurrentMap = new HashMap();
			List updates = new ArrayList();
       	
       	for (Object object : requirements) {
			Requirement requirement = (Requirement)object;
       		if(!requirement.getIsLatest()){
       			Requirement latest = requirementManager.getRequirementByUniqueId(requirement.getUniqueId(), requirement.getProjectId());
       			// Unlike the move variant, an old version is added to neither the map nor the
       			// updates unless a latest version exists.
       			if(latest != null) {
       				previousCurrentMap.put(requirement.getId(), latest.getId());
       				updates.add(latest);
       			}
       		}
       	}
       	
       	List linkedEntityTypes = new ArrayList();
       	linkedEntityTypes.add("TESTCASE");
       	linkedEntityTypes.add("ARTIFACT");
       	
       	List ids = new ArrayList(previousCurrentMap.keySet());
       	// copy links
       	entityLinkManager.copyEntityLinks(ids, "REQUIREMENT", linkedEntityTypes, previousCurrentMap);
       	
       	// dependency copy
       	// not deleting old and copying current dependencies and dependents.
       	requirementDependencyManager.copyRequirementDependencies(ids, previousCurrentMap, true, true, false);
       	result.put("hasErrors", false);
       	result.put("updatedRequirement", requirementManager.getRequirementsHashMap(null, projectId, userId, updates, false, true));
       	return new ModelAndView().addObject("result", result);
	   }else {
	   	throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create test case(s)");
	   }
	}
	
	
	/**
	 * Records the vote through requirementManager and then reads the count back from the vote
	 * manager, so the client receives the stored total and the requirement's new update time.
	 */
	@RequestMapping(value="apis/addVote")
	public ModelAndView addVote(@RequestParam("projectId") Long projectId,
								@RequestParam("requirementId") Long reqId) throws RMsisException{
		Map result = new HashMap();
		Requirement req = requirementManager.addVote(projectId, reqId);
		result.put("hasErrors", false);
		result.put("hasVoted", true);
		result.put("noOfVotes", requirementUserVoteManager.getNoOfVotesByRequirementId(reqId));
		result.put("updatedAt", req.getUpdatedAt());
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Mirrors addVote. The vote is removed first, then the remaining count and update time are
	 * returned with hasVoted false.
	 */
	@RequestMapping(value="apis/removeVote")
	public ModelAndView removeVote(@RequestParam("projectId") Long projectId,
								@RequestParam("requirementId") Long reqId) throws RMsisException{
		Map result = new HashMap();
		Requirement req = requirementManager.removeVote(projectId, reqId);
		result.put("hasErrors", false);
		result.put("hasVoted", false);
		result.put("noOfVotes", requirementUserVoteManager.getNoOfVotesByRequirementId(reqId));
		result.put("updatedAt", req.getUpdatedAt());
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Shared by every bulk action. It loads the project and forwards the selection flags together
	 * with the requirement-id filter read from the request. Callers then take the resolved
	 * requirement ids from getData().
	 */
	private SelectProcessor getSelectProcessor(Long projectId,
			Set<Long> selected, Set<Long> unselected, Boolean isAllSelected, 
			Boolean isLeafOperation, HttpServletRequest request) throws Exception {
		Project project = projectManager.get(projectId);
		
		return requirementManager.getSelectProcessor(
				project, RequestFilterUtil.getRequirementIdsFilter(request),
				isAllSelected, selected, unselected, isLeafOperation);
	}

	/**
	 * Stores the name under the preference key that getRequirementTable reads back as
	 * lastRequirementTable, through updateIfNotExists for the current user.
	 */
	@RequestMapping(value="apis/lastRequirementTable")
	public ModelAndView lastRequirementTable(@RequestParam("name") String name) {
		Map result = new HashMap();
		result.put("hasErrors", true);
		userPreferenceManager.updateIfNotExists(security.getUserId(), "LAST_REQUIREMENT_TABLE_IN_VIEW", name);
		return new ModelAndView().addObject("result", result);
	}
	
    /**
     * Returns the same issue types that getRequirementTable loads as latestIssueTypes, so the
     * client can refresh them without reloading the page.
     */
    @RequestMapping(value="apis/getProjectIssueTypes")
	public ModelAndView getProjectIssueTypes(@RequestParam("projectId") Long projectId) throws RMsisException, JiraSyncException{
       List issueTypes = jiraSync.getProjectIssueTypes(projectId);
       Map result = new HashMap();
       result.put("issueTypes", issueTypes);
       result.put("hasErrors", false);
       return new ModelAndView().addObject("result", result);
    }
}
