/*
 * Builds one row map per project, keyed by project name, each holding id, existing, status, name
 * and key. constructMapViaName makes the default row for a bare name, and getProjectListToNameMap
 * starts from that default and overwrites it with the stored project's values.
 */
package com.bravevex.rmsis.util;

import com.bravevex.rmsis.model.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rows of the sub-project list: the fields that configSubProject receives back (id, existing, status, name, key). */
public class SubProjectUtil {

	public static Map<String, Map<String, Object>> getProjectListToNameMap(List<Project> projects) {
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
		for(Project project : projects) {
			// Two projects with the same name leave only the later row in the map.
			Map<String, Object> row = constructMapViaName(project.getName());
			row.put("id", project.getId());
			row.put("existing", true);
			// Boolean.TRUE.equals turns a null flag into false.
			row.put("status", Boolean.TRUE.equals(project.getIsEnabled()));
			row.put("key", project.getProjectKey());
			map.put(project.getName(), row);
		}
		return map;
	}

	public static Map<String, Object> constructMapViaName(String name) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", null);
		row.put("existing", false);
		row.put("status", false);
		row.put("name", name);
		// The default key keeps only the letters A to Z of the uppercased name, so "Web App 2"
		// gives "WEBAPP".
		row.put("key", name.toUpperCase().replaceAll("[^A-Z]", ""));
		return row;
	}
}
