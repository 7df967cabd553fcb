/*
 * Turns request parameters into the filter map for a requirement query, using Util for the
 * conversions. baselineId becomes a Long, baselineTypes a list of Integers and each name in
 * ID_LISTS a list of Longs, stored under that same name. The raw search text and a custom-field
 * filter are added as well. getValues flattens repeated and comma-separated values into one list
 * before conversion.
 */
package com.bravevex.rmsis.util;

import com.bravevex.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Builds the planned requirement table's filter from the request, as the table's list request sends it. */
public class RequestFilterUtil {
	/**
	 * Each name here is both the request parameter read and the key the converted list is stored
	 * under.
	 */
	private static final String[] ID_LISTS = {"categoryIds", "priorityIds", "criticalityIds", "feasibilityIds", "statusIds", "releaseIds",
		"assigneeIds", "technicalRiskIds", "externalSourceIds", "internalSourceIds", "ownerIds"};

	public static Map getRequirementIdsFilter(HttpServletRequest request) {
		Map filter = new HashMap();
		filter.put("baselineId", Util.getLong(request, "baselineId", null));
		filter.put("baselineTypes", Util.getListOfIntegers(getValues(request, "baselineTypes")));
		for(String name : ID_LISTS) {
			filter.put(name, Util.getListOfLongs(getValues(request, name)));
		}
		filter.put("search", request.getParameter("search"));
		filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
		return filter;
	}

	private static List<String> getValues(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		// An absent parameter gives null rather than an empty list.
		if(values == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for(String value : values) {
			// Each value is trimmed and then split on commas with any spaces around them, so ids="
			// 1, 2" plus ids="3" gives [1, 2, 3]; an empty value gives one empty string.
			list.addAll(Arrays.asList(value.trim().split("\\s*,\\s*")));
		}
		return list;
	}
}
