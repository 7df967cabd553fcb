/*
 * Serves Jira projects, users, issues, versions and issue types to RMsis, and creates issue types
 * and issues on its behalf, through POST endpoints under /jira plus one GET endpoint for
 * configuration. Each REST method only logs and hands the request key, server id, plugin version,
 * servlet context and user manager to SyncUtil.produceJiraResponse, together with the name,
 * parameter types and argument values of a worker method on this same object. The workers do the
 * real work through the injected Jira managers and the JiraUtil and UserUtil helpers. Many workers
 * compare the application build number with the three build constants to choose between
 * object-based and GenericValue-based manager calls. Lists of ids arrive as JSON array strings and
 * are parsed with Jackson before use.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigSchemeImpl;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.IssueConstantOption;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchProvider;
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
 * Jira constructs this resource with its managers injected; every field is set in the constructor
 * and only read afterwards, so requests share no mutable state here.
 */
@Path("/jira")
public class JiraSyncImpl implements JiraSync {
	/**
	 * Thresholds compared with BuildUtilsInfo.getApplicationBuildNumber(); a build at or above a
	 * threshold takes the newer branch. Example: build 700 is at least 612 but below 710, so it
	 * gets ComponentAccessor lookups and the JQL search in getJiraIssues, but GenericValue-based
	 * loading in getIssueChildrenMap and getIssueParentMap.
	 */
	public static final int JIRA_6_0_BUILD_NUMBER = 6040;
    public static final int JIRA_5_0_BUILD_NUMBER = 710;    
    public static final int JIRA_4_3_BUILD_NUMBER = 612;
    private static final Logger LOG = Logger.getLogger(JiraSyncImpl.class);
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;
    /**
     * Filled from one of two service locators in the constructor; prs is needed at once to read
     * the server id.
     */
    private ApplicationProperties prs;
    /**
     * Read once at construction and sent with every produceJiraResponse call and with the
     * configuration response.
     */
    private String serverId;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private String pluginVersion;
    private BuildUtilsInfo buildInfo;
    private ConstantsManager constantsManager;
    private VersionManager versionManager;
    private OptionSetManager optionSetManager;
    private UserUtil userUtil;
    private TimeTrackingConfiguration timeTrackingConf;

    public JiraSyncImpl(ProjectManager projectManager, UserManager userManager, IssueManager issueManager, PermissionManager permissionManager, PluginAccessor pluginAccessor, ConstantsManager constantsManager, VersionManager versionManager, OptionSetManager optionSetManager, BuildUtilsInfo buildInfo, UserUtil userUtil, TimeTrackingConfiguration timeTrackingConf) {
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        // Newer builds take services from ComponentAccessor, older ones from the ComponentManager
        // singleton; both branches must set prs and issueTypeSchemeManager, because prs is
        // dereferenced just below and both are used by the workers.
        if(buildInfo.getApplicationBuildNumber() >= JIRA_4_3_BUILD_NUMBER) {
            this.prs = ComponentAccessor.getApplicationProperties();
            this.issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager();
        } else {
            this.prs = ComponentManager.getInstance().getApplicationProperties();
            this.issueTypeSchemeManager = ComponentManager.getInstance().getIssueTypeSchemeManager();
        }
        // The property is read only here, so a later change to it is not seen until this component
        // is constructed again.
        this.serverId = prs.getText("jira.sid.key");
        this.pluginVersion = Util.getPluginVersion(pluginAccessor);
        this.constantsManager = constantsManager;
        this.versionManager = versionManager;
        this.optionSetManager = optionSetManager;
        this.buildInfo = buildInfo;
        this.userUtil = userUtil;
        this.timeTrackingConf = timeTrackingConf;
    }

    /**
     * Resolves the caller from the request key with JiraUtil.checkAuthentication; when no user
     * comes back it returns null instead of throwing, so the response carries no user properties.
     */
    public Map getJiraLoggedInUser(ServletContext context, String key) {
    	LOG.debug("Fetching Logged in user ...");
        Object user = JiraUtil.checkAuthentication(context, key, this.userManager);
        if(user != null)
            return com.bravevex.rmsis.plugin.user.UserUtil.getUserProperties(user, userUtil, permissionManager, true);

        return null;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getLoggedInUser")
    @AnonymousAllowed
    public Response getLoggedInUser(@Context ServletContext context, @FormParam("key") String key) {
    	LOG.debug("RMsis request Logged in user ...");
        // The method name, the Class array and the Object array together describe the worker call:
        // the types must match getJiraLoggedInUser(ServletContext, String) in order, and each
        // value sits in the same position as its type. Every endpoint below follows this rule, so
        // changing a worker's signature means changing its arrays too.
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraLoggedInUser",
                new Class[] {ServletContext.class, String.class},
                new Object[] {context, key});
    }
    
    /**
     * Builds one map with four keys: the organization name from application properties, all
     * priorities, all statuses and the time tracking settings. getJiraData reuses it as a nested
     * map.
     */
    public Map getJiraOrganization() {
    	LOG.debug("Fetching Organization name ...");
    	Map<String, Object> result = new HashMap<String, Object>();
    	result.put("organization", JiraUtil.getOrganizationName(prs));
    	result.put("priorities", JiraUtil.getPriorityProperties(constantsManager.getPriorityObjects()));
    	result.put("statuses", JiraUtil.getStatusProperties(constantsManager.getStatusObjects()));
    	result.put("timeTrackingConf", JiraUtil.getTimeTrackingConfiguration(timeTrackingConf));
    	return result;     
    }
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraOrganization")
    @AnonymousAllowed    
    public Response getJiraOrganization(@Context ServletContext context, @FormParam("key") String key) {
    	LOG.debug("RMsis request for Organization name ...");
    	// Empty type and argument arrays describe the no-argument getJiraOrganization, not this
    	// two-parameter REST overload of the same name.
    	return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraOrganization",
                new Class[] {},
                new Object[] {});
    }

    /**
     * Gathers organization, every project, every user and the caller in one map. The organization
     * entry is itself the map from getJiraOrganization, so the name sits at
     * organization.organization; loggedInUser is the raw object from checkAuthentication, not a
     * property map, and may be null.
     */
    public Map getJiraData(ServletContext context, String key) {
    	LOG.debug("Fetching Jira data ...");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("organization", getJiraOrganization());
        result.put("projects", JiraUtil.getProjectsProperties(projectManager.getProjectObjects(), issueTypeSchemeManager, false));
        result.put("users", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(userManager.getAllUsers(), userUtil, permissionManager, false));
        result.put("loggedInUser", JiraUtil.checkAuthentication(context, key, this.userManager));
        return result;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraData")
    @AnonymousAllowed
    public Response getData(@Context ServletContext context, @FormParam("key") String key) {
    	LOG.debug("RMsis request for Jira data ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraData",
                new Class[] {ServletContext.class, String.class},
                new Object[] {context, key});
    }
    
    /**
     * Expects issueIds as a JSON array string; each element goes through Util.getLong before the
     * issues are loaded. Example: "[10001,10002]" gives ids 10001 and 10002, and their attribute
     * map is returned under the key attributeMap. Any failure, including malformed JSON, is logged
     * and rethrown as JiraSyncException with the same message.
     */
    public Map getIssueAttributeByIds(String attribute, String issueIds) throws JiraSyncException {
    	try {
    		LOG.debug("Fetching issue attribute by ids ...");
    		List<Long> ids = new ArrayList<Long>();
    		ObjectMapper mapper = new ObjectMapper();
    		List idList = mapper.readValue(issueIds, List.class);
    		for(Object anIdList : idList) {
    			ids.add(Util.getLong(anIdList));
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
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getIssueAttributeByIds")
    @AnonymousAllowed
    public Response getIssueAttributeByIds(@Context ServletContext context, 
    		@FormParam("key") String key,
    		@FormParam("attribute") String attribute, 
    		@FormParam("issueIds") String issueIds) {
    	LOG.debug("RMsis request for Issue attributes by  ids ...");
        // Only attribute and issueIds reach the worker; context and key are used by
        // produceJiraResponse alone.
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getIssueAttributeByIds",
    			new Class[] {String.class, String.class},
    			new Object[] {attribute, issueIds});    	
    }

    @Override
    public HashMap getJiraProjectById(Long jiraProjectId) throws JiraSyncException {
    	LOG.debug("Fetching Jira Project by id ...");
        Project project = projectManager.getProjectObj(jiraProjectId);
        if(project == null)
            throw new JiraSyncException("Project not found in JIRA with id : "+jiraProjectId);

        return JiraUtil.getProjectProperties(project, issueTypeSchemeManager, true);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraProjectById")
    @AnonymousAllowed
    public Response getJiraProjectById(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId) {
    	LOG.debug("RMsis request for Jira Project by id ..."+jiraProjectId);
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraProjectById",
                new Class[] {Long.class},
                new Object[] {jiraProjectId});
    }

    public Map getJiraProjectWithUsersById(Long jiraProjectId) throws JiraSyncException {
        // The call to getJiraProjectById runs first and throws for an unknown id, so the second
        // lookup below always finds a project; the users entry is then added to the map that
        // JiraUtil built.
        Map projectMap = this.getJiraProjectById(jiraProjectId);
        Project project = projectManager.getProjectObj(jiraProjectId);
        projectMap.put("users", JiraUtil.getUsersByProject(project, userManager.getAllUsers(), permissionManager));
        return projectMap;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraProjectWithUsersById")
    @AnonymousAllowed
    public Response getJiraProjectWithUsersById(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId) {
    	LOG.debug("RMsis request for Jira Project With Users by id ..."+jiraProjectId);
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraProjectWithUsersById",
                new Class[] {Long.class},
                new Object[] {jiraProjectId});
    }

    @Override
    public Map getJiraProjects(Boolean fullResponse, String existingJiraProjectIds) throws JiraSyncException {
        LOG.debug("Fetching jira projects ...");
        try {
            List<Long> eJiraProjectIds;
            if(existingJiraProjectIds != null) {
            	ObjectMapper mapper = new ObjectMapper();
            	List ejps = mapper.readValue(existingJiraProjectIds, List.class);
            	eJiraProjectIds = new ArrayList<Long>();
            	for(Object ejp : ejps) {
            		eJiraProjectIds.add(Util.getLong(ejp));
            	}
            } else
            	eJiraProjectIds = new ArrayList<Long>();

            List<Project> allProjects = projectManager.getProjectObjects();
            List<Project> projects = new ArrayList<Project>();
            List<Long> jiraProjectIds = new ArrayList<Long>();
            // With no existing ids the loop is skipped, so jiraProjectIds stays empty; that is
            // harmless only because deletedProjects is written just when eJiraProjectIds is not
            // empty.
            if(eJiraProjectIds.isEmpty()) {
                projects = allProjects;
            }  else {
            	for(Project project : allProjects) {
            		if(!eJiraProjectIds.contains(project.getId())) {
            			projects.add(project);
            		}
            		jiraProjectIds.add(project.getId());
            	}
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("newProjects", JiraUtil.getProjectsProperties(projects, issueTypeSchemeManager, fullResponse));
            if(!eJiraProjectIds.isEmpty()) {
            	// After removing every id still present in Jira, what remains are ids the caller
            	// knows but Jira no longer has.
            	eJiraProjectIds.removeAll(jiraProjectIds);
            	result.put("deletedProjects", eJiraProjectIds);
            }
            return result;
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraProjects")
    @AnonymousAllowed
    public Response getJiraProjects(@Context ServletContext context, @FormParam("key") String key, @FormParam("fullResponse") String fullResponse, @FormParam("existingJiraProjectIds") String existingJiraProjectIds) {
    	LOG.debug("RMsis request for jira projects ...");
        // The fullResponse form value arrives as text and is turned into a Boolean before it joins
        // the argument array.
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraProjects",
                new Class[] {Boolean.class, String.class},
                new Object[] {Util.getBoolean(fullResponse), existingJiraProjectIds});
    }

    @Override
    public Map getJiraUserByPrincipal(String principal) throws JiraSyncException {
    	LOG.debug("Fetching Jira user ...");
        // Looks the user up by the given principal string and returns that user's properties with
        // the final flag set to true.
        Object user = this.userManager.getUser(principal);
        return com.bravevex.rmsis.plugin.user.UserUtil.getUserProperties(user, userUtil, permissionManager, true);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraUserByPrincipal")
    @AnonymousAllowed
    public Response getJiraUserByPrincipal(@Context ServletContext context, @FormParam("key") String key, @FormParam("principal") String principal) {
    	LOG.debug("RMsis request for Jira user ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraUserByPrincipal",
					new Class[] {String.class},
					new Object[] {principal});
    }

    @Override
    public Map getJiraUsers(Boolean fullResponse, Boolean fetchExisting, String existingJiraPrincipals) throws JiraSyncException {
        LOG.debug("Fetching JIRA users ...");
        try {
            Set<String> eJiraPrincipalsSet;
            if(existingJiraPrincipals != null) {
            	ObjectMapper mapper = new ObjectMapper();
            	List ejus = mapper.readValue(existingJiraPrincipals, List.class);
            	eJiraPrincipalsSet = new HashSet<String>();
            	for(Object eju : ejus) {
            		eJiraPrincipalsSet.add(Util.getString(eju));
            	}
            } else
            	eJiraPrincipalsSet = new HashSet<String>();

            Set allUsers = this.userManager.getAllUsers();
            Set<Object> users = new HashSet<Object>();
            Set<Object> existingUsers = new HashSet<Object>();
            Set<Object> jiraPrincipalsSet = new HashSet<Object>();
            if(eJiraPrincipalsSet.size() == 0) {
                users = allUsers;
            } else {
            	for(Object jiraUser : allUsers) {
            		// A Jira user that UserUtil.getUser turns into null is left out of all three
            		// sets; if the caller listed its key, that key is therefore reported among
            		// deletedUsers.
            		User user = com.bravevex.rmsis.plugin.user.UserUtil.getUser(jiraUser);
            		if(user != null) {
            			if(!eJiraPrincipalsSet.contains(user.getUserkey())) {
            				users.add(jiraUser);
                    	} else {
                    		existingUsers.add(jiraUser);
                    	}
            			jiraPrincipalsSet.add(user.getUserkey());
            		}
            	}
            }
            Map<String, Object> result = new HashMap<String, Object>();
            // New users always get the full property set, while existing users follow
            // fullResponse; a null fetchExisting counts as false, so existingUsers is then
            // omitted.
            result.put("newUsers", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(users, userUtil, permissionManager, true));
            if(fetchExisting != null && fetchExisting) {
            	result.put("existingUsers", com.bravevex.rmsis.plugin.user.UserUtil.getUsersProperties(existingUsers, userUtil, permissionManager, fullResponse));
            }

            if(!eJiraPrincipalsSet.isEmpty()) {
            	eJiraPrincipalsSet.removeAll(jiraPrincipalsSet);
            	// The remaining keys come from a HashSet, so the order of deletedUsers is not
            	// defined.
            	List<String> list = new ArrayList<String>(eJiraPrincipalsSet);
            	result.put("deletedUsers", list);
            }
            return result;
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage(), e);
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraUsers")
    @AnonymousAllowed
    public Response getJiraUsers(@Context ServletContext context, @FormParam("key") String key, @FormParam("fullResponse") String fullResponse, @FormParam("fetchExisting") String fetchExisting, @FormParam("existingJiraUserPrincipals") String existingJiraUserPrincipals) {
    	LOG.debug("RMsis request for JIRA users ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraUsers",
                new Class[] {Boolean.class, Boolean.class, String.class},
                new Object[] {Util.getBoolean(fullResponse), Util.getBoolean(fetchExisting), existingJiraUserPrincipals});
    }

    @Override
    public HashMap getJiraIssueById(Long jiraIssueId) throws JiraSyncException {
    	LOG.debug("Fetching jira issue ...");
        Issue issue = this.issueManager.getIssueObject(jiraIssueId);
        return JiraUtil.getIssueProperties(issue);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraIssueById")
    @AnonymousAllowed
    public Response getJiraIssueById(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraIssueId") Long jiraIssueId) {
    	LOG.debug("RMsis request for jira issue ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraIssueById",
				new Class[] {Long.class},
				new Object[] {jiraIssueId});
    }

    @Override
    public List<HashMap> getJiraIssues(ServletContext context, Long jiraProjectId, String key, String criteriaString) throws Exception {
    	LOG.debug("Fetching jira issues ...");
        Object user = JiraUtil.checkAuthentication(context, key, this.userManager);
		int appBuildNo = this.buildInfo.getApplicationBuildNumber();
		// Looked up here rather than injected; a null result sends the method to the id-based path
		// below.
		SearchProvider searchProvider = (SearchProvider) ComponentAccessor.getComponent(SearchProvider.class);
		
		if(appBuildNo >= JIRA_4_3_BUILD_NUMBER && user != null && searchProvider != null) {
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
			ObjectMapper mapper = new ObjectMapper();
			// criteriaString is a JSON object whose optional keys are fromTimestamp, startIndex
			// and maxResults; if it parses to null, no where clause is added and the unlimited
			// pager is kept.
			HashMap criteria = mapper.readValue(criteriaString, HashMap.class);
			if(criteria != null) {
				Long fromTimestamp = Util.getLong(criteria.get("fromTimestamp"));
				Integer startIndex = Util.getInteger(criteria.get("startIndex"));
				Integer maxResults = Util.getInteger(criteria.get("maxResults"));
				
				// fromTimestamp is taken as milliseconds since the epoch, as java.util.Date
				// expects, and narrows the search to issues updated after that moment.
				if(fromTimestamp != null) {
					Date fromDate = new Date(fromTimestamp);
					queryBuilder.where().project().eq(jiraProjectId).and().updatedAfter(fromDate);
				} else {
					queryBuilder.where().project().eq(jiraProjectId);
				}
				// Both values give a page-aligned filter from startIndex, for example startIndex
				// 50 with maxResults 25 gives (50, 25); maxResults alone starts at 0, giving (0,
				// 25); startIndex alone is ignored and the unlimited filter stays.
				if(startIndex != null && maxResults != null) {
					pagerFilter = PagerFilter.newPageAlignedFilter(startIndex, maxResults);
				} else if(maxResults != null) {
					pagerFilter = PagerFilter.newPageAlignedFilter(0, maxResults);
				}
			}
			
			List<HashMap> issuesMap = new ArrayList<HashMap>();
			Query query = queryBuilder.buildQuery();
			SearchResults searchResults = null;
			// The search call needs the concrete user type, so the two user classes are handled
			// separately; for any other type searchResults stays null and the method falls through
			// to the id-based path. searchOverrideSecurity runs the query without filtering by the
			// user's issue permissions.
			if(user instanceof com.atlassian.crowd.embedded.api.User) {
				com.atlassian.crowd.embedded.api.User userE = (com.atlassian.crowd.embedded.api.User)user;				
				searchResults = searchProvider.searchOverrideSecurity(query, userE, pagerFilter, null);
			} else if(user instanceof ApplicationUser) {
				ApplicationUser appUser = (ApplicationUser)user;
				searchResults = searchProvider.searchOverrideSecurity(query, appUser, pagerFilter, null);
			}
			// Once a search result exists the method returns here even if it holds no issues,
			// giving an empty list.
			if(searchResults != null) {
				List<Issue> issues = searchResults.getIssues();
				if(issues != null) {
					@SuppressWarnings("unchecked")
					Iterator<Issue> it = issues.iterator();
					while(it.hasNext()){					
						Issue issue = (Issue)it.next();
						HashMap issueProperties = JiraUtil.getIssueProperties(issue);		        
						issuesMap.add(issueProperties);
					}
				}
				return issuesMap;
			}			
		}
		
        // Id-based path: newer builds load Issue objects and older ones GenericValues, and each
        // kind goes to its own JiraUtil converter together with criteriaString. An empty id
        // collection yields an empty list without calling the issue manager.
        Collection<Long> ids = this.issueManager.getIssueIdsForProject(jiraProjectId);
        if(this.buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER) {
        	List<Issue> issues;
        	if(!ids.isEmpty())
        		issues = this.issueManager.getIssueObjects(ids);
        	else { 
        		issues = new ArrayList<Issue>();
        	}
            return JiraUtil.getIssuesPropertiesV2(issues, this.issueManager, criteriaString);
        } else {
        	List<GenericValue> issues;
        	if(!ids.isEmpty())
        		issues = this.issueManager.getIssues(ids);
        	else { 
        		issues = new ArrayList<GenericValue>();
        	}
            return JiraUtil.getIssuesProperties(issues, this.issueManager, criteriaString);
        }
    }
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraIssues")
    @AnonymousAllowed
    public Response getJiraIssues(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId, @FormParam("criteria") String criteria) {
    	LOG.debug("RMsis request for jira issues ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraIssues",
                new Class[] {ServletContext.class, Long.class, String.class, String.class},
                new Object[] {context, jiraProjectId, key, criteria});
    }

    /**
     * Returns the project's versions as property maps, with the final flag set to true.
     */
    public List<Map> getVersionsByProjectId(Long jiraProjectId) throws Exception {
    	LOG.debug("Fetching project versions ...");
        return JiraUtil.getVersionsProperties(this.versionManager.getVersions(jiraProjectId), true);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getVersionsByProjectId")
    @AnonymousAllowed
    public Response getVersionsByProjectId(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId) {
    	LOG.debug("RMsis request for project versions ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getVersionsByProjectId",
				new Class[] {Long.class},
				new Object[] {jiraProjectId});
    }

    /**
     * Issue types come from the project's issue type scheme, so the result holds only types that
     * scheme offers.
     */
    public List<HashMap> getJiraProjectIssueTypes(Long jiraProjectId) throws Exception {
    	LOG.debug("Fetching issue types for project ...");
        Project project = projectManager.getProjectObj(jiraProjectId);
        Collection<IssueType> issueTypes = this.issueTypeSchemeManager.getIssueTypesForProject(project);
        return JiraUtil.getIssueTypesProperties(issueTypes);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getJiraProjectIssueTypes")
    @AnonymousAllowed
    public Response getJiraProjectIssueTypes(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId) {
    	LOG.debug("RMsis request for issue types in a project ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getJiraProjectIssueTypes",
				new Class[] {Long.class},
				new Object[] {jiraProjectId});
    }

    /**
     * Ensures an issue type named issueType exists and is offered by every issue type scheme, then
     * returns the given project's issue types. issueType must not be null, since it is lower-cased
     * for each comparison.
     */
    public List<HashMap> createCustomIssueType(Long jiraProjectId, String issueType) throws Exception {
    	LOG.debug("Creating custom issue type for project if not exists ...");
        Collection<IssueType> eIssueTypes = this.constantsManager.getAllIssueTypeObjects();
        Iterator it = eIssueTypes.iterator();
        String issueTypeId = null;
        // Names are compared case-insensitively and the loop does not stop early, so if several
        // types match, the id of the last one seen wins.
        while(it.hasNext()) {
            IssueType eIssueType = (IssueType)it.next();
            if(eIssueType.getName().toLowerCase().equals(issueType.toLowerCase())) {
            	issueTypeId = eIssueType.getId();
            }
        }
        // Only when no type matched is a new one created; newer builds get an IssueType object
        // back, older ones a GenericValue whose id field is read.
        if(issueTypeId == null) {
            if(this.buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER) {
            	IssueType itype = constantsManager.insertIssueType(issueType, 0L, null, "A Requirement issue type.", "/images/icons/genericissue.gif");
            	issueTypeId = itype.getId();
            } else {
            	GenericValue gv = constantsManager.createIssueType(issueType, 0L, null, "A Requirement issue type.", "/images/icons/genericissue.gif");
            	issueTypeId = (String) gv.get("id");
            }
            
        }
        
        if(issueTypeId != null) {
        	// Each scheme's single config supplies its current option ids; the new id is appended
        	// and the scheme updated only when it is missing, so running this again with the same
        	// name changes no scheme.
        	List issueTypeSchemes = this.issueTypeSchemeManager.getAllSchemes();
        	for(Object obj : issueTypeSchemes ) {
        		FieldConfigSchemeImpl issueTypeScheme = (FieldConfigSchemeImpl) obj;
				FieldConfig config = (FieldConfig)issueTypeScheme.getOneAndOnlyConfig();
				Collection options = this.optionSetManager.getOptionsForConfig(config).getOptions();
				List<String> issueTypeIds = new ArrayList<String>();
				it = options.iterator();
				while(it.hasNext()) {
					IssueConstantOption issueTypeOption = (IssueConstantOption)it.next();
					issueTypeIds.add(issueTypeOption.getId());
				}
				if(!issueTypeIds.contains(issueTypeId)) {
					issueTypeIds.add(issueTypeId);
					this.issueTypeSchemeManager.update(issueTypeScheme, issueTypeIds);
				}
        	}
        }
        // Reads back the project's types after the scheme updates, so the result includes the new
        // type for this project.
        return getJiraProjectIssueTypes(jiraProjectId);
    }

    @POST
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/createCustomIssueType")
	@AnonymousAllowed
	public Response createCustomIssueType(@Context ServletContext context, @FormParam("key") String key, @FormParam("jiraProjectId") Long jiraProjectId, @FormParam("issueType") String issueType) {
		LOG.debug("RMsis request to create custom issue type in a project if not exists ...");
	    return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "createCustomIssueType",
							new Class[] {Long.class, String.class},
							new Object[] {jiraProjectId, issueType});
	}

    /**
     * Creates one Jira issue for every pair of issue entry and project id, and maps each entry's
     * entityId to the ids of the issues created for it. Example: two entries with entityIds 7 and
     * 8 and projects "[100,200]" create four issues, giving 7 to [id in 100, id in 200] and 8
     * likewise. Entries sharing an entityId add to the same list.
     */
    public Map createJiraIssuesByListMap(ServletContext context, String jiraProjectIdsStr, String key, String jiraIssueList) throws JiraSyncException, RMsisPluginException {
    	try {
    		Map<Object, List> entityIdJiraIssueIdsMap= new HashMap<Object,List>();
	    	List<Map> issueList = JiraUtil.getListFromJson(jiraIssueList);
	        Object user = JiraUtil.checkAuthentication(context, key, this.userManager);	      	
	        // No user for the key stops the whole request before any issue is created.
	        if(null == user) {	            
	            throw new JiraSyncException("User not found");
	        }
	        
	        IssueFactory issueFactory;
	        if(this.buildInfo.getApplicationBuildNumber() >= JIRA_4_3_BUILD_NUMBER)	        	
	            issueFactory = ComponentAccessor.getIssueFactory();
	        else
	            issueFactory = ComponentManager.getInstance().getIssueFactory();
	        
	        // Fixed ids for every issue: priority and status are always these values, and the type
	        // id is used only when an entry has no issueTypeId.
	        String bugId = "1";
	        String priorityId = "4";
	        String statusId = "1";
	        
	        Long issueId;
	        List<Long> linkedIssueIds;
	        //creating map for issue 
	        ObjectMapper mapper = new ObjectMapper();
    		List jiraProjectIds = mapper.readValue(jiraProjectIdsStr, List.class);
	        // If creation fails partway, the exception is wrapped and rethrown; this method does
	        // not remove issues created before the failure.
	        for(Map issueData : issueList) {        	
	        	String issueTypeId = Util.getString(issueData.get("issueTypeId"));
	        	if(issueTypeId==null)
                	issueTypeId=bugId;               
	        	for(Object jiraProjectId : jiraProjectIds) {
	        		issueId=JiraUtil.createJiraIssue(issueFactory, user, issueManager, issueTypeId, priorityId, statusId, Util.getLong(jiraProjectId), (String)issueData.get("summary"), (String)issueData.get("description"));
	            	// The list is created on the first issue for an entityId and reused
	            	// afterwards, so ids keep the order in which issues were created.
	            	linkedIssueIds = entityIdJiraIssueIdsMap.get(issueData.get("entityId"));
	            	if(linkedIssueIds==null){
	            		linkedIssueIds=new ArrayList<Long>();
	            		entityIdJiraIssueIdsMap.put(issueData.get("entityId"), linkedIssueIds);	            		
	            	}	        		
	        		linkedIssueIds.add(issueId);
	        	}
	        }	        
	        return entityIdJiraIssueIdsMap;
	        
    	} catch(Exception e) {
    		LOG.error(e.getMessage(), e);
    		throw new JiraSyncException(e.getMessage(), e);
    	}    	
    }
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/createJiraIssuesByList")
    @AnonymousAllowed
    public Response createJiraIssuesByList(@Context ServletContext context, @FormParam("jiraProjectIds") String jiraProjectIds, @FormParam("key") String key, @FormParam("issueList") String jiraIssueList) {
    	LOG.debug("Creating issues by test cases ...");        
        // The endpoint path and the worker name differ; the worker is createJiraIssuesByListMap,
        // and the key goes both to produceJiraResponse and to the worker, which resolves the user
        // from it.
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "createJiraIssuesByListMap",
                new Class[] {ServletContext.class, String.class, String.class, String.class},
                new Object[] {context, jiraProjectIds, key, jiraIssueList});
    }

    /**
     * Unlike the POST endpoints, this one takes no key and builds its response directly with
     * SyncUtil.produceResponse, returning the Jira version, plugin version and server id.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getRMsisPluginConfiguration")
    @AnonymousAllowed
    public Response getRMsisPluginConfiguration(@Context ServletContext context) {
    	LOG.debug("RMsis request for RMsis Plugin configuration ...");
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("jira-version", this.buildInfo.getVersion());
        conf.put("rmsis-plugin-version", this.pluginVersion);
        conf.put("server-id", this.serverId);

        return SyncUtil.produceResponse(conf, null);
    }
    
    /**
     * Parses issueIds as a JSON array of ids, loads the issues in the form the build supports and
     * returns each issue's children under the key childrenMap. Any failure is logged and rethrown
     * as JiraSyncException.
     */
    public Map getIssueChildrenMap(String issueIds) throws Exception {
    	try {
    		LOG.debug("Fetching issues children by ids ...");
    		List<Long> ids = new ArrayList<Long>();
    		ObjectMapper mapper = new ObjectMapper();
    		List idList = mapper.readValue(issueIds, List.class);
    		for(Object anIdList : idList) {
    			ids.add(Util.getLong(anIdList));
    		}
    		Map childrenMap;
    		if(this.buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER) {
    			List<Issue> issues = this.issueManager.getIssueObjects(ids);
    			childrenMap = JiraUtil.getIdChildrenMapForIssuesV2(issues, issueManager);
    		} else {
    			List<GenericValue> issues = this.issueManager.getIssues(ids);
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
    public Response getIssueChildrenMap(@Context ServletContext context, 
    		@FormParam("key") String key,    		
    		@FormParam("issueIds") String issueIds) {
    	LOG.debug("RMsis request for Issue children map by  ids ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getIssueChildrenMap",
    			new Class[] {String.class},
    			new Object[] {issueIds});    	
    }
    
    /**
     * Same steps as getIssueChildrenMap, but the JiraUtil helpers return each issue's parent,
     * placed under the key parentMap.
     */
    public Map getIssueParentMap(String issueIds) throws Exception {
    	try {
    		LOG.debug("Fetching issues parent by ids ...");
    		List<Long> ids = new ArrayList<Long>();
    		ObjectMapper mapper = new ObjectMapper();
    		List idList = mapper.readValue(issueIds, List.class);
    		for(Object anIdList : idList) {
    			ids.add(Util.getLong(anIdList));
    		}
    		Map parentMap;
    		if(this.buildInfo.getApplicationBuildNumber() >= JIRA_5_0_BUILD_NUMBER) {
    			List<Issue> issues = this.issueManager.getIssueObjects(ids);
    			parentMap = JiraUtil.getIdParentMapForIssuesV2(issues, issueManager);
    		} else {
    			List<GenericValue> issues = this.issueManager.getIssues(ids);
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
     * On builds below the 6.0 threshold userIds is not parsed at all and userMap is returned
     * empty. At or above it, userIds is read as a JSON array of strings and mapped from username
     * to user key through JiraUtil and the user manager.
     */
    public Map getUsernameUserkeyMap(String userIds) throws Exception {
    	try {
    		LOG.debug("Fetching userkeys by ids ...");
    		Map userMap = new HashMap();
    		if(this.buildInfo.getApplicationBuildNumber() >= JIRA_6_0_BUILD_NUMBER) {    			
	    		List<String> ids = new ArrayList<String>();
	    		ObjectMapper mapper = new ObjectMapper();
	    		List idList = mapper.readValue(userIds, List.class);
	    		for(Object anIdList : idList) {
	    			ids.add(Util.getString(anIdList));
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
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getIssueParentMap")
    @AnonymousAllowed
    public Response getIssueParentMap(@Context ServletContext context, 
    		@FormParam("key") String key,    		
    		@FormParam("issueIds") String issueIds) {
    	LOG.debug("RMsis request for Issue parent map by  ids ...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getIssueParentMap",
    			new Class[] {String.class},
    			new Object[] {issueIds});    	
    }
    
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/getUsernameUserkeyMap")
    @AnonymousAllowed
    public Response getUsernameUserkeyMap(@Context ServletContext context, 
    		@FormParam("key") String key,    		
    		@FormParam("userIds") String userIds) {
    	LOG.debug("RMsis request for username userkey map...");
        return SyncUtil.produceJiraResponse(key, this.serverId, this.pluginVersion, context, this.userManager, this, "getUsernameUserkeyMap",
    			new Class[] {String.class},
    			new Object[] {userIds});    	
    }
}
