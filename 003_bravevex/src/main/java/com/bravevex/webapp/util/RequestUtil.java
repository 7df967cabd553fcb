/*
 * Static helpers for the servlet layer: building absolute application URLs from the request's
 * scheme, host, port and context path, reading and writing cookies, turning change groups into
 * map-based activity records, and assembling filter and sorting maps from request data or lists.
 * getAppURL(request, Boolean) is the base for the other URL builders, the attachment URL, the
 * redirect and the system code, so a change there reaches all of them. getReadableActivityStream
 * flattens the grouped result of getReadableActivityStreamMap. No state is shared beyond the
 * logger.
 */
package com.bravevex.webapp.util;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.OperationType;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.utils.DataUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The private constructor means the class is used only through its static methods.
 */
public final class RequestUtil {

	private static final Log log = LogFactory.getLog(RequestUtil.class);
	
    private RequestUtil() {}
    
    /**
     * Set a cookie on the response
     * @param response the servlet response
     * @param name the name of the cookie
     * @param value the value to set 
     * @param path the path on which to set the cookie
     */
    @Deprecated
    public static void setCookie(HttpServletResponse response, String name, String value, String path) {
    	// The guard skips building the message string when debug logging is off.
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuilder("Setting cookie '").append(name).append("' on path '").append(path).append("'").toString());
    	}
        Cookie cookie = new Cookie(name, value);
        cookie.setSecure(false);
        cookie.setPath(path);
        // 3600 * 24 * 30 gives a max age of 2,592,000 seconds.
        cookie.setMaxAge(3600 * 24 * 30);   // 30 days
        response.addCookie(cookie);
    }

    /**
     * Get a cookie based on a name
     * @param request current servlet request
     * @param name the name of the cookie to find
     * @return the cookie (if found), null if not found
     */
    @Deprecated
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        Cookie returnCookie = null;

        if (cookies == null) {
            return null;
        }

        for (Cookie thisCookie : cookies) {
            // A match needs the exact name and a non-empty value, so a same-named cookie with an
            // empty value is skipped and a later one may be returned; the first match wins.
            if (thisCookie.getName().equals(name) &&!"".equals(thisCookie.getValue())) {
                returnCookie = thisCookie;
                break;
            }
        }

        return returnCookie;
    }
    
    /**
     * Convenience method for deleting a cookie by name
     * @param response the current web response
     * @param cookie the cookie to delete
     * @param path the path on which the cookie was set
     */
    @Deprecated
    public static void deleteCookie(HttpServletResponse response, Cookie cookie, String path) {
        if (cookie != null) {
            // Delete the cookie by setting its maximum age to zero
            cookie.setMaxAge(0);
            // Browsers identify a cookie by name and path, so the path must equal the one used
            // when setting it, or the zero-age cookie will not replace the original.
            cookie.setPath(path);
            response.addCookie(cookie);
        }
    }
    
    public static String getAppURL(HttpServletRequest request, Boolean lastSlash) {
    	if(request == null) {
    		return "";
    	}
    	
    	StringBuilder url = new StringBuilder();
    	
        int port = request.getServerPort();
        if (port < 0) {
            port = 80; // unknown port, assume the http default
        }

        String scheme = request.getScheme();
        
        url.append(scheme);
        url.append("://");
        url.append(request.getServerName());

        if((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(port);
        }

        url.append(request.getContextPath());
        
        if(lastSlash) {        
        	return url + "/";
        }
        
        return url.toString();
    }
    
    /**
     * Get the base URL of the application
     * @param request the current servlet request
     * @return the base URL of the application, ending with a slash
     */
    public static String getAppURL(HttpServletRequest request) {
        return getAppURL(request, true);
    }
    
    /**
     * Method to get the base appURL from request and concatenate it with given url string.
     * @param request
     * @param url
     * @return
     */
    
    public static String getAppURL(HttpServletRequest request, String url) {
    	
    	// The base always ends with '/', and url is appended directly after it; a null url throws
    	// at indexOf.
    	String baseUrl = getAppURL(request, true);
    	
    	// strip any existing jsessionid, or it will get rewritten when redirecting to it
        int jsIndex = url.indexOf(";jsessionid");
        int index = url.indexOf('?');
        if (jsIndex != -1) {
            // Removes everything from ";jsessionid" up to the query string, so
            // "a.html;jsessionid=X?p=1" becomes "a.html?p=1". The '?' index is looked up again
            // because the string has shifted.
            url = url.substring(0, jsIndex) + (index == -1 ? "" : url.substring(index));
            index = url.indexOf('?');
        }

        // if there is no query string, the session id goes at the end
        if (index == -1) {
            index = url.length();
        }
        
        // This applies only when the isCloud request attribute reads as true through
        // DataUtils.getBoolean. The id the client requested goes before any query string, giving
        // for example "a.html;jsessionid=S?p=1".
        if(DataUtils.getBoolean(request.getAttribute("isCloud")))  {
	        // in cloud mode the session id is appended to every url
	        url = url.substring(0, index) + ";jsessionid=" + request.getRequestedSessionId() + url.substring(index);
        }
        
        return baseUrl + url;
    }

    public static void sendToRequirementsPage(String projectIdParam, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	// projectIdParam is appended verbatim after "requirements.html", so the caller supplies
    	// any leading '?'.
    	response.sendRedirect(getAppURL(request)+"requirements.html"+projectIdParam);
    }

	/**
	 * Produces one map per change group, holding its items, and puts it under the group's entity
	 * id; getReadableActivityStream reads each key's values back as a list. A user id missing from
	 * users leaves username and email unset.
	 */
	public static MultiValueMap<Long, Map<String, Object>> getReadableActivityStreamMap(List<ChangeGroup> cgs, Map<Long, User> users, Map<Long, String> etHash, String sizeUnit, TimeTracking timeTracking) throws RMsisException {
		
		MultiValueMap<Long, Map<String, Object>> map = new MultiValueMap<Long, Map<String, Object>>();
		
		String effortUnit = null;
		if(timeTracking != null) {
			// For example, an effort unit of "hours" yields " man hours", which is appended to
			// converted effort values.
			effortUnit = new StringBuilder(" man ").append(timeTracking.getRMsisEffortUnit()).toString();
		}
		for(ChangeGroup cg : cgs) {
			User user = users.get(cg.getUserId());
			Map<String, Object> cgMap = new HashMap<String, Object>();
			cgMap.put("id", cg.getId());
			cgMap.put("entityId", cg.getEntityId());
			if(user != null) {
				cgMap.put("username", user.getUsername());
				cgMap.put("email", user.getEmail());
			}
			cgMap.put("createdAt", cg.getCreatedAt());
			List<ChangeItem> cis = cg.getChangeItems();
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for(ChangeItem ci : cis) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", ci.getId());
				item.put("entityType", etHash.get(ci.getEntityTypeId()));
				item.put("fieldName", FieldName.get(ci.getFieldName()));
				item.put("operation", OperationType.get(ci.getOperation()));
				item.put("oldValue", ci.getOldValue());
				String oldString = ci.getOldString();
				String newString = ci.getNewString();
				// Values are converted only when timeTracking is given; otherwise old and new
				// strings pass through raw.
				if(ci.getFieldName() != null && timeTracking != null) {
					// Effort strings are parsed with DataUtils.getDouble, scaled by
					// timeTracking.getEffortValue, and then suffixed with the effort unit.
					if(ci.getFieldName().equals("REQ_EFFORT") || ci.getFieldName().equals("REQ_ACTUAL_EFFORT")) {
						if(oldString != null) {
							oldString = new StringBuilder().append(timeTracking.getEffortValue(DataUtils.getDouble(oldString))).append(effortUnit).toString();
						}
						if(newString != null) {
							newString = new StringBuilder().append(timeTracking.getEffortValue(DataUtils.getDouble(newString))).append(effortUnit).toString();
						}
					}
					if(ci.getFieldName().equals("REQ_SIZE")) {
						if(oldString != null) {
							// The size unit is appended with no separator.
							oldString = new StringBuilder().append(oldString).append(sizeUnit).toString();
						}
						if(newString != null) {
							newString = new StringBuilder().append(newString).append(sizeUnit).toString();
						}
					}
				}
				item.put("oldString", oldString);
				item.put("newString", newString);
				item.put("oldDBId", ci.getOldDBId());
				item.put("oldVersion", ci.getOldVersion());
				item.put("newValue", ci.getNewValue());
				item.put("newDBId", ci.getNewDBId());
				item.put("newVersion", ci.getNewVersion());
				items.add(item);
			}
			cgMap.put("items", items);
			map.put(cg.getEntityId(), cgMap);
		}
		return map;
	}
	
	public static List<Map<String, Object>> getReadableActivityStream(List<ChangeGroup> cgs, Map<Long, User> users, Map<Long, String> etHash, String sizeUnit, TimeTracking timeTracking) throws RMsisException {
		MultiValueMap<Long, Map<String, Object>> activityMap = getReadableActivityStreamMap(cgs, users, etHash, sizeUnit, timeTracking);
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
		// The output order follows the iteration order of getMap's entries, and within one entity
		// id the order of its list.
		Map<Long, List<Map<String, Object>>> map = activityMap.getMap();
		
		for(Map.Entry<Long, List<Map<String, Object>>> pairs : map.entrySet()) {
			list.addAll(pairs.getValue());
		}
		
		return list;
	}
	
	public static String getLocalAttachmentUrl(HttpServletRequest request, String entityType, Long entityId, Long projectId, Long id) {
		// The attachmentId value is left empty here and id is added after getAppURL runs, so any
		// inserted jsessionid sits before the query string and id ends up as the final parameter
		// value.
		String bUrl =  "apis/getAttachment.json?entityType=";
		bUrl += entityType;
		bUrl += "&entityId=";
		bUrl += entityId;
		bUrl += "&projectId=";
		bUrl += projectId;
		bUrl += "&attachmentId=";

		return getAppURL(request, bUrl)+id;

	}
	
	public static void addSortingOptions(HttpServletRequest request, Map<String, Object> filter) {
		String sortOn = request.getParameter("sortOn");
		String sortOrder = request.getParameter("sortOrder");
		
		// Both parameters must be present; if either is missing, filter is left untouched. The
		// values are trimmed.
		if(sortOn != null && sortOrder != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("sortOn", sortOn.trim());
			map.put("sortOrder", sortOrder.trim());
			filter.put("sorting", map);
		}
	}

	//addColumnFilter is used in parsing request to find relevant filters.
	@Deprecated
	public static Map<String, Object> addColumnFilter(HttpServletRequest request) {
		Map<String, Object> columnFilter = new HashMap<String, Object>();
		Enumeration<String> params = request.getParameterNames();

		while(params.hasMoreElements()){
			String param = params.nextElement();
			// Names starting with latestDepend are stored under their own name. Names containing
			// dependsOnFilter or dependentsFilter go under fixed keys, so several matching names
			// overwrite one another and the last one enumerated wins.
			if(param.startsWith("latestDepend")) {
				columnFilter.put(param, Arrays.asList(request.getParameterValues(param)));
			}
			if(param.contains("dependsOnFilter")) {
				columnFilter.put("latestDependsOn", Arrays.asList(request.getParameterValues(param)));
			}

			if(param.contains("dependentsFilter")) {
				columnFilter.put("latestDependents", Arrays.asList(request.getParameterValues(param)));
			}

		}
		return columnFilter;
	}

	public static Map<String, Object> addColumnFilter(List<String> dependsOnFilter, List<String> dependentsFilter) {
		Map<String, Object> columnFilter = new HashMap<String, Object>();

		// Null or empty lists are left out rather than stored.
		if(dependsOnFilter != null && !dependsOnFilter.isEmpty()) {
			columnFilter.put("latestDependsOn", dependsOnFilter);
		}

		if(dependentsFilter != null && !dependentsFilter.isEmpty()) {
			columnFilter.put("latestDependents", dependentsFilter);
		}

		return columnFilter;
		
	}

	public static Map<String, Object> addColumnFilterTraceability(List<String> dependsOnFilter, List<String> dependentsFilter){
		Map<String, Object> columnFilter = new HashMap<String, Object>();
		if(dependsOnFilter != null && !dependsOnFilter.isEmpty()) {
			// This removes one "DependsOn" entry from the caller's own list. The emptiness check
			// runs before the removal, so a list holding only that entry is stored empty.
			dependsOnFilter.remove("DependsOn");
			columnFilter.put("dependsOnFilter", dependsOnFilter);
		}
		if(dependentsFilter != null && !dependentsFilter.isEmpty()){
			dependentsFilter.remove("Dependents");
			columnFilter.put("dependentsFilter", dependentsFilter);
		}
		return columnFilter;
	}

	
	public static void saveColumnFilter(Map<String, Object> filterMap, Map<String, Object> columnFilter) {
		// A null or empty columnFilter is a no-op; otherwise its entries overwrite same-named keys
		// in filterMap.
		if(columnFilter == null || columnFilter.isEmpty())
			return;

		for(Map.Entry<String, Object> cf : columnFilter.entrySet()) {
			filterMap.put(cf.getKey(), cf.getValue());
		}
		return;
	}

	public static String getSystemCode(HttpServletRequest request) {
		// Derives the code from the slash-terminated base URL passed to DataUtils.md5, so it
		// changes with the scheme, host, port or context path.
		return DataUtils.md5(getAppURL(request));
	}
	
	public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
	    Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
	    // Each pair becomes a key mapped to a list that keeps the order of first appearance and of
	    // the values. For example, "a=1&a=2&b" gives a=[1,2] and b=[null]. A pair without '=', or
	    // starting with it, keeps its raw undecoded text as the key with a null value, and "c="
	    // also gives null. A null query throws.
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        // URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters.
	        String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
	        if (!query_pairs.containsKey(key)) {
	            query_pairs.put(key, new LinkedList<String>());
	        }
	        final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
	        query_pairs.get(key).add(value);
	    }
	    return query_pairs;
	}
}
