/*
 * Fetches the sub-project list for a project key from a REST endpoint whose base URL is taken from
 * the HTTP session attribute "jiraRestUrl". The reply is parsed by JsonUtil into nested maps; a
 * thrown exception or a non-map result yields JsonUtil's generic error map instead.
 */
package com.bravevex.jira.sync.custom;

import com.bravevex.jira.sync.custom.helper.ConfigUtil;
import com.bravevex.jira.sync.custom.helper.JsonUtil;
import com.bravevex.rmsis.util.RestClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SubProjectInterface {

	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	private HttpSession session;

	/**
	 * Returns the parsed reply map as it stands, so callers must check its "error" entry
	 * themselves.
	 */
	public Map<String, Object> getList(String projectKey) {

		log.debug("Accessing sub project list api ...");
		log.debug("Getting sub project list url");
		String baseUri = (String) session.getAttribute("jiraRestUrl");
		String url = ConfigUtil.getSubProjectListUrl();

		Set<NameValuePair> params = new HashSet<NameValuePair>();

		params.add(new NameValuePair("projectKey", projectKey));
		log.debug("Requesting rest api");
		Object result = null;
		try {
			// Any exception from the request or parsing is logged and leaves result null.
			String response = RestClient.getResponse(baseUri + url, "GET", params);
			result = JsonUtil.getJsonHashMap(response, log);
		} catch (Exception e) {
			log.error("Error during accessing API",e);
		}
		if (result != null && result instanceof Map) {
			log.debug("API result found");
			return (Map<String, Object>) result;
		}
		// The fallback map carries "error" with "exists" true and the generic error message.
		return JsonUtil.getMapWithError();
	}

}
