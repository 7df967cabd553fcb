/*
 * Sends a new value for one text field of an issue to a REST endpoint and reports whether the
 * server applied it. The server's base URL is read from the HTTP session attribute "jiraRestUrl"
 * and joined with a fixed path from ConfigUtil. The reply is turned into nested maps by JsonUtil,
 * and the method returns true only when the error entry says no error exists and "isUpdated" is
 * true.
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

public class FieldInterface {

	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	private HttpSession session;
	
	/**
	 * Returns false on a failed request, an unreadable reply, a reported error or a missing
	 * "isUpdated" flag, so callers cannot tell these cases apart from the return value alone.
	 */
	public boolean updateSingleTextField(String issueKey, String fieldName, String fieldValue) {
		
		log.debug("Accessing Single Text Field Update API ...");
		log.debug("Updating auto complete url for field");
		String baseUri = (String) session.getAttribute("jiraRestUrl");
		String url = ConfigUtil.getFieldUpdateUrl(fieldName);
		
		Set<NameValuePair> params = new HashSet<NameValuePair>();
		
		params.add(new NameValuePair("issueKey", issueKey));
		params.add(new NameValuePair("fieldName", fieldName));
		params.add(new NameValuePair("fieldValue", fieldValue));
		log.debug("Requesting rest api");
		Object result = null;
		try {
			// A thrown exception leaves result null, which skips straight to the false return
			// below.
			String response = RestClient.getResponse(baseUri + url, "POST", params);
			result = JsonUtil.getJsonHashMap(response, log);
		} catch(Exception e) {
			log.error("Error during accessing API",e);
		}
		if(result!= null && result instanceof Map) {
			log.debug("API result found");
			Map<String,Object> map = (Map<String,Object>) result;
			Map<String,Object> error = (Map<String,Object>) map.get("error");
			// JsonUtil's own error maps always set "exists" to true, so a reply that could not be
			// parsed lands in the logging branch.
			Boolean hasError = (Boolean)error.get("exists");
			if(hasError) {
				log.error(error.get("message"));
			} else {
				Boolean updated = (Boolean)map.get("isUpdated");
				if(updated != null) {
					return updated.booleanValue();
				}
			}
		}
		
		return false;
	}
}
