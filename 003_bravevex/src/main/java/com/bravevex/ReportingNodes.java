/*
 * Static lookup tables describe report columns for five domains: REQUIREMENT, RELEASE, TESTCASE,
 * ARTIFACT and TESTRUN. Each column code gets an integer value type and a CSV header label.
 * Domain-specific maps also give each column code's filter parameter name and map object property
 * names to column codes. Callers get a domain's filter or property map from getFilterMap or
 * getColumnsMap by exact domain string. getSpecialSortList derives its result from COLUMN_TYPE on
 * every call, so editing that table changes its output. Every table is a shared, modifiable static
 * instance, so a change made through one reference is seen by all callers.
 */
package com.bravevex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportingNodes {
	/**
	 * Nine requirement column codes, each of which is also a key in COLUMN_TYPE; being a list, it
	 * keeps insertion order.
	 */
	public static final List<String> R_NULL_PARENT_COLUMNS = new ArrayList<String>() {{
		add("R_CATEGORY");
		add("R_EFFORT");
		add("R_ACTUAL_EFFORT");
		add("R_TECHNICAL_RISK");
		add("R_RELEASE_ID");
		add("R_PRIORITY");
		add("R_CRITICALITY");
		add("R_FEASIBILITY");
		add("R_STATUS");
	}};
	
	/**
	 * Value-type codes 0 to 12, all distinct; they appear only as values in COLUMN_TYPE, and
	 * getSpecialSortList compares against them numerically.
	 */
	public static final int STRING = 0;
	public static final int NUMBER = 1;
	public static final int DATE = 2;
	public static final int LIST_ID = 3;
	public static final int MULTI_LIST_ID = 4;
	public static final int R_KEY = 5;
	public static final int TC_KEY = 6;
	public static final int R_KEYS = 7;
	public static final int RL_STATUS = 8;
	public static final int S_LIST_ID = 9;
	public static final int TC_KEYS = 10;
	public static final int CUSTOM_FIELD = 11;
    public static final int RTE_TEXT = 12;
    
    /**
     * The key prefix follows the domain maps below: R_ codes come from the REQUIREMENT map, RL_
     * from RELEASE, TC_ from TESTCASE, A_ from ARTIFACT and TR_ from TESTRUN. Some codes produced
     * by the column maps, such as R_VERSION or TC_IS_LOCKED, have no entry here, so get returns
     * null for them, and unboxing that null to int throws.
     */
    public static final Map<String, Integer> COLUMN_TYPE = new HashMap<String, Integer>() {{
        put("R_KEY", R_KEY);
        put("R_TYPE", STRING);
        put("R_SUMMARY", STRING);
        // Requirement, test case and test run descriptions use RTE_TEXT, but RL_DESCRIPTION below
        // uses plain STRING.
        put("R_DESCRIPTION", RTE_TEXT);
        put("R_CATEGORY", MULTI_LIST_ID);
        put("R_BASELINE", MULTI_LIST_ID);
        put("R_DEPENDS_ON", R_KEYS);
        put("R_DEPENDENTS", R_KEYS);
        put("R_EFFORT", STRING);
        put("R_ACTUAL_EFFORT", STRING);
        put("R_PRIORITY", LIST_ID);
        put("R_CRITICALITY", LIST_ID);
        put("R_FEASIBILITY", LIST_ID);
        put("R_STATUS", LIST_ID);
        put("R_TECHNICAL_RISK", LIST_ID);
        put("R_RELEASE_ID", S_LIST_ID);
        // Custom-field codes have a type here but no entry in CSV_NAMES, so a header lookup for
        // them returns null.
        put("R_CUSTOM_FIELD", CUSTOM_FIELD);
        
        put("RL_NAME", STRING);
        put("RL_DESCRIPTION", STRING);
        put("RL_PLANNED_EFFORT", STRING);
        put("RL_ACTUAL_EFFORT", STRING);
        put("RL_PLANNED_DATE", DATE);
        put("RL_ACTUAL_DATE", DATE);
        put("RL_STATUS", RL_STATUS);

        // TC_KEY has its own type code, while A_KEY further down is typed as a plain STRING.
        put("TC_KEY", TC_KEY);
        put("TC_NAME", STRING);
        put("TC_DESCRIPTION", RTE_TEXT);
        put("TC_EXTERNAL_ID", STRING);
        put("TC_CATEGORY", MULTI_LIST_ID);
        put("TC_CUSTOM_FIELD", CUSTOM_FIELD);
        put("TC_DEPENDS_ON", TC_KEYS);
        put("TC_DEPENDENT_OF", TC_KEYS);

        put("A_KEY", STRING);
        put("A_SUMMARY", STRING);
        put("A_TYPE", LIST_ID);
        put("A_PRIORITY", LIST_ID);
        put("A_STATUS", LIST_ID);
        put("A_DUE_DATE", DATE);
        put("A_ASSIGNEE", S_LIST_ID);
        put("A_REPORTER", S_LIST_ID);
        put("A_RELEASE", MULTI_LIST_ID);

        put("TR_NAME", STRING);
        put("TR_DESCRIPTION", RTE_TEXT);
        put("TR_BV_DETAILS", STRING);
        put("TR_ENVIRONMENT", STRING);
        put("TR_START_DATE", DATE);
        put("TR_END_DATE", DATE);
        put("TR_ASSOCIATED_RELEASE", S_LIST_ID);
        // These two TR_ codes are produced by TC_COLUMN_MAP from testCaseStatusId and comments,
        // not by TR_COLUMN_MAP.
        put("TR_TC_STATUS", LIST_ID);
        put("TR_TC_COMMENT", STRING);
    }};
    
    /**
     * Header labels cover every COLUMN_TYPE key except R_CUSTOM_FIELD and TC_CUSTOM_FIELD.
     */
    public static final Map<String, String> CSV_NAMES = new HashMap<String, String>() {{
        
        put("R_KEY", "Requirement ID");
        put("R_TYPE", "Requirement Type");
        put("R_SUMMARY", "Requirement Summary");
        put("R_DESCRIPTION", "Requirement Description");
        put("R_CATEGORY", "Requirement Categories");
        put("R_BASELINE", "Requirement Baselines");
        put("R_DEPENDS_ON", "Requirement Depends On");
        put("R_DEPENDENTS", "Requirement Dependents");
        put("R_EFFORT", "Requirement Effort");
        put("R_ACTUAL_EFFORT", "Requirement Actual Effort");
        put("R_PRIORITY", "Requirement Priority");
        put("R_CRITICALITY", "Requirement Criticality");
        put("R_FEASIBILITY", "Requirement Feasibility");
        put("R_STATUS", "Requirement Status");
        put("R_TECHNICAL_RISK", "Requirement Technical Risk");
        put("R_RELEASE_ID", "Requirement Release");
        
        put("RL_NAME", "Release Name");
        put("RL_DESCRIPTION", "Release Description");
        put("RL_PLANNED_EFFORT", "Release Planned Effort");
        put("RL_ACTUAL_EFFORT", "Release Actual Effort");
        put("RL_PLANNED_DATE", "Release Planned Date");
        put("RL_ACTUAL_DATE", "Release Actual Date");
        put("RL_STATUS", "Release Status");

        put("TC_KEY", "Test Case ID");
        put("TC_NAME", "Test Case Name");
        put("TC_DESCRIPTION", "Test Case Description");
        put("TC_EXTERNAL_ID", "Test Case External ID");
        put("TC_CATEGORY", "Test Case Categories");
        put("TC_DEPENDS_ON", "Test Case Depends On");
        put("TC_DEPENDENT_OF", "Test Case Dependents");

        put("A_KEY", "Artifact ID");
        put("A_SUMMARY", "Artifact Summary");
        put("A_TYPE", "Artifact Type");
        put("A_PRIORITY", "Artifact Priority");
        put("A_STATUS", "Artifact Status");
        put("A_DUE_DATE", "Artifact Due Date");
        put("A_ASSIGNEE", "Artifact Assignee");
        put("A_REPORTER", "Artifact Reporter");
        put("A_RELEASE", "Artifact Releases");

        put("TR_NAME", "Test Run Name");
        put("TR_DESCRIPTION", "Test Run Description");
        put("TR_BV_DETAILS", "Test Run Build/Version Details");
        put("TR_ENVIRONMENT", "Test Run Environment");
        put("TR_START_DATE", "Test Run Start Date");
        put("TR_END_DATE", "Test Run End Date");
        put("TR_ASSOCIATED_RELEASE", "Test Run Associated Release");
        put("TR_TC_STATUS", "Test Case Status");
        put("TR_TC_COMMENT", "Test Case Comments");
    }};
	
	/**
	 * getRequirementTypeList pairs these names with the values below, so id 0 is Container and id
	 * 1 is Requirement.
	 */
	public static final String R_CONTAINER_NAME = "Container";
	public static final String R_REQUIREMENT_NAME = "Requirement";

	public static final Long R_CONTAINER_VALUE = 0L;
	public static final Long R_REQUIREMENT_VALUE = 1L;
	
	/**
	 * RL_NAME and R_RELEASE_ID both map to releaseIds, so a filter on either column sets the same
	 * parameter. R_TYPE maps to its own code.
	 */
	private static final Map<String, String> R_FILTER_MAP = new HashMap<String, String>() {{
        put("R_KEY", "baselineId");
        put("R_CATEGORY", "categoryIds");
        put("R_PRIORITY", "priorityIds");
        put("R_CRITICALITY", "criticalityIds");
        put("R_FEASIBILITY", "feasibilityIds");
        put("R_STATUS", "statusIds");
        put("RL_NAME", "releaseIds");
        put("R_RELEASE_ID", "releaseIds");
        put("R_TECHNICAL_RISK", "technicalRiskIds");
        put("R_CUSTOM_FIELD", "customFieldFilter");
        
        put("R_TYPE", "R_TYPE");
    }};
    
    private static final Map<String, String> RL_FILTER_MAP = new HashMap<String, String>() {{
        put("RL_NAME", "ids");
        put("RL_STATUS", "statusIds");
    }};

    private static final Map<String, String> TC_FILTER_MAP = new HashMap<String, String>() {{
        // TR_TC_STATUS is filtered here in the test case map rather than in TR_FILTER_MAP.
        put("TC_KEY", "view");
        put("TC_CATEGORY", "testCaseCategoryIds");
        put("TC_CUSTOM_FIELD", "customFieldFilter");
        put("TR_TC_STATUS", "testCaseStatusIds");
    }};

    private static final Map<String, String> A_FILTER_MAP = new HashMap<String, String>() {{
        // A_KEY filters through fixReleaseId, not through an artifact key parameter.
        put("A_KEY", "fixReleaseId");
        put("A_TYPE", "artifactTypeIds");
        put("A_PRIORITY", "artifactPriorityIds");
        put("A_STATUS", "artifactStatusIds");
        put("A_ASSIGNEE", "assigneeIds");
        put("A_REPORTER", "reporterIds");
    }};

    private static final Map<String, String> TR_FILTER_MAP = new HashMap<String, String>() {{
        put("TR_NAME", "ids");
    }};
    
    /**
     * The match is exact and case-sensitive: "TESTCASE" returns TC_FILTER_MAP, but "testcase" or
     * any other string returns null. A null domain throws NullPointerException because equals is
     * called on it. The caller receives the shared private map itself, not a copy.
     */
    public static Map<String,String> getFilterMap(String domain) {
    	if(domain.equals("REQUIREMENT")) {
    		return R_FILTER_MAP;
    	} else if(domain.equals("RELEASE")) {
    		return RL_FILTER_MAP;
    	} else if(domain.equals("TESTCASE")) {
    		return TC_FILTER_MAP;
    	} else if(domain.equals("ARTIFACT")) {
    		return A_FILTER_MAP;
    	} else if(domain.equals("TESTRUN")) {
    		return TR_FILTER_MAP;
    	}
    	
    	return null;
    }
    
    /**
     * Maps object property names to column codes. The "id" property maps to the bare prefix R.
     * R_UNIQUE_ID, R_VERSION, R_FULL_KEY and R_IS_PARENT have no type or CSV label.
     */
    private static final Map<String, String> R_COLUMN_MAP = new HashMap<String, String>() {{
        put("id", "R");
        put("uniqueId", "R_UNIQUE_ID");
        put("requirementKey", "R_KEY");
        put("version", "R_VERSION");
        put("fullRequirementKey", "R_FULL_KEY");
        put("text", "R_SUMMARY");
        put("description", "R_DESCRIPTION");
        put("categories", "R_CATEGORY");
        put("dependsOn", "R_DEPENDS_ON");
        put("dependents", "R_DEPENDENTS");
        put("estimatedEffort", "R_EFFORT");
        put("actualEffort", "R_ACTUAL_EFFORT");
        put("priorityId", "R_PRIORITY");
        put("criticalityId", "R_CRITICALITY");
        put("feasibilityId", "R_FEASIBILITY");
        put("requirementStatusId", "R_STATUS");
        put("projectReleaseId", "R_RELEASE_ID");
        put("baselines", "R_BASELINE");
        put("isParent", "R_IS_PARENT");
        put("technicalRiskId", "R_TECHNICAL_RISK");
        put("customFieldMap", "R_CUSTOM_FIELD");
    }};
    
    private static final Map<String, String> RL_COLUMN_MAP = new HashMap<String, String>() {{
        put("id", "RL");
        put("name", "RL_NAME");
        put("description", "RL_DESCRIPTION");
        put("plannedEffort", "RL_PLANNED_EFFORT");
        put("actualEffort", "RL_ACTUAL_EFFORT");
        put("plannedDate", "RL_PLANNED_DATE");
        put("actualDate", "RL_ACTUAL_DATE");
        put("releaseStatus", "RL_STATUS");
        put("externalId", "RL_EXTERNAL_ID");
    }};

    /**
     * Both htmlKey and key are mapped: htmlKey yields TC_KEY, and key yields a separate
     * TC_DUMB_KEY code.
     */
    private static final Map<String, String> TC_COLUMN_MAP = new HashMap<String, String>() {{
        put("id", "TC");
        put("htmlKey", "TC_KEY");
        put("fullKey", "TC_FULL_KEY");
        put("summary", "TC_NAME");
        put("description", "TC_DESCRIPTION");
        put("externalId", "TC_EXTERNAL_ID");
        put("categories", "TC_CATEGORY");
        put("version", "TC_VERSION");
        put("uniqueId", "TC_UNIQUE_ID");
        put("isLocked", "TC_IS_LOCKED");
        put("linkedId", "TC_LINKED_ID");
        put("isCommited", "TC_IS_COMMITED");
        put("isLatest", "TC_IS_LATEST");
        put("sortNumber", "TC_SORT_NUMBER");
        put("key", "TC_DUMB_KEY");
        put("dependsOn", "TC_DEPENDS_ON");
        put("dependentOf", "TC_DEPENDENT_OF");
        put("testCaseStatusId", "TR_TC_STATUS");
        put("comments", "TR_TC_COMMENT");
        put("customFieldMap", "TC_CUSTOM_FIELD");
    }};

    private static final Map<String, String> A_COLUMN_MAP = new HashMap<String, String>() {{
        put("id", "A");
        put("artifactKey", "A_KEY");
        put("summary", "A_SUMMARY");
        put("artifactTypeId", "A_TYPE");
        put("artifactPriorityId", "A_PRIORITY");
        put("artifactStatusId", "A_STATUS");
        put("dueDate", "A_DUE_DATE");
        put("assigneeId", "A_ASSIGNEE");
        put("reporterId", "A_REPORTER");
        put("releases", "A_RELEASE");
    }};

    private static final Map<String, String> TR_COLUMN_MAP = new HashMap<String, String>() {{
        put("id", "TR");
        put("name", "TR_NAME");
        put("description", "TR_DESCRIPTION");
        put("isEditable", "TR_IS_EDITABLE");
        put("versionAndBuild", "TR_BV_DETAILS");
        put("environment", "TR_ENVIRONMENT");
        put("startDate", "TR_START_DATE");
        put("endDate", "TR_END_DATE");
        // projectReleaseId maps to R_RELEASE_ID in the requirement map but to
        // TR_ASSOCIATED_RELEASE here, so the domain must be known before a property can be
        // translated.
        put("projectReleaseId", "TR_ASSOCIATED_RELEASE");
    }};

    /**
     * Dispatches the same way as getFilterMap: it returns the shared map for an exact domain
     * match, returns null for an unknown domain, and throws on a null domain.
     */
    public static Map<String,String> getColumnsMap(String domain) {
    	if(domain.equals("REQUIREMENT")) {
    		return R_COLUMN_MAP;
    	} else if(domain.equals("RELEASE")) {
    		return RL_COLUMN_MAP;
    	} else if(domain.equals("TESTCASE")) {
    		return TC_COLUMN_MAP;
    	} else if(domain.equals("ARTIFACT")) {
    		return A_COLUMN_MAP;
    	} else if(domain.equals("TESTRUN")) {
    		return TR_COLUMN_MAP;
    	}
    	
    	return null;
    }
    
    /**
     * Builds a new list on each call from the COLUMN_TYPE keys typed S_LIST_ID. With the current
     * table these are R_RELEASE_ID, A_ASSIGNEE, A_REPORTER and TR_ASSOCIATED_RELEASE, in HashMap
     * iteration order, not declaration order.
     */
    public static List<String> getSpecialSortList() {
    	List<String> list = new ArrayList<>();
    	
    	for(Map.Entry<String, Integer> entry : COLUMN_TYPE.entrySet()) {
    		// The Integer value is unboxed before comparison, so this compares numbers rather than
    		// object identity.
    		if(entry.getValue() ==  S_LIST_ID) {
    			list.add(entry.getKey());
    		}
    	}
    	
    	return list;
    }
    
    /**
     * Returns a new list of two raw maps on each call: id 0 with the name Container, then id 1
     * with the name Requirement. The name literals repeat R_CONTAINER_NAME and R_REQUIREMENT_NAME
     * instead of referring to them.
     */
    public static List<Map> getRequirementTypeList() {
    	List<Map> list = new ArrayList<>();
    	
    	Map<String, Object> m = new HashMap<>();
    	m.put("id", R_CONTAINER_VALUE);
    	m.put("name", "Container");
    	list.add(m);
    	
    	Map<String, Object> n = new HashMap<>();
    	n.put("id", R_REQUIREMENT_VALUE);
    	n.put("name", "Requirement");
    	list.add(n);
    	
    	return list;
    }
}
