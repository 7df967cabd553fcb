/*
 * Serves REST endpoints for requirements, projects, reports and filtered data, each a thin wrapper
 * around a helper that gathers its arguments into name-value pairs and hands them to getResponse.
 * getResponse checks for a logged-in user and adds the user's context key, the caller's version
 * parameters and a system code. It then calls RMsis through RestClient at a path under the
 * internal URL. The endpoints pass either the resulting map or the caught exception to
 * SyncUtil.produceResponse, so helper failures become error responses rather than propagating.
 * Every helper except the linked-entities lookup marks its call with confluence=true, and that
 * lookup's endpoint adds URLs, the plugin version, a key and the server id to the answer.
 */
package com.bravevex.rmsis.plugin.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.SyncUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

@Path("/")
public class RequirementManagerImpl implements RequirementManager {
    private static final Logger LOG = Logger.getLogger(RequirementManagerImpl.class);

    /**
     * Source of the internal URL that each backend path is appended to, and of the external base
     * URL.
     */
    RMsisConfiguration conf;
    /**
     * Used to find the logged-in user for each call.
     */
    JiraAuthenticationContext jaContext;
    /**
     * Used only to read the plugin version added to the linked-entities answer.
     */
    PluginAccessor pluginAccessor;

    public RequirementManagerImpl(RMsisConfiguration conf,
                                  JiraAuthenticationContext jaContext,
                                  PluginAccessor pluginAccessor) {
        this.conf = conf;
        this.jaContext = jaContext;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Builds the requirement as a map of mixed values (strings, the Long page id and a Boolean
     * flag) and lets Util turn it into pairs before posting to confluence/createRequirement.json.
     */
    @Override
    public Map createRequirement(HttpServletRequest request, ServletContext servletContext, String projectKey, String summary, String description, Long pageId) throws Exception {
        Map<String, Object> requirement = new HashMap<>();
        requirement.put("projectKey", projectKey);
        requirement.put("summary", summary);
        requirement.put("description", description);
        requirement.put("pageId", pageId);
        requirement.put("confluence", true);
        Set<NameValuePair> params = Util.convertHashMapToNameValuePair(requirement);

        return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/createRequirement" + ".json", "POST", params);
    }

    /**
     * Form fields arrive one by one; an absent field is null and is passed unchecked to the
     * helper, whose reply or exception goes to SyncUtil.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/create")
    public Response createRequirementAPI(@Context HttpServletRequest request,
                                         @Context ServletContext servletContext,
                                         @FormParam("projectKey") String projectKey,
                                         @FormParam("summary") String summary,
                                         @FormParam("description") String description,
                                         @FormParam("pageId") Long pageId) {
        LOG.debug("Confluence request to create requirement ...");
        try{
            Map requirements = createRequirement(request, servletContext, projectKey, summary, description, pageId);
            return SyncUtil.produceResponse(requirements, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * Sends one pageIds pair per id, all under the same name, as a GET to
     * confluence/getRequirementListByPageIds.json.
     */
    @Override
    public Map getRequirementListByPageIds(HttpServletRequest request, ServletContext servletContext, List<Long> pageIdList) throws Exception {
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        for (Long aPageIdList : pageIdList) {
            params.add(new NameValuePair("pageIds", aPageIdList.toString())); // the parameter RMsis reads
        }
        params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
        return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/getRequirementListByPageIds" + ".json", "GET", params);
    }

    /**
     * JAX-RS gathers repeated parameters, e.g. ?pageIds=1&pageIds=2, into the list [1, 2]; with
     * none the list is empty and only the flag and the caller's details are sent.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/listByPageIds")
    public Response getRequirementListByPageIdsAPI(@Context HttpServletRequest request,
                                                   @Context ServletContext servletContext,
                                                   @QueryParam("pageIds") List<Long> pageIds) {
        LOG.debug("Confluence request to fetch requirements by page ids ...");
        try {
            Map requirements = getRequirementListByPageIds(request, servletContext, pageIds);
            return SyncUtil.produceResponse(requirements, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * Both ids are required: a null one fails at toString, and the endpoint reports that exception
     * through SyncUtil.
     */
    @Override
    public Map unlinkRequirementFromPage(HttpServletRequest request, ServletContext servletContext, Long reqId, Long pageId) throws Exception {
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("requirementId", reqId.toString()));
        params.add(new NameValuePair("pageId", pageId.toString()));
        params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
        return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/unlinkRequirementFromPage" + ".json", "POST", params);
    }

    /**
     * Reads requirementId and pageId as form fields and forwards them to the helper.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/unlinkFromPage")
    public Response unlinkRequirementFromPageAPI(@Context HttpServletRequest request, @Context ServletContext servletContext,
                                                 @FormParam("requirementId") Long requirementId,
                                                 @FormParam("pageId") Long pageId) {
        LOG.debug("Confluence request to unlink requirement from page ...");
        try {
            Map requirements = unlinkRequirementFromPage(request, servletContext, requirementId, pageId);
            return SyncUtil.produceResponse(requirements, null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * Requests the project list with only the confluence flag and the caller's details, sent as a
     * POST.
     */
    @Override
    public Map getProjectList(HttpServletRequest request, ServletContext servletContext) throws Exception {
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
        return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/getProjects" + ".json", "POST", params);
    }

    /**
     * Reads no query parameters and logs nothing before forwarding.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/project/list")
    public Response getProjectListAPI(@Context HttpServletRequest request,
                                      @Context ServletContext servletContext
    ){
        try{
            Map projects = getProjectList(request, servletContext);
            return SyncUtil.produceResponse(projects, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * Looks up entities linked to an issue through jira/getLinkedEntitiesByIssueId.json; it sends
     * no confluence flag, and a null issueId fails at toString.
     */
    private Map getLinkedEntitiesByIssueId(HttpServletRequest request, ServletContext servletContext, Long issueId, String issueKey) throws Exception {
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("issueId", issueId.toString()));
        params.add(new NameValuePair("issueKey", issueKey));
        return getResponse(request, servletContext, conf.getRMsisInternalURL() + "jira/getLinkedEntitiesByIssueId" + ".json", "GET", params);
    }

    /**
     * Shared by every helper. Without a logged-in user it throws "Authentication failed ...".
     * Otherwise it adds key, pluginVersion, rmsisStartVersion, rmsisEndVersion and systemCode to
     * the caller's set and sends it with the given HTTP method.
     */
    private Map getResponse(HttpServletRequest request, ServletContext servletContext, String url, String method, Set<NameValuePair> params) throws Exception {
        Object client = UserUtil.getLoggedInUser(jaContext);
        User user = UserUtil.getUser(client);
        if (user != null) {
            String key = Util.setContextKey(servletContext, user.getUserkey());
            params.add(new NameValuePair("key", key));
            // These version parameters are copied from the incoming request and are null when the
            // caller left them out.
            params.add(new NameValuePair("pluginVersion", request.getParameter("pluginVersion")));
            params.add(new NameValuePair("rmsisStartVersion", request.getParameter("rmsisStartVersion")));
            params.add(new NameValuePair("rmsisEndVersion", request.getParameter("rmsisEndVersion")));
            // The Util.md5 value of the external base URL, the same for every call made under one
            // configuration.
            params.add(new NameValuePair("systemCode", Util.md5(conf.getRMsisExternalBaseURL())));
            return RestClient.getRMsisResponse(conf, request, servletContext, jaContext, url, method, params);
        } else {
            throw new Exception("Authentication failed ...");
        }
    }

    /**
     * Returns the linked entities for an issue together with extra values: the external RMsis URL
     * as riu, the node URL as jiu, the Jira base URL as jeu, the plugin version, a context key and
     * the Jira server id.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/project/listByIssueId")
    @SuppressWarnings("unchecked")
    public Response getLinkedEntitiesByIssueIdAPI(
            @Context HttpServletRequest request,
            @Context ServletContext servletContext,
            @QueryParam("issueId") Long issueId,
            @QueryParam("issueKey") String issueKey) {
        LOG.debug("Request to list requirements by issue id ...");
        try {
            // The returned map is written to directly below, so it has to accept new entries.
            Map response = getLinkedEntitiesByIssueId(request, servletContext, issueId, issueKey);
            if (response != null) {
                response.put("riu", conf.getRMsisExternalBaseURL());
                response.put("jiu", conf.getNodeUrl(request));
                response.put("jeu", Util.getJiraBaseUrl(request));
                response.put("pluginVersion", Util.getPluginVersion(pluginAccessor));

                // The user is looked up again here, so setContextKey runs a second time for this
                // request, and the key put in the answer is that second result.
                try {
                    Object client = UserUtil.getLoggedInUser(jaContext);
                    User user = UserUtil.getUser(client);
                    if (user != null) {
                        String key = Util.setContextKey(servletContext, user.getUserkey());
                        response.put("key", key);
                    } else {
                        throw new Exception("Authentication failed ...");
                    }
                } catch (Exception e) {
                    // An authentication failure replaces the whole answer with an error response.
                    return SyncUtil.produceResponse(null, e);
                }
                // Read from Jira's application properties under jira.sid.key.
                response.put("serverId", ComponentAccessor.getApplicationProperties().getText("jira.sid.key"));
                return SyncUtil.produceResponse(response, null);
            } else {
                LOG.debug("No Response Found.");
                // When RMsis returns no map, this returns null rather than a SyncUtil response.
                return null;
            }
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * requirementKey is checked before any call and a null key raises RMsisPluginException; the
     * version pair is added only when a version is given.
     */
    private Map getRequirementByKey(HttpServletRequest request, ServletContext servletContext, String requirementKey, Integer version) throws Exception{
        if(requirementKey != null){
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("requirementKey", requirementKey));
            params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
            if(version != null)
                params.add(new NameValuePair("version", version.toString()));
            return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/getRequirementByKey" + ".json", "GET", params);
        }else{
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/getByKey")
    public Response getRequirement(@Context HttpServletRequest request,
                                   @Context ServletContext servletContext,
                                   @QueryParam("requirementKey") String requirementKey,
                                   @QueryParam("version") Integer version){
        LOG.debug("Request to get Requirement by requirement key ...");
        try{
            Map response = getRequirementByKey(request, servletContext, requirementKey, version);
            return SyncUtil.produceResponse(response, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * Both projectKey and reportId must be non-null; the request goes to the jira/getReport.json
     * path yet still carries confluence=true.
     */
    private Map getReportById(HttpServletRequest request, ServletContext servletContext, String projectKey, Long reportId) throws Exception{
        if(projectKey != null && reportId != null){
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("projectKey", projectKey));
            params.add(new NameValuePair("reportId", reportId.toString()));
            params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
            return getResponse(request, servletContext, conf.getRMsisInternalURL() + "jira/getReport" + ".json", "GET", params);
        }else{
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/getReport")
    public Response getReport(@Context HttpServletRequest request,
                              @Context ServletContext servletContext,
                              @QueryParam("projectKey") String projectKey,
                              @QueryParam("reportId") Long reportId){
        LOG.debug("Request to get Report by report Id ...");
        try{
            Map response = getReportById(request, servletContext, projectKey, reportId);
            return SyncUtil.produceResponse(response, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * projectKey and filterName are required, but tableName is added even when it is null.
     */
    private Map getFilteredDataResponse(HttpServletRequest request, ServletContext servletContext, String projectKey, String filterName, String tableName) throws Exception{
        if(null != projectKey && null != filterName){
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("projectKey", projectKey));
            params.add(new NameValuePair("filterName", filterName));
            params.add(new NameValuePair("tableName", tableName));
            params.add(new NameValuePair("confluence", Boolean.TRUE.toString()));
            return getResponse(request, servletContext, conf.getRMsisInternalURL() + "confluence/getFilteredData" + ".json", "GET", params);
        }else{
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    /**
     * Query parameters are read as projectKey, tableName, filterName, but the helper takes
     * projectKey, filterName, tableName, so the call below reorders them; keep the two in step
     * when editing.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/rm/getFilteredData")
    public Response getFilteredData(@Context HttpServletRequest request,
                                    @Context ServletContext servletContext,
                                    @QueryParam("projectKey") String projectKey,
                                    @QueryParam("tableName") String tableName,
                                    @QueryParam("filterName") String filterName){
        LOG.debug("Request to get RMsis data by filter key ...");
        try{
            Map response = getFilteredDataResponse(request, servletContext, projectKey, filterName, tableName);
            return SyncUtil.produceResponse(response, null);
        }catch (Exception e){
            return SyncUtil.produceResponse(null, e);
        }
    }

}
