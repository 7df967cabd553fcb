/*
 * Parses a JSON reply into a HashMap with Jackson, then flattens its typed wrappers through
 * JiraUtil.parseJsonResponse. Whenever parsing fails or yields nothing, it returns a map whose
 * "error" entry holds "exists" true and a message, the shape the interface classes check.
 */
package com.bravevex.jira.sync.custom.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravevex.jira.util.JiraUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class JsonUtil {

	public static final String GENERIC_ERROR = "An error has occurred, this can happen when you have non-compatible JIRA special plugins";
	
	/**
	 * A JSON literal null makes data null and gives the generic error map; a syntax error gives
	 * the specific parse message and logs the raw reply.
	 */
	public static Object getJsonHashMap(String json, Log log) {
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			HashMap data =
			mapper.readValue(json, HashMap.class);
			if(data != null) {
				return JiraUtil.parseJsonResponse(data);
			}
			// Reached only when Jackson reads the input as null.
			return getMapWithError();
		} catch (Exception e) {
			log.error("Unable to interpret JIRA response : " + e.getMessage() + "\n " + json, e);
			return getMapWithError("Unable to interpret JIRA response");
		}
	}
	
	public static Map<String, Object> getMapWithError() {
		return getMapWithError(null);
	}
	
	/**
	 * Wraps the error details under the single key "error", the key callers inspect.
	 */
	private static Map<String, Object> getMapWithError(String reason) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("error", errorMap(reason));
		return map;
	}
	
	/**
	 * A null reason falls back to GENERIC_ERROR, so "message" is never null.
	 */
	private static Map<String, Object> errorMap(String reason) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("exists", true);
		if (reason == null) {
			map.put("message", GENERIC_ERROR);
		} else {
			map.put("message", reason);
		}
		return map;
	}
}
