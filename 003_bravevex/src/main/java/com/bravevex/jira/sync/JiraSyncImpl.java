/*
 * Synchronizes local organization, user, project, release, issue-type and artifact records with a
 * Jira server through a POST-based REST bridge, and also exposes read and create calls against
 * that server. Every remote call goes through getJiraResponse, which reads the server base URL and
 * access key from the HTTP session, adds the key as a parameter and parses the JSON reply into a
 * map. Callers then unwrap that map with JiraUtil.handleResponse and hand the data to the manager
 * beans. The organization, user and project syncs run inside synchronized(this) blocks, so on one
 * instance they do not overlap. Organization sync has to come first, because user and project sync
 * look up the local organization by the server id Jira returns and do nothing when that lookup
 * yields null.
 */
package com.bravevex.jira.sync;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.stateless.service.StatelessArtifactSyncManager;
import com.bravevex.jira.stateless.service.StatelessProjectSyncManager;
import com.bravevex.jira.stateless.service.StatelessUserSyncManager;
import com.bravevex.jira.util.JiraUtil;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ArtifactPriority;
import com.bravevex.rmsis.model.ArtifactStatus;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;
import com.bravevex.rmsis.util.RestClient;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.ExternalEntityManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-wired bean; the session and request it reads belong to the HTTP request being served, so
 * each remote call works with that request's base URL, key and system code.
 */
public class JiraSyncImpl implements JiraSync {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Holds the attributes jiraInternalUrl and key that getJiraResponse needs; a call made while
     * either is absent fails with JiraSyncException.
     */
    @Autowired
    private HttpSession session;
    /**
     * Used only to derive the system code that is passed to the license manager when users are
     * created.
     */
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private ProjectManager projectManager;
    @Autowired
    private OrganizationManager organizationManager;
    @Autowired
    private UserManager userManager;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private ProjectUserManager projectUserManager;
    @Autowired
    private ProjectReleaseManager projectReleaseManager;
    @Autowired
    private ArtifactManager artifactManager;
    @Autowired
    private ArtifactPriorityManager artifactPriorityManager;
    @Autowired
    private ArtifactStatusManager artifactStatusManager;
    @Autowired
    private ProjectArtifactTypeManager projectArtifactTypeManager;
    @Autowired
    private RequirementManager requirementManager;
    @Autowired
    private TestCaseManager testCaseManager;
    @Autowired
    private ConfigManager configManager;
    @Autowired
    private CustomFieldManager customFieldManager;
    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;
    @Autowired
    private RMsisSyncStatusManager rmsisSyncStatusManager;
    
    /**
     * The stateless managers do the per-entity writes; this class fetches the remote data and
     * decides which of them to call.
     */
    @Autowired private StatelessUserSyncManager statelessUserSyncManager;
    @Autowired private StatelessProjectSyncManager statelessProjectSyncManager;
    @Autowired private StatelessArtifactSyncManager statelessArtifactSyncManager;


    /**
     * Posts params to baseUri + url and returns the reply parsed as a map, or null when the body
     * is not a JSON object. Endpoint paths such as jira/getJiraUsers have no leading slash, so the
     * session base URL must end with one. The caller's params set is modified, since the key pair
     * is added to it. Any failure, including the missing key or URL check, is rethrown as a
     * JiraSyncException that carries only the message.
     */
    @SuppressWarnings("rawtypes")
    private HashMap getJiraResponse(String key, String url, Set<NameValuePair> params) throws JiraSyncException {
        try{
            String baseUri = (String) this.session.getAttribute("jiraInternalUrl");
            if(key == null || baseUri == null)
                throw new JiraSyncException("Either jira key or jira base url is null");
            if(params == null)
                params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("key", key));
                
            String response = RestClient.getResponse(baseUri + url, "POST", params);
            Object result = JiraUtil.getJsonHashMap(response, log);
            // A JSON array or scalar reply yields null rather than an exception; callers pass that
            // null on to handleResponse.
            if(result == null || !(result instanceof Map)){
                return null;
            }
            return (HashMap) result;
        }catch (Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }
    
    /**
     * Overload that reads the access key from the session attribute named key.
     */
    private HashMap getJiraResponse(String url, Set<NameValuePair> params) throws JiraSyncException {
        String key = (String) this.session.getAttribute("key");
        return getJiraResponse(key, url, params);
    }

    /**
     * Returns the raw envelope, not unwrapped; syncExternalOrganization reads serverId from this
     * envelope and everything else from the handled payload.
     */
    public Map getJiraOrganization() throws JiraSyncException {
        return getJiraResponse("jira/getJiraOrganization", null);
    }

    /**
     * Upserts the organization from the remote name and server id, then refreshes the priority and
     * status lookup tables and retires values that are no longer present remotely, and finally
     * stores the time tracking configuration. Throws RMsisException before any write when either
     * the name or the server id is missing.
     */
    @SuppressWarnings({"rawtypes"})
    public Organization syncExternalOrganization() throws RMsisException, JiraSyncException {
        final Map result = this.getJiraOrganization();
        // handleResponse unwraps the payload; its priorities and statuses lists feed the
        // lookup-table sync below.
        Map response = Util.getMap(JiraUtil.handleResponse(result));
        String orgName = Util.getString(response.get("organization")); //organization name
        // serverId sits beside the payload in the raw envelope rather than inside it.
        String serverId = Util.getString(result.get("serverId")); //external id of organization
        List priorities = Util.getList(response.get("priorities")); //external priority hash
        List statuses = Util.getList(response.get("statuses")); //external status hash
        Map timeTrackingConf = Util.getMap(response.get("timeTrackingConf"));
        
        Organization organization = null;
        if(orgName != null && serverId != null){
        	// Shares the instance monitor with the user and project syncs, so lookup tables are
        	// not rewritten while one of those runs on this instance.
        	synchronized(this){
	            Map<String, String> orgMap = new HashMap<String, String>();
	            orgMap.put("externalId", serverId);
	            orgMap.put("name", orgName);
	            organization = organizationManager.sync(orgMap);
	            
	            List<ArtifactPriority> aps = artifactPriorityManager.sync(priorities);
	            // Must follow the sync call, so that aps holds the surviving priorities; any local
	            // priority outside that list is treated as deleted.
	            this.manageDeletedArtifactAttribute("priority", aps, artifactPriorityManager);
	            
	            List<ArtifactStatus> ass = artifactStatusManager.sync(statuses);
	            this.manageDeletedArtifactAttribute("status", ass, artifactStatusManager);
	            
	            // The configuration map is serialized back to JSON text before it is stored. A
	            // serialization failure aborts with RMsisException after the organization and both
	            // lookup tables have already been written.
	            if(timeTrackingConf != null){
	                try{
	                    ObjectMapper mapper = new ObjectMapper();
	                    configManager.updateIfNotExists(SimpleConstants.TIME_TRACKING_CONFIG, null, mapper.writeValueAsString(timeTrackingConf));
	                }catch (Exception e) {
	                    log.error(e);
	                    throw new RMsisException(e.getMessage(), e);
	                }
	            }
	                
        	}
        }else{
            throw new RMsisException("Error in retrieving organization and/or serverId from Jira.");
        }
        
        return organization;
    }

    /**
     * Asks Jira for one attribute of the listed issues. The id list goes as a JSON array in
     * issueIds and is left out entirely when it is null or empty.
     */
    @SuppressWarnings("rawtypes")
    private Map getIssueAttributeByIds(String attribute, List<String> externalIds) throws RMsisException, JiraSyncException {
        ObjectMapper mapper = new ObjectMapper();
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("attribute", attribute));
        if(externalIds != null && !externalIds.isEmpty()){
            try{
                params.add(new NameValuePair("issueIds", mapper.writeValueAsString(externalIds)));
            }catch (Exception e) {
                log.error(e);
                throw new RMsisException(e.getMessage(), e);
            }
        }
        return getJiraResponse("jira/getIssueAttributeByIds", params);
    }

    /**
     * Re-reads one attribute (priority, status or type) for the given artifacts from Jira and lets
     * the artifact sync manager apply it, using externalInternalHash to translate Jira attribute
     * ids to local ids. Returns without a remote call on a null or empty list. Artifacts that
     * share an external id collapse to the last one in the map, while the id list sent keeps every
     * occurrence.
     */
    private void syncIssueAttributeByAttributeInternalIds(String attribute, List<Artifact> artifacts, Map<String,Long> externalInternalHash) throws RMsisException, JiraSyncException {
        if(artifacts == null || artifacts.isEmpty()){
            return;
        }

        List<String> externalIds = new ArrayList<String>();
        Map<String, Artifact> map = new HashMap<String, Artifact>();
        for(Artifact artifact : artifacts){
            map.put(artifact.getExternalId(), artifact);
            externalIds.add(artifact.getExternalId());
        }

        Map result = this.getIssueAttributeByIds(attribute, externalIds);
        // The reply's attributeMap is handed over as it is; matching its entries to artifacts
        // happens in syncIssueAttribute.
        Map response = Util.getMap(JiraUtil.handleResponse(result));
        Map attributeMap = Util.getMap(response.get("attributeMap"));
        
        statelessArtifactSyncManager.syncIssueAttribute(map, attributeMap, attribute, externalInternalHash);
    }
    
    /**
     * Finds local attribute values that the latest sync did not return and moves their artifacts
     * over before deleting them. Example: local ids 1, 2, 3 and synced ids 1, 3 leave 2 as stale;
     * artifacts holding value 2 are re-read from Jira and mapped through the external-to-internal
     * hash, then id 2 is removed. The removal comes last so that the stale ids still exist when
     * the artifacts holding them are looked up.
     */
    private void manageDeletedArtifactAttribute(String attribute, List<? extends ExternalEntityImpl> ees, ExternalEntityManager manager) throws RMsisException, JiraSyncException{
        //Checking for removed attribute values
        List<Long> eInternalIds = manager.getAllInternalIdsExceptDeleted();
        List<Long> internalIds = new ArrayList<Long>();
        Map<String,Long> externalInternalHash = new HashMap<String,Long>();
        for(ExternalEntityImpl ee : ees){
            externalInternalHash.put(ee.getExternalId(), ee.getId());
            internalIds.add(ee.getId());
        }
        // Mutates the list the manager returned; what remains are the stale ids.
        eInternalIds.removeAll(internalIds);
        
        // Passes no project id, unlike the issue-type path, which scopes the lookup by project.
        List<Artifact> artifacts = statelessArtifactSyncManager.getByAttributeAndProjectId(null, attribute, eInternalIds);
        syncIssueAttributeByAttributeInternalIds(attribute, artifacts, externalInternalHash);
        manager.removeByInternalIds(eInternalIds);
    }

    /**
     * Builds the user request. fetchExisting and isFirstTime go as the text true or false, a null
     * fullResponse is sent as false, and the local external user ids go as a JSON array only when
     * there are any.
     */
    @SuppressWarnings({"rawtypes"})
    private HashMap getJiraUsers(Boolean fullResponse, boolean fetchExisting, List<String> existingJiraUserPrincipals, boolean isFirstTime) throws JiraSyncException, RMsisException {
        ObjectMapper mapper = new ObjectMapper();
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("fetchExisting", fetchExisting+""));
        params.add(new NameValuePair("isFirstTime",isFirstTime+""));
        if(fullResponse != null && fullResponse){
            params.add(new NameValuePair("fullResponse", "true"));
        }else{
            params.add(new NameValuePair("fullResponse", "false"));
        }
        if(existingJiraUserPrincipals != null && !existingJiraUserPrincipals.isEmpty()){
            try{
                params.add(new NameValuePair("existingJiraUserPrincipals", mapper.writeValueAsString(existingJiraUserPrincipals)));
            }catch (Exception e) {
                log.error(e);
                throw new RMsisException(e.getMessage(), e);
            }
        }
        return getJiraResponse("jira/getJiraUsers", params);
    }

    /**
     * isFirstTime doubles as the force flag, and fetchExisting is false. Example:
     * forceSyncJiraUsers(false) calls syncJiraUsers(false, false, false), which reaches Jira only
     * when no local users exist yet; forceSyncJiraUsers(true) always fetches.
     */
    public void forceSyncJiraUsers(boolean isFirstTime) throws RMsisException, JiraSyncException{
        this.syncJiraUsers(isFirstTime, false, isFirstTime);
    }

    /**
     * Fetches user changes from Jira when forced, when existing users are requested, or when there
     * are no local users yet, and applies them under the instance monitor; otherwise it only logs
     * the elapsed time. Fails with RMsisException when the reply lacks a server id or a payload.
     */
    @SuppressWarnings("rawtypes")
    public void syncJiraUsers(boolean forceSync, boolean fetchExisting, boolean isFirstTime) throws RMsisException, JiraSyncException {
        Date currentTimestamp = new Date();
        synchronized(this){
            // These local ids serve both as the trigger check and as the list sent as
            // existingJiraUserPrincipals.
            List<String> externalUserIds = userManager.getAllExternalIdsExceptDeleted();
            if(externalUserIds.isEmpty() || forceSync || fetchExisting){
                Date requestingJiraTime = new Date();
                HashMap result = getJiraUsers(false, fetchExisting, externalUserIds, isFirstTime);
                // Elapsed time is logged in whole seconds through integer division; for example,
                // 2500 ms logs 2.
                log.debug("Total time taken by jira fetch : " + ((new Date().getTime() - requestingJiraTime.getTime())/1000) + " seconds");
                Map response = Util.getMap(JiraUtil.handleResponse(result));
                String serverId = Util.getString(result.get("serverId"));
                if(serverId == null || response == null){
                    throw new RMsisException("Error in synchronizing users ...");
                }
                this.syncExternalUsers(serverId, response);
            }
        }
        
        log.debug("Total synchronization time for Jira Users : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");
        
    }

    /**
     * Applies the payload in the order delete, update, create. The remaining licence count is read
     * only after deletions and updates have been applied, and it is passed to createExternalUsers
     * as the allowance. Nothing happens when the server id has no local organization.
     */
    @SuppressWarnings("rawtypes")
    private void syncExternalUsers(String externalOrgId, Map response) throws RMsisException{
        Long orgId = organizationManager.getInternalIdByExternalId(externalOrgId);
        List<Map> newUsers = Util.getList(response.get("newUsers"));
        List<Map> existingUsers = Util.getList(response.get("existingUsers"));
        List<String> deletedUsers = Util.getListOfStrings(response.get("deletedUsers"));
        
        if(orgId != null){
            // Deletions are skipped on an empty list, whereas an empty existing or new list still
            // reaches its manager call.
            if(deletedUsers != null && !deletedUsers.isEmpty()){
                log.debug("No. of deleted users :" + deletedUsers.size());
                statelessUserSyncManager.removeExternalUsers(deletedUsers, orgId);
            }
            if(existingUsers != null){
                log.debug("Updating existing users fetched from JIRA ... ");
                statelessUserSyncManager.updateExternalUsers(orgId, existingUsers);
            }
            if(newUsers != null){
                log.debug("No. of new users fetched from JIRA : " + newUsers.size());
                String systemCode = Util.getSystemCode(request);
                statelessUserSyncManager.createExternalUsers(orgId, newUsers, licenseManager.noOfUsersRemainingInLicense(systemCode));
            }
        }
    }

    /**
     * Same request pattern as getJiraUsers: a null fullResponse is sent as false, and the given
     * ids go as a JSON array in existingJiraProjectIds only when the list is non-empty.
     */
    @SuppressWarnings("rawtypes")
    private HashMap getJiraProjects(Boolean fullResponse, List existingJiraProjectIds) throws JiraSyncException, RMsisException {
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        ObjectMapper mapper = new ObjectMapper();
        if(fullResponse != null && fullResponse){
            params.add(new NameValuePair("fullResponse", "true"));
        }else{
            params.add(new NameValuePair("fullResponse", "false"));
        }
        if(existingJiraProjectIds != null && !existingJiraProjectIds.isEmpty()){
            try {
                params.add(new NameValuePair("existingJiraProjectIds", mapper.writeValueAsString(existingJiraProjectIds)));
            }catch (Exception e) {
                log.error(e);
                throw new RMsisException(e.getMessage(), e);
            }
        }
        return getJiraResponse("jira/getJiraProjects", params);
    }

    /**
     * Sends the local project external ids, then creates the new projects and removes the deleted
     * ones reported back. isFirstTime keeps new projects enabled regardless of configuration, and
     * withoutUsers skips the per-project detail sync.
     */
    @SuppressWarnings("rawtypes")
    public void syncJiraProjects(boolean isFirstTime, boolean withoutUsers)
            throws RMsisException, JiraSyncException {
        Date currentTimestamp = new Date();
        //Only one synchronization at a time on this instance
        synchronized(this){
            List<String> externalProjectIds = statelessProjectSyncManager.getAllExternalIdsExceptDeletedIgnoreSubProject();
            HashMap result = getJiraProjects(false, externalProjectIds);
            Map response = Util.getMap(JiraUtil.handleResponse(result));
            // As with users, a missing server id or payload aborts with RMsisException before any
            // project is written.
            String serverId = Util.getString(result.get("serverId"));
            if(serverId == null || response == null){
                throw new RMsisException("Error in synchronizing projects ...");
            }
            this.syncExternalProjects(serverId, response, isFirstTime, withoutUsers);
        }
        
        log.debug("Total synchronization time for Jira Projects : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");

    }

    /**
     * Creates new projects before removing deleted ones. With withoutUsers false, each created
     * project gets a further remote call for its details and users, so a reply with many new
     * projects costs one extra request per project. Nothing happens without a local organization
     * or a payload.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void syncExternalProjects(String externalOrgId, Map response, boolean isFirstTime, boolean withoutUsers) throws RMsisException, JiraSyncException{
        Long orgId = organizationManager.getInternalIdByExternalId(externalOrgId);

        if(orgId != null && response != null){
            List<Map> newProjects = Util.getList(response.get("newProjects"));
            List<String> deletedProjects = Util.getListOfStrings(response.get("deletedProjects"));
            
            if(newProjects != null){
                //Check if user has enabled auto disable of new projects
                boolean status = true;
                // Example: on a first run status stays true even when disable-new-project is
                // configured; on later runs that setting makes new projects start with status
                // false.
                if(!isFirstTime && configManager.isDisableNewProject()){
                    status = false;
                }
                
                log.debug("No. of new projects fetched from JIRA : "+newProjects.size());
                List<Project> projects = statelessProjectSyncManager.createExternalProjects(orgId, newProjects, status);
                if(!withoutUsers){
                    // Runs while this thread holds the monitor taken in syncJiraProjects;
                    // syncJiraProjectByProjectId does not take it itself.
                    for(Project project:projects){
                        this.syncJiraProjectByProjectId(orgId, project.getId(), true);
                    }
                }
            }
            if(deletedProjects != null && !deletedProjects.isEmpty()){
                log.debug("No. of deleted projects :" + deletedProjects.size());
                statelessProjectSyncManager.removeExternalProjects(deletedProjects);
            }
        }
    }

    /**
     * Retrieves logged In User's userId
     */
    @SuppressWarnings({"rawtypes"})
    public Long getLoggedInUserId(String key) throws JiraSyncException, RMsisException {
        // Resolves the current Jira user's principal to a local user id without creating the user,
        // unlike syncLoggedInUser. A missing payload throws JiraSyncException.
        final HashMap result = getLoggedInUserMap();
        Map jiraUser = Util.getMap(JiraUtil.handleResponse(result));
        Long id = null;
        if(jiraUser != null){
            String externalId = Util.getString(jiraUser.get("principal"));
            id = userManager.getInternalIdByExternalId(externalId);
        }else{
            throw new JiraSyncException("User not found.");
        }
        return id;
    }

    /**
     * One endpoint serves both the lookup and the sync of the logged-in user.
     */
    @SuppressWarnings({"rawtypes"})
    private HashMap getLoggedInUserMap() throws JiraSyncException {
        return getJiraResponse("jira/getLoggedInUser", null);
    }
    
    /**
     * Service method that sync logged in user
     */
    @SuppressWarnings({ "rawtypes" })
    public Long syncLoggedInUser() throws JiraSyncException, RMsisException {
        // Creates the logged-in user locally when needed and returns its id. It returns null
        // rather than throwing when the server id has no local organization, so the organization
        // must have been synced first for an id to come back. A missing payload or server id
        // throws JiraSyncException.
        Date currentTimestamp = new Date();
        HashMap result = this.getLoggedInUserMap();
        Map jiraUser = Util.getMap(JiraUtil.handleResponse(result));
    
        String serverId = Util.getString(result.get("serverId"));
        if(jiraUser != null && serverId != null){
            Organization organization = organizationManager.getByExternalId(serverId);
            if(organization != null){
                String systemCode = Util.getSystemCode(request);
                // The remaining licence count bounds the creation; a null result is reported as a
                // failure to create the user.
                User u =  userManager.createByExternalEntityMapIfNotExists(organization.getId(), jiraUser, licenseManager.noOfUsersRemainingInLicense(systemCode));
                if(u != null){
                    log.debug("Total synchronization time for a Jira User : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");
                    return u.getId();
                }else{
                    throw new JiraSyncException("Unable to create Jira User");
                }
            }
            return null;
        }
        throw new JiraSyncException("Error in retrieving logged in user from Jira.");
    }

    /**
     * Fetches jira project detail (without users)
     */
    private HashMap getJiraProjectById(String jiraProjectId) throws JiraSyncException{
        // Only jiraProjectId is set here; getJiraResponse adds the key.
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("jiraProjectId", jiraProjectId));
        return getJiraResponse("jira/getJiraProjectById", params);
    }
    
    /**
     * Fetches jira project detail along with its users
     */
    private HashMap getJiraProjectWithUsersById(String jiraProjectId) throws JiraSyncException{
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("jiraProjectId", jiraProjectId));
        return getJiraResponse("jira/getJiraProjectWithUsersById", params);
    }
    
    /**
     * Service method that sync jira project by project id
     */
    @SuppressWarnings({"rawtypes"})
    public void syncJiraProjectByProjectId(Long orgId, Long projectId, boolean withUsers) throws JiraSyncException, RMsisException {
        // Only live root projects linked to Jira are synced; removed projects, sub projects
        // (non-null parent) and unlinked ones are logged and skipped without error. withUsers
        // picks the endpoint that also returns user principals, and it is passed on so that the
        // user step runs only with that data.
        Date currentTimestamp = new Date();
        Project p = statelessProjectSyncManager.getProject(projectId);
        if(p == null || p.getRemove() || p.getParentId() != null || p.getExternalId() == null){
            log.debug("Project not found with project id or is not root project : " + projectId);
        }else{
            String externalProjectId = p.getExternalId();
            final HashMap result;
            if(withUsers){
                result = getJiraProjectWithUsersById(externalProjectId);
            }else{
                result = getJiraProjectById(externalProjectId);
            }
            final Map jiraProject = Util.getMap(JiraUtil.handleResponse(result));
            this.syncJiraProject(orgId, p, jiraProject, withUsers);
        }
        log.debug("Total synchronization time for a Jira Project : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");
    }

    /**
     * The ids returned by syncIssueTypes go through the same retire-after-reassign steps as stale
     * priorities. Artifacts of this project holding them are re-read from Jira using
     * externalInternalHash, and then those ids are removed. An empty return skips both the remote
     * call and the removal.
     */
    @SuppressWarnings("rawtypes")
    private void syncJiraIssueTypes(Long projectId, List jiraIssueTypes) throws JiraSyncException, RMsisException{
        if(projectId != null && jiraIssueTypes != null){
            Map<String,Long> externalInternalHash = new HashMap<String, Long>();
            List<Long> attributeIds = statelessProjectSyncManager.syncIssueTypes(projectId, jiraIssueTypes, externalInternalHash);
            if(!attributeIds.isEmpty()){
                List<Artifact> artifacts = statelessArtifactSyncManager.getByAttributeAndProjectId(projectId, "type", attributeIds);
                this.syncIssueAttributeByAttributeInternalIds("type", artifacts, externalInternalHash);
                statelessArtifactSyncManager.removeByArtifactTypeIds(projectId, attributeIds);
            }
        }
    }

    /**
     * Updates the project from the Jira map, rewrites dependent keys when the project key changed,
     * then syncs issue types, versions and, when withUsers is set, user membership. Issue types
     * and versions absent from the map are left untouched, while users are synced whenever
     * withUsers is true.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void syncJiraProject(Long orgId, Project project, Map jiraProject, boolean withUsers) throws JiraSyncException, RMsisException{
        // Captured before the update, because project is then reassigned to the updated entity.
        String oldKey = project.getProjectKey();
        
        project = statelessProjectSyncManager.updateByExternalEntityMap(orgId, project.getId(), jiraProject);
        
        // Example: a key changing from A to B triggers the three key updates for requirements,
        // test cases and artifacts of this project.
        if(!oldKey.equals(project.getProjectKey())) {
            statelessProjectSyncManager.updateRequirementKeyByProject(project);
            statelessProjectSyncManager.updateTestCaseKeyByProject(project);
            statelessProjectSyncManager.updateArtifactKeyByProject(project);
        }
        
        List projectIssueTypes = Util.getList(jiraProject.get("issueTypes"));
        if (projectIssueTypes != null){
            this.syncJiraIssueTypes(project.getId(), projectIssueTypes);
        }

        List versions = Util.getList(jiraProject.get("versions"));
        if (versions != null){
            // true marks the releases as external here, unlike syncVersionsByProjectId, where the
            // caller chooses.
            projectReleaseManager.syncReleases(project.getId(), versions, true);
        }

        if(withUsers){
            List<String> principals = Util.getListOfStrings(jiraProject.get("users"));
            statelessProjectSyncManager.syncProjectUser(orgId, project.getId(), principals);
        }
    }

    /**
     * Chooses the endpoint from the flags: both true uses getFullJiraIssues, comments only uses
     * getJiraIssuesWithComments, and attachments without comments falls to the plain
     * getJiraIssues. criteria is sent as a JSON object when given.
     */
    @SuppressWarnings({ "rawtypes" })
    private HashMap getJiraIssues(String jiraProjectId, Boolean withComments, Boolean withAttachments, HashMap criteria) throws JiraSyncException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("jiraProjectId", jiraProjectId));
            if(criteria != null){
                params.add(new NameValuePair("criteria", mapper.writeValueAsString(criteria)));
            }
            if(withAttachments && withComments){
                return getJiraResponse("jira/getFullJiraIssues", params);
            }else if(withComments){
                return getJiraResponse("jira/getJiraIssuesWithComments", params);
            }else{
                return getJiraResponse("jira/getJiraIssues", params);
            }
        }catch (Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * Service method which sync jira artifact by projcet id.
     */
    @Deprecated
    @SuppressWarnings({ "unused", "rawtypes" })
    public void syncJiraArtifactsByProjectId(Long projectId) throws RMsisException, JiraSyncException {
        // Sub projects are skipped; only the elapsed time is logged.
        Date currentTimestamp = new Date();
        Project p = projectManager.get(projectId);
        if(p.getParentId() == null){
            this.syncJiraArtifacts(p);
        }
        log.debug("Total synchronization time for new Jira Artifacts  : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");
    }

    @SuppressWarnings({ "unused", "rawtypes" })
    @Deprecated
    private void syncJiraArtifacts(Project p) throws RMsisException, JiraSyncException{
        if(p != null){    
            // Taken before the request and stored as the sync date afterwards, so issues changed
            // while the fetch runs fall inside the next window.
            Date currentTimestamp = new Date();
            Long fromTimestamp = null;
            if(p.getIssuesSyncDate() != null){
                fromTimestamp = p.getIssuesSyncDate().getTime();
            }
            HashMap<String, Long> criteria = new HashMap<String, Long>();
            // On a first sync fromTimestamp is null, and it is still sent as a JSON null.
            criteria.put("fromTimestamp", fromTimestamp);
            final HashMap result = getJiraIssues(p.getExternalId(), false, false, criteria);
            final List jiraIssues = Util.getList(JiraUtil.handleResponse(result));
            if(jiraIssues != null){
                log.debug("No. of artifacts (issues) fetched from JIRA : " + jiraIssues.size());
            }
    
            artifactManager.syncExternalArtifacts(p, jiraIssues);
            p.setIssuesSyncDate(currentTimestamp);
            projectManager.save(p);
        }
    }
    
    /**
     * Service method that sync jira artifacts (issues) of a root project changed since fromTimestamp
     */
    @Deprecated
    @SuppressWarnings({ "unused", "rawtypes" })
    public void syncJiraArtifacts(Long projectId, Long fromTimestamp) throws RMsisException, JiraSyncException{
        Project project = projectManager.get(projectId);
        if(project.getParentId() == null){
            // A null fromTimestamp makes getJiraIssues return null without a request, and that
            // null list is still passed to syncExternalArtifacts.
            List jiraIssues = this.getJiraIssues(project.getExternalId(), fromTimestamp);
            artifactManager.syncExternalArtifacts(project, jiraIssues);
        }
    }

    @SuppressWarnings({ "unused", "rawtypes" })
    private List getJiraIssues(String projectExtId, Long fromTimestamp) throws RMsisException, JiraSyncException{
        // Both arguments are required; otherwise null is returned with no remote call.
        if(projectExtId != null && fromTimestamp != null){    
            HashMap<String, Long> criteria = new HashMap<String, Long>();
            criteria.put("fromTimestamp", fromTimestamp);
            final HashMap result = getJiraIssues(projectExtId, false, false, criteria);
            final List jiraIssues = Util.getList(JiraUtil.handleResponse(result));
            if(jiraIssues != null){
                log.debug("No. of artifacts (issues) fetched from JIRA : " + jiraIssues.size());
            }
            return jiraIssues;
        }
        return null;
    }

    /**
     * Returns the raw reply; callers unwrap it with handleResponse.
     */
    @SuppressWarnings({ "rawtypes" })
    public HashMap getVersionsByProjectId(String jiraProjectId) throws JiraSyncException {
        try {
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("jiraProjectId", jiraProjectId));
            return getJiraResponse("jira/getVersionsByProjectId", params);
        }catch (Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
    * Service method which sync jira versions by projcet id.
    */
    @SuppressWarnings("rawtypes")
    public void syncVersionsByProjectId(Long projectId, boolean isExternal) throws RMsisException, JiraSyncException {
        Date currentTimestamp = new Date();
        Project p = projectManager.get(projectId);
        // Sub projects are only logged; for root projects, isExternal is handed to syncReleases
        // unchanged.
        if(p.getParentId() != null){
            log.info("Sub project versions can not be synced with jira");
        }else{
            final HashMap result = this.getVersionsByProjectId(p.getExternalId());
            final List versions = Util.getList(JiraUtil.handleResponse(result));
            projectReleaseManager.syncReleases(projectId, versions, isExternal);
            log.debug("Total synchronization time for new Jira Versions  : " + ((new Date().getTime() - currentTimestamp.getTime())/1000) + " seconds");
        }
    }

    /**
     * Sends the Jira ids of the given projects and the issue maps as two JSON arrays, then calls
     * syncArtifactsforProjectId for each project before unwrapping the reply, so those calls
     * happen even when handleResponse later rejects it. Any failure is logged with its stack trace
     * and rethrown as JiraSyncException.
     */
    @SuppressWarnings({ "rawtypes" })
    public Map createJiraIssuesByList(List<Long> projectIds, List<Map> issueList) throws JiraSyncException {
        try {
            List<Project> projects = projectManager.get(projectIds);
            List<String> externalIds = new ArrayList<String>();
            // The order of jiraProjectIds follows the list projectManager returns.
            for(Project pr : projects){
                externalIds.add(pr.getExternalId());
            }
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            ObjectMapper mapper = new ObjectMapper();
            params.add(new NameValuePair("jiraProjectIds", mapper.writeValueAsString(externalIds)));
            params.add(new NameValuePair("issueList", mapper.writeValueAsString(issueList)));
            HashMap response = getJiraResponse("jira/createJiraIssuesByList", params);
            for(Project project : projects){
                rmsisSyncStatusManager.syncArtifactsforProjectId(project.getId(), false);
            }
            return Util.getMap(JiraUtil.handleResponse(response));
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * Sub projects are refused; the JiraSyncException thrown there is caught by the method's own
     * handler and rethrown with the same message. After creation, the returned issue type list is
     * synced locally, and the raw reply, not the unwrapped list, is returned.
     */
    @SuppressWarnings({ "rawtypes" })
    public Map createCustomIssueType(Long projectId, String issueType) throws JiraSyncException {
        try {
            Project p = projectManager.get(projectId);
            if(p.getParentId() != null){
                throw new JiraSyncException("Custom issue type can not be created for sub projects");
            }else{
                Set<NameValuePair> params = new HashSet<NameValuePair>();
                params.add(new NameValuePair("jiraProjectId", p.getExternalId()));
                params.add(new NameValuePair("issueType", issueType));
                HashMap response = getJiraResponse("jira/createCustomIssueType", params);
                List issueTypes = Util.getList(JiraUtil.handleResponse(response));
                this.syncJiraIssueTypes(projectId, issueTypes);
                return response;
            }
        }catch (Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * Null or empty input returns an empty map without a remote call. Entries whose key or child
     * list comes back null from the Util converters are dropped, and an absent childrenMap also
     * yields an empty map.
     */
    public Map<String, List<String>> getIssueChildrenMap(Collection<String> issueIds) throws JiraSyncException {
        try {
            Map<String, List<String>> output = new HashMap<String, List<String>>();
            if(issueIds == null || issueIds.isEmpty()){
                return output;
            }
            
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            ObjectMapper mapper = new ObjectMapper();
            params.add(new NameValuePair("issueIds", mapper.writeValueAsString(issueIds)));
            HashMap result = getJiraResponse("jira/getIssueChildrenMap", params);
            Map response = Util.getMap(JiraUtil.handleResponse(result));
            Map childrenMap = Util.getMap(response.get("childrenMap"));
            
            if(childrenMap != null){
                Iterator it = childrenMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    String id = Util.getString(pairs.getKey());
                    List<String> children = Util.getListOfStrings(pairs.getValue());
                    if(id != null && children != null){
                        output.put(id, children);
                    }
                }
                return output;
            }
            return output;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * Same shape as getIssueChildrenMap, but each issue maps to a single parent id, and entries
     * with a null id or parent are dropped.
     */
    public Map<String, String> getIssueParentMap(Collection<String> issueIds) throws JiraSyncException {
        try {
            Map<String, String> output = new HashMap<String, String>();
            if(issueIds == null || issueIds.isEmpty()){
                return output;
            }
            
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            ObjectMapper mapper = new ObjectMapper();
            params.add(new NameValuePair("issueIds", mapper.writeValueAsString(issueIds)));
            HashMap result = getJiraResponse("jira/getIssueParentMap", params);
            Map response = Util.getMap(JiraUtil.handleResponse(result));
            Map parentMap = Util.getMap(response.get("parentMap"));
            
            if(parentMap != null){
                Iterator it = parentMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    String id = Util.getString(pairs.getKey());
                    String parent = Util.getString(pairs.getValue());
                    if(id != null && parent != null){
                        output.put(id, parent);
                    }
                }
                return output;
            }
            return output;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * The remote userMap replaces the output directly, so its entries are not converted or
     * filtered as in the parent and children maps. Empty input returns an empty map without a
     * call.
     */
    public Map<String, String> getUsernameUserkeyMap(Collection<String> userIds) throws JiraSyncException {
        try {
            Map<String, String> output = new HashMap<String, String>();
            if(userIds == null || userIds.isEmpty()){
                return output;
            }
            
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            ObjectMapper mapper = new ObjectMapper();
            params.add(new NameValuePair("userIds", mapper.writeValueAsString(userIds)));
            HashMap result = getJiraResponse("jira/getUsernameUserkeyMap", params);
            Map response = Util.getMap(JiraUtil.handleResponse(result));
            Map userMap = Util.getMap(response.get("userMap"));
            
            if(userMap != null){
                output = userMap;
            }
            return output;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * key is sent as projectKey; all three values go as plain parameters, and the unwrapped
     * payload is returned.
     */
    public Map getCustomFieldAutoComplete(String key, String fieldName, String like) throws JiraSyncException {
        try {
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("projectKey", key));
            params.add(new NameValuePair("fieldName", fieldName));
            params.add(new NameValuePair("like", like));
            HashMap result = getJiraResponse("jira/getCustomFieldAutoComplete", params);
            return Util.getMap(JiraUtil.handleResponse(result));
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * An empty set is passed; getJiraResponse would create one for null anyway.
     */
    public List<String> getLinkTypes() throws JiraSyncException{
        try {
            HashMap result = getJiraResponse("jira/issue/linkTypes", new HashSet<NameValuePair>());
            Map response = Util.getMap(JiraUtil.handleResponse(result));
            return Util.getListOfStrings(response.get("linkTypes"));
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * parentIssueId is optional. Each link is converted with Util.getMap, and an absent or empty
     * links list yields an empty list, not null.
     */
    @SuppressWarnings({"rawtypes"})
    public List<Map<String, Object>> getIssueLinks(String issueId, String parentIssueId) throws JiraSyncException {
        try{
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            if(parentIssueId != null){
                params.add(new NameValuePair("parentIssueId", parentIssueId));
            }
            params.add(new NameValuePair("issueId", issueId));
            HashMap jiraResponse = this.getJiraResponse("jira/issue/links", params);
            Map result = Util.getMap(JiraUtil.handleResponse(jiraResponse));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            
            if(result != null){
                List links = Util.getList(result.get("links"));
                if(links != null && !links.isEmpty()){
                    for(Object link : links){
                        list.add(Util.getMap(link));
                    }
                    return list;
                }
            }
            return list;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }
    
    /**
     * Every key in the reply's links map appears in the result, with an empty list when its links
     * are missing or empty; keys are cast to String.
     */
    @SuppressWarnings({"rawtypes"})
    public Map<String,  List<Map<String, Object>>> getIssueListLinks(List<String> issueIds) throws JiraSyncException {
        try{
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            ObjectMapper mapper = new ObjectMapper();
            params.add(new NameValuePair("issueIds", mapper.writeValueAsString(issueIds)));
            HashMap jiraResponse = this.getJiraResponse("jira/issueList/links", params);
            Map result = Util.getMap(JiraUtil.handleResponse(jiraResponse));
            Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String,Object>>>();
            
            if(result != null){
                Map allLinksMap = Util.getMap(result.get("links"));
                if(allLinksMap != null && !allLinksMap.isEmpty()){
                    Iterator it = allLinksMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry)it.next();
                        String key = (String) entry.getKey();
                        List<Map<String, Object>> value = new ArrayList<Map<String, Object>>();
                        List links = Util.getList(entry.getValue());
                        if(links != null && !links.isEmpty()){
                            for(Object link : links){
                                value.add(Util.getMap(link));
                            }
                        }
                        map.put(key, value);
                    }
                    return map;
                }
            }
            return map;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }

    /**
     * Reads the issue types straight from Jira for the project's external id and converts each one
     * with Util.getMap; nothing is written locally, unlike createCustomIssueType.
     */
    @SuppressWarnings({ "rawtypes" })
    public List<Map<String, Object>> getProjectIssueTypes(Long projectId) throws RMsisException, JiraSyncException {
        try {
            Project project = projectManager.get(projectId);
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("jiraProjectId", project.getExternalId()));
            HashMap jiraResponse = this.getJiraResponse("jira/getJiraProjectIssueTypes", params);
            List rawTypes = Util.getList(JiraUtil.handleResponse(jiraResponse));
            List<Map<String, Object>> issueTypes = new ArrayList<Map<String,Object>>();
            for(Object rawType : rawTypes){
                issueTypes.add(Util.getMap(rawType));
            }
            return issueTypes;
        }catch(Exception e) {
            throw new JiraSyncException(e.getMessage());
        }
    }
}
