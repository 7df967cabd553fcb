/*
 * Serves REST resources under the jira path that let an outside client read Jira projects, users,
 * issues, versions, issue types, link types and links, and create issue types and issues. Nearly
 * every POST endpoint only logs and forwards to SyncUtil.produceJiraResponse, passing the form
 * key, the stored server id and plugin version, and the name, parameter types and arguments of a
 * public worker method on this same object. The workers read through managers held since
 * construction and turn Jira objects into maps and lists through JiraUtil and UserUtil.
 * Build-number checks choose between older and newer Jira API calls.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigSchemeImpl;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.IssueConstantOption;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.query.Query;
import com.bravevex.rmsis.plugin.exception.JiraSyncException;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.ReflectionUtil;
import com.bravevex.rmsis.plugin.util.SyncUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.ofbiz.core.entity.GenericValue;

/**
 * Each worker is named again in its endpoint as a string plus a Class array, so renaming a worker
 * or changing its parameter list means updating the matching endpoint call as well.
 */
@Path("/jira")
public class JiraSyncImpl implements JiraSync{

    /**
     * Compared with BuildUtilsInfo.getApplicationBuildNumber(); at or above this value
     * getUsernameUserkeyMap looks up userkeys, and below it that method returns an empty map.
     */
    public static final int JIRA_6_0_BUILD_NUMBER = 6040;
    /**
     * Threshold for the newer API paths: at or above it getJiraIssues may run a JQL search and
     * works on Issue objects, and the children and parent maps use the V2 helpers; below it
     * GenericValue rows are used instead.
     */
    public static final int JIRA_5_0_BUILD_NUMBER = 710;
	
	private static final Logger LOG = Logger.getLogger(JiraSyncImpl.class);
	
	private final ProjectManager projectManager;
	private final UserManager userManager;
	private final IssueManager issueManager;
    private final PermissionManager permissionManager;
	/**
	 * Read once in the constructor; supplies the server id property and, through JiraUtil, the
	 * organization name.
	 */
	private ApplicationProperties prs;
	/**
	 * Server id from the jira.sid.key application property, read once at construction and handed
	 * to SyncUtil with every request as well as returned by the configuration endpoint.
	 */
	private String serverId;

	private IssueTypeSchemeManager issueTypeSchemeManager;
    /**
     * Resolved once from the PluginAccessor at construction and sent along with each response.
     */
    private String pluginVersion;
    /**
     * Source of the build number behind every version branch and of the Jira version string in the
     * configuration endpoint.
     */
    private BuildUtilsInfo buildInfo;
    private ConstantsManager constantsManager;
    private VersionManager versionManager;
    private OptionSetManager optionSetManager;
    private UserUtil userUtil;
    private TimeTrackingConfiguration timeTrackingConf;
    private IssueLinkManager issueLinkManager;

  	/**
  	 * Most managers arrive as constructor arguments, but the application properties and the issue
  	 * type scheme manager are fetched through ComponentAccessor. serverId is read from prs, so
  	 * that lookup must stay after prs is assigned.
  	 */
  	public JiraSyncImpl(ProjectManager pm, UserManager um, IssueManager im, IssueLinkManager ilm, 
                        PermissionManager permissionManager, PluginAccessor pluginAccessor, 
                        ConstantsManager cm, VersionManager vm, OptionSetManager osm, 
                        BuildUtilsInfo buildInfo, UserUtil userUtil, TimeTrackingConfiguration timeTrackingConf) {
  		projectManager = pm;
  		userManager = um;
  		issueManager = im;
        this.permissionManager = permissionManager;
  		prs = ComponentAccessor.getApplicationProperties();
  		issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager();
  		serverId = prs.getText("jira.sid.key");
        pluginVersion = Util.getPluginVersion(pluginAccessor);
        constantsManager = cm;
        versionManager = vm;
        optionSetManager = osm;
        this.buildInfo = buildInfo;
        this.userUtil = userUtil;
        this.timeTrackingConf = timeTrackingConf;
        this.issueLinkManager = ilm;
 	}

    /**
     * Resolves the principal through JiraUtil.checkAuthentication and converts the user into a
     * property map with the trailing flags true and false; when no user comes back the caller gets
     * null rather than an empty map.
     */
    public Map getJiraLoggedInUser(ServletContext servletContext, String principal){
        LOG.debug("Fetching Logged in user ...");
        Object user = JiraUtil.checkAuthentication(servletContext, principal, userManager);
        if(user != null)
            return com.bravevex.rmsis.plugin.user.UserUtil.getUserProperties(user, userUtil, permissionManager, true, false);
        return null;
    }

    /**
     * The form key serves twice here: SyncUtil receives it, and it is also the principal the
     * worker authenticates, which is why the Class array lists ServletContext and String.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getLoggedInUser")
    @AnonymousAllowed
    public Response getLoggedInUser(@Context ServletContext servletContext, @FormParam("key") String principal){
        LOG.debug("RMsis request Logged in user ...");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraLoggedInUser", new Class[]{ServletContext.class, String.class}, new Object[]{servletContext, principal});
    }

    /**
     * Builds one flat map holding the organization name plus the priorities, statuses and
     * time-tracking settings, each reduced to plain structures by JiraUtil. getJiraData nests this
     * whole map under its own organization key.
     */
    public Map getJiraOrganization(){
        LOG.debug("Fetching Organization name ...");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("organization", JiraUtil.getOrganizationName(prs));
        result.put("priorities", JiraUtil.getPriorityProperties(constantsManager.getPriorities()));
        result.put("statuses", JiraUtil.getStatusProperties(constantsManager.getStatuses()));
        result.put("timeTrackingConf", JiraUtil.getTimeTrackingConfiguration(timeTrackingConf));
        return result;
    }
	
	/**
	 * The worker takes no arguments, so empty Class and Object arrays are passed.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraOrganization")
    @AnonymousAllowed
	public Response getJiraOrganization(@Context ServletContext servletContext, @FormParam("key") String principal){
		LOG.debug("RMsis request for Organization name ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraOrganization", new Class[]{}, new Object[]{});
	}
	
	/**
	 * Gathers everything in one call: the organization map, every project with the full-response
	 * flag false, every user active or inactive, and the raw result of checkAuthentication as
	 * loggedInUser. That last entry is null when the principal does not resolve.
	 */
	public Map getJiraData(ServletContext servletContext, String principal){
		LOG.debug("Fetching Jira data ...");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("organization", getJiraOrganization());
        List<Project> eprojects = projectManager.getProjectObjects();
        result.put("projects", JiraUtil.getProjectsProperties(eprojects, issueTypeSchemeManager, false));

        UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
        // Empty query with active and inactive users both included and null passed as maxResults;
        // getJiraProjectWithUsersById and getJiraUsers build the same parameters.
        UserSearchParams userSearchParams = new UserSearchParams.Builder().allowEmptyQuery(true).includeActive(true).includeInactive(true).maxResults(null).build();
        List<ApplicationUser> users = userSearchService.findUsers(null, userSearchParams);
        result.put("users", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(users, userUtil, permissionManager, false, false));

        result.put("loggedInUser", JiraUtil.checkAuthentication(servletContext, principal, userManager));
        
        return result;
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraData")
    @AnonymousAllowed
	public Response getData(@Context ServletContext servletContext, @FormParam("key") String principal){
		LOG.debug("RMsis request for Jira data ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraData", new Class[]{ServletContext.class, String.class}, new Object[]{servletContext, principal});
	}
	
	/**
	 * Parses issueIds as a JSON array, for example [10001, 10002], converts each element with
	 * Util.getLong, loads those issues as GenericValue rows and lets JiraUtil map each id to the
	 * requested attribute. Any failure, from bad JSON to a lookup error, is logged and rethrown as
	 * JiraSyncException with the same message.
	 */
	public Map getIssueAttributeByIds(String attribute, String issueIds) throws JiraSyncException{
		try {
			LOG.debug("Fetching issue attribute by ids ...");
			List<Long> ids = new ArrayList<Long>();
			ObjectMapper mapper = new ObjectMapper();
			List idList = mapper.readValue(issueIds, List.class);
			for(Object o : idList) {
				ids.add(Util.getLong(o));
	        }
			List<GenericValue> issues = issueManager.getIssues(ids);
			Map attributeMap = JiraUtil.getIdAttributeIdMapForIssues(attribute, issues, issueManager);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("attributeMap", attributeMap);
			return result;
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
			throw new JiraSyncException(e.getMessage(), e);
		}
	}
	
	/**
	 * Only attribute and issueIds reach the worker; the form key goes to SyncUtil alone.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getIssueAttributeByIds")
    @AnonymousAllowed
	public Response getIssueAttributeByIds(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("attribute") String attribute, @FormParam("issueIds") String issueIds){
		LOG.debug("RMsis request for Issue attributes by  ids ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getIssueAttributeByIds", new Class[]{String.class, String.class}, new Object[]{attribute, issueIds});
	}
	
	/**
	 * Throws JiraSyncException when the id matches no project; otherwise returns the project's
	 * property map built with the flag true.
	 */
	@Override
	public HashMap getJiraProjectById(Long jiraProjectId) throws JiraSyncException{
		LOG.debug("Fetching Jira Project by id ...");
		Project project = projectManager.getProjectObj(jiraProjectId);
		if (project == null)
			throw new JiraSyncException("Project not found in JIRA with id : "+jiraProjectId);
		return JiraUtil.getProjectProperties(project, issueTypeSchemeManager, true);
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraProjectById")
    @AnonymousAllowed
	public Response getJiraProjectById(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId){
		LOG.debug("RMsis request for Jira Project by id ..." + jiraProjectId);
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraProjectById", new Class[]{Long.class}, new Object[]{jiraProjectId});
	}

	/**
	 * Calls getJiraProjectById first, which throws for an unknown id, so the second getProjectObj
	 * lookup is only reached for an id that just resolved. The HashMap returned there is then
	 * extended with a users entry, computed by JiraUtil from all users and the permission manager
	 * for that project.
	 */
	public Map getJiraProjectWithUsersById(Long jiraProjectId) throws JiraSyncException {	
        UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);

        UserSearchParams userSearchParams = new UserSearchParams.Builder().allowEmptyQuery(true).includeActive(true).includeInactive(true).maxResults(null).build();
        Map projectMap = getJiraProjectById(jiraProjectId);
        Project project = projectManager.getProjectObj(jiraProjectId);
        List<ApplicationUser> users = userSearchService.findUsers(null, userSearchParams);
        projectMap.put("users", JiraUtil.getUsersByProject(project, users, permissionManager));
		return projectMap;
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraProjectWithUsersById")
    @AnonymousAllowed
	public Response getJiraProjectWithUsersById(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId){
		LOG.debug("RMsis request for Jira Project With Users by id ..." + jiraProjectId);
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraProjectWithUsersById", new Class[]{Long.class}, new Object[]{jiraProjectId});
	}

	/**
	 * Splits Jira's projects against the ids the client already holds, sent as a JSON array. When
	 * that array is null or empty every project counts as new and no deletedProjects key is
	 * written. Example: known [10, 20] while Jira holds 10 and 30 gives newProjects with project
	 * 30, jiraProjectIds [10, 30], and after removal deletedProjects [20].
	 */
	@Override
	public Map getJiraProjects(Boolean fullResponse, String existingJiraProjectIds) throws JiraSyncException{
    	LOG.debug("Fetching jira projects ...");
    	try{
    		List<Long> eJiraProjectIds = new ArrayList<Long>();
    		if(existingJiraProjectIds != null){
    			ObjectMapper mapper = new ObjectMapper();
    			List ejps = mapper.readValue(existingJiraProjectIds, List.class);
    			for(Object ejp : ejps) {
    				eJiraProjectIds.add(Util.getLong(ejp));
    			}
    		}else
    			eJiraProjectIds = new ArrayList<Long>();
    		
    		List<Project> allProjects = projectManager.getProjectObjects();
    		List<Project> projects = new ArrayList<Project>();
    		
    		// Filled only in the else branch, so it stays empty when no ids were sent;
    		// deletedProjects is skipped in that case anyway.
    		List<Long> jiraProjectIds = new ArrayList<Long>();
    		if(eJiraProjectIds.isEmpty())
    			projects = allProjects;
    		else{
    			for(Project project : allProjects){
    				if(!eJiraProjectIds.contains(project.getId()))
    					projects.add(project);
    				jiraProjectIds.add(project.getId());
    			}
    		}
    		
    		Map<String, Object> result = new HashMap<String, Object>();
    		result.put("newProjects", JiraUtil.getProjectsProperties(projects, issueTypeSchemeManager, fullResponse));
    		
    		if(!eJiraProjectIds.isEmpty()){
	    		// removeAll changes the parsed list in place, and that same list is what goes out
	    		// as the deleted ids.
	    		eJiraProjectIds.removeAll(jiraProjectIds);
	    		result.put("deletedProjects", eJiraProjectIds);
    		}
    		
    		return result;
    	}catch(Exception e){
			LOG.error(e.getMessage(), e);
			throw new JiraSyncException(e.getMessage(), e);
		}
	}
    
	/**
	 * fullResponse arrives as a form string and is turned into a Boolean with Util.getBoolean
	 * before the call, matching the worker's Boolean parameter.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraProjects")
    @AnonymousAllowed
	public Response getJiraProjects(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("fullResponse") String fullResponse, @FormParam("existingJiraProjectIds") String existingJiraProjectIds){
		LOG.debug("RMsis request for jira projects ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraProjects", new Class[]{Boolean.class, String.class}, new Object[]{Util.getBoolean(fullResponse), existingJiraProjectIds});
	}
    
	/**
	 * Has no authentication step of its own; whatever getUserByName returns for the name,
	 * including null for an unknown one, goes straight to UserUtil.getUserProperties.
	 */
	@Override
	public Map getJiraUserByPrincipal(String principal) throws JiraSyncException{
		LOG.debug("Fetching Jira user ...");
        Object user = userManager.getUserByName(principal);
		return com.bravevex.rmsis.plugin.user.UserUtil.getUserProperties(user, userUtil, permissionManager, true, false);
	}

	/**
	 * Two principals are in play: the form key goes to SyncUtil, while the form field principal
	 * names the user being looked up.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraUserByPrincipal")
    @AnonymousAllowed
	public Response getJiraUserByPrincipal(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("principal") String jiraPrincipal){
		LOG.debug("RMsis request for Jira user ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraUserByPrincipal", new Class[]{String.class}, new Object[]{jiraPrincipal});
	}
	
	/**
	 * Same split as getJiraProjects, keyed on userkeys: the client's known keys come as a JSON
	 * array, each Jira user is converted with UserUtil.getUser and compared by getUserkey, and
	 * users that convert to null are left out of every list. Example: known [a, b] while Jira has
	 * a and c gives newUsers c, existingUsers a and deletedUsers [b].
	 */
	@Override
	public Map getJiraUsers(Boolean fullResponse, Boolean fetchExisting, Boolean isFirstTime, String existingJiraPrincipals) throws JiraSyncException{
    	LOG.debug("Fetching JIRA users ...");
    	try{
    		Set<String> eJiraPrincipalsSet = new HashSet<String>();
    		if(existingJiraPrincipals != null){
    			ObjectMapper mapper = new ObjectMapper();
    			List ejus = (List) mapper.readValue(existingJiraPrincipals, List.class);
        		for(Object eju : ejus) {
        			eJiraPrincipalsSet.add(Util.getString(eju));
        		}
    		}else
    			eJiraPrincipalsSet = new HashSet<String>();

            UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);

            UserSearchParams userSearchParams = new UserSearchParams.Builder().allowEmptyQuery(true).includeActive(true).includeInactive(true).maxResults(null).build();
            List users = userSearchService.findUsers(null, userSearchParams);
            Set<Object> allUsers = new HashSet<Object>(users);
    		
    		Set<Object> newUsers = new HashSet<Object>(); // new users set
    		Set<Object> existingUsers = new HashSet<Object>(); // existing user set
    		Set<Object> jiraPrincipalsSet = new HashSet<Object>(); // dummy set to get list of deleted users
    		
    		// With no known keys every user counts as new and existingUsers stays empty, so
    		// fetchExisting then has nothing to describe.
    		if(eJiraPrincipalsSet.size() == 0)
    			newUsers = allUsers;
    		else{
    			for(Object jiraUser : allUsers){
                    User user = com.bravevex.rmsis.plugin.user.UserUtil.getUser(jiraUser);
                    if (user != null) {
                        if(!eJiraPrincipalsSet.contains(user.getUserkey())){
                            newUsers.add(jiraUser);
                        }
                        else
                            existingUsers.add(jiraUser);
                        // Records every key Jira still has, new or existing, so only keys absent
                        // from Jira remain after the removeAll below.
                        jiraPrincipalsSet.add(user.getUserkey());
                    }
    			}
    		}
    		
    		Map<String, Object> result = new HashMap<String, Object>();
    		// New users are always described with the full flag true, while existing users use the
    		// caller's fullResponse; isFirstTime is passed to both.
    		result.put("newUsers", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(newUsers, userUtil, permissionManager, true, isFirstTime));
    		
    		// fetchExisting is null when the form field is missing, and null counts as false here.
    		if(fetchExisting != null && fetchExisting){
	    		result.put("existingUsers", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(existingUsers, userUtil, permissionManager, fullResponse, isFirstTime));
    		}
    		
    		if(!eJiraPrincipalsSet.isEmpty()){
	    		eJiraPrincipalsSet.removeAll(jiraPrincipalsSet);
	    		List<String> list = new ArrayList<String>(eJiraPrincipalsSet);
	    		result.put("deletedUsers", list);
    		}
    		
    		return result;
    	}catch(Exception e){
			LOG.error(e.getMessage(), e);
			throw new JiraSyncException(e.getMessage(), e);
		}
	}
	
	/**
	 * The Class and Object arrays run fullResponse, fetchExisting, isFirstTime, known principals
	 * to match the worker, which is a different order from the form parameters of this method.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraUsers")
    @AnonymousAllowed
	public Response getJiraUsers(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("fullResponse") String fullResponse, @FormParam("isFirstTime") String isFirstTime, @FormParam("fetchExisting") String fetchExisting, @FormParam("existingJiraUserPrincipals") String existingJiraUserPrincipals){
		LOG.debug("RMsis request for JIRA users ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraUsers", new Class[]{Boolean.class, Boolean.class, Boolean.class, String.class}, new Object[]{Util.getBoolean(fullResponse), Util.getBoolean(fetchExisting), Util.getBoolean(isFirstTime), existingJiraUserPrincipals});
	}
    
	@Override
	public HashMap getJiraIssueById(Long jiraIssueId) throws JiraSyncException{
		LOG.debug("Fetching jira issue ...");
		// Loads one issue object by id and returns JiraUtil's property map for it.
		Issue issue = issueManager.getIssueObject(jiraIssueId);
		return JiraUtil.getIssueProperties(issue);
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraIssueById")
    @AnonymousAllowed
	public Response getJiraIssueById(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraIssueId") Long jiraIssueId){
		LOG.debug("RMsis request for jira issue ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraIssueById", new Class[]{Long.class}, new Object[]{jiraIssueId});
	}
	
	/**
	 * Tries a JQL search first and otherwise lists the project's issues through IssueManager. The
	 * search path needs a build at or above the 5.0 threshold, an authenticated user and an
	 * available SearchService, and it returns only when the search produced results; every other
	 * case drops to the fallback below, which hands criteriaString to JiraUtil instead.
	 */
	@Override
	public List<HashMap> getJiraIssues(ServletContext servletContext, Long jiraProjectId, String principal, String criteriaString) throws Exception{
    	LOG.debug("Fetching jira issues ...");
    	Object user = JiraUtil.checkAuthentication(servletContext, principal, userManager);
    	int appBuildNo = buildInfo.getApplicationBuildNumber();

        SearchService searchService = ComponentAccessor.getComponent(SearchService.class);

        if(appBuildNo >= JIRA_5_0_BUILD_NUMBER && user != null && searchService != null){
            JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
            PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
        	ObjectMapper mapper = new ObjectMapper();
            // criteriaString is a JSON object with optional fromTimestamp, startIndex and
            // maxResults; if it parses to null the builder gets no where clause and the pager
            // stays unlimited.
            HashMap criteria = (HashMap) mapper.readValue(criteriaString, HashMap.class);
            if(criteria != null){
                Long fromTimestamp = Util.getLong(criteria.get("fromTimestamp"));
                Integer startIndex = Util.getInteger(criteria.get("startIndex"));
                Integer maxResults = Util.getInteger(criteria.get("maxResults"));

                // fromTimestamp is epoch milliseconds; when present the query is limited to the
                // project's issues updated after that instant, otherwise to the whole project.
                if(fromTimestamp != null){
                	Date fromDate = new Date(fromTimestamp);
                    queryBuilder.where().project().eq(jiraProjectId).and().updatedAfter(fromDate);
                }else
                    queryBuilder.where().project().eq(jiraProjectId);

                // newPageAlignedFilter moves the start down to a multiple of the page size, so
                // startIndex 45 with maxResults 20 reads from 40; with only maxResults the first
                // page is read, and with neither the unlimited filter stays.
                if(startIndex != null && maxResults != null)
                    pagerFilter = PagerFilter.newPageAlignedFilter(startIndex,maxResults);
                else if(maxResults != null)
                    pagerFilter = PagerFilter.newPageAlignedFilter(0,maxResults);
            }
            List<HashMap> issuesMap = new ArrayList<HashMap>();
            Query query = queryBuilder.buildQuery();

            SearchResults searchResults = null;
            // checkAuthentication may return a Crowd User or an ApplicationUser; the Crowd
            // overload of searchOverrideSecurity is reached by name through JiraUtil.invokeMethod,
            // the ApplicationUser one directly. Any other user type leaves searchResults null and
            // sends control to the fallback.
            if(user instanceof com.atlassian.crowd.embedded.api.User){
                com.atlassian.crowd.embedded.api.User userE = (com.atlassian.crowd.embedded.api.User) user;
                searchResults = (SearchResults) JiraUtil.invokeMethod(searchService, "searchOverrideSecurity", new Class[] {com.atlassian.crowd.embedded.api.User.class, Query.class, PagerFilter.class}, new Object[] {userE, query, pagerFilter});
            }
            else if(user instanceof ApplicationUser){
                ApplicationUser appUser = (ApplicationUser) user;
                searchResults = (SearchResults) searchService.searchOverrideSecurity(appUser, query, pagerFilter);
            }

            if(searchResults != null) {
                // Issues are pulled out through ReflectionUtil rather than a getter on
                // SearchResults; a null list still returns the empty issuesMap instead of falling
                // back.
                List<Issue> issues = ReflectionUtil.extractIssuesFromSearchResults(searchResults);
                if(issues != null){
                    Iterator iterator = issues.iterator();

                    while(iterator.hasNext())
                    {
                        Issue issue = (Issue)iterator.next();
                        HashMap issueProperties = JiraUtil.getIssueProperties(issue);
                        issuesMap.add(issueProperties);
                    }
                }
                return issuesMap;
            }
        }

        
    	// Fallback: all issue ids of the project, loaded as Issue objects on newer builds or
    	// GenericValue rows on older ones; an empty id collection yields an empty list without
    	// calling IssueManager, and the matching JiraUtil helper applies criteriaString.
    	Collection<Long> ids = issueManager.getIssueIdsForProject(jiraProjectId);
		if(buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER){
			List<Issue> issues;
			if(!ids.isEmpty())
                issues = issueManager.getIssueObjects(ids);
			else
				issues = new ArrayList<Issue>();
			return JiraUtil.getIssuesPropertiesV2(issues, issueManager, criteriaString);
		}
		else{
	    	List<GenericValue> issues;
	    	if(!ids.isEmpty())
                issues = issueManager.getIssues(ids);
	    	else
	    		issues = new ArrayList<GenericValue>();
	    	return JiraUtil.getIssuesProperties(issues, issueManager, criteriaString);
		} 
             
	}
	
	/**
	 * The worker's order is servletContext, project id, principal, criteria, so the key is passed
	 * twice: to SyncUtil and again as the worker's principal.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraIssues")
    @AnonymousAllowed
	public Response getJiraIssues(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId, @FormParam("criteria") String criteria){
		LOG.debug("RMsis request for jira issues ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraIssues", new Class[]{ServletContext.class, Long.class, String.class, String.class}, new Object[]{servletContext, jiraProjectId, principal, criteria});
	}
	
	public List<Map> getVersionsByProjectId(Long jiraProjectId) throws Exception{
    	LOG.debug("Fetching project versions ...");
    	// Versions of the project, converted by JiraUtil with the flag true.
    	return JiraUtil.getVersionsProperties(versionManager.getVersions(jiraProjectId), true);
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getVersionsByProjectId")
    @AnonymousAllowed
	public Response getVersionsByProjectId(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId){
		LOG.debug("RMsis request for project versions ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getVersionsByProjectId", new Class[]{Long.class}, new Object[]{jiraProjectId});
	}
    
	/**
	 * Resolves the project and returns the issue types of its issue type scheme as property maps;
	 * createCustomIssueType ends by calling this to report its result.
	 */
	public List<HashMap> getJiraProjectIssueTypes(Long jiraProjectId) throws Exception{
    	LOG.debug("Fetching issue types for project ...");
    	Project project = projectManager.getProjectObj(jiraProjectId);
    	
        Collection<IssueType> issueTypes = issueTypeSchemeManager.getIssueTypesForProject(project);
        
        return JiraUtil.getIssueTypesProperties(issueTypes);
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getJiraProjectIssueTypes")
    @AnonymousAllowed
	public Response getJiraProjectIssueTypes(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId){
		LOG.debug("RMsis request for issue types in a project ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getJiraProjectIssueTypes", new Class[]{Long.class}, new Object[]{jiraProjectId});
	}
	
	/**
	 * Makes sure an issue type with the given name exists and is offered by every issue type
	 * scheme, then returns the project's issue types. Names match case-insensitively, so asking
	 * for requirement reuses an existing Requirement type; the loop has no break, so with several
	 * matches the last one wins. A missing type is created with sequence 0, no style, a fixed
	 * description and the generic icon.
	 */
	public List<HashMap> createCustomIssueType(Long jiraProjectId, String issueType) throws Exception{
		LOG.debug("Creating custom issue type for project if not exists ...");
		Collection  eIssueTypes = constantsManager.getAllIssueTypeObjects();
		Iterator it= eIssueTypes.iterator();
		String issueTypeId = null;
		while(it.hasNext()) {
			IssueType eIssueType = (IssueType) it.next();
			
			if(eIssueType.getName().toLowerCase().equals(issueType.toLowerCase())){
				issueTypeId = eIssueType.getId();
			}
	    }
		
		if(issueTypeId == null){
			IssueType itype=constantsManager.insertIssueType(issueType,0L, null, "A Requirement issue type.", "/images/icons/genericissue.gif");
			issueTypeId = itype.getId();
		}
		
		if(issueTypeId != null){
			// Each scheme is cast to FieldConfigSchemeImpl and read through its single config. The
			// type id is appended only when absent, so a repeat call leaves schemes untouched; for
			// example a scheme with options [1, 3] and type id 10100 is updated to [1, 3, 10100].
			List issueTypeSchemes = issueTypeSchemeManager.getAllSchemes();
	        for (final Object issueTypeScheme : issueTypeSchemes)
	        { 
	        	FieldConfigSchemeImpl issueTypeScheme2 = (FieldConfigSchemeImpl) issueTypeScheme;
	        	FieldConfig config = issueTypeScheme2.getOneAndOnlyConfig();
	            Collection options = optionSetManager.getOptionsForConfig(config).getOptions();

	            List<String> issueTypeIds = new ArrayList<String>();
	            
	    		it= options.iterator();
	    		while(it.hasNext()) {
	    			IssueConstantOption issueTypeOption = (IssueConstantOption) it.next();
	    			issueTypeIds.add(issueTypeOption.getId());
	    	    }
	    		
	    		if(!issueTypeIds.contains(issueTypeId)){
	    			issueTypeIds.add(issueTypeId);
	    			issueTypeSchemeManager.update(issueTypeScheme2, issueTypeIds);
	    		}
	        }
		}
		// Reports the project's issue types after any scheme updates, so a newly added type shows
		// up in the result.
		return getJiraProjectIssueTypes(jiraProjectId);
	}
	
	/**
	 * Forwards like the readers, but this worker creates an issue type and updates issue type
	 * schemes.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/createCustomIssueType")
    @AnonymousAllowed
	public Response createCustomIssueType(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("jiraProjectId") Long jiraProjectId, @FormParam("issueType") String issueType){
		LOG.debug("RMsis request to create custom issue type in a project if not exists ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "createCustomIssueType", new Class[]{Long.class, String.class}, new Object[]{jiraProjectId, issueType});
	}

    /**
     * Returns the id of the first issue type named exactly Epic, compared case-sensitively, or an
     * empty string when none has that name. Called once per target project in
     * createJiraIssuesByListMap, so it rescans all issue types on each call.
     */
    private String getEpicIssueType(){
        String id = "";
        for(IssueType issueType : constantsManager.getAllIssueTypeObjects()){
            if(issueType.getName().equals("Epic")){
                id = issueType.getId();
                break;
            }
        }
        return id;
    }

	/**
	 * Creates issues for a JSON list of entries and returns a map from each entry's entityId to
	 * the ids of the issues made for it. An entry is created once per target project: by default
	 * in every project of jiraProjectIds_, or, when it carries projectIssueTypeCouples, once per
	 * couple with that couple's issue type. The principal must resolve first, and any failure is
	 * logged and rethrown as JiraSyncException.
	 */
	public Map createJiraIssuesByListMap(ServletContext servletContext, String jiraProjectIds_, String principal, String jiraIssueList_) throws JiraSyncException, RMsisPluginException {
        try{
        	Map<Object, List> entityIdJiraIssueIdsMap = new HashMap<Object, List>();
            List<Map> issueList = JiraUtil.getListFromJson(jiraIssueList_);
            Object user = JiraUtil.checkAuthentication(servletContext, principal, userManager);
            if(null == user)
                throw new JiraSyncException("User not found");

            IssueFactory issueFactory = ComponentAccessor.getIssueFactory();
            // Fixed priority and status ids handed to every issue this method creates.
            String priorityId = "4";
            String statusId = "1";
            
            ObjectMapper mapper = new ObjectMapper();
			List jiraProjectIds = mapper.readValue(jiraProjectIds_, List.class);
            for(Map m : issueList){

                String issueTypeId = Util.getString(m.get("issueTypeId"));

                // create issues via [projectId:issueType] combinations when given
                List projectIssueTypeCouples = Util.getList(m.get("projectIssueTypeCouples"));
                boolean isCoupled = false;
                List<String> issueTypes = new ArrayList<String>();
                List targetProjectIds = jiraProjectIds;
                if (null != projectIssueTypeCouples && !projectIssueTypeCouples.isEmpty()) {
                    isCoupled = true;
                    targetProjectIds = new ArrayList<Object>();
                    for (Object object : projectIssueTypeCouples) {
                        // Each couple is a projectId:issueType string; for example 10000:3 adds
                        // project 10000 to the targets and 3 to issueTypes at the same index,
                        // which counter reads back in step.
                        List<String> couple = Util.split(Util.getString(object), ":");
                        Long projectId = Util.getLong(couple.get(0));
                        String issueType = couple.get(1);
                        targetProjectIds.add(projectId);
                        issueTypes.add(issueType);
                    }
                }

                int counter = 0;
				for(Object jiraProjectId : targetProjectIds){
					
					// In coupled mode the type comes from the couple at the same position;
					// otherwise it is re-read from the entry for each project, so a default
					// resolved for one project does not carry over to the next.
					issueTypeId = isCoupled ? issueTypes.get(counter) : Util.getString(m.get("issueTypeId"));

					// With no type given, the project's default issue type from its scheme is
					// used; any exception in that lookup, such as a null along the chain, is
					// logged and rethrown as Issue type not defined.
					if(issueTypeId == null || issueTypeId.isEmpty())
					try
					{
						issueTypeId = issueTypeSchemeManager.getDefaultIssueType(projectManager.getProjectObj(Util.getLong(jiraProjectId))).getId();
					}
					catch(Exception e)
					{
						LOG.error("Issue Type for create issue not defined", e);
						throw new JiraSyncException("Issue type not defined", e);
					}
                    String name = null;
                    CustomField epicNamefield = null;
                    // Only for the Epic type are the entry's name and the first custom field
                    // called Epic Name, if one exists, passed to createJiraIssue; for other types
                    // both stay null.
                    if(issueTypeId.equals(getEpicIssueType())){
                        name = Util.getString(m.get("name"));
                        Collection<CustomField> fields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectsByName("Epic Name");
                        if(!fields.isEmpty())
                            epicNamefield = fields.iterator().next();
                    }

					Long issueId = JiraUtil.createJiraIssue(issueFactory, user, issueManager, issueTypeId, priorityId, statusId, Util.getLong(jiraProjectId), (String)m.get("summary"), (String)m.get("description"), name, epicNamefield);
					// computeIfAbsent groups by entityId, so an entity created in three projects
					// maps to three ids, and two entries sharing an entityId share one list.
					List linkedIssueIds = entityIdJiraIssueIdsMap.computeIfAbsent(m.get("entityId"), k -> new ArrayList<Object>());
					linkedIssueIds.add(issueId);
					counter++;
				}
			}
			return entityIdJiraIssueIdsMap;
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
			throw new JiraSyncException(e.getMessage(), e);
		}
    }
	
	/**
	 * The form fields come in a different order from the worker's signature; the Object array puts
	 * them as servletContext, project ids, key, issue list.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/createJiraIssuesByList")
    @AnonymousAllowed
	public Response createJiraIssuesByList(@Context ServletContext servletContext, @FormParam("jiraProjectIds") String jiraProjectIds_, @FormParam("key") String principal, @FormParam("issueList") String jiraIssueList_){
		LOG.debug("Creating issues by test cases ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "createJiraIssuesByListMap", new Class[]{ServletContext.class, String.class, String.class, String.class}, new Object[]{servletContext, jiraProjectIds_, principal, jiraIssueList_});
	}

	/**
	 * The only GET endpoint and the only one that skips produceJiraResponse: it takes no key and
	 * returns the Jira version, plugin version and server id straight through produceResponse with
	 * null as the second argument.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getRMsisPluginConfiguration")
    @AnonymousAllowed
	public Response getRMsisPluginConfiguration(@Context ServletContext servletContext){
		LOG.debug("RMsis request for RMsis Plugin configuration ...");
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("jira-version", buildInfo.getVersion());
        conf.put("rmsis-plugin-version", pluginVersion);
        conf.put("server-id", serverId);
		return SyncUtil.produceResponse(conf, null);
	}
	
	/**
	 * Parses a JSON array of issue ids and asks JiraUtil for a map from each id to its children,
	 * using Issue objects at or above the 5.0 threshold and GenericValue rows below it. The map is
	 * wrapped under childrenMap, and any error becomes JiraSyncException.
	 */
	public Map getIssueChildrenMap(String issueIds) throws Exception{
		try {
			LOG.debug("Fetching issues children by ids ...");
			List<Long> ids = new ArrayList<Long>();
			ObjectMapper mapper = new ObjectMapper();
			List idList = mapper.readValue(issueIds, List.class);
			for(Object o : idList) {
				ids.add(Util.getLong(o));
	        }

			Map childrenMap;
			
			if(buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER){
                List<Issue> issues = issueManager.getIssueObjects(ids);
				childrenMap = JiraUtil.getIdChildrenMapForIssuesV2(issues, issueManager);
			}
			else{
				List<GenericValue> issues = issueManager.getIssues(ids);
				childrenMap = JiraUtil.getIdChildrenMapForIssues(issues, issueManager);
			}
			
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("childrenMap", childrenMap);
			
			return result;
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
			throw new JiraSyncException(e.getMessage(), e);
		}
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getIssueChildrenMap")
    @AnonymousAllowed
	public Response getIssueChildrenMap(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("issueIds") String issueIds){
		LOG.debug("RMsis request for Issue children map by  ids ...");
    	return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getIssueChildrenMap", new Class[]{String.class}, new Object[]{issueIds});
	}

    /**
     * Counterpart of getIssueChildrenMap that returns each id's parent under parentMap, with the
     * same build-number choice of helper.
     */
    public Map getIssueParentMap(String issueIds) throws Exception {
        try {
            LOG.debug("Fetching issues parent by ids ...");
            List<Long> ids = new ArrayList<Long>();
            ObjectMapper mapper = new ObjectMapper();
            List idList = mapper.readValue(issueIds, List.class);
            for(Object o : idList) {
                ids.add(Util.getLong(o));
            }

            Map parentMap;

            if(buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER){
                List<Issue> issues = issueManager.getIssueObjects(ids);
                parentMap = JiraUtil.getIdParentMapForIssuesV2(issues, issueManager);
            }
            else{
                List<GenericValue> issues = issueManager.getIssues(ids);
                parentMap = JiraUtil.getIdParentMapForIssues(issues, issueManager);
            }

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("parentMap", parentMap);

            return result;
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    /**
     * Below the 6.0 threshold userIds is not even parsed and userMap stays empty, so malformed
     * input only fails on newer builds; above it each element is read as a string and JiraUtil
     * maps usernames to userkeys.
     */
    public Map getUsernameUserkeyMap(String userIds) throws Exception {
        try {
            LOG.debug("Fetching userkeys by ids ...");
            Map userMap = new HashMap();

            // userkeys are only looked up from Jira 6.0 onwards; older versions get an empty map
            if(buildInfo.getApplicationBuildNumber() >= JIRA_6_0_BUILD_NUMBER){
                List<String> ids = new ArrayList<String>();
                ObjectMapper mapper = new ObjectMapper();
                List idList = mapper.readValue(userIds, List.class);
                for(Object o : idList) {
                    ids.add(Util.getString(o));
                }
                userMap = JiraUtil.getUsernameUserkeyMap(ids, userManager);
            }

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("userMap", userMap);

            return result;
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    /**
     * Forwards the raw JSON id string; getIssueParentMap does the parsing.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getIssueParentMap")
    @AnonymousAllowed
    public Response getIssueParentMap(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("issueIds") String issueIds){
        LOG.debug("RMsis request for Issue parent map by  ids ...");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getIssueParentMap", new Class[]{String.class}, new Object[]{issueIds});
    }

    /**
     * Forwards the raw JSON username string; getUsernameUserkeyMap parses it only on newer builds.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getUsernameUserkeyMap")
    @AnonymousAllowed
    public Response getUsernameUserkeyMap(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("userIds") String userIds){
        LOG.debug("RMsis request for username userkey map...");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this, "getUsernameUserkeyMap", new Class[]{String.class}, new Object[]{userIds});
    }

    // issue links API
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("issue/links")
    @AnonymousAllowed
    public Response getIssueLinksAPI(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("parentIssueId") Long parentId, @FormParam("issueId") Long issueId) {
        // The form fields come as parentIssueId then issueId, but the worker takes issueId before
        // parentId, so the Object array swaps them; both arrays must keep that order.
        LOG.debug("Get Issue Links");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this,
                "getIssueLinks", new Class[]{ServletContext.class, String.class, Long.class, Long.class}, new Object[]{servletContext, principal, issueId, parentId});
    }

    // issue links API
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("issueList/links")
    @AnonymousAllowed
    public Response getIssueListLinksAPI(@Context ServletContext servletContext, @FormParam("key") String principal, @FormParam("issueIds") String issueIds) {
        // issueIds is forwarded as the raw JSON string; getIssueListLinks parses it.
        LOG.debug("Get Issue List Links");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this,
                "getIssueListLinks", new Class[]{ServletContext.class, String.class, String.class}, new Object[]{servletContext, principal, issueIds});
    }

    // issue links API
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("issue/linkTypes")
    @AnonymousAllowed
    public Response getIssueLinkTypes(@Context ServletContext servletContext, @FormParam("key") String principal) {
        // This method shares its name with its worker, but the empty Class array selects the
        // no-argument getIssueLinkTypes.
        LOG.debug("Get Issue Links");
        return SyncUtil.produceJiraResponse(principal, serverId, pluginVersion, servletContext, userManager, this,
                "getIssueLinkTypes", new Class[]{}, new Object[]{});
    }

    /**
     * Lists link labels from IssueLinkTypeManager, fetched as an OSGi component, passing false to
     * getIssueLinkTypes. A type whose inward and outward texts are equal adds its name once; other
     * types add both texts, so a type with inward X and outward Y yields X then Y, the same labels
     * getLinkedMap puts on links.
     */
    public Map getIssueLinkTypes() throws Exception {
        try {
            IssueLinkTypeManager issueLinkTypeManager = (IssueLinkTypeManager) ComponentAccessor.getOSGiComponentInstanceOfType(IssueLinkTypeManager.class);
            Collection<IssueLinkType> collection = issueLinkTypeManager.getIssueLinkTypes(false);
            List<String> linkTypes = new ArrayList<String>();
            for(IssueLinkType linkType : collection){
                if(linkType.getInward().equals(linkType.getOutward())){
                    linkTypes.add(linkType.getName());
                }else{
                    linkTypes.add(linkType.getInward());
                    linkTypes.add(linkType.getOutward());
                }
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("linkTypes", linkTypes);
            return result;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    /**
     * Loads the issue and its parent by id, authenticates the principal and returns the issue's
     * links under links, leaving out any link to the parent itself.
     */
    public Map getIssueLinks(ServletContext servletContext, String principal, Long issueId, Long parentId) throws Exception {
        try {
            LOG.debug("Fetching issue links by id ...");

            Issue issue = issueManager.getIssueObject(issueId);
            Issue parentIssue = issueManager.getIssueObject(parentId);

            Object user = JiraUtil.checkAuthentication(servletContext, principal, userManager);
            Map<String, Object> result = new HashMap<String, Object>();

            result.put("links", getLinkedMap(issue, user, parentIssue));
            return result;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    /**
     * Builds a map from issue id to its links for a JSON array of ids. Ids that convert to null or
     * match no issue are skipped, no parent is excluded, and one authenticated user serves every
     * lookup.
     */
    public Map getIssueListLinks(ServletContext servletContext, String principal, String issueIds) throws Exception {
        try {
            ObjectMapper mapper = new ObjectMapper();
            List idList = mapper.readValue(issueIds, List.class);

            Map<Long, List<Map<String, Object>>> map = new HashMap<Long, List<Map<String, Object>>>();
            Object user = JiraUtil.checkAuthentication(servletContext, principal, userManager);
            for(Object i : idList){
                Long id = Util.getLong(i);
                if(null != id){
                    Issue issue = issueManager.getIssueObject(id);
                    if(null != issue){
                        map.put(issue.getId(), getLinkedMap( issue, user, null));
                    }
                }
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("links", map);
            return result;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    /**
     * Picks the link collection by user type: a Crowd User or an ApplicationUser goes to
     * getLinkCollection through JiraUtil.invokeMethod with the trailing flag false, and any other
     * value, a null user included, uses getLinkCollectionOverrideSecurity. Each linked issue
     * except parent becomes one map; with a null parent, equals never matches and nothing is
     * dropped.
     */
    List<Map<String,Object>> getLinkedMap(Issue issue, Object user, Issue parent){

        LinkCollection collection = null;
        if(user instanceof com.atlassian.crowd.embedded.api.User){
            com.atlassian.crowd.embedded.api.User userE = (com.atlassian.crowd.embedded.api.User) user;
            collection = (LinkCollection) JiraUtil.invokeMethod(issueLinkManager, "getLinkCollection", new Class[] {Issue.class, com.atlassian.crowd.embedded.api.User.class, boolean.class}, new Object[] {issue, userE, false});
        }
        else if(user instanceof ApplicationUser){
            ApplicationUser appUser = (ApplicationUser) user;
            collection = (LinkCollection) JiraUtil.invokeMethod(issueLinkManager, "getLinkCollection", new Class[] {Issue.class, ApplicationUser.class, boolean.class}, new Object[] {issue, appUser, false});
        }
        else
            collection = issueLinkManager.getLinkCollectionOverrideSecurity(issue);
        Set<IssueLinkType> types = collection.getLinkTypes();
        List<Map<String,Object>> issueList = new ArrayList<Map<String, Object>>();

        for(IssueLinkType type : types){
            List<Issue> inwards = collection.getInwardIssues(type.getName());
            List<Issue> outwards = collection.getOutwardIssues(type.getName());
            // Symmetric types, whose inward text equals the outward one, merge both directions and
            // label each link with the type name; directional types label inward links with the
            // inward text and outward links with the outward text.
            if(type.getInward().equals(type.getOutward())){
                if(null ==inwards) {
                    inwards = new ArrayList<Issue>();
                }
                if(outwards != null) {
                    inwards.addAll(outwards);
                }

                for(Issue link : inwards){
                    if(!link.equals(parent)){
                        issueList.add(getIssueLinkMap(link, type.getName()));
                    }
                }
            }else {
                if(null != inwards){
                    for(Issue inward : inwards){
                        if(!inward.equals(parent)){
                            issueList.add(getIssueLinkMap(inward, type.getInward()));
                        }
                    }
                }
                if(null != outwards && !outwards.isEmpty()){
                    for(Issue outward : outwards){
                        if(!outward.equals(parent)){
                            issueList.add(getIssueLinkMap(outward, type.getOutward()));
                        }
                    }
                }
            }
        }

        return  issueList;

    }

    /**
     * One link entry: the label chosen by getLinkedMap, the linked issue's id, summary and key,
     * and its issue type's name and id.
     */
    private Map<String,Object> getIssueLinkMap(Issue issue, String linkTypeName){
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("link", linkTypeName);
        map.put("id", issue.getId());
        map.put("summary", issue.getSummary());
        map.put("key", issue.getKey());
        IssueType type = issue.getIssueTypeObject();
        map.put("type", type.getName());
        map.put("typeId", type.getId());
        return  map;
    }
}
