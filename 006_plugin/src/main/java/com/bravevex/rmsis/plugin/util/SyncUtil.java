/*
 * Holds the relative endpoint paths for sync calls and turns each call's outcome into a JSON body.
 * produceJiraResponse checks authentication through JiraUtil, invokes the named method by
 * reflection and serializes the result together with server details. Any failure passes to
 * produceResponse, which builds the error body through getErrorReponse. Every response is sent
 * with HTTP status OK, so callers must read the hasErrors flag to tell success from failure.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.exception.JiraSyncException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Utility class for sync actions
 */

public class SyncUtil {
	/**
	 * Prefix ending in a slash; the endpoint paths below carry no leading slash.
	 */
	public static final String REST_API_URL = "rest/service/1.0/";
	
	//Methods for sync between JIRA and RMsis
	
	public static final String ARTIFACT_CREATE_UPDATE_URL = "jira/createOrUpdateArtifact";
	public static final String ARTIFACT_DELETE_URL = "jira/deleteArtifact";
	public static final String LOGIN_BRAVEVEX = "loginBravevex";
	public static final String IS_RMSIS_ACCESSIBLE_TO_USER = "jira/isRMsisAccessibleToUser";	
	public static final String GET_RMSIS_CONFIGURATION_URL = "jira/getRMsisConfiguration";
	public static final String GET_RMSIS_PLUGIN_CONFIGURATION_URL = "jira/getRMsisPluginConfiguration";
	public static final String GET_ISSUE_REQUIREMENTS_URL = "jira/getRequirementsByIssueId";
	public static final String GET_ISSUE_LINKED_ENTITIES_URL = "jira/getLinkedEntitiesByIssueId";
	
	//Methods for sync between Confluence , JIRA and RMsis

	public static final String GET_REQUIREMENT_BY_KEY_URL = "confluence/getRequirementByKey";
	public static final String GET_FILTERED_DATA_BY_FILTER_NAME = "confluence/getFilteredData";	
	public static final String GET_REPORT_URL = "jira/getReport";
	public static final String CREATE_REQUIREMENT_URL = "confluence/createRequirement";
	public static final String GET_REQUIREMENT_LIST_BY_PAGE_IDS_URL = "confluence/getRequirementListByPageIds";
	public static final String UNLINK_REQUIREMENT_FROM_PAGE_URL = "confluence/unlinkRequirementFromPage";
	public static final String GET_PROJECTS_URL = "confluence/getProjects";
	private static final Logger LOG = Logger.getLogger(SyncUtil.class);
	
	/**
	 * When ex is non-null, produceResponse ignores the map, so an error body lacks serverId and
	 * JIRA_RMSIS_VERSION.
	 */
	public static Response produceJiraResponse(String key, String serverId, String serverVersion, ServletContext servletContext, UserManager userManager, Object object, String methodName, Class[] classArguments, Object[] parameters) {
		LOG.debug("Producing JIRA response ...");
		Object response;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("serverId", serverId);
		map.put("JIRA_RMSIS_VERSION", serverVersion);
		ObjectMapper objectMapper = new ObjectMapper();
		
		try{
			// A null user means the check failed; the thrown JiraSyncException lands in the catch
			// below, so the caller gets an error body instead of an exception.
			Object loggedInUser = JiraUtil.checkAuthentication(servletContext, key, userManager);
			if(loggedInUser == null) {
				LOG.debug("User authentication failed at JIRA.");
				throw new JiraSyncException("Jira : Authentication Failed");
			}
			
			// classArguments select the method signature and parameters are passed in the same
			// order; any exception thrown during invocation is also caught below.
			response = JiraUtil.invokeMethod(object, methodName, classArguments, parameters);
			
			map.put("hasErrors", false);
			map.put("response", response);
			
			return Response.ok(objectMapper.writeValueAsString(map)).build();
			
		}catch(Exception ex){
			LOG.error(ex.getMessage(), ex);
			map.put("hasErrors", true);
			map.put("error", ex.getMessage());
			map.put("stackTrace", Util.getStackTrace(ex));
			
			return produceResponse(map, ex);
		}
	}
	
	/**
	 * LinkedHashMap keeps hasErrors, error and stackTrace in insertion order in the JSON. If
	 * serialization fails, a fixed minimal JSON string is returned, so a body is always produced.
	 */
	private static String getErrorReponse(Exception e) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("hasErrors", true);
		map.put("error", e.getMessage());
		map.put("stackTrace", Util.getStackTrace(e));
		
		try {
			return new ObjectMapper().writeValueAsString(map);
		} catch(Exception e1) {
			LOG.error("Error in ObjectMapper (writing JSON error response)", e1);
			return "{\"hasErrors\" : true}";
		}
	}
	
	/**
	 * A non-null ex takes precedence and the map is not used. With a null ex, the map is
	 * serialized, and a serialization failure becomes the error body instead.
	 */
	public static Response produceResponse(Map map, Exception ex) {
		ObjectMapper objectMapper = new ObjectMapper();
		
		if(ex != null) {
			LOG.error(ex.getMessage(), ex);
			return Response.ok(getErrorReponse(ex)).build();
		}
			
		try {
			String json = objectMapper.writeValueAsString(map);
			return Response.ok(json).build();
		}catch(Exception e1) {
			LOG.error("Error in ObjectMapper (writing JSON response)", e1);
			return Response.ok(getErrorReponse(e1)).build();
		}
	}
}
