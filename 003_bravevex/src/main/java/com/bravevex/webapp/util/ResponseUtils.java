/*
 * Static helpers that fill a response map: one adds saved filters, named filters serialized to a
 * JSON string, a flag for permission to create public named filters, and table column display
 * settings; another wraps text in a small styled HTML page; the last records an exception as error
 * entries in the map.
 */
package com.bravevex.webapp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.TableColumnDisplay;
import com.bravevex.utils.EntityUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class ResponseUtils {
	
	/**
	 * The private constructor blocks instantiation, so the class is used only through its static
	 * methods.
	 */
	private ResponseUtils() {
	}
	
	public static void addFiltersAndTableColumnSettings(Long projectId, Map<String, Object> result, List<String> tableNames, List<Filter> filters, 
			Map<String, Map<String, List>> namedFilters, List<TableColumnDisplay> tcds, SecurityHelper security) throws Exception {

		// Passes null custom fields and column removals, and a false basic-workflow flag.
		addFiltersAndTableColumnSettings(projectId, result, tableNames, filters, namedFilters, tcds, null, null, security, false);
	}

	public static void addFiltersAndTableColumnSettings(Long projectId, Map<String, Object> result, List<String> tableNames, 
			List<Filter> filters, Map<String, Map<String, List>> namedFilters, List<TableColumnDisplay> tcds, 
			Map<String, List<Map<String, Object>>> customFieldsMap, Map<String, List<String>> removeColumnsMap, 
			SecurityHelper security, boolean isBasicWorkflow) throws Exception {
		
		// A null result map turns the whole call into a no-op, so security is never consulted.
		if(result != null) {
			if(filters != null){
				result.put("filterList", EntityUtils.getDomainHashMap((Collection)filters));
			}
			
			if(namedFilters != null) {
				ObjectMapper mapper = new ObjectMapper();
				result.put("namedFilterMap", mapper.writeValueAsString(namedFilters));	
			}
			
			// This key is always added, unlike the others, so security must be non-null whenever
			// result is.
			result.put("createPublicFiltersPermission", security.hasPermission(projectId, Permission.CREATE_PUBLIC_NAMED_FILTERS));
			
			if(tableNames != null) {
				result.put("tableColumnDisplayConf", DT.getTablesColumnDisplayConfJSON(tableNames, tcds, customFieldsMap, removeColumnsMap, isBasicWorkflow));
			}
		}
	}
	
	public static String wrapWithFontSize(String string) {
		String bodyRule = "<html><head><style> body { font-family:Roboto-Regular; font-size: 7px; color:#535353; } </style></head>";
		// Null or empty input is returned unchanged, so no empty styled body is produced.
		if (string != null && !string.isEmpty()) {
			string = bodyRule + "<body><div>" + string + "</div></body></html>";
		}
		return string;
	}
	
	public static void handleException(Exception e, Map<String, Object> result, Log log) {
		result.put("hasErrors", true);

		// Only RMsisException messages reach the map; any other exception gets a generic message,
		// while its full message and stack trace still go to the log.
		if (e instanceof RMsisException) {
			log.error(e.getMessage(), e);
			result.put("error", e.getMessage());
		} else {
			log.error(e.getMessage(), e);
			result.put("error", "An error has occurred");
		}
	}
}
