/*
 * Serves the project administration page and its JSON endpoints, which list, create, edit, delete,
 * enable and disable projects, manage project users, read sync status and configure sub-projects.
 * Several handlers read the organization id from the session and check an organization-level
 * permission through the security helper. Others require the request attribute isAdmin, and the
 * user-management page checks a project-level permission. Each handler gathers its output in a map
 * with a hasErrors flag and returns it in a ModelAndView, usually under the name "result".
 * Sub-project setup merges stored sub-projects with names returned by the sub-project interface,
 * then saves the edited list and gives new sub-projects cloned roles and default custom fields.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.custom.SubProjectInterface;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.util.SubProjectUtil;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.io.IOException;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ProjectController extends DefaultController implements ApplicationContextAware{
	/**
	 * Logger passed to Util.handleException when building the user-management page fails.
	 */
	protected final Log				log							= LogFactory.getLog(this.getClass());
	@Autowired
	SubProjectInterface subProjectInterface;
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private ProjectUserManager projectUserManager;

	@Autowired
	private ProjectUserRoleManager projectUserRoleManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private RoleManager roleManager;

	@Autowired
	private FilterManager filterManager;

	@Autowired
	private NamedFilterManager namedFilterManager;

	@Autowired
    private SecurityHelper security;
	
    @Autowired
    private UserPreferenceManager userPreferenceManager;
    
    @Autowired
    private RMsisSyncStatusManager rmsisSyncStatusManager;
    
    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;
    
    @Autowired
    private CustomFieldManager customFieldManager;
    
    /**
     * Set by Spring through setApplicationContext and used to publish the pre-load event in
     * getManageProjectUsersTable.
     */
    private ApplicationContext ctx;
    
    
    
    @Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
		
	}
	/**
	 * Renders the project table page shell; the rows themselves come from /apis/getProjects.
	 */
	@RequestMapping({"/projects"})
    public ModelAndView projects(HttpServletRequest request, 
    		            HttpSession session) throws RMsisException {
        Long userId =  security.getUserId();
        Long orgId = (Long)session.getAttribute("organizationId");
        // This page needs MANAGE_PROJECTS, while the data endpoint behind it checks VIEW_PROJECT.
        if(!security.hasOrgPermission(orgId, "MANAGE_PROJECTS")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		// Stores the current URL as the user's last visited location before the page is built.
		Util.updateLastUrl(userPreferenceManager, userId, request);
		// When the user has a stored last project, it is exposed as the projectId request
		// attribute; if none is stored, the attribute is not set.
		Long lastProjectId = Util.getLong(this.userPreferenceManager.getValue(userId, "LAST_PROJECT_ID"));
		if(lastProjectId != null)
			request.setAttribute("projectId", lastProjectId);
        return new ModelAndView("projectTable");
    }
	
	/**
	 * Builds one page of top-level projects with the total count, the organization's active users
	 * and the caller's create, edit and delete permissions.
	 */
	@RequestMapping({"/apis/getProjects"})
	public ModelAndView getProjectTable(HttpServletRequest request,
			HttpSession session, @RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults,
			@RequestParam(value="search", required=false) String search)
	throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();

		Long orgId = (Long)session.getAttribute("organizationId");
		// Lacking VIEW_PROJECT is reported inside the result map instead of being thrown, so the
		// view still renders and shows the message.
		if(!security.hasOrgPermission(orgId, "VIEW_PROJECT")){
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page");
		} else {
			Long userId = security.getUserId();

			
			Map<String, Object> filter = new HashMap<String, Object>();
			filter.put("search", search);
			filter.put("parentsOnly", true);
            // The count is taken before the paging keys are added to the filter, so totalRecords
            // covers every matching top-level project rather than one page.
            result.put("totalRecords", projectManager.getProjectsCountByOrgId(orgId, filter, null));
            
            // Paging values may be null when the parameters are omitted; they go to the manager
            // unchanged.
            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);
            List<Map> projectList = new ArrayList<Map>();
            List<Project> pr_list = projectManager.getProjectsByOrgId(orgId, filter, null);
            for(Project pr : pr_list){
                // Each project becomes a map built by Util for the requesting user, in the order
                // the manager returned them.
                Map project = Util.getProjectHashMap(request, pr, userId, userManager, projectManager);
                projectList.add(project);
            }
            result.put("hasErrors", false);
			result.put("projectList", projectList);
			result.put("userList", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(orgId, null)));
			HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();
			permissions.put("create", security.hasOrgPermission(orgId, "CREATE_PROJECT"));
			permissions.put("edit",security.hasOrgPermission(orgId, "EDIT_PROJECT"));
			permissions.put("delete", security.hasOrgPermission(orgId, "DELETE_PROJECT"));
			// Copied from the request attribute as is, so it is null when the attribute is absent.
			permissions.put("enableDisableProject", (Boolean)request.getAttribute("isAdmin"));
			result.put("permissions", permissions);
		}
		return new ModelAndView("projectTable").addObject("result", result);
	}

	/**
	 * Creates a project when projectId is 0 and edits the stored one otherwise, then returns the
	 * saved project as a map.
	 */
	@RequestMapping({"/apis/saveOrUpdateProject"})
	public ModelAndView saveOrUpdateProject(@RequestParam("projectId") Long projectId, 
			@RequestParam(value="name", required=false) String name,
			@RequestParam(value="description", required=false) String description, 
            HttpServletRequest request, HttpSession session)
	throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Long orgId = (Long)session.getAttribute("organizationId");
		if(!security.hasOrgPermission(orgId, "EDIT_PROJECT")){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		} 
			Long userId =  security.getUserId();
			Project project = null;
			// With projectId 0 a new project is bound to the session's organization; any other id
			// loads the stored project.
			if(projectId == 0){
				project=new Project();
				project.setOrganizationId(orgId);
			} else {
				project= projectManager.get(projectId);
			}
			// A null parameter leaves that field unchanged, so a request carrying only a name
			// keeps the old description.
			if(name !=null) project.setName(name);
			if(description!=null) project.setDescription(description);
			project=projectManager.save(project);

			// Only on creation is the caller added as a project user. For example, projectId 0 by
			// user 5 gives a ProjectUser for user 5 on the new id, which then receives the
			// organization's Manager role if that role exists.
			ProjectUser pu = projectId == 0 ? projectUserManager.createIfNotExists(project.getId(), userId) : null;
			Long roleId = roleManager.getIdByName("Manager", "PROJECT", orgId);
			if(pu!=null && roleId != null)
			    projectUserRoleManager.createIfNotExists(pu.getId(), roleId);
			result.put("project", Util.getProjectHashMap(request, project, userId, userManager, projectManager));
			result.put("hasErrors", false);
			// Unlike the other handlers, the map is added without a name, so Spring derives the
			// model key from its type.
			return new ModelAndView().addObject(result);
	}
	
	@RequestMapping({"/apis/deleteProject"})
	public ModelAndView deleteProject(@RequestParam("projectId") Long projectId,
			HttpSession session) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Long orgId = (Long)session.getAttribute("organizationId");
		// Removal requires DELETE_PROJECT; otherwise an ACCESS_DENIED exception is thrown and
		// nothing is removed.
		if(security.hasOrgPermission(orgId, "DELETE_PROJECT")){
			projectManager.remove(projectId);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	@RequestMapping({"/apis/updateProjectManager"})
	public ModelAndView updateProjectManager(@RequestParam("projectId") Long projectId,
			@RequestParam("manager") Long managerId, 
			HttpServletRequest request, 		
            HttpSession session) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Long orgId = (Long)session.getAttribute("organizationId");
		if(security.hasOrgPermission(orgId, "EDIT_PROJECT")){
			Long userId =  security.getUserId();
			// The transfer is scoped to the session organization. The project is read again
			// afterwards so the returned map reflects the change.
			projectManager.transferManager(projectId, managerId, orgId);
			Project project = projectManager.get(projectId);
			result.put("project", Util.getProjectHashMap(request, project, userId, userManager, projectManager));
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
	}
	
	@RequestMapping({"/apis/enableProjects"})
	public ModelAndView enableProjects(HttpServletRequest request, 
			@RequestParam(value = "ids", required = false) List<Long> ids) throws RMsisException {
				
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		// A missing isAdmin attribute is treated the same as false.
		if(isAdmin != null && isAdmin){
			projectManager.enableProjects(ids);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		result.put("hasErrors", false);
		// After enabling, each project's artifacts are synced with one call per id, in list order.
		for (Long id : ids) {
			rmsisSyncStatusManager.syncArtifactsforProjectId(id, true);
		}
		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping({"/apis/disableProjects"})
	public ModelAndView disableProjects(HttpServletRequest request, 
			@RequestParam(value = "ids", required = false) List<Long> ids) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin != null && isAdmin){
			// Disabling starts no sync, unlike enableProjects.
			projectManager.disableProjects(ids);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping({"/apis/enableProject"})
	public ModelAndView enableProject(HttpServletRequest request, 
			@RequestParam(value = "projectId", required = false) Long projectId) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin != null && isAdmin){
			Project project = projectManager.enableProject(projectId);
			// A null project from the manager counts as failure and is raised as a generic error;
			// the sync runs only after a successful enable.
			if (project != null) {
				rmsisSyncStatusManager.syncArtifactsforProjectId(projectId, true);
				result.put("hasErrors", false);
				result.put("info", "Project Enabled.");
				return new ModelAndView().addObject("result", result);
			} else {
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@RequestMapping({"/apis/disableProject"})
	public ModelAndView disableProject(HttpServletRequest request, 
			@RequestParam(value = "projectId", required = false) Long projectId) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin) {
			Project project = projectManager.disableProject(projectId);
			// A null result from the manager is raised as a generic error.
			if (project != null) {
				result.put("hasErrors", false);
				result.put("info", "Project Disabled.");
				return new ModelAndView().addObject("result", result);
			} else {
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Builds the project-user management page for one project, or only the project list when no
	 * positive projectId is given.
	 */
	@RequestMapping({"/manageProjectUsers"})
    public ModelAndView getManageProjectUsersTable(
    		@RequestParam(value = "projectId", required = false) Long projectId, 
    		HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException {
        List<Role> roles;
        Map<String, Object> result = new HashMap<String, Object>();
        Long orgId = (Long)session.getAttribute("organizationId");
        Long userId =  security.getUserId();
        try {
        	Util.updateLastUrl(userPreferenceManager, userId, request);
        	// Without a positive projectId, the whole project branch is skipped and the page gets
        	// only hasErrors and the project list.
        	if(projectId != null && projectId > 0L){
        		Project project = projectManager.get(projectId);
        		// A project whose enabled flag is null or false raises DISABLED_PROJECT_ACCESSED,
        		// and the catch blocks below handle it.
        		if(project.getIsEnabled() == null || !project.getIsEnabled()) {
        			throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
        		}
        		result.put("projectId", projectId);
        		if(security.hasPermission(projectId, "MANAGE_PROJECT_USERS")){
        			DomainEvent preEvent;
        			String preDesc = "manage project user table pre load event";
        			Long preEventType = EventType.MANAGE_PROJECT_USERS_TABLE_PRE_LOAD;
            		preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
            		// The pre-load event is published before any roles or users are read, so
            		// listeners act first.
            		ctx.publishEvent(preEvent);
            		roles = roleManager.getRolesByResourceType("PROJECT", orgId);
            		List<Role> newRoles = new ArrayList<Role>();
            		for(Role role : roles){
            			// Admin and Manager roles are left out of the role list sent to this page.
            			if(role.getName().equals("Admin") || role.getName().equals("Manager")){
            				continue;
            			}
            			newRoles.add(role);
            		}
            		result.put("userList", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(orgId, null)));
            		result.put("roleList", Util.getDomainHashMap((Collection) newRoles));
            		result.put("manage_project_users", security.hasPermission(projectId, "MANAGE_PROJECT_USERS"));
            		String[] tableNames = {DT.MANAGE_PROJECT_USERS_TABLE};
            		// Adds the saved filters and column settings for the single project-users
            		// table to the result map.
            		Util.addFiltersAndTableColumnSettings(projectId, tableNames, null, result, this.filterManager, this.namedFilterManager, null, this.security);
            	} else {
        			// Lacking MANAGE_PROJECT_USERS is signalled with AccessDeniedException, so the
        			// catch below sends the user to the requirements page instead of showing an
        			// error.
        			throw new AccessDeniedException("user cannot be null");
        		}
        	}
    		result.put("hasErrors", false);
    	} catch(AccessDeniedException e) {
    		// The helper writes the response itself, and returning null tells Spring not to render
    		// a view.
    		Util.sendToRequirementsPage(projectId, this.projectManager, request, response);
    		return null;
    	} catch(Exception e) {
    		// Any other failure is written into the result map by Util.handleException, and the
    		// page still renders.
    		Util.handleException(e, result, log);
    	}

    	// The project list is added after the try block, so it is present on success and after a
    	// handled error alike.
    	result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));
        return new ModelAndView("manageProjectUsersTable").addAllObjects(result);
    }
	
	/**
	 * Shares its method name with the user-table handler but serves /apis/syncStatus. A project
	 * with no status record raises a generic error.
	 */
	@RequestMapping({"/apis/syncStatus"})
    public ModelAndView getManageProjectUsersTable(
    		@RequestParam(value = "projectId", required = false) Long projectId, HttpSession session) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        Long orgId = (Long)session.getAttribute("organizationId");
		if(security.hasOrgPermission(orgId, "VIEW_PROJECT")){
			RMsisSyncStatus rmsisSyncStatus = rmsisSyncStatusManager.getStatusForProjectId(projectId);
			if (rmsisSyncStatus != null) {
				result.put("hasErrors", false);
				result.put("syncStatus", rmsisSyncStatus.toMap());
				return new ModelAndView().addObject("result", result);
			} else {
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@RequestMapping(value = {"/apis/updateSubProjectState"})
	public ModelAndView updateSubProjectState(HttpServletRequest request,
			@RequestParam(value="projectId", required = false) Long id,
			@RequestParam(value="state", required= false) Boolean state
			) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		// Arguments are checked before the admin flag, so a missing or non-positive id gives
		// INVALID_ARGS to any caller.
		if(id == null || id <= 0){
			throw new RMsisException(ET.INVALID_ARGS, "Project ID");
		}
		if(state == null){
			throw new RMsisException(ET.INVALID_ARGS, "state");
		}
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin) {
			projectManager.updateSubProjectState(id, state);
			result.put("hasErrors", false);
			result.put("state", state);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping({"/apis/getSubProjectList"})
	public ModelAndView getSubProjectList(HttpServletRequest request, 
			@RequestParam(value = "projectId", required = false) Long projectId) throws RMsisException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		if(projectId == null || projectId <= 0) {
			throw new RMsisException(ET.INVALID_ARGS, "Project ID");
		}
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin) {
			result.put("hasErrors", false);
			List<Map<String, Object>> projects = new ArrayList<Map<String,Object>>();
			// Stored sub-projects are indexed by name so each name returned for the parent's key
			// can be matched. Stored A and returned names [A, B] give [stored map for A, new map
			// for B]. Stored sub-projects whose names are not returned are left out.
			List<Project> extings = projectManager.getSubProjects(projectId);
			Map<String, Map<String, Object>> extingsMap = SubProjectUtil.getProjectListToNameMap(extings);
			Map<String, Object> jiraResponse =subProjectInterface.getList(projectManager.getProjectKeyById(projectId));
			Map<String, Object> error = (Map<String,Object>)jiraResponse.get("error");
			// The response is expected to carry an error map with a Boolean exists flag. When it
			// is true, the list stays empty and the message becomes a warning while hasErrors
			// stays false.
			Boolean hasError = (Boolean)error.get("exists");
			if(!hasError) {
				List<String> jiraProjectNames = (List<String>)jiraResponse.get("names");
				for(String jiraProjectName : jiraProjectNames) {
					if(extingsMap.containsKey(jiraProjectName)){
						projects.add(extingsMap.get(jiraProjectName));
					} else {
						projects.add(SubProjectUtil.constructMapViaName(jiraProjectName));
					}
				}
			} else {
				result.put("hasWarnings", true);
				result.put("warning", error.get("message"));
			}
			result.put("projects", projects);
			
			return new ModelAndView().addObject("result", result);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@SuppressWarnings("unchecked")
	@RequestMapping({"/apis/configSubProject"})
	public ModelAndView configSubProject(HttpServletRequest request, 
			@RequestParam(value = "projectId", required = false) Long projectId,
			@RequestParam(value= "ids", required= false) List<Long> ids,
			@RequestParam(value = "existings", required= false) List<Boolean> existings,
			@RequestParam(value = "statuses", required = false) List<Boolean> statuses,
			@RequestParam(value = "names", required = false) List<String> names,
			@RequestParam(value= "keys", required = false) List<String> keys) throws RMsisException
		{
		Map<String, Object> result = new HashMap<String, Object>();
		// Saves the parent's sub-projects from five parallel lists, where index i of each list
		// describes one sub-project.
		if(projectId == null || projectId <= 0) {
			throw new RMsisException(ET.INVALID_ARGS, "Project ID");
		}
		
		Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
		if(isAdmin) {
			Project project = projectManager.get(projectId);
			// The parent must exist and be enabled before any sub-project is touched.
			if(project == null || !Boolean.TRUE.equals(project.getIsEnabled())) {
				throw new RMsisException("Invalid project id or project is disabled");
			}
			// All five lists are required and must be non-empty.
			if(ids == null || existings == null || statuses == null || names == null || keys == null
					|| ids.isEmpty() || existings.isEmpty() || statuses.isEmpty() || names.isEmpty() || keys.isEmpty()) {
				throw new RMsisException("Not valid argument provided");
			}
			
			int baseSize = ids.size();
			// The lists must match in length, because entries are read together by index.
			if(baseSize != existings.size() || baseSize != statuses.size()
					|| baseSize != names.size() || baseSize != keys.size()) {
				throw new RMsisException("Numbers of argument provided is not valid");
			}
			
			List<String> validationKeys = new ArrayList<String>();
			Boolean exist;
			Long id;
			String key;
			// This first pass only validates and builds the final keys, so a bad entry at any
			// index stops the request before anything is saved.
			for(int i =0; i < baseSize; i++) {
				exist = existings.get(i);
				id = ids.get(i);
				key = keys.get(i);
				// An id must be present exactly when existings marks the entry as an existing
				// sub-project; a null existings value counts as not existing.
				if(id != null && !Boolean.TRUE.equals(exist)) {
					throw new RMsisException("Invalid id provided not existing sub project");
				}
				if(id == null && Boolean.TRUE.equals(exist)) {
					throw new RMsisException("Invalid id provided for existing sub project");
				}
				// New entries get the parent key as a prefix, so parent key P and key A give P:A.
				// Existing entries keep the key as sent.
				if(!Boolean.TRUE.equals(exist)) {
					key = project.getProjectKey() + ":" + key;
				}
				// Duplicates are checked on the final keys, so a new key A is rejected if an
				// existing entry already sent P:A.
				if(validationKeys.contains(key)) {
					throw new RMsisException("Duplicate project key found");
				}
				validationKeys.add(key);
			}
			
			List<Project> newSubProjects = new ArrayList<Project>();
			Boolean status;
			String name;
			Project subProject;
			for(int i=0; i < baseSize; i++) {
				id = ids.get(i);
				status = statuses.get(i);
				name = names.get(i);
				// validationKeys holds the final key for each index, so it is read here instead of
				// keys.
				key = validationKeys.get(i);
				subProject = projectManager.saveSubProject(project, id, status, name, key);
				// Entries without an id are new, and only they receive cloned roles and default
				// custom fields below.
				if(id == null){ 
					newSubProjects.add(subProject);
				}
			}
			// Roles are copied from the parent, and then the organization's default custom fields
			// are added, for the new sub-projects only.
			projectUserManager.cloneRolesToSubProject(project, newSubProjects);
			projectCustomFieldManager.addDefaultCustomFields(project.getOrganizationId(), newSubProjects, customFieldManager);
	        // The result map is returned empty, without a hasErrors flag.
	        return new ModelAndView().addObject("result", result);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	
}
