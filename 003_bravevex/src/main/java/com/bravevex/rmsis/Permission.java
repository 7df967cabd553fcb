/*
 * Defines permission operation names as string constants whose values equal their names, plus a
 * table of which permission needs which other. requiredPermissionMap is filled once by the static
 * initializer when the class loads, mapping a dependent permission to the single permission it
 * requires. Every required value is a VIEW_ permission and none of those is itself a key, so
 * dependencies are one level deep. getDependentPermissionsMap inverts the table into a new map on
 * each call, and permissions with no entry require nothing.
 */
package com.bravevex.rmsis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Operation (permission) names; a project permission may require another one. */
public class Permission {
	/**
	 * Constants are listed alphabetically; a new one depends on nothing until it is also put into
	 * requiredPermissionMap.
	 */
	public static final String COMMIT_TEST_RUN = "COMMIT_TEST_RUN";
	public static final String CREATE_BASELINE = "CREATE_BASELINE";
	/**
	 * Creating planned or unplanned requirements has no entry in the table below, unlike editing
	 * or deleting them.
	 */
	public static final String CREATE_PLANNED_REQUIREMENT = "CREATE_PLANNED_REQUIREMENT";
	/**
	 * CREATE_PROJECT, CREATE_USER, MANAGE_ROLES and the other project, user and baseline
	 * operations have no entry in requiredPermissionMap.
	 */
	public static final String CREATE_PROJECT = "CREATE_PROJECT";
	public static final String CREATE_PUBLIC_NAMED_FILTERS = "CREATE_PUBLIC_NAMED_FILTERS";
	public static final String CREATE_REPORTING = "CREATE_REPORTING";
	public static final String CREATE_REQUIREMENT_SOURCE = "CREATE_REQUIREMENT_SOURCE";
	public static final String CREATE_TEST_CASE = "CREATE_TEST_CASE";
	public static final String CREATE_TEST_RUN = "CREATE_TEST_RUN";
	public static final String CREATE_UNPLANNED_REQUIREMENT = "CREATE_UNPLANNED_REQUIREMENT";
	public static final String CREATE_USER = "CREATE_USER";
	/**
	 * SELF and OTHERS variants are separate permissions, and each is mapped to the view permission
	 * of its own variant.
	 */
	public static final String DELETE_OTHERS_PLANNED_REQUIREMENT = "DELETE_OTHERS_PLANNED_REQUIREMENT";
	public static final String DELETE_OTHERS_UNPLANNED_REQUIREMENT = "DELETE_OTHERS_UNPLANNED_REQUIREMENT";
	public static final String DELETE_PROJECT = "DELETE_PROJECT";
	public static final String DELETE_REPORTING = "DELETE_REPORTING";
	public static final String DELETE_REQUIREMENT_SOURCE = "DELETE_REQUIREMENT_SOURCE";
	public static final String DELETE_SELF_PLANNED_REQUIREMENT = "DELETE_SELF_PLANNED_REQUIREMENT";
	public static final String DELETE_SELF_UNPLANNED_REQUIREMENT = "DELETE_SELF_UNPLANNED_REQUIREMENT";
	public static final String DELETE_TEST_CASE = "DELETE_TEST_CASE";
	public static final String DELETE_USER = "DELETE_USER";
	public static final String EDIT_ALLOCATED_PLANNED_REQUIREMENT = "EDIT_ALLOCATED_PLANNED_REQUIREMENT";
	public static final String EDIT_OTHERS_PLANNED_REQUIREMENT = "EDIT_OTHERS_PLANNED_REQUIREMENT";
	public static final String EDIT_OTHERS_UNPLANNED_REQUIREMENT = "EDIT_OTHERS_UNPLANNED_REQUIREMENT";
	public static final String EDIT_PROJECT = "EDIT_PROJECT";
	public static final String EDIT_REPORTING = "EDIT_REPORTING";
	public static final String EDIT_REQUIREMENT_SOURCE = "EDIT_REQUIREMENT_SOURCE";
	public static final String EDIT_SELF_PLANNED_REQUIREMENT = "EDIT_SELF_PLANNED_REQUIREMENT";
	public static final String EDIT_SELF_UNPLANNED_REQUIREMENT = "EDIT_SELF_UNPLANNED_REQUIREMENT";
	public static final String EDIT_TEST_CASE = "EDIT_TEST_CASE";
	public static final String EDIT_TEST_RUN = "EDIT_TEST_RUN";
	public static final String EDIT_USER = "EDIT_USER";
	public static final String LINK_ISSUE_WITH_TEST_RUN = "LINK_ISSUE_WITH_TEST_RUN";
	public static final String MANAGE_ALL_REPORTING = "MANAGE_ALL_REPORTING";
	public static final String MANAGE_AND_APPROVE_PLANNED_REQUIREMENT = "MANAGE_AND_APPROVE_PLANNED_REQUIREMENT";
	public static final String MANAGE_BASELINES = "MANAGE_BASELINES";
	public static final String MANAGE_GLOBAL_CUSTOM_FIELDS = "MANAGE_GLOBAL_CUSTOM_FIELDS";
	public static final String MANAGE_PROJECTS = "MANAGE_PROJECTS";
	public static final String MANAGE_PROJECT_CONFIGURATION = "MANAGE_PROJECT_CONFIGURATION";
	public static final String MANAGE_PROJECT_CUSTOM_FIELDS = "MANAGE_PROJECT_CUSTOM_FIELDS";
	public static final String MANAGE_PROJECT_USERS = "MANAGE_PROJECT_USERS";
	public static final String MANAGE_RELEASE = "MANAGE_RELEASE";
	public static final String MANAGE_ROLES = "MANAGE_ROLES";
	public static final String MANAGE_SELF_REPORTING = "MANAGE_SELF_REPORTING";
	public static final String MANAGE_TRACEABILITY = "MANAGE_TRACEABILITY";
	public static final String MANAGE_USERS = "MANAGE_USERS";
	public static final String MAP_SOURCE_WITH_REQUIREMENT = "MAP_SOURCE_WITH_REQUIREMENT";
	public static final String MARK_FOR_BASELINE = "MARK_FOR_BASELINE";
	public static final String UNCOMMIT_REQUIREMENT = "UNCOMMIT_REQUIREMENT";
	/**
	 * UNCOMMIT_REQUIREMENT, UNCOMMIT_TESTCASE, UNCOMMIT_TESTRUN, MARK_FOR_BASELINE and UNMARK are
	 * not keys in requiredPermissionMap.
	 */
	public static final String UNCOMMIT_TESTCASE = "UNCOMMIT_TESTCASE";
	public static final String UNCOMMIT_TESTRUN = "UNCOMMIT_TESTRUN";
	public static final String UNMARK = "UNMARK";
	public static final String UPDATE_STATUS_TEST_RUN = "UPDATE_STATUS_TEST_RUN";
	public static final String VIEW_EFFORT_TIMELINE_REPORT = "VIEW_EFFORT_TIMELINE_REPORT";
	public static final String VIEW_OTHERS_PLANNED_REQUIREMENT = "VIEW_OTHERS_PLANNED_REQUIREMENT";
	public static final String VIEW_OTHERS_UNPLANNED_REQUIREMENT = "VIEW_OTHERS_UNPLANNED_REQUIREMENT";
	public static final String VIEW_PROJECT = "VIEW_PROJECT";
	public static final String VIEW_RELEASE = "VIEW_RELEASE";
	public static final String VIEW_REPORTING = "VIEW_REPORTING";
	public static final String VIEW_REQUIREMENT_SOURCE = "VIEW_REQUIREMENT_SOURCE";
	public static final String VIEW_SELF_PLANNED_REQUIREMENT = "VIEW_SELF_PLANNED_REQUIREMENT";
	public static final String VIEW_SELF_UNPLANNED_REQUIREMENT = "VIEW_SELF_UNPLANNED_REQUIREMENT";
	public static final String VIEW_TEST_CASE = "VIEW_TEST_CASE";
	public static final String VIEW_TEST_RUN = "VIEW_TEST_RUN";
	public static final String VIEW_TRACEABILITY = "VIEW_TRACEABILITY";
	public static final String VIEW_USER = "VIEW_USER";

	/**
	 * Filled only in the static block below; a key holds at most one requirement, and a lookup
	 * that returns null means the permission requires nothing.
	 */
	public static final Map<String, String> requiredPermissionMap = new HashMap<String, String>();

	static {
		// Requirement edit and delete permissions: each SELF or OTHERS variant, planned or
		// unplanned, needs the view of the same variant, e.g. DELETE_OTHERS_PLANNED_REQUIREMENT
		// needs VIEW_OTHERS_PLANNED_REQUIREMENT.
		requiredPermissionMap.put(EDIT_SELF_PLANNED_REQUIREMENT, VIEW_SELF_PLANNED_REQUIREMENT);
		requiredPermissionMap.put(EDIT_OTHERS_PLANNED_REQUIREMENT, VIEW_OTHERS_PLANNED_REQUIREMENT);
		requiredPermissionMap.put(DELETE_SELF_PLANNED_REQUIREMENT, VIEW_SELF_PLANNED_REQUIREMENT);
		requiredPermissionMap.put(DELETE_OTHERS_PLANNED_REQUIREMENT, VIEW_OTHERS_PLANNED_REQUIREMENT);
		requiredPermissionMap.put(EDIT_SELF_UNPLANNED_REQUIREMENT, VIEW_SELF_UNPLANNED_REQUIREMENT);
		requiredPermissionMap.put(EDIT_OTHERS_UNPLANNED_REQUIREMENT, VIEW_OTHERS_UNPLANNED_REQUIREMENT);
		requiredPermissionMap.put(DELETE_SELF_UNPLANNED_REQUIREMENT, VIEW_SELF_UNPLANNED_REQUIREMENT);
		requiredPermissionMap.put(DELETE_OTHERS_UNPLANNED_REQUIREMENT, VIEW_OTHERS_UNPLANNED_REQUIREMENT);
		// Traceability and release management each need their own view permission.
		requiredPermissionMap.put(MANAGE_TRACEABILITY, VIEW_TRACEABILITY);
		requiredPermissionMap.put(MANAGE_RELEASE, VIEW_RELEASE);
		// Test case and test run operations listed here need the matching view.
		requiredPermissionMap.put(CREATE_TEST_CASE, VIEW_TEST_CASE);
		requiredPermissionMap.put(EDIT_TEST_CASE, VIEW_TEST_CASE);
		requiredPermissionMap.put(DELETE_TEST_CASE, VIEW_TEST_CASE);
		requiredPermissionMap.put(CREATE_TEST_RUN, VIEW_TEST_RUN);
		requiredPermissionMap.put(EDIT_TEST_RUN, VIEW_TEST_RUN);
		requiredPermissionMap.put(COMMIT_TEST_RUN, VIEW_TEST_RUN);
		requiredPermissionMap.put(UPDATE_STATUS_TEST_RUN, VIEW_TEST_RUN);
		requiredPermissionMap.put(LINK_ISSUE_WITH_TEST_RUN, VIEW_TEST_RUN);
		// Source operations, mapping a source to a requirement included, need
		// VIEW_REQUIREMENT_SOURCE.
		requiredPermissionMap.put(CREATE_REQUIREMENT_SOURCE, VIEW_REQUIREMENT_SOURCE);
		requiredPermissionMap.put(EDIT_REQUIREMENT_SOURCE, VIEW_REQUIREMENT_SOURCE);
		requiredPermissionMap.put(DELETE_REQUIREMENT_SOURCE, VIEW_REQUIREMENT_SOURCE);
		requiredPermissionMap.put(MAP_SOURCE_WITH_REQUIREMENT, VIEW_REQUIREMENT_SOURCE);
		// Both reporting management levels need VIEW_REPORTING; CREATE_REPORTING, EDIT_REPORTING
		// and DELETE_REPORTING have no entry.
		requiredPermissionMap.put(MANAGE_SELF_REPORTING, VIEW_REPORTING);
		requiredPermissionMap.put(MANAGE_ALL_REPORTING, VIEW_REPORTING);
	}

	/** required permission -> the permissions that require it */
	public static Map<String, List<String>> getDependentPermissionsMap() {
		// A new map is built on each call, so changing it leaves requiredPermissionMap untouched.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for(Map.Entry<String, String> e : requiredPermissionMap.entrySet()) {
			// A list is created the first time a required permission is seen, then each dependent
			// is appended; e.g. VIEW_TEST_RUN collects CREATE_TEST_RUN, EDIT_TEST_RUN,
			// COMMIT_TEST_RUN, UPDATE_STATUS_TEST_RUN and LINK_ISSUE_WITH_TEST_RUN. The order
			// inside each list follows HashMap iteration and is not fixed.
			if(!map.containsKey(e.getValue())) {
				map.put(e.getValue(), new ArrayList<String>());
			}
			map.get(e.getValue()).add(e.getKey());
		}
		return map;
	}
}
