/*
 * Asks a REST service, at the base URL held in the HTTP session under "jiraRestUrl", for
 * auto-complete suggestions and for issue validation. Each method builds its query parameters,
 * sends a GET through RestClient, and hands the reply to JsonUtil to become nested maps. When the
 * call throws or the parsed reply is not a map, the caller gets JsonUtil's generic error map, so
 * the result always has the same map shape. Auto-complete also sends the logged-in user's external
 * id, found through SecurityHelper and UserManager.
 */
package com.bravevex.jira.sync.custom;

import com.bravevex.jira.sync.custom.helper.ConfigUtil;
import com.bravevex.jira.sync.custom.helper.JsonUtil;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.RestClient;
import com.bravevex.service.UserManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IssueInterface {
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private HttpSession session;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired 
	private SecurityHelper securityHelper;
	
	/**
	 * The fieldName only selects the path from ConfigUtil, which currently returns the same path
	 * for every field; it is not sent as a parameter.
	 */
	public Map<String, Object> getAutoComplete(String fieldName, String like) {
		log.debug("Accessing Auto Complete API ...");
		log.debug("Getting auto complete url for field");
		String baseUri = getBaseUri();
		String url = ConfigUtil.getAutoCompleteUrl(fieldName);
		
		Set<NameValuePair> params = new HashSet<NameValuePair>();
		
		// The userKey value is null when no user is logged in, as getUserExternalId returns null
		// then.
		params.add(new NameValuePair("userKey", getUserExternalId()));
		params.add(new NameValuePair("like", like));
		log.debug("Requesting rest api");
		Object result = null;
		try {
			// Parameters are held in a HashSet, so their order in the request is not fixed.
			String response = RestClient.getResponse(baseUri + url, "GET", params);
			result = JsonUtil.getJsonHashMap(response, log);
		} catch(Exception e) {
			log.error("Error during accessing API",e);
		}
		if(result!= null && result instanceof Map) {
			log.debug("API result found");
			return (Map<String,Object>) result;
		}
		
		// Reached after any exception or non-map reply; the map holds "error" with "exists" true
		// and the generic message.
		return JsonUtil.getMapWithError();
	}
	
	/**
	 * Sends only the issue key; the shape of the result matches getAutoComplete, including the
	 * same error fallback.
	 */
	public Map<String, Object> getValidate(String fieldName, String issueKey) {
		log.debug("Accessing Validate API ...");
		log.debug("Getting validate url for field");
		String baseUri = getBaseUri();
		String url = ConfigUtil.getValidateUrl(fieldName);
		Set<NameValuePair> params = new HashSet<NameValuePair>();
		params.add(new NameValuePair("issueKey", issueKey));
		log.debug("Requestion rest api");
		Object result = null;
		try {
			String response = RestClient.getResponse(baseUri + url, "GET", params);
			result = JsonUtil.getJsonHashMap(response, log);
		} catch(Exception e) {
			log.error("Error during accessing API",e);
		}
		if(result!= null && result instanceof Map) {
			log.debug("API result found");
			return (Map<String,Object>) result;
		}
		
		return JsonUtil.getMapWithError();
	}
	
	/**
	 * Resolves the current username to the stored user record and returns its external id for use
	 * as the userKey parameter.
	 */
	private String getUserExternalId() {
		//Get UserExtID
		String username = securityHelper.getUsername();
		// With no logged-in user there is no lookup and the method returns null.
		if(username !=null) {
			User user = userManager.loadUserByUsername(username);
			return user.getExternalId();
		}
		return null;
	}
	
	/**
	 * Holds null if the session has no "jiraRestUrl" set, in which case the request URL begins
	 * with "null".
	 */
	private String getBaseUri() {
		return (String) session.getAttribute("jiraRestUrl");
	}
}
