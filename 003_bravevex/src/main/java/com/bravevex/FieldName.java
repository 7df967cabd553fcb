/*
 * Holds string keys for fields and two separate kinds of readable text for them: the *_LABEL
 * constants, and a private map that get reads to turn a key into a short name. The two are
 * independent, so a key's label and its mapped name can differ, and some keys have only one of
 * them or neither. Keys missing from the map come back unchanged from get. addUnit appends a unit
 * in parentheses to whatever text it is given.
 */
package com.bravevex;

import java.util.HashMap;
import java.util.Map;

public class FieldName {
    /**
     * These two keys have neither a label constant nor a map entry, so get returns them as given;
     * for example, get(SELECT_COL) is "SELECT_COL".
     */
    public static final String SELECT_COL = "SELECT_COL";
    public static final String LINK_COL = "LINK_COL";

    public static final String ID = "ID";
    public static final String ID_LABEL = "Id";

    /**
     * KEY_ALIAS, REQ_REMAINING_EFFORT, REQ_VOTE, REQ_LEVEL and REQ_CUSTOM_ID have labels but no
     * map entry, so get returns the raw key, such as "REQ_LEVEL", and not the label.
     */
    public static final String KEY_ALIAS = "KEY_ALIAS";
    public static final String KEY_ALIAS_LABEL = "Key Alias";


    /**
     * The label and the mapped name are separate values: REQ_TEXT_LABEL is "Requirement Summary",
     * but get(REQ_TEXT) returns "summary".
     */
    public static final String REQ_TEXT = "REQ_TEXT";
    public static final String REQ_TEXT_LABEL = "Requirement Summary";

    public static final String REQ_DESCRIPTION = "REQ_DESCRIPTION";
    public static final String REQ_DESCRIPTION_LABEL = "Description";

    public static final String REQ_SIZE = "REQ_SIZE";
    public static final String REQ_SIZE_LABEL = "Size";

    public static final String REQ_EFFORT = "REQ_EFFORT";
    public static final String REQ_EFFORT_LABEL = "Estimated Effort";

    public static final String REQ_ACTUAL_EFFORT = "REQ_ACTUAL_EFFORT";
    public static final String REQ_ACTUAL_EFFORT_LABEL = "Actual Effort";

    public static final String REQ_REMAINING_EFFORT = "REQ_REMAINING_EFFORT";
    public static final String REQ_REMAINING_EFFORT_LABEL = "Remaining Effort";

    public static final String RELEASE = "RELEASE";
    public static final String REQ_RELEASE_LABEL = "Release Id";

    public static final String REQ_PRIORITY = "REQ_PRIORITY";
    public static final String REQ_PRIORITY_LABEL = "Priority";

    public static final String REQ_CRITICALITY = "REQ_CRITICALITY";
    public static final String REQ_CRITICALITY_LABEL = "Criticality";

    public static final String REQ_TECHNICAL_RISK = "REQ_TECHNICAL_RISK";
    public static final String REQ_TECHNICAL_RISK_LABEL = "Technical Risk";

    public static final String REQ_STATUS = "REQ_STATUS";
    public static final String REQ_STATUS_LABEL = "Status";

    public static final String REQ_FEASIBILITY = "REQ_FEASIBILITY";
    public static final String REQ_FEASIBILITY_LABEL = "Feasibility";

    public static final String REQ_DEPENDENCY = "REQ_DEPENDENCY";
    public static final String REQ_DEPENDENCY_LABEL = "Depends On";

    public static final String REQ_DEPENDENT = "REQ_DEPENDENT";
    public static final String REQ_DEPENDENT_LABEL = "Dependents";

    public static final String REQ_VOTE = "REQ_VOTE";
    public static final String REQ_VOTE_LABEL = "Vote";

    public static final String REQ_LEVEL = "REQ_LEVEL";
    public static final String REQ_LEVEL_LABEL = "Indentation Level";

    public static final String REQ_CUSTOM_ID = "REQ_CUSTOM_ID";
    public static final String REQ_CUSTOM_ID_LABEL = "Custom Id";

    public static final String PARENT_REQUIREMENT = "PARENT_REQUIREMENT";
    public static final String PARENT_REQUIREMENT_LABEL = "Parent Requirement";

	public static final String REQ_EXTERNAL_ID = "REQ_EXTERNAL_ID";
    public static final String REQ_EXTERNAL_ID_LABEL = "External Id";


    /**
     * PREV_REQUIREMENT has no label constant, so its only readable form is the map's "previous
     * requirement".
     */
    public static final String PREV_REQUIREMENT = "PREV_REQUIREMENT";

    public static final String ATTACHMENT = "ATTACHMENT";
    public static final String ATTACHMENT_LABEL = "Attachments";

    /**
     * TR_TS_ATTACHMENT is not in the map, so get returns "TR_TS_ATTACHMENT" and not this label.
     */
    public static final String TR_TS_ATTACHMENT = "TR_TS_ATTACHMENT";
    public static final String TR_TS_ATTACHMENT_LABEL = "Attachments during execution";

    public static final String COMMENT = "COMMENT";
    public static final String COMMENT_LABEL = "Comments";

    public static final String CATEGORY = "CATEGORY";
    public static final String CATEGORY_LABEL = "Categories";

    public static final String ARTIFACT = "ARTIFACT";
    public static final String ARTIFACT_LABEL = "Artifacts";

    public static final String BASELINE = "BASELINE";
    public static final String BASELINE_LABEL = "Baseline";

    public static final String BL_NAME = "BASELINE_NAME";
    public static final String BL_NAME_LABEL = "Name";

    public static final String BL_DESCRIPTION = "BASELINE_DESCRIPTION";
    public static final String BL_DESCRIPTION_LABEL = "Description";


	/**
	 * CATEGORY_NAME has no label constant and is readable only through get, which returns "name".
	 */
	public static final String CATEGORY_NAME = "CATEGORY_NAME";

    
    //<----------Releases----------
    public static final String RELEASE_NAME = "RELEASE_NAME";
    public static final String RELEASE_NAME_LABEL = "Name";

    public static final String RELEASE_DESCRIPTION = "RELEASE_DESCRIPTION";
    public static final String RELEASE_DESCRIPTION_LABEL = "Description";

    /**
     * The nested effort keys have no label and no map entry, so get returns them as given.
     */
    public static final String RELEASE_NESTED_PLANNED_EFFORT = "RELEASE_NESTED_PLANNED_EFFORT";
    public static final String RELEASE_NESTED_ACTUAL_EFFORT = "RELEASE_NESTED_ACTUAL_EFFORT";

    public static final String RELEASE_PLANNED_EFFORT = "RELEASE_PLANNED_EFFORT";
    /**
     * Through get, RELEASE_ACTUAL_EFFORT and REQ_ACTUAL_EFFORT both read "actual effort", so the
     * text alone cannot tell them apart.
     */
    public static final String RELEASE_ACTUAL_EFFORT = "RELEASE_ACTUAL_EFFORT";
    
    /**
     * The six effort labels that follow have no key constants of their own and are not values in
     * the map.
     */
    public static final String RELEASE_PLANNED_REQUIERMENTS_EFFORT_LABEL = "Planned Requirements Effort";
    public static final String RELEASE_PLANNED_ARTIFACTS_EFFORT_LABEL = "Planned Artifacts Effort";
    public static final String RELEASE_TOTAL_PLANNED_EFFORT_LABEL = "Total Planned Effort";
    
    public static final String RELEASE_ACTUAL_REQUIERMENTS_EFFORT_LABEL = "Actual Requirements Effort";
    public static final String RELEASE_ACTUAL_ARTIFACTS_EFFORT_LABEL = "Actual Artifacts Effort";
    public static final String RELEASE_TOTAL_ACTUAL_EFFORT_LABEL = "Total Actual Effort";
    
    public static final String RELEASE_PLANNED_DATE = "RELEASE_PLANNED_DATE";
    public static final String RELEASE_PLANNED_DATE_LABEL = "Planned Date";

    public static final String RELEASE_ACTUAL_DATE = "RELEASE_ACTUAL_DATE";
    public static final String RELEASE_ACTUAL_DATE_LABEL = "Actual Date";

    public static final String RELEASE_STATUS = "RELEASE_STATUS";
    public static final String RELEASE_STATUS_LABEL = "Status";

    //----------Releases---------->
    public static final String TESTCASE = "TESTCASE";

    public static final String TESTCASE_LABEL = "Test Cases";
    public static final String REQUIREMENTSOURCE = "REQUIREMENTSOURCE";
    public static final String REQUIREMENTSOURCE_LABEL = "External Sources";
    public static final String REQUIREMENT_USER_SOURCE = "REQUIREMENT_USER_SOURCE";
    public static final String REQUIREMENT_USER_SOURCE_LABEL = "Internal Sources";

    /**
     * REQ_BASELINE_INDICATOR has no label, and neither it nor REQ_BASELINES is in the map, so get
     * returns both keys unchanged.
     */
    public static final String REQ_BASELINE_INDICATOR = "REQ_BASELINE_INDICATOR";
    public static final String REQ_BASELINES = "REQ_BASELINES";
    public static final String REQ_BASELINES_LABEL = "Baselines";

    public static final String REQ_ASSIGNEE = "REQ_ASSIGNEE";
    public static final String REQ_ASSIGNEE_LABEL = "Assignee";

    /**
     * This label has no matching key constant in this class.
     */
    public static final String REQ_ASSIGNEE_FULLANAME_LABEL = "Assignee Full Name";

    public static final String REQ_REPORTER = "REQ_REPORTER";
    public static final String REQ_REPORTER_LABEL = "Reporter";

    /**
     * CREATED_AT and UPDATED_AT are not in the map, so get returns "CREATED_AT" or "UPDATED_AT" as
     * given.
     */
    public static final String CREATED_AT = "CREATED_AT";
    public static final String CREATED_AT_LABEL = "Created On";

    public static final String UPDATED_AT = "UPDATED_AT";
    public static final String UPDATED_AT_LABEL = "Updated On";


    public static final String REQUIREMENT = "REQUIREMENT";
    public static final String REQUIREMENT_LABEL = "Requirements";



    /**
     * This holds the same string as ID, so any lookup keyed on these strings treats the two as one
     * key: get(ARTIFACT_ID) returns "id", even though the two label constants differ.
     */
    public static final String ARTIFACT_ID = "ID";
    public static final String ARTIFACT_ID_LABEL = "Jira Reference"; 

    /**
     * None of the artifact keys from here through ARTIFACT_ACTUAL_EFFORT are in the map, so get
     * returns each one unchanged, for example "ARTIFACT_STATUS".
     */
    public static final String ARTIFACT_SUMMARY = "ARTIFACT_SUMMARY";
    public static final String ARTIFACT_SUMMARY_LABEL = "Summary";

    public static final String ARTIFACT_ASSIGNEE = "ARTIFACT_ASSIGNEE";
	public static final String ARTIFACT_ASSIGNEE_LABEL = "Assignee";

    public static final String ARTIFACT_REPORTER = "ARTIFACT_REPORTER";
    public static final String ARTIFACT_REPORTER_LABEL = "Reporter";

    public static final String ARTIFACT_TYPE = "ARTIFACT_TYPE";
    public static final String ARTIFACT_TYPE_LABEL = "Artifact Type";

    public static final String ARTIFACT_PRIORITY = "ARTIFACT_PRIORITY";
    public static final String ARTIFACT_PRIORITY_LABEL = "Priority";

    public static final String ARTIFACT_STATUS = "ARTIFACT_STATUS";
    public static final String ARTIFACT_STATUS_LABEL = "Status";

    public static final String ARTIFACT_DUE_DATE = "ARTIFACT_DUE_DATE";
    public static final String ARTIFACT_DUE_DATE_LABEL = "Due Date";

    public static final String ARTIFACT_ESTIMATED_EFFORT = "ARTIFACT_ESTIMATED_EFFORT";
    public static final String ARTIFACT_ESTIMATED_EFFORT_LABEL = "Estimated Effort";

    public static final String ARTIFACT_REMAINING_EFFORT = "ARTIFACT_REMAINING_EFFORT";
    public static final String ARTIFACT_REMAINING_EFFORT_LABEL = "Remaining Effort";

    public static final String ARTIFACT_ACTUAL_EFFORT = "ARTIFACT_ACTUAL_EFFORT";
    public static final String ARTIFACT_ACTUAL_EFFORT_LABEL = "Actual Effort";


    public static final String TC_NAME = "TC_NAME";
    public static final String TC_NAME_LABEL = "Name";

    public static final String TC_DESCRIPTION = "TC_DESCRIPTION";
    public static final String TC_DESCRIPTION_LABEL = "Description";
    
    /**
     * TC_CATEGORY, TESTCASECATEGORY and CATEGORY all map to "category".
     */
    public static final String TC_CATEGORY = "TC_CATEGORY";
    public static final String TC_CATEGORY_LABEL = "Categories";

	/**
	 * Through get this reads "external ID", while REQ_EXTERNAL_ID reads "external id", so an exact
	 * string comparison of the two results sees different values.
	 */
	public static final String TC_EXTERNAL_ID = "TC_EXTERNAL_ID";
	public static final String TC_EXTERNAL_ID_LABEL = "External Id";

    public static final String TC_STATUS = "TC_STATUS";
    public static final String TC_STATUS_LABEL = "Status";

    public static final String TC_DEPENDS_ON = "TC_DEPENDS_ON";
    public static final String TC_DEPENDS_ON_LABEL = "Depends On";

    public static final String TC_DEPENDENT_OF = "TC_DEPENDENT_OF";
    public static final String TC_DEPENDENT_OF_LABEL = "Dependents";

    public static final String TC_ASSIGNEE = "TC_ASSIGNEE";
    public static final String TC_ASSIGNEE_LABEL = "Assignee";

    public static final String TESTCASECATEGORY = "TESTCASECATEGORY";
    /**
     * This key-to-name table is filled once by the static block. Only get reads it, and no shown
     * code changes it afterwards. Because a HashMap accepts a null key, get(null) finds no entry
     * and returns null.
     */
    private static final Map<String, String> map;

    // Returns the display name for a field key, or the key itself when none is mapped.
    public static String get(String field) {
        // The map is looked up twice. An absent key and a key whose value is null both return the
        // argument: get("REQ_VOTE") is "REQ_VOTE", while get("REQ_TEXT") is "summary".
        if (map.get(field) == null) {
            return field;
        } else {
            return map.get(field);
        }
    }
    
    /**
     * This is plain concatenation with no checks. addUnit("Estimated Effort", "hours") gives
     * "Estimated Effort (hours)", and a null unit gives "Estimated Effort (null)".
     */
    public static String addUnit(String fieldName, String unit){
    	return fieldName + " (" + unit + ")";
    }

    static {
        // Double-brace initialization builds an anonymous HashMap subclass whose instance
        // initializer runs the puts below. Since this happens during class initialization, the map
        // is complete before any static method of the class runs.
        map = new HashMap<String, String>() {
            {
                put(ID, "id");
                put(REQ_TEXT, "summary");
                put(REQ_DESCRIPTION, "description");
                put(REQ_SIZE, "size");
                put(REQ_EFFORT, "effort");
                put(REQ_ACTUAL_EFFORT, "actual effort");
                put(RELEASE, "release");
                put(REQ_PRIORITY, "priority");
                put(REQ_CRITICALITY, "criticality");
                put(REQ_TECHNICAL_RISK, "technical risk");
                put(REQ_STATUS, "status");
                put(REQ_ASSIGNEE, "assignee");
                put(REQ_FEASIBILITY, "feasibility");
                put(REQ_DEPENDENCY, "dependency");
                put(REQ_DEPENDENT, "dependent");
                put(REQ_REPORTER, "reporter");
                // The mapped text "container" differs from PARENT_REQUIREMENT_LABEL, which is
                // "Parent Requirement".
                put(PARENT_REQUIREMENT, "container");
                put(PREV_REQUIREMENT,"previous requirement");
                put(REQ_EXTERNAL_ID, "external id");

                put(ATTACHMENT, "attachment");
                put(COMMENT, "comment");
                put(CATEGORY, "category");
                put(ARTIFACT, "artifact");
           		put(BASELINE, "BASELINE");
            	put(BL_NAME, "Name");
            	put(BL_DESCRIPTION, "Description");
            	put(CATEGORY_NAME, "name");
            	
				// RELEASE_NAME, TC_NAME and CATEGORY_NAME all map to "name", so get's result alone
				// does not show which key it came from.
				put(RELEASE_NAME, "name");
				put(RELEASE_PLANNED_EFFORT, "planned effort");
				put(RELEASE_ACTUAL_EFFORT, "actual effort");
				put(RELEASE_PLANNED_DATE, "planned date");
				put(RELEASE_ACTUAL_DATE, "actual date");
				put(RELEASE_STATUS, "status");
				
				put(TESTCASE, "testcase");
				put(REQUIREMENTSOURCE, "external source");
				
				put(REQUIREMENT_USER_SOURCE, "internal source");
				put(TC_NAME, "name");
				put(TC_DESCRIPTION, "description");
				put(TC_CATEGORY, "category");
				put(TESTCASECATEGORY, "category");
				put(TC_EXTERNAL_ID, "external ID");
				put(TC_DEPENDS_ON, "dependency");
				put(TC_DEPENDENT_OF, "dependent");
				put(TC_ASSIGNEE, "assignee");
				put(REQUIREMENT, "requirement");

            }
        };
    }

    /**
     * These test run and test step keys are never put into the map, so get returns each as given;
     * for example, get(TR_NAME) is "TR_NAME". They are compile-time constants, so declaring them
     * after the static block has no effect on initialization.
     */
    public static final String TESTRUN = "TESTRUN";
    public static final String TR_NAME = "TR_NAME";
    public static final String TR_DESCRIPTION = "TR_DESCRIPTION";
    public static final String TR_BUILD_OR_VERSION = "TR_BUILD_OR_VERSION";
    public static final String TR_ENVIRONMENT = "TR_ENVIRONMENT";
    public static final String TR_START_DATE = "TR_START_DATE";
    public static final String TR_END_DATE = "TR_END_DATE";
    public static final String TR_SUMMARY_REPORT = "TR_SUMMARY_REPORT";

    public static final String TESTSTEP = "TESTSTEP";
    public static final String TESTSTEP_LABEL = "Test Steps";
    public static final String TS_ID = "TS_ID";
    public static final String TS_SEQUENCE_NUMBER = "TS_SEQUENCE_NUMBER";
    public static final String TS_SEQUENCE_NUMBER_LABEL = "Sequence Number (#)";
    public static final String TS_ACTION = "TS_ACTION";
    public static final String TS_ACTION_LABEL = "Action";
    public static final String TS_EXPECTED_RESULTS = "TS_EXPECTED_RESULTS";
    public static final String TS_EXPECTED_RESULTS_LABEL = "Expected Results";
    public static final String TS_ACTUAL_RESULTS = "TS_ACTUAL_RESULTS";
    public static final String TS_ACTUAL_RESULTS_LABEL = "Actual Results";
    public static final String TS_STATUS = "TS_STATUS";
    public static final String TS_STATUS_LABEL = "Status";

    public static final String TS_MOVE_UP_DOWN = "TS_MOVE_UP_DOWN";
    public static final String TS_MOVE_UP_DOWN_LABEL = "Move";

    /**
     * Unlike the keys above, this value is itself readable text with no separate label, and get
     * returns it unchanged.
     */
    public static final String NUMBER_OF_ATTACHMENT = "Number Of Attachments";


    public static final String TR_TS_NUMBER_OF_ATTACHMENT = "Number of Attachments during execution";


}
