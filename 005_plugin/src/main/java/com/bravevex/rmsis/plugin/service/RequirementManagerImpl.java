/*
 * Exposes REST endpoints under the root path and relays each request to the RMsis server. Every
 * endpoint delegates to a Map-returning method that builds name/value pairs and appends an RMsis
 * path to the configured internal URL. That method then calls getResponse, which adds the
 * logged-in user's context key, version parameters and a system code before RestClient performs
 * the call. SyncUtil.produceResponse wraps either the returned map or the thrown exception into
 * the HTTP Response, so delegate failures become error responses rather than propagating. The
 * issue-id endpoint also enriches the returned map with URLs, plugin version, key and server id.
 */
package com.bravevex.rmsis.plugin.service;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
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
     * Configuration supplying the RMsis internal and external URLs and the JIRA internal URL used
     * in every call.
     */
    RMsisConfiguration conf;
    JiraAuthenticationContext jaContext;
    PluginAccessor pluginAccessor;
    /**
     * Read only to choose how the server id is fetched in getLinkedEntitiesByIssueIdAPI.
     */
    private BuildUtilsInfo buildInfo;

    /**
     * JIRA 4.3 build number; from this build on, ComponentAccessor is used to read application properties.
     */
    public static final int JIRA_4_3_BUILD_NUMBER = 612;

    public RequirementManagerImpl(RMsisConfiguration conf, JiraAuthenticationContext jaContext, PluginAccessor pluginAccessor, BuildUtilsInfo buildInfo) {
        this.conf = conf;
        this.jaContext = jaContext;
        this.pluginAccessor = pluginAccessor;
        this.buildInfo = buildInfo;
    }

    /**
     * Packs the four values into a map, converts it to name/value pairs through Util and POSTs
     * them to confluence/createRequirement.json.
     */
    @Override
    public Map createRequirement(HttpServletRequest request, ServletContext context, String projectKey, String summary, String description, Long pageId) throws Exception{
        Map<String, Object> requirement = new HashMap<String, Object>();
        requirement.put("projectKey", projectKey);
        requirement.put("summary", summary);
        requirement.put("description", description);
        requirement.put("pageId", pageId);

        Set<NameValuePair> params = Util.convertHashMapToNameValuePair(requirement);
        // The endpoint path is concatenated directly, so the internal URL must already end with a
        // separator. A base ending in "rmsis/" yields "rmsis/confluence/createRequirement.json".
        return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/createRequirement" + ".json", "POST", params);
    }

    /**
     * Form fields map one-to-one onto createRequirement; any exception, including authentication
     * failure in getResponse, is returned as an error Response.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/create")
    public Response createRequirementAPI(@Context HttpServletRequest request, @Context ServletContext context, @FormParam("projectKey") String projectKey, @FormParam("summary") String summary, @FormParam("description") String description, @FormParam("pageId") Long pageId){
        LOG.debug("Confluence request to create requirement ...");
        try {
            return SyncUtil.produceResponse(createRequirement(request, context, projectKey, summary, description, pageId), null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }

    }
    /**
     * Sends one "pageId" pair per list entry over GET; a null list or null element throws from the
     * loop, which the API wrapper turns into an error Response.
     */
    @Override
    public Map getRequirementListByPageIds(HttpServletRequest request, ServletContext context, List<Long> pageIdList) throws Exception{

        Set<NameValuePair> params = new HashSet<NameValuePair>();
        for (Long aPageIdList : pageIdList) {
            params.add(new NameValuePair("pageId", aPageIdList.toString()));
        }
        return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/getRequirementListByPageIds" + ".json", "GET", params);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/listByPageIds")
    public Response getRequirementListByPageIdsAPI(@Context HttpServletRequest request, @Context ServletContext context, @QueryParam("pageIds") List<Long> pageIds){
        LOG.debug("Confluence request to fetch requirements by page ids ...");
        try {
            return SyncUtil.produceResponse(getRequirementListByPageIds(request, context, pageIds), null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }

    @Override
    public Map unlinkRequirementFromPage(HttpServletRequest request, ServletContext context, Long reqId, Long pageId) throws Exception{
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("requirementId", reqId.toString()));
        params.add(new NameValuePair("pageId", pageId.toString()));

        return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/unlinkRequirementFromPage" + ".json", "POST", params);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/unlinkFromPage")
    public Response unlinkRequirementFromPageAPI(@Context HttpServletRequest request, @Context ServletContext context, @FormParam("requirementId") Long requirementId, @FormParam("pageId") Long pageId){
        LOG.debug("Confluence request to unlink requirement from page ...");
        try {
            return SyncUtil.produceResponse(unlinkRequirementFromPage(request, context, requirementId, pageId), null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }

    @Override
    public Map getProjectList(HttpServletRequest request, ServletContext context) throws Exception{
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/getProjects" + ".json", "POST", params);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/project/list")
    public Response getProjectListAPI(@Context HttpServletRequest request, @Context ServletContext context){
        LOG.debug("Confluence request to unlink requirement from page ...");
        try {
            return SyncUtil.produceResponse(getProjectList(request, context), null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }

    /**
     * The issue key is passed as given, even null; a null issueId throws before the call.
     */
    public Map getLinkedEntitiesByIssueId(HttpServletRequest request, ServletContext context, Long issueId, String issueKey) throws Exception{
        Set<NameValuePair> params = new HashSet<NameValuePair>();
        params.add(new NameValuePair("issueId", issueId.toString()));
        params.add(new NameValuePair("issueKey", issueKey));
        return getResponse(request, context, conf.getRMsisInternalURL()+"jira/getLinkedEntitiesByIssueId" + ".json", "GET", params);
    }

    /**
     * Resolves the logged-in user through UserUtil and throws "Authentication failed ..." when
     * none is found, so no remote call is made anonymously. It then adds the context key from
     * Util.setContextKey, three version values copied from the incoming request and an MD5 of the
     * external base URL as systemCode. Finally RestClient issues the call with the given method.
     * The caller's params set is modified in place.
     */
    private Map getResponse(HttpServletRequest request, ServletContext context, String url, String method, Set<NameValuePair> params) throws Exception {
        Object jiraUser = UserUtil.getLoggedInUser(jaContext);
        User user = UserUtil.getUser(jiraUser);

        if (user != null) {
            String key = Util.setContextKey(context, user.getUserkey());
            params.add(new NameValuePair("key", key));
            // These values come straight from the incoming request and are null when the caller
            // did not send them.
            params.add(new NameValuePair("pluginVersion", request.getParameter("pluginVersion")));
            params.add(new NameValuePair("rmsisStartVersion", request.getParameter("rmsisStartVersion")));
            params.add(new NameValuePair("rmsisEndVersion", request.getParameter("rmsisEndVersion")));

            params.add(new NameValuePair("systemCode", Util.md5(conf.getRMsisExternalBaseURL())));
            return RestClient.getRMsisResponse(conf, request, context, jaContext, url, method, params);
        } else {
            throw new Exception("Authentication failed ...");
        }

    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/project/listByIssueId")
    public Response getLinkedEntitiesByIssueIdAPI(@Context HttpServletRequest request, @Context ServletContext context, @QueryParam("issueId") Long issueId, @QueryParam("issueKey") String issueKey){
        LOG.debug("Request to list requirements by issue id ...");
        try {
            Map response = getLinkedEntitiesByIssueId(request, context, issueId, issueKey);
            // A null map from the remote call skips enrichment and the method returns a null
            // Response after logging.
            if (response != null) {
                response.put("riu", conf.getRMsisExternalBaseURL());
                response.put("jiu", conf.getJiraInternalURL());
                response.put("jeu", Util.getJiraBaseUrl(request));
                response.put("pluginVersion", Util.getPluginVersion(pluginAccessor));
                // The user is looked up again so the response carries a context key. Failure here
                // discards the fetched data and returns an error Response instead.
                try {// To get user key
                    Object jiraUser = UserUtil.getLoggedInUser(jaContext);
                    User user = UserUtil.getUser(jiraUser);
                    if (user != null) {
                        response.put("key", Util.setContextKey(context, user.getUserkey()));
                    } else {
                        throw new Exception("Authentication failed ...");
                    }
                } catch (Exception e) {
                    return SyncUtil.produceResponse(null, e);
                }

                // Builds at or above 612 read the server id through ComponentAccessor, and earlier
                // builds through ComponentManager. For example, build 600 takes the
                // ComponentManager branch.
                if (buildInfo.getApplicationBuildNumber() >= JIRA_4_3_BUILD_NUMBER) {
                    response.put("serverId", ComponentAccessor.getApplicationProperties().getText("jira.sid.key"));
                } else {
                    response.put("serverId", ComponentManager.getInstance().getApplicationProperties().getText("jira.sid.key"));
                }

                return SyncUtil.produceResponse(response, null);
            } else {
                LOG.debug("No Response Found.");
            }
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
        return null;
    }

    /**
     * requirementKey is mandatory and yields RMsisPluginException when null. version is optional
     * and is sent only when non-null, so the remote side receives no version pair otherwise.
     */
    public Map getRequirementByKey(HttpServletRequest request, ServletContext context, String requirementKey, Integer version) throws Exception{
        if (requirementKey != null) {
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("requirementKey", requirementKey));
            if (version != null)
                params.add(new NameValuePair("version", version.toString()));
            return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/getRequirementByKey" + ".json", "GET", params);
        } else {
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/getByKey")
    public Response getRequirement(@Context HttpServletRequest request, @Context ServletContext context, @QueryParam("requirementKey") String requirementKey, @QueryParam("version") Integer version){
        LOG.debug("Request to get Requirement by requirement key ...");
        try {
            Map response = getRequirementByKey(request, context, requirementKey, version);
            return SyncUtil.produceResponse(response, null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }

    }

    /**
     * Both projectKey and reportId must be non-null, otherwise RMsisPluginException is thrown
     * before any remote call.
     */
    public Map getReportById(HttpServletRequest request, ServletContext context, String projectKey, Long reportId) throws Exception{
        if (projectKey != null && reportId != null) {
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("projectKey", projectKey));
            params.add(new NameValuePair("reportId", reportId.toString()));
            return getResponse(request, context, conf.getRMsisInternalURL()+"jira/getReport" + ".json", "GET", params);
        } else {
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/requirement/getReport")
    public Response getReport(@Context HttpServletRequest request, @Context ServletContext context, @QueryParam("projectKey") String projectKey, @QueryParam("reportId") Long reportId){
        LOG.debug("Request to get Report by report Id ...");
        try {
            Map response = getReportById(request, context, projectKey, reportId);
            return SyncUtil.produceResponse(response, null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }

    }

    /**
     * Only projectKey and filterName are checked; tableName is sent even when null.
     */
    public Map getFilteredDataResponse(HttpServletRequest request, ServletContext context, String projectKey, String filterName, String tableName) throws Exception {
        if (null != projectKey && null != filterName) {
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("projectKey", projectKey));
            params.add(new NameValuePair("filterName", filterName));
            params.add(new NameValuePair("tableName", tableName));
            return getResponse(request, context, conf.getRMsisInternalURL()+"confluence/getFilteredData" + ".json", "GET", params);
        } else {
            throw new RMsisPluginException("Invalid arguments.");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/rm/getFilteredData")
    public Response getFilteredData(@Context HttpServletRequest request, @Context ServletContext context, @QueryParam("projectKey") String projectKey, @QueryParam("tableName") String tableName, @QueryParam("filterName") String filterName){
        LOG.debug("Request to get RMsis data by filter key ...");
        try {
            Map response = getFilteredDataResponse(request, context, projectKey, filterName, tableName);
            return SyncUtil.produceResponse(response, null);
        } catch (Exception e) {
            return SyncUtil.produceResponse(null, e);
        }
    }
}
