/*
 * Turns the typed JSON representation sent by a JIRA plugin into plain Java maps, lists and
 * values, and turns a reply map into either its "response" value or a JiraSyncException.
 * parseJsonResponse walks the structure recursively, unwrapping nodes tagged with a "type" and
 * copying all other maps and lists element by element. getJsonHashMap reads the JSON text first
 * and feeds it to parseJsonResponse; handleResponse inspects "hasErrors" and "status-code" in a
 * map built this way.
 */
package com.bravevex.jira.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraUtil {

	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Unlike JsonUtil's version, this one returns null for a JSON null and, on a parse error, a
	 * map with "hasErrors" true and an "error" string, the keys handleResponse checks.
	 */
	public static Object getJsonHashMap(String json, Log log) {

		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			HashMap data = mapper.readValue(json, HashMap.class);
			if (data != null) {
				return parseJsonResponse(data);
			}
			return null;
		} catch (Exception e) {
			log.error("Unable to interpret JIRA response : " + e.getMessage() + "\n " + json, e);
			result.put("hasErrors", true);
			result.put("error", "Unable to interpret jira response");
		}
		return result;
	}

	/**
	 * Example:
	 * {"type":"hashMapRepresentation","map":[{"key":"a","value":{"type":"xs:string","$":"x"}}]}
	 * becomes a map with "a" mapped to "x". A null input returns null.
	 */
	public static Object parseJsonResponse(Object json) {
		
		Object result = null;
		if (json != null) {
			if (json instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) json;
				Object type = map.get("type");
				String typeString = null;
				
				if (type != null)
					typeString = map.get("type").toString();

				// Only these four tags are unwrapped; a map with any other "type", or none, is
				// copied as an ordinary map.
				if (typeString != null && (typeString.equals("listRepresentation") || typeString
						.equals("hashMapRepresentation") || typeString.equals("xs:string") || typeString.equals("xs:long"))) {
					if (typeString.equals("listRepresentation")) {
						if (map.get("list") != null) {
							return parseJsonResponse(map.get("list"));
						}
						return new ArrayList();
					} else if (typeString.equals("hashMapRepresentation")) {
						result = new HashMap();
						
						// Each list entry must be a map with a string "key" and a "value"; the
						// value is parsed recursively before it is stored.
						List list = (List) map.get("map");
						if (list != null) {
							for (Object aList : list) {
								Map<String, Object> keyValue = (Map<String, Object>) aList;
								((Map<String,Object>) result).put((String) keyValue.get("key"), parseJsonResponse(keyValue
										.get("value")));
							}
						}
					} else if (typeString.equals("xs:string")) {
						return map.get("$");
					} else if (typeString.equals("xs:long")) {
						// The "$" value is converted by DataUtils.getLong, since JSON numbers or
						// strings may arrive there.
						return DataUtils.getLong(map.get("$"));
					}
				} else {
					// Copies every entry, including a "type" entry with an unknown tag, with each
					// value parsed recursively.
					result = new HashMap();
					for (Map.Entry<String, Object> pairs : map.entrySet()) {
						((Map<String,Object>)result).put(pairs.getKey(), parseJsonResponse(pairs.getValue()));
					}
				}
			} else if (json instanceof List) {
				// Builds a new list in the same order, each element parsed recursively.
				result = new ArrayList();
				List jsonList = (List) json;

				for (Object aJsonList : jsonList) {
					((List) result).add(parseJsonResponse(aJsonList));
				}
			} else {
				// Strings, numbers, booleans and other scalars are returned as they are.
				return json;
			}
		}
		return result;
	}
	
	/**
	 * Throws when "hasErrors" is true, using the "error" text or a generic message, or when
	 * "status-code" is 404; otherwise returns the "response" entry, and null for a null map.
	 */
	public static Object handleResponse(Map<String, Object> result) throws JiraSyncException {
		if(result != null) {

			boolean hasErrors = DataUtils.getBoolean(result.get("hasErrors"));
			// The error flag is checked before the status code, so a 404 reply that also has
			// errors reports the error text.
			Integer statusCode = DataUtils.getInteger(result.get("status-code"));
			
			if(hasErrors) {
				String error = DataUtils.getString(result.get("error"));
				if(error != null) {
					JiraSyncException ex = new JiraSyncException(error);
					throw ex;
				} else {
					JiraSyncException ex = new JiraSyncException("An error has occurred.");
					throw ex;
				}
			} 
			else if(statusCode != null && statusCode.equals(404)) {
				
				JiraSyncException ex = new JiraSyncException("JIRA-RMsis API not found [Status Code : 404].");
				throw ex;
			}
			return result.get("response");
		}
		
		return null;
	}
	
}
