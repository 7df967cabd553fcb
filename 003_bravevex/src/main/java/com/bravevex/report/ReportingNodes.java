/*
 * Holds the static lookup tables for report building: a numeric type code and a header label for
 * each column name, and, per domain, a table from column names to filter parameter names and a
 * table from camelCase source keys to column names. The domain string passed to getFilterMap or
 * getColumnsMap picks one table of each kind, and several domain strings share a table. A typical
 * chain runs source key to column name, then column name to type code, label or filter parameter.
 * Every table is built once in a static initializer. Each is a plain HashMap or ArrayList that all
 * callers share, so a put or add by any caller is seen by every other.
 */
package com.bravevex.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportingNodes {
	
	/**
	 * Nine requirement column names, each of which also has an entry in COLUMN_TYPE. Double-brace
	 * initialisation makes an anonymous ArrayList subclass, and its static context means it holds
	 * no outer instance. Being a list, it keeps the order the names were added in.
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
	 * Type codes are plain ints from 0 to 13 and serve as the values of COLUMN_TYPE. A new code
	 * must stay distinct, because getSpecialSortList picks columns by comparing these values. The
	 * constants R_KEY and TC_KEY share their spelling with the column names "R_KEY" and "TC_KEY",
	 * but here they are the numbers 5 and 6.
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
	public static final int ATTACHMENT = 13;
		
	/**
	 * Maps each column name to one of the type codes above, grouped by column prefix. A name with
	 * no entry, such as R_VERSION or TC_FULL_KEY from the column maps below, makes get return
	 * null. Unboxing that null into an int throws NullPointerException.
	 */
	public static final Map<String, Integer> COLUMN_TYPE = new HashMap<String, Integer>() {{
		put("R_KEY" , R_KEY); //R
		put("R_TYPE" , STRING);
		put("R_SUMMARY" , RTE_TEXT);		
		put("R_EXTERNAL_ID" , STRING);		
		put("R_DESCRIPTION" , RTE_TEXT);
		put("R_CATEGORY" , MULTI_LIST_ID);
		put("R_BASELINE" , MULTI_LIST_ID);
		put("R_DEPENDS_ON" , R_KEYS);
		put("R_DEPENDENTS" , R_KEYS);
		put("R_EFFORT" , STRING);
		put("R_ACTUAL_EFFORT" , STRING);
		put("R_PRIORITY" , LIST_ID);
		put("R_CRITICALITY" , LIST_ID);
		put("R_FEASIBILITY" , LIST_ID);
		put("R_STATUS" , LIST_ID);
		put("R_TECHNICAL_RISK"  , LIST_ID);
		// R_RELEASE_ID is one of exactly four S_LIST_ID columns, with A_ASSIGNEE, A_REPORTER and
		// TR_ASSOCIATED_RELEASE. Those four are what getSpecialSortList returns, so changing a
		// type here to or from S_LIST_ID changes that list.
		put("R_RELEASE_ID"  , S_LIST_ID);	
		put("R_CUSTOM_FIELD"  , CUSTOM_FIELD);	
		put("R_ASSIGNEE" , LIST_ID);		
		put("R_REPORTER" , LIST_ID);		
		put("R_WATCHER" , MULTI_LIST_ID);
		put("R_INTERNAL_SOURCE" , MULTI_LIST_ID);		
		put("R_EXTERNAL_SOURCE" , MULTI_LIST_ID);
		put("R_VOTE" , NUMBER);		
		put("R_SIZE" , NUMBER);		
		put("R_INDENTATION_LEVEL" , NUMBER);		
		put("R_CREATED_AT", DATE);
		put("R_UPDATED_AT", DATE);
		put("R_ATTACHMENT", ATTACHMENT);
		
		// The UP_ block repeats the R_ types for a subset of columns. It has no type, external id,
		// baseline, actual effort, release, assignee or indentation level entries, and UP_KEY uses
		// code R_KEY (5) just as R_KEY does.
		put("UP_KEY" , R_KEY); //UP
		put("UP_SUMMARY" , RTE_TEXT);		
		put("UP_DESCRIPTION" , RTE_TEXT);
		put("UP_CATEGORY" , MULTI_LIST_ID);
		put("UP_DEPENDS_ON" , R_KEYS);		
		put("UP_DEPENDENTS" , R_KEYS);
		put("UP_EFFORT" , STRING);		
		put("UP_PRIORITY" , LIST_ID);
		put("UP_CRITICALITY" , LIST_ID);
		put("UP_FEASIBILITY" , LIST_ID);
		put("UP_STATUS" , LIST_ID);
		put("UP_TECHNICAL_RISK"  , LIST_ID);
		put("UP_CUSTOM_FIELD"  , CUSTOM_FIELD);
		put("UP_REPORTER" , LIST_ID);
		put("UP_WATCHER" , MULTI_LIST_ID);
		put("UP_INTERNAL_SOURCE" , MULTI_LIST_ID);		
		put("UP_EXTERNAL_SOURCE" , MULTI_LIST_ID);
		put("UP_VOTE" , NUMBER);
		put("UP_SIZE" , NUMBER);
		put("UP_CREATED_AT", DATE);
		put("UP_UPDATED_AT", DATE);
		put("UP_ATTACHMENT", ATTACHMENT);
		
		put("RL_NAME", STRING);
		put("RL_DESCRIPTION", STRING);
		put("RL_PLANNED_EFFORT", STRING);
		put("RL_ACTUAL_EFFORT", STRING);
		put("RL_PLANNED_DATE", DATE);
		put("RL_ACTUAL_DATE", DATE);
		// RL_STATUS gets its own code 8 rather than LIST_ID (3), the code used by the other status
		// columns.
		put("RL_STATUS", RL_STATUS);
		
		put("TC_KEY", TC_KEY);
		put("TC_NAME", STRING);
		put("TC_DESCRIPTION", RTE_TEXT);
		put("TC_EXTERNAL_ID", STRING);
		put("TC_CATEGORY", MULTI_LIST_ID);
		put("TC_INTERNAL_SOURCE", MULTI_LIST_ID);
		put("TC_CUSTOM_FIELD", CUSTOM_FIELD);
		put("TC_DEPENDS_ON", TC_KEYS);
		put("TC_DEPENDENT_OF", TC_KEYS);
		put("TC_ATTACHMENT", ATTACHMENT);
		
		put("A_KEY" , STRING);
		put("A_SUMMARY" , STRING);
		put("A_TYPE" , LIST_ID);
		put("A_PRIORITY" , LIST_ID);
		put("A_STATUS" , LIST_ID);
		put("A_DUE_DATE" , DATE);
		put("A_ASSIGNEE" , S_LIST_ID);
		put("A_REPORTER" , S_LIST_ID);		
		put("A_RELEASE" , MULTI_LIST_ID);
		
		put("TR_NAME", STRING);
		put("TR_DESCRIPTION", RTE_TEXT);
		put("TR_BV_DETAILS", STRING);
		put("TR_ENVIRONMENT", STRING);
		put("TR_START_DATE", DATE);
		put("TR_END_DATE", DATE);
		put("TR_ASSOCIATED_RELEASE", S_LIST_ID);
		put("TR_TC_STATUS", LIST_ID);
		put("TR_TC_COMMENT", STRING);
		put("TR_ATTACHMENT", ATTACHMENT);
		
		put("TS_ACTION", STRING);
		put("TS_EXPECTED_RESULT", STRING);
		put("TS_ACTUAL_RESULT", STRING);
		put("TS_STATUS", LIST_ID);
		put("TS_ATTACHMENT", ATTACHMENT);
		
		put("BL_NAME", STRING);
		put("BL_DESCRIPTION", STRING);
		
		// These four names are the columns that TC_EXEC_COLUMN_MAP and TS_EXEC_COLUMN_MAP produce,
		// apart from the bare "TC_EXEC" id column.
		put("TC_EXEC_STATUS", LIST_ID);
		put("TC_EXEC_ASSIGNEE", STRING);
		
		put("TS_EXEC_ACTUAL_RESULT", STRING);
		put("TS_EXEC_STATUS", LIST_ID);
	}};
	
	/**
	 * Header labels by column name. Some typed columns have no label, including R_EXTERNAL_ID, the
	 * CUSTOM_FIELD columns, BL_ columns and the _EXEC_ columns, so get returns null for them.
	 * Labels are not unique, so a label cannot be turned back into one column.
	 */
	public static final Map<String, String> CSV_NAMES = new HashMap<String, String>() {{
		put("R_KEY" , "Requirement ID"); //R
		put("R_TYPE" , "Requirement Type");
		put("R_SUMMARY" , "Requirement Summary");		
		put("R_DESCRIPTION" , "Requirement Description");
		put("R_CATEGORY" , "Requirement Categories");
		put("R_BASELINE" , "Requirement Baselines");
		put("R_DEPENDS_ON" , "Requirement Depends On");
		put("R_DEPENDENTS" , "Requirement Dependents");
		put("R_EFFORT" , "Requirement Effort");	
		put("R_ACTUAL_EFFORT" , "Requirement Actual Effort");
		put("R_PRIORITY" , "Requirement Priority");
		put("R_CRITICALITY" , "Requirement Criticality");
		put("R_FEASIBILITY" , "Requirement Feasibility");
		put("R_STATUS" , "Requirement Status");
		put("R_TECHNICAL_RISK"  , "Requirement Technical Risk");
		put("R_RELEASE_ID"  , "Requirement Release");	
		put("R_ASSIGNEE" , "Requirement Assignee");		
		put("R_REPORTER" , "Requirement Reporter");		
		put("R_WATCHER" , "Requirement Watchers");
		put("R_INTERNAL_SOURCE" , "Requirement Internal Sources");		
		put("R_EXTERNAL_SOURCE" , "Requirement External Sources");
		put("R_VOTE" , "Requirement Votes");		
		put("R_SIZE" , "Requirement Size");		
		put("R_INDENTATION_LEVEL" , "Requirement Indentation Level");
		put("R_CREATED_AT", "Requirement Create On");
		put("R_UPDATED_AT", "Requirement Updated On");
		put("R_ATTACHMENT", "Requirement Attachments");
		
		// The UP_ labels reuse the requirement wording. A report holding both R_KEY and UP_KEY
		// therefore gets two "Requirement ID" headers.
		put("UP_KEY" , "Requirement ID"); //UP
		put("UP_SUMMARY" , "Requirement Summary");
		put("UP_DESCRIPTION", "Requirement Description");
		put("UP_CATEGORY", "Requirement Category");
		put("UP_DEPENDS_ON" , "Requirement Depends On");
		put("UP_DEPENDENTS" , "Requirement Dependents");
		put("UP_EFFORT", "Requirement Effort");
		put("UP_PRIORITY", "Requirement Priority");
		put("UP_CRITICALITY" , "Requirement Criticality");
		put("UP_FEASIBILITY" , "Requirement Feasibility");
		put("UP_STATUS" , "Requirement Status");
		put("UP_TECHNICAL_RISK", "Requirement Technical Risk");
		put("UP_REPORTER" , "Requirement Reporter");
		put("UP_WATCHER" , "Requirement Watchers");
		put("UP_INTERNAL_SOURCE" , "Requirement Internal Sources");		
		put("UP_EXTERNAL_SOURCE" , "Requirement External Sources");
		put("UP_VOTE" , "Requirement Votes");
		put("UP_SIZE" , "Requirement Size");
		put("UP_CREATED_AT", "Requirement Create On");
		put("UP_UPDATED_AT", "Requirement Updated On");
		put("UP_ATTACHMENT", "Requirement Attachments");
		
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
		put("TC_INTERNAL_SOURCE", "Test Case Internal Sources");
		put("TC_DEPENDS_ON", "Test Case Depends On");
		put("TC_DEPENDENT_OF", "Test Case Dependents");
		put("TC_ATTACHMENT", "Test Case Attachments");
		
		put("A_KEY" , "Artifact ID");
		put("A_SUMMARY" , "Artifact Summary");
		put("A_TYPE" , "Artifact Type");
		put("A_PRIORITY" , "Artifact Priority");
		put("A_STATUS" , "Artifact Status");
		put("A_DUE_DATE" , "Artifact Due Date");
		put("A_ASSIGNEE" , "Artifact Assignee");
		put("A_REPORTER" , "Artifact Reporter");		
		put("A_RELEASE" , "Artifact Releases");
		
		put("TR_NAME", "Test Run Name");
		put("TR_DESCRIPTION", "Test Run Description");
		put("TR_BV_DETAILS", "Test Run Build/Version Details");
		put("TR_ENVIRONMENT", "Test Run Environment");
		put("TR_START_DATE", "Test Run Start Date");
		put("TR_END_DATE", "Test Run End Date");
		put("TR_ASSOCIATED_RELEASE", "Test Run Associated Release");
		put("TR_ATTACHMENT", "Test Run Attachments");		
		// Although these two columns carry the TR_ prefix, their labels say "Test Case".
		// TC_COLUMN_MAP feeds them from testCaseStatusId and comments.
		put("TR_TC_STATUS", "Test Case Status");
		put("TR_TC_COMMENT", "Test Case Comments");		
		
		put("TS_ACTION", "Test Step Action");
		put("TS_EXPECTED_RESULT", "Test Step Expected Result");
		put("TS_ACTUAL_RESULT", "Test Step Actual Result");
		put("TS_STATUS", "Test Step Status");
		put("TS_ATTACHMENT", "Test Step Attachments");		
	}};
	
	/**
	 * The name and id pairs here are joined in getRequirementTypeList: "Container" goes with 0 and
	 * "Requirement" with 1.
	 */
	public static final String R_CONTAINER_NAME = "Container";
	public static final String R_REQUIREMENT_NAME = "Requirement";
	
	/**
	 * These are boxed Long values so they can go into Object-valued maps unchanged. Compare them
	 * with equals, not ==.
	 */
	public static final Long R_CONTAINER_VALUE = 0l;
	public static final Long R_REQUIREMENT_VALUE = 1l;
	
	/**
	 * Maps requirement column names to filter parameter names and is returned by getFilterMap for
	 * REQUIREMENT, RDP and RDT. R_IDS and R_CLEAN_IDS are filter-only keys with no COLUMN_TYPE
	 * entry. RL_NAME and R_RELEASE_ID both lead to "releaseIds", so going from parameter back to
	 * column is not one-to-one.
	 */
	private static final Map<String, String> R_FILTER_MAP = new HashMap<String, String>() {{
		put("R_KEY" , "baselineId"); 
		put("R_CATEGORY" , "categoryIds");
		put("R_PRIORITY" , "priorityIds");
		put("R_CRITICALITY" , "criticalityIds");
		put("R_FEASIBILITY" , "feasibilityIds");
		put("R_STATUS" , "statusIds");
		put("RL_NAME" , "releaseIds");
		put("R_RELEASE_ID" , "releaseIds");
		put("R_TECHNICAL_RISK"  , "technicalRiskIds");	
		put("R_CUSTOM_FIELD"  , "customFieldFilter");	
		put("R_TYPE" , "R_TYPE");
		put("R_IDS" , "inRequirementIds");
		put("R_REPORTER" , "ownerIds");
		put("R_ASSIGNEE" , "assigneeIds");
		put("R_WATCHER" , "watcherIds");
		put("R_INTERNAL_SOURCE" , "internalSourceIds");
		put("R_EXTERNAL_SOURCE" , "externalSourceIds");
		put("R_CLEAN_IDS", "xids");
	}};
	
	/**
	 * Uses the same parameter names as R_FILTER_MAP, so a filter on UP_PRIORITY and one on
	 * R_PRIORITY both end up as "priorityIds". It has no baseline, release, type, assignee or
	 * clean-ids keys.
	 */
	private static final Map<String, String> UP_FILTER_MAP = new HashMap<String, String>() {{
		put("UP_CATEGORY" , "categoryIds");
		put("UP_PRIORITY" , "priorityIds");
		put("UP_CRITICALITY" , "criticalityIds");
		put("UP_FEASIBILITY" , "feasibilityIds");
		put("UP_STATUS" , "statusIds");
		put("UP_TECHNICAL_RISK"  , "technicalRiskIds");	
		put("UP_CUSTOM_FIELD"  , "customFieldFilter");
		put("UP_IDS" , "inRequirementIds");
		put("UP_REPORTER" , "ownerIds");
		put("UP_WATCHER" , "watcherIds");
		put("UP_INTERNAL_SOURCE" , "internalSourceIds");
		put("UP_EXTERNAL_SOURCE" , "externalSourceIds");
	}};
	
	/**
	 * RL_NAME and RL_IDS both map to "ids", so either key filters on the same parameter.
	 */
	private static final Map<String, String> RL_FILTER_MAP = new HashMap<String, String>() {{
		put("RL_NAME", "ids");
		put("RL_STATUS", "statusIds");
		put("RL_IDS", "ids");
	}};
	
	/**
	 * This table is keyed partly by columns outside the TC_ prefix: TR_TC_STATUS maps to
	 * "testCaseStatusIds". TC_IDS maps to "in", the same parameter name that A_IDS uses below.
	 */
	private static final Map<String, String> TC_FILTER_MAP = new HashMap<String, String>() {{
		put("TC_KEY", "view");
		put("TC_CATEGORY", "testCaseCategoryIds");
		put("TC_INTERNAL_SOURCE", "internalSourceIds");
		put("TC_CUSTOM_FIELD", "customFieldFilter");
		put("TR_TC_STATUS", "testCaseStatusIds");
		put("TC_IDS", "in");
	}};
	
	private static final Map<String, String> A_FILTER_MAP = new HashMap<String, String>() {{
		put("A_KEY" , "fixReleaseId");
		put("A_TYPE" , "artifactTypeIds");
		put("A_PRIORITY" , "artifactPriorityIds");
		put("A_STATUS" , "artifactStatusIds");
		put("A_ASSIGNEE" , "assigneeIds");
		put("A_REPORTER" , "reporterIds");
		put("A_IDS" , "in");
	}};
	
	private static final Map<String, String> TR_FILTER_MAP = new HashMap<String, String>() {{
		put("TR_NAME", "ids");
		put("TR_IDS", "ids");
	}};
	
	/**
	 * Test steps are filtered through a TC_IDS key, which maps to "testCaseIds", and through a
	 * custom field filter on TS_CUSTOM_FIELD, a column that TS_COLUMN_MAP produces.
	 */
	private static final Map<String, String> TS_FILTER_MAP = new HashMap<String, String>() {{
		put("TS_CUSTOM_FIELD", "customFieldFilter");
		put("TC_IDS" , "testCaseIds");
	}};
	
	/**
	 * Execution rows filter by test case and test run id lists as well as status.
	 * TS_EXEC_FILTER_MAP adds test step ids to the same two lists.
	 */
	private static final Map<String, String> TC_EXEC_FILTER_MAP = new HashMap<String, String>() {{
		put("TC_IDS" , "testCaseIds");
		put("TR_IDS" , "testRunIds");
		put("TC_EXEC_STATUS", "testCaseStatusIds");
		put("TR_TC_ASSIGNEE", "testCaseAssigneeIds");
	}};
	
	private static final Map<String, String> TS_EXEC_FILTER_MAP = new HashMap<String, String>() {{
		put("TR_IDS" , "testRunIds");
		put("TC_IDS" , "testCaseIds");
		put("TS_IDS" , "testStepIds");
	}};
	
	private static final Map<String, String> BL_FILTER_MAP = new HashMap<String, String>() {{
		put("BL_IDS" , "ids");
	}};	
	
	/**
	 * Maps camelCase source keys to requirement column names. "id" maps to the bare prefix "R", as
	 * in most column maps. Worked chain for domain RDT: "priorityId" gives "R_PRIORITY", which has
	 * type LIST_ID (3), label "Requirement Priority" and filter parameter "priorityIds".
	 */
	private static final Map<String, String> R_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "R"); 
		put("uniqueId" , "R_UNIQUE_ID"); 
		put("requirementKey" , "R_KEY"); //R
		put("externalId" , "R_EXTERNAL_ID");
		put("version" , "R_VERSION");
		put("fullRequirementKey" , "R_FULL_KEY");
		put("text" , "R_SUMMARY");		
		put("description" , "R_DESCRIPTION");
		put("categories" , "R_CATEGORY");
		put("dependsOn" , "R_DEPENDS_ON");
		put("dependents" , "R_DEPENDENTS");
		put("estimatedEffort" , "R_EFFORT");	
		put("actualEffort" , "R_ACTUAL_EFFORT");
		put("priorityId" , "R_PRIORITY");
		put("criticalityId" , "R_CRITICALITY");
		put("feasibilityId" , "R_FEASIBILITY");
		put("requirementStatusId" , "R_STATUS");
		put("projectReleaseId" , "R_RELEASE_ID");
		put("baselines" , "R_BASELINE");
		put("isParent" , "R_IS_PARENT");
		put("technicalRiskId" , "R_TECHNICAL_RISK");
		put("assigneeId" , "R_ASSIGNEE");		
		put("ownerId" , "R_REPORTER");		
		put("watcherIds" , "R_WATCHER");
		put("internalSourceIds" , "R_INTERNAL_SOURCE");		
		put("externalSourceIds" , "R_EXTERNAL_SOURCE");
		put("customFieldMap" , "R_CUSTOM_FIELD");
		put("noOfVotes" , "R_VOTE");		
		put("size" , "R_SIZE");		
		put("level" , "R_INDENTATION_LEVEL");
		put("createdAt" , "R_CREATED_AT");
		put("updatedAt" , "R_UPDATED_AT");
		put("attachments" , "R_ATTACHMENT");
	}};
	
	/**
	 * Takes the same source keys as R_COLUMN_MAP but produces UP_ columns. So one source record
	 * read through this table fills the UP_ side of a report.
	 */
	private static final Map<String, String> UP_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "UP"); 
		put("uniqueId" , "UP_UNIQUE_ID"); 
		put("requirementKey" , "UP_KEY"); //UP
		put("version" , "UP_VERSION");
		put("fullRequirementKey" , "UP_FULL_KEY");
		put("text" , "UP_SUMMARY");
		put("description", "UP_DESCRIPTION");
		put("categories", "UP_CATEGORY");
		put("dependsOn" , "UP_DEPENDS_ON");		
		put("dependents" , "UP_DEPENDENTS");
		put("estimatedEffort", "UP_EFFORT");		
		put("priorityId", "UP_PRIORITY");
		put("criticalityId" , "UP_CRITICALITY");
		put("feasibilityId" , "UP_FEASIBILITY");
		put("requirementStatusId" , "UP_STATUS");
		put("technicalRiskId", "UP_TECHNICAL_RISK");
		put("ownerId" , "UP_REPORTER");
		put("watcherIds" , "UP_WATCHER");
		put("internalSourceIds" , "UP_INTERNAL_SOURCE");		
		put("externalSourceIds" , "UP_EXTERNAL_SOURCE");
		put("customFieldMap" , "UP_CUSTOM_FIELD");
		put("noOfVotes" , "UP_VOTE");
		put("size" , "UP_SIZE");
		put("createdAt", "UP_CREATED_AT");
		put("updatedAt", "UP_UPDATED_AT");		
		put("attachments", "UP_ATTACHMENT");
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
	 * Most keys produce TC_ columns, but testCaseStatusId and comments produce TR_TC_STATUS and
	 * TR_TC_COMMENT. "key" maps to TC_DUMB_KEY, while TC_KEY comes from htmlKey.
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
		put("internalSourceIds", "TC_INTERNAL_SOURCE");
		
		put("customFieldMap", "TC_CUSTOM_FIELD");
		put("attachments", "TC_ATTACHMENT");
		
	}};
	
	/**
	 * The "id" key produces the bare "TC_EXEC" column, and the other two keys produce the TC_EXEC_
	 * columns that COLUMN_TYPE types.
	 */
	private static final Map<String, String> TC_EXEC_COLUMN_MAP = new HashMap<String, String>() {{
		put("id", "TC_EXEC");
		put("testCaseStatusId", "TC_EXEC_STATUS");
		put("assigneeId", "TC_EXEC_ASSIGNEE");
	}};
	
	/**
	 * This is the only column map without an "id" key, so no bare prefix column is produced for
	 * TS_EXEC rows.
	 */
	private static final Map<String, String> TS_EXEC_COLUMN_MAP = new HashMap<String, String>() {{
		put("actualResults", "TS_EXEC_ACTUAL_RESULT");
		put("statusId", "TS_EXEC_STATUS");
	}};
	
	private static final Map<String, String> A_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "A"); 
		put("artifactKey", "A_KEY");
		put("summary" , "A_SUMMARY");
		put("artifactTypeId" , "A_TYPE");
		put("artifactPriorityId" , "A_PRIORITY");
		put("artifactStatusId" , "A_STATUS");
		put("dueDate" , "A_DUE_DATE");
		put("assigneeId" , "A_ASSIGNEE");
		put("reporterId" , "A_REPORTER");		
		put("releases" , "A_RELEASE");		
	}};
	
	private static final Map<String, String> TR_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "TR"); 
		put("name", "TR_NAME");
		put("description" , "TR_DESCRIPTION");
		put("isEditable" , "TR_IS_EDITABLE");
		put("versionAndBuild" , "TR_BV_DETAILS");
		put("environment" , "TR_ENVIRONMENT");
		put("startDate" , "TR_START_DATE");
		put("endDate" , "TR_END_DATE");
		put("projectReleaseId" , "TR_ASSOCIATED_RELEASE");
		put("attachments" , "TR_ATTACHMENT");
	}};
	
	private static final Map<String, String> TS_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "TS"); 
		put("action" , "TS_ACTION");
		put("expectedResults" , "TS_EXPECTED_RESULT");
		put("actualResult" , "TS_ACTUAL_RESULT");
		put("statusId" , "TS_STATUS");
		put("customFieldMap" , "TS_CUSTOM_FIELD");
		put("attachments" , "TS_ATTACHMENT");
	}};
	
	private static final Map<String, String> BL_COLUMN_MAP = new HashMap<String, String>() {{
		put("id" , "BL"); 
		put("name" , "BL_NAME");
		put("description" , "BL_DESCRIPTION");
	}};
	
	/**
	 * Matches the domain string case-sensitively, with the constant on the left of equals. A null
	 * domain therefore falls through every branch to null instead of throwing, and so does any
	 * unknown domain, so callers must check the result. The shared static map itself is returned,
	 * not a copy.
	 */
	public static Map<String, String> getFilterMap(String domain) {
		if("REQUIREMENT".equals(domain) || "RDP".equals(domain) || "RDT".equals(domain)) {
			return R_FILTER_MAP;
		} else if("RELEASE".equals(domain)) {
			return RL_FILTER_MAP;
		} else if("TESTCASE".equals(domain) || "TCDP".equals(domain) || "TCDT".equals(domain)) {
			return TC_FILTER_MAP;
		} else if("ARTIFACT".equals(domain)) {
			return A_FILTER_MAP;
		} else if("TESTRUN".equals(domain)) {
			return TR_FILTER_MAP;
		} else if("TESTSTEP".equals(domain)) {
			return TS_FILTER_MAP;
		} else if("BASELINE".equals(domain)) {
			return BL_FILTER_MAP;
		} else if("TC_EXEC".equals(domain)) {
			return TC_EXEC_FILTER_MAP;
		} else if("TS_EXEC".equals(domain)) {
			return TS_EXEC_FILTER_MAP;
		} else if("UP_REQUIREMENT".equals(domain) || "UP_REQ_DP".equals(domain) || "UP_REQ_DT".equals(domain)) {
			return UP_FILTER_MAP;
		}
		return null;
	}
	
	/**
	 * Uses the same domain groups, in the same order, as getFilterMap. A domain added to one
	 * method needs a matching branch in the other, or one lookup returns null while the other
	 * succeeds.
	 */
	public static Map<String, String> getColumnsMap(String domain) {
		if("REQUIREMENT".equals(domain) || "RDP".equals(domain) || "RDT".equals(domain)) {
			return R_COLUMN_MAP;
		} else if("RELEASE".equals(domain)) {
			return RL_COLUMN_MAP;
		} else if("TESTCASE".equals(domain) || "TCDP".equals(domain) || "TCDT".equals(domain)) {
			return TC_COLUMN_MAP;
		} else if("ARTIFACT".equals(domain)) {
			return A_COLUMN_MAP;
		} else if("TESTRUN".equals(domain)) {
			return TR_COLUMN_MAP;
		} else if("TESTSTEP".equals(domain)) {
			return TS_COLUMN_MAP;
		} else if("BASELINE".equals(domain)) {
			return BL_COLUMN_MAP;
		} else if("TC_EXEC".equals(domain)) {
			return TC_EXEC_COLUMN_MAP;
		} else if("TS_EXEC".equals(domain)) {
			return TS_EXEC_COLUMN_MAP;
		} else if("UP_REQUIREMENT".equals(domain) || "UP_REQ_DP".equals(domain) || "UP_REQ_DT".equals(domain)) {
			return UP_COLUMN_MAP;
		}
		return null;
	}
	
	/**
	 * Builds a new list on each call, so callers may change it freely. The order follows HashMap
	 * iteration, not declaration order. getValue() is unboxed to int before ==, so values are
	 * compared, not Integer references. With the current table the list holds four names.
	 */
	public static List<String> getSpecialSortList() {
		List<String> list = new ArrayList<String>();
		for(Map.Entry<String, Integer> entry:COLUMN_TYPE.entrySet()) {
			if(entry.getValue() == S_LIST_ID) {
				list.add(entry.getKey());
			}
		}
		return list;
	}
	
	/**
	 * Returns a new list of two new maps on each call, each with "id" and "name" keys. Container
	 * (id 0) always comes first and Requirement (id 1) second.
	 */
	public static List<Map<String,Object>> getRequirementTypeList() {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> m = new HashMap<String, Object>();
		m.put("id", R_CONTAINER_VALUE);
		m.put("name", R_CONTAINER_NAME);
		list.add(m);
		Map<String,Object> n = new HashMap<String, Object>();
		n.put("id", R_REQUIREMENT_VALUE);
		n.put("name", R_REQUIREMENT_NAME);
		list.add(n);
		return list;
	}
	
}
