/*
 * Builds the column layout for each data grid (which columns appear, in what order, and with what
 * width and visibility) and can return it as JSON. Static string rows give each table's default
 * columns. getColumnMap turns them into maps, and custom-field columns are appended. Each user's
 * saved TableColumnDisplay entries then override settings and fix positions.
 * getTablesColumnDisplayConfJSON groups the saved entries by table, calls
 * getTableColumnDisplayConf once per requested table name and serializes the name-to-column-list
 * result with Jackson. getCustomFieldColumnsMap builds the custom-field column maps that callers
 * can pass in.
 */
package com.bravevex.rmsis;

import com.bravevex.Util;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.TableColumnDisplay;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Every member is static, so callers use it without creating an instance.
 */
public class DT {
	
	/**
	 * These table-name strings are matched against TableColumnDisplay table names, against the
	 * keys of customFieldsMap and removeColumnsMap, and against the keys of the static map below.
	 * A name with no entry in that map, such as USERS_TABLE or REPORTING_TABLE, gets no predefined
	 * columns, so only its custom fields are laid out.
	 */
	public static final String TRACKING_TABLE_REPORT = "TRACKING_TABLE_REPORT";

	public static final String RRP_REQUIREMENT_LINKS_TABLE = "RRP_REQUIREMENT_LINKS_TABLE";
	
	/**
	 * When isBasicWorkflow is true, a request for this name is served from the
	 * BASIC_WORKFLOW_PLANNED_TABLE rows instead of plannedTableColMap.
	 */
	public static String PLANNED_TABLE = "PLANNED_TABLE";
	
	public static String BASIC_WORKFLOW_PLANNED_TABLE = "BASIC_WORKFLOW_PLANNED_TABLE";
	
	public static String UNPLANNED_TABLE = "UNPLANNED_TABLE";
	
	public static String REVERSE_TRACEABILITY_TABLE = "REVERSE_TRACEABILITY_TABLE";
	
	/**
	 * Shares reqDependencyTableColMap with REQ_DEPENDENCY_TABLE and TC_LINK_REQS_TABLE, so
	 * changing that array changes all three grids.
	 */
	public static String RT_LINK_REQ_TABLE = "RT_LINK_REQ_TABLE";
	
	public static String RT_LINK_TC_TABLE = "RT_LINK_TC_TABLE";
	
	/**
	 * When isBasicWorkflow is true, this name is laid out from
	 * basicWorkflowTraceabilityTableColMap instead.
	 */
	public static String TRACEABILITY_TABLE = "TRACEABILITY_TABLE";
	
	public static String BASIC_WORKFLOW_TRACEABILITY_TABLE = "BASIC_WORKFLOW_TRACEABILITY_TABLE";
	
	public static String TRACEABILITY_LINK_NEW_ARTIFACTS_TABLE = "TRACEABILITY_LINK_NEW_ARTIFACTS_TABLE";
	
	public static String TRACEABILITY_LINKED_ARTIFACTS_TABLE = "TRACEABILITY_LINKED_ARTIFACTS_TABLE";
	
	public static String TRACEABILITY_LINK_NEW_TESTCASES_TABLE = "TRACEABILITY_LINK_NEW_TESTCASES_TABLE";
	
	public static String TRACEABILITY_LINKED_TESTCASES_TABLE = "TRACEABILITY_LINKED_TESTCASES_TABLE";
	
	public static String RELEASES_TABLE = "RELEASES_TABLE";
	
	public static String RC_ASSOCIATED_REQS_TABLE = "RC_ASSOCIATED_REQS_TABLE";
	
	public static String RC_INCLUDE_RELEASES_TABLE = "RC_INCLUDE_RELEASES_TABLE";
	
	public static String TEST_CASES_TABLE = "TEST_CASES_TABLE";
	
	public static String TC_TEST_STEPS_TABLE = "TC_TEST_STEPS_TABLE";
	
	public static String TR_TEST_STEPS_TABLE = "TR_TEST_STEPS_TABLE";
	
	public static String TC_LINK_REQS_TABLE = "TC_LINK_REQS_TABLE";
	
	public static String TC_LINK_ARTIFACTS_TABLE = "TC_LINK_ARTIFACTS_TABLE";
	
	public static String REQ_DEPENDENCY_TABLE = "REQ_DEPENDENCY_TABLE";
	
	public static String TC_DEPENDENCY_TABLE = "TC_DEPENDENCY_TABLE";
	
	public static String TEST_RUNS_TABLE = "TEST_RUNS_TABLE";
	
	public static String TEST_RUNS_SUMMARY_TABLE = "TEST_RUNS_SUMMARY_TABLE";
	
	public static String TR_LINK_TC_TABLE = "TR_LINK_TC_TABLE";
	
	public static String MANAGE_PROJECT_USERS_TABLE = "MANAGE_PROJECT_USERS_TABLE";
	
	public static String BASELINE_DIFF_TABLE = "BASELINE_DIFF_TABLE";

	public static String TEST_RUN_REGRESSION_TABLE = "TEST_RUN_REGRESSION_TABLE";
	
	public static String REPORTING_TABLE = "REPORTING_TABLE";
	
	public static String PRIORITY_TABLE = "PRIORITY_TABLE";
	
	public static String CRITICALITY_TABLE = "CRITICALITY_TABLE";
	
	public static String FEASIBILITY_TABLE = "FEASIBILITY_TABLE";
	
	public static String TECHNICAL_RISK_TABLE = "TECHNICAL_RISK_TABLE";
	
	public static String RELEASES_SUMMARY_TABLE = "RELEASES_SUMMARY_TABLE";
	
	public static String USERS_TABLE = "USERS_TABLE";
	
	// Column definition rows: columnName, id, label, isVisible, width, required, immovable
	static String[][] plannedTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Requirement Summary", null, null, "true", "true"},
		{"REQ_DESCRIPTION", "description", "Description", "false"},
		{"REQ_BASELINE_INDICATOR", "baselineStatus", "Baseline Indicator"},
		{"REQ_BASELINES", "baselines", "Baselines", "false"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"CATEGORY", "categories", "Categories"},
		{"REQ_DEPENDENCY", "dependsOn", "Depends On"},
		{"REQ_DEPENDENT", "dependents", "Dependents", "false"},
		{"REQ_SIZE", "size", "Size", "false"},
		{"REQ_EFFORT", "estimatedEffort", "Effort"},
		{"REQ_ACTUAL_EFFORT", "actualEffort", "Actual Effort", "false"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"},
		{"RELEASE", "projectReleaseId", "Release Id"},
		{"REQ_ASSIGNEE", "assigneeId", "Assignee"},		
		{"REQ_PRIORITY", "priorityId", "Priority"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility"},
		{"REQ_REPORTER", "ownerId", "Reporter", "false"},
		{"CREATED_AT", "createdAt", "Created On", "false"},
		{"UPDATED_AT", "updatedAt", "Updated On", "false"},
		{"REQ_VOTE", "noOfVotes", "Vote", "false"},
		{"REQUIREMENTSOURCE", "externalSourceIds", "External Sources", "false"},
		{"REQUIREMENT_USER_SOURCE", "internalSourceIds", "Internal Sources", "false"},
		{"REQ_CUSTOM_ID", "customId", "Custom Id", "false"},
		{"COMMENT", "latestComment", "Comments"},
		{"REQ_STATUS", "requirementStatusId", "Status"},
		{"REQ_EXTERNAL_ID", "externalId", "External Id"}
	};
	
	/**
	 * Identical to plannedTableColMap except that it has no REQ_ASSIGNEE row. The basic-workflow
	 * planned grid therefore never offers an Assignee column.
	 */
	static String[][] basisWorkflowPlannedTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Requirement Summary", null, null, "true", "true"},
		{"REQ_DESCRIPTION", "description", "Description", "false"},
		{"REQ_BASELINE_INDICATOR", "baselineStatus", "Baseline Indicator"},
		{"REQ_BASELINES", "baselines", "Baselines", "false"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"CATEGORY", "categories", "Categories"},
		{"REQ_DEPENDENCY", "dependsOn", "Depends On"},
		{"REQ_DEPENDENT", "dependents", "Dependents", "false"},
		{"REQ_SIZE", "size", "Size", "false"},
		{"REQ_EFFORT", "estimatedEffort", "Effort"},
		{"REQ_ACTUAL_EFFORT", "actualEffort", "Actual Effort", "false"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"},
		{"RELEASE", "projectReleaseId", "Release Id"},	
		{"REQ_PRIORITY", "priorityId", "Priority"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility"},
		{"REQ_REPORTER", "ownerId", "Reporter", "false"},
		{"CREATED_AT", "createdAt", "Created On", "false"},
		{"UPDATED_AT", "updatedAt", "Updated On", "false"},
		{"REQ_VOTE", "noOfVotes", "Vote", "false"},
		{"REQUIREMENTSOURCE", "externalSourceIds", "External Sources", "false"},
		{"REQUIREMENT_USER_SOURCE", "internalSourceIds", "Internal Sources", "false"},
		{"REQ_CUSTOM_ID", "customId", "Custom Id", "false"},
		{"COMMENT", "latestComment", "Comments"},
		{"REQ_STATUS", "requirementStatusId", "Status"},
		{"REQ_EXTERNAL_ID", "externalId", "External Id"}
	};
	
	/**
	 * A shorter requirement grid. It has no baseline, dependency, release or assignee columns.
	 * Description, Reporter and Created On rows stop at three entries, so they carry no isVisible
	 * key at all rather than an explicit true.
	 */
	static String[][] unplannedTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Summary", null, null, "true", "true"},
		{"REQ_DESCRIPTION", "description", "Description"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"CATEGORY", "categories", "Categories"},
		{"REQ_SIZE", "size", "Size", "false"},
		{"REQ_EFFORT", "estimatedEffort", "Effort"},
		{"REQ_REPORTER", "ownerId", "Reporter"},
		{"CREATED_AT", "createdAt", "Created On"},
		{"UPDATED_AT", "updatedAt", "Updated On", "false"},
		{"REQ_VOTE", "noOfVotes", "Vote", "false"},
		{"REQUIREMENTSOURCE", "externalSourceIds", "External Sources", "false"},
		{"REQUIREMENT_USER_SOURCE", "internalSourceIds", "Internal Sources", "false"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"},
		{"REQ_PRIORITY", "priorityId", "Priority"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility"},
		{"COMMENT", "latestComment", "Comments"},
		{"REQ_STATUS", "requirementStatusId", "Status"}
	};
	
	/**
	 * The first column is a link box with a single-space label rather than a select box. The
	 * static map registers this array under three table names.
	 */
	static String[][] reqDependencyTableColMap = {
		{"LINK_COL", "link", " ", null, null, "true", "true"},
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Requirement Summary", null, null, "true", "true"},
		{"RELEASE", "projectReleaseId", "Release Id"},
		{"REQ_PRIORITY", "priorityId", "Priority"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility", "false"},
		{"REQ_STATUS", "requirementStatusId", "Status"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"}
	};
	
	/**
	 * Both nested effort columns are marked required and immovable like the name. The status id is
	 * the dotted path releaseStatus.name rather than a plain field name.
	 */
	static String[][] releaseTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"RELEASE_NAME", "name", "Name", null, null, "true", "true"},
		{"RELEASE_DESCRIPTION", "description", "Description"},
		{"RELEASE_NESTED_PLANNED_EFFORT", "nestedPlannedEffort", "Planned Effort", null, null, "true", "true"},
		{"RELEASE_NESTED_ACTUAL_EFFORT", "nestedActualEffort", "Actual Effort", null, null, "true", "true"},
		{"RELEASE_PLANNED_DATE", "plannedDate", "Planned Date"},
		{"RELEASE_ACTUAL_DATE", "actualDate", "Actual Date"},
		{"RELEASE_STATUS", "releaseStatus.name", "Status"}
	};
	
	/**
	 * Has no select column. Nearly every optional row passes "false" as isVisible, so a user
	 * without saved settings sees mainly Id, Summary, dependency, test-case and external-id
	 * columns. The numberOfTestCases row uses the same string for column name and id.
	 */
	static String[][] traceabilityTableColMap = {
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Summary", null, null, "true", "true"},
		{"REQ_DESCRIPTION", "description", "Description", "false"},
		{"REQ_BASELINE_INDICATOR", "baselineStatus", "Baseline Indicator", "false"},
		{"REQ_BASELINES", "baselines", "Baselines", "false"},
		{"ATTACHMENT", "attachments", "Attachments", "false"},
		{"CATEGORY", "categories", "Categories", "false"},
		{"REQ_SIZE", "size", "Size", "false"},
		{"REQ_EFFORT", "estimatedEffort", "Effort", "false"},
		{"REQ_ACTUAL_EFFORT", "actualEffort", "Actual Effort", "false"},
		{"RELEASE", "projectReleaseId", "Release Id", "false"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"},
		{"REQ_PRIORITY", "priorityId", "Priority", "false"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality", "false"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility", "false"},	
		{"REQ_ASSIGNEE", "assigneeId", "Assignee", "false"},
		{"REQ_REPORTER", "ownerId", "Reporter", "false"},
		{"CREATED_AT", "createdAt", "Created On", "false"},
		{"UPDATED_AT", "updatedAt", "Updated On", "false"},
		{"REQ_VOTE", "noOfVotes", "Vote", "false"},
		{"REQUIREMENTSOURCE", "externalSourceIds", "External Sources", "false"},
		{"REQUIREMENT_USER_SOURCE", "internalSourceIds", "Internal Sources", "false"},
		{"REQ_CUSTOM_ID", "customId", "Custom Id", "false"},
		{"REQ_STATUS", "requirementStatusId", "Status", "false"},
		{"REQ_DEPENDENCY", "dependsOn", "Depends On"},
		{"REQ_DEPENDENT", "dependents", "Dependents", "false"},
		{"numberOfTestCases", "numberOfTestCases", "Test Case"},
		{"REQ_EXTERNAL_ID", "externalId", "External Id"}
	};
	
	/**
	 * Identical to traceabilityTableColMap except that the REQ_ASSIGNEE row is left out.
	 */
	static String[][] basicWorkflowTraceabilityTableColMap = {
		{"ID", "requirementKey", "Id", null, null, "true", "true"},
		{"REQ_TEXT", "text", "Summary", null, null, "true", "true"},
		{"REQ_DESCRIPTION", "description", "Description", "false"},
		{"REQ_BASELINE_INDICATOR", "baselineStatus", "Baseline Indicator", "false"},
		{"REQ_BASELINES", "baselines", "Baselines", "false"},
		{"ATTACHMENT", "attachments", "Attachments", "false"},
		{"CATEGORY", "categories", "Categories", "false"},
		{"REQ_SIZE", "size", "Size", "false"},
		{"REQ_EFFORT", "estimatedEffort", "Effort", "false"},
		{"REQ_ACTUAL_EFFORT", "actualEffort", "Actual Effort", "false"},
		{"RELEASE", "projectReleaseId", "Release Id", "false"},
		{"REQ_TECHNICAL_RISK", "technicalRiskId", "Technical Risk", "false"},
		{"REQ_PRIORITY", "priorityId", "Priority", "false"},
		{"REQ_CRITICALITY", "criticalityId", "Criticality", "false"},
		{"REQ_FEASIBILITY", "feasibilityId", "Feasibility", "false"},
		{"REQ_REPORTER", "ownerId", "Reporter", "false"},
		{"CREATED_AT", "createdAt", "Created On", "false"},
		{"UPDATED_AT", "updatedAt", "Updated On", "false"},
		{"REQ_VOTE", "noOfVotes", "Vote", "false"},
		{"REQUIREMENTSOURCE", "externalSourceIds", "External Sources", "false"},
		{"REQUIREMENT_USER_SOURCE", "internalSourceIds", "Internal Sources", "false"},
		{"REQ_CUSTOM_ID", "customId", "Custom Id", "false"},
		{"REQ_STATUS", "requirementStatusId", "Status", "false"},
		{"REQ_DEPENDENCY", "dependsOn", "Depends On"},
		{"REQ_DEPENDENT", "dependents", "Dependents", "false"},
		{"numberOfTestCases", "numberOfTestCases", "Test Case"},
		{"REQ_EXTERNAL_ID", "externalId", "External Id"}
	};
	
	/**
	 * Rows describe linked artifacts rather than requirements. The key column is labelled as a
	 * Jira reference and the last two list columns hold requirements and test cases.
	 */
	static String[][] reverseTraceabilityTableColMap = {
		{"ID", "artifactKey", "Jira Reference", null, null, "true", "true"},
		{"ARTIFACT_SUMMARY", "summary", "Summary", null, null, "true", "true"},
		{"ARTIFACT_TYPE", "artifactTypeId", "Artifact Type"},
		{"ARTIFACT_PRIORITY", "artifactPriorityId", "Priority"},
		{"ARTIFACT_DUE_DATE", "dueDate", "Due Date"},
		{"ARTIFACT_ASSIGNEE", "assigneeId", "Assignee"},
		{"ARTIFACT_REPORTER", "reporterId", "Reporter", "false"},
		{"ARTIFACT_ESTIMATED_EFFORT", "estimatedEffort", "Estimated Effort", "false"},
		{"ARTIFACT_REMAINING_EFFORT", "remainingEffort", "Remaining Effort", "false"},
		{"ARTIFACT_ACTUAL_EFFORT", "actualEffort", "Actual Effort", "false"},
		{"REQUIREMENT", "requirements", "Requirements"},
		{"TESTCASE", "testcases", "Test Cases"},
		{"ARTIFACT_STATUS", "artifactStatusId", "Status"}
	};
	
	/**
	 * Key and name use htmlKey and summary, and are required and immovable along with the select
	 * box.
	 */
	static String[][] testCaseTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "htmlKey", "Id", null, null, "true", "true"},
		{"TC_NAME", "summary", "Name", null, null, "true", "true"},
		{"TC_DESCRIPTION", "description", "Description"},
		{"TC_CATEGORY", "categories", "Categories"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"TC_EXTERNAL_ID", "externalId", "External-ID"},
		{"TC_DEPENDS_ON", "dependsOn", "Depends On"},
		{"TC_DEPENDENT_OF", "dependentOf", "Dependents"},
		{"REQUIREMENT", "requirements", "Requirements"},
		{"ARTIFACT", "artifacts", "Artifacts"},
		{"TESTSTEP", "testSteps", "Test Steps"}
	};
	
	/**
	 * The ID row sets isVisible, required and immovable all to "false". The step id travels with
	 * the column list but starts hidden and can be moved.
	 */
	static String[][] testCaseTestStepTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "testCaseTestStepId", "Id", "false", null, "false", "false"},
		{"TS_SEQUENCE_NUMBER", "sortNumber", "Sequence Number (#)", null, null, "true", "true"},
		{"TS_ACTION", "action", "Action", null, null, "true", "true"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"TS_EXPECTED_RESULTS", "expectedResults", "Expected Results"},
		{"TS_MOVE_UP_DOWN", "moveUpDown", "Move"}
	};
	
	/**
	 * Same leading rows as the test-case step table. It adds actual results, execution-time
	 * attachments and a status column, and has no move column.
	 */
	static String[][] testRunTestStepTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "testCaseTestStepId", "Id", "false", null, "false", "false"},
		{"TS_SEQUENCE_NUMBER", "sortNumber", "Sequence Number (#)", null, null, "true", "true"},
		{"TS_ACTION", "action", "Action", null, null, "true", "true"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"TS_EXPECTED_RESULTS", "expectedResults", "Expected Results"},
		{"TS_ACTUAL_RESULTS", "actualResults", "Actual Results"},
		{"TR_TS_ATTACHMENT", "testRunTestStepAttachments", "Attachments during execution"},
		{"TS_STATUS", "statusId", "Status"}
	};
	
	/**
	 * The test-case columns again, followed by a hidden-by-default assignee, the latest comment
	 * and a status column.
	 */
	static String[][] testRunTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"ID", "htmlKey", "Id", null, null, "true", "true"},
		{"TC_NAME", "summary", "Name", null, null, "true", "true"},
		{"TC_DESCRIPTION", "description", "Description"},
		{"TC_CATEGORY", "categories", "Categories"},
		{"ATTACHMENT", "attachments", "Attachments"},
		{"TC_EXTERNAL_ID", "externalId", "External-ID"},
		{"TC_DEPENDS_ON", "dependsOn", "Depends On"},
		{"TC_DEPENDENT_OF", "dependentOf", "Dependents"},
		{"TC_ASSIGNEE", "assigneeId", "Assignee", "false"},
		{"REQUIREMENT", "requirements", "Requirements"},
		{"ARTIFACT", "artifacts", "Artifacts"},
		{"TESTSTEP", "testSteps", "Test Steps"},
		{"COMMENT", "latestComment", "Comments"},
		{"TC_STATUS", "testCaseStatusId", "Status"}
	};
	
	/**
	 * Only the select box is required and immovable. Every other run field has a three-entry row,
	 * so it has no isVisible key.
	 */
	static String[][] testRunSummaryTableColMap = {
		{"SELECT_COL", "select", "Select Box", null, null, "true", "true"},
		{"TR_NAME", "name", "Name"},
		{"TR_DESCRIPTION", "description", "Description"},
		{"TR_BUILD_OR_VERSION", "versionAndBuild", "Build/Version Details"},
		{"TR_ENVIRONMENT", "environment", "Environment"},
		{"TR_START_DATE", "startDate", "Start Date"},
		{"TR_END_DATE", "endDate", "End Date"},
		{"RELEASE", "releaseId", "Release Id"},
		{"TR_SUMMARY_REPORT", "summaryReport", "Summary Report"}
	};
	
	/**
	 * Converts each definition row into a map keyed columnName, id and label, adding optional keys
	 * according to how long the row is. A null array, as returned by map.get for an unmapped table
	 * name, yields an empty list rather than null. The returned list is always a new ArrayList, so
	 * callers may append to it without touching the static arrays.
	 */
	static List<Map<String,Object>> getColumnMap(String[][] colMap) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		if(colMap != null) {
			for(String[] colDefArr:colMap) {
				Map<String,Object> colMapEntry = new HashMap<String, Object>();
				int rowLength = colDefArr.length;
				colMapEntry.put("columnName", colDefArr[0]);
				colMapEntry.put("id", colDefArr[1]);
				colMapEntry.put("label", colDefArr[2]);
				
				// Rows of length three get no isVisible key. A null fourth entry is passed to
				// Util.getBoolean with true as the fallback.
				if(rowLength > 3) 				
					colMapEntry.put("isVisible", Util.getBoolean(colDefArr[3], true));
				// width is stored only when present and non-null. Every row shown here leaves it
				// null, so predefined columns carry no width until a saved setting supplies one.
				if(rowLength > 4 && colDefArr[4] != null)
					colMapEntry.put("width", colDefArr[4]);
				// required and immovable are always present, falling back to false for short rows.
				// For example, {"CATEGORY","categories","Categories"} becomes required=false,
				// immovable=false with no isVisible or width key.
				if(rowLength > 5)
					colMapEntry.put("required", Util.getBoolean(colDefArr[5], false));
				else
					colMapEntry.put("required", false);
				if(rowLength > 6)
					colMapEntry.put("immovable", Util.getBoolean(colDefArr[6], false));
				else
					colMapEntry.put("immovable", false);
				
				list.add(colMapEntry);
			}
			
			return list;
		}		
		return list;
	}

	/**
	 * An anonymous HashMap subclass whose instance initializer registers the row arrays under
	 * their table names. The same array reference is stored for REQ_DEPENDENCY_TABLE,
	 * RT_LINK_REQ_TABLE and TC_LINK_REQS_TABLE.
	 */
	final static Map<String, String[][]> map = new HashMap<String, String[][]>() {
		{
			put(BASIC_WORKFLOW_PLANNED_TABLE, basisWorkflowPlannedTableColMap);
			put(PLANNED_TABLE, plannedTableColMap);
			put(UNPLANNED_TABLE, unplannedTableColMap);
			put(REQ_DEPENDENCY_TABLE, reqDependencyTableColMap);
			put(RT_LINK_REQ_TABLE, reqDependencyTableColMap);
			put(TC_LINK_REQS_TABLE, reqDependencyTableColMap);
			put(RELEASES_TABLE, releaseTableColMap);
			put(TRACEABILITY_TABLE, traceabilityTableColMap);
			put(BASIC_WORKFLOW_TRACEABILITY_TABLE, basicWorkflowTraceabilityTableColMap);
			put(REVERSE_TRACEABILITY_TABLE, reverseTraceabilityTableColMap);
			put(TEST_CASES_TABLE, testCaseTableColMap);
			put(TC_TEST_STEPS_TABLE, testCaseTestStepTableColMap);
			put(TR_TEST_STEPS_TABLE, testRunTestStepTableColMap);
			put(TEST_RUNS_TABLE, testRunTableColMap);
			put(TEST_RUNS_SUMMARY_TABLE, testRunSummaryTableColMap);
		}
	};
	
	/**
	 * Lays out every name in tableNames. The result maps each name to its ordered column list, and
	 * names absent from the static map still get an entry holding only custom fields. tcds and
	 * tableNames are iterated directly and must not be null. customFieldsMap and removeColumnsMap
	 * may be null, in which case no custom fields are added and no columns are removed.
	 */
	private static Map<String, List> getTablesColumnDisplayConf(List<String> tableNames, List<TableColumnDisplay> tcds, Map<String, List<Map<String, Object>>> customFieldsMap, Map<String, List<String>> removeColumnsMap, boolean isBasicWorkflow) {
		Map<String, List> conf = new HashMap<String, List>();
		MultiValueMap<String, TableColumnDisplay> tableNameTcdList = new MultiValueMap<String, TableColumnDisplay>();
		
		// Groups the saved settings by their table name through MultiValueMap, so each table is
		// handed only its own entries.
		for(TableColumnDisplay tcd:tcds) {
			tableNameTcdList.put(tcd.getTableName(), tcd);
		}
		
		for(String tableName:tableNames) {
			List<Map<String, Object>> cfMap = null;
			List<String> removeColumns = null;
			if(customFieldsMap != null) {
				cfMap = customFieldsMap.get(tableName);
			}
			if(removeColumnsMap != null) {
				removeColumns = removeColumnsMap.get(tableName);
			}
			
			// A table with no saved entries receives whatever the MultiValueMap returns for a
			// missing key. getTableColumnDisplayConf accepts null tcds and then uses the default
			// order.
			conf.put(tableName, getTableColumnDisplayConf(tableName, tableNameTcdList.get(tableName), cfMap, removeColumns, isBasicWorkflow));
		}
		
		return conf;
	}
	
	/**
	 * Public entry point. It produces the same structure as getTablesColumnDisplayConf, written by
	 * Jackson's ObjectMapper as a JSON object keyed by table name. Serialization errors propagate
	 * to the caller as the declared Exception.
	 */
	public static String getTablesColumnDisplayConfJSON(List<String> tableNames, List<TableColumnDisplay> tcds, Map<String, List<Map<String, Object>>> customFieldsMap, Map<String, List<String>> removeColumnsMap, boolean isBasicWorkflow) throws Exception{
		Map<String, List> conf = getTablesColumnDisplayConf(tableNames, tcds, customFieldsMap, removeColumnsMap, isBasicWorkflow);
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(conf);
	}
	
	/**
	 * Merges one predefined column with that column's saved settings. Starting from Util.copyMap
	 * of the predefined map, non-null saved width, isVisible and sortOrder replace the defaults.
	 * Returns null when there is no predefined definition, which is how saved settings for columns
	 * no longer defined are dropped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Object> getSingleColumnDef(Map preColMap, Map tcdMap) {
		if(preColMap != null) {
			Map colDef = Util.copyMap(preColMap);
			if(tcdMap != null) {
				if(tcdMap.get("width") != null) {
					colDef.put("width", tcdMap.get("width"));
				}
				if(tcdMap.get("isVisible") != null) {
					colDef.put("isVisible", tcdMap.get("isVisible"));
				}
				if(tcdMap.get("sortOrder") != null) {
					colDef.put("sortOrder", tcdMap.get("sortOrder"));
				}
				
				// adjustedWidth is written whenever saved settings exist, even if its value is
				// null. The key then appears in the output with a null value.
				colDef.put("adjustedWidth", tcdMap.get("adjustedWidth"));
			}
			return colDef;
		}
		return null;
	}
	
	/**
	 * Produces one table's ordered column list. Each saved column that claims a sort-order slot is
	 * placed at that slot. The remaining columns fill the free slots in definition order, removed
	 * columns are skipped and duplicate ids are dropped. Example: defaults A, B, C, D with saved
	 * sortOrder 0 for C and 2 for D gives slots C(0), A(1), D(2), B(3). If A is in removeColumns,
	 * slot 1 yields nothing and the output sortOrders are 0, 2, 3.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Map> getTableColumnDisplayConf(String tableName, List<TableColumnDisplay> tcds, List<Map<String, Object>> customFields, List<String> removeColumns, boolean isBasicWorkFlow) {
		List<String> allColumns = new ArrayList<String>();
		List<String> nonIndexedColumns  = new ArrayList<String>();
		List<String> indexedColumns  = new ArrayList<String>();
		Map<Object, Boolean> alreadyAddedMap = new HashMap<Object, Boolean>();
		List<Map> tcdList = new ArrayList<Map>();
		Map<String, Map> preNameTcdMap = new HashMap<String, Map>();		
		// Built before the basic-workflow check. The result is replaced below for the two swapped
		// table names and used as is for every other name.
		List<Map<String, Object>> preColDefs = getColumnMap(map.get(tableName));
		
		if (isBasicWorkFlow) {
			
			if (PLANNED_TABLE.equals(tableName)) {
				
				preColDefs = getColumnMap(map.get(BASIC_WORKFLOW_PLANNED_TABLE));
				
			} else if (TRACEABILITY_TABLE.equals(tableName)) {
				
				preColDefs = getColumnMap(map.get(BASIC_WORKFLOW_TRACEABILITY_TABLE));			
			}
		}
		
		if(customFields != null) {
			// Custom-field maps go after the predefined rows. They are placed by the same rules,
			// so they land in the trailing free slots unless a saved sort order claims a position.
			preColDefs.addAll(customFields);
		}
		
		// Indexes the definitions by column name. A later definition with the same column name
		// replaces the earlier one in preNameTcdMap, while allColumns keeps one entry per
		// definition.
		for(Map<String,Object> colDef : preColDefs) {
			String columnName = (String) colDef.get("columnName");
			allColumns.add(columnName);
			nonIndexedColumns.add(columnName);
			preNameTcdMap.put(columnName, colDef);
		}
		
		Map<String, Map> eTcdMap = new HashMap<String, Map>();
		Map<Integer, Map> indexTcdMap = new HashMap<Integer, Map>();
		
		if(tcds != null) {
			for(TableColumnDisplay tcd:tcds) {
				// eTcdMap keeps every saved entry by column name, with the last one winning.
				// Columns without a claimed slot still get their saved width and visibility from
				// it.
				eTcdMap.put(tcd.getColumnName(), tcd.toMap());
				// Only the first saved entry for a given sort order claims that slot. A later
				// entry with the same sortOrder stays among the non-indexed columns and is placed
				// in definition order.
				if(tcd.getSortOrder() != null && indexTcdMap.get(tcd.getSortOrder()) == null) {
					indexedColumns.add(tcd.getColumnName());
					indexTcdMap.put(tcd.getSortOrder(), tcd.toMap());
				}
			}
		}
		
		// Columns that claimed a slot are taken out of the fill-in sequence so they are not placed
		// twice.
		nonIndexedColumns.removeAll(indexedColumns);
		
		// Columns with a saved sort order take their slot; the rest fill the gaps in definition order
		int index = 0;
		int nonIndexedIndex = 0;
		// Each pass handles one slot number and ends once every defined column name has been taken
		// from allColumns. A slot whose claimed column is not a defined one, or that has nothing
		// left to fill it, just advances index.
		while(!allColumns.isEmpty()) {
			Map tcdMap = null;
			String columnName = null;
			// A claimed slot is handled first, using the saved settings already looked up by sort
			// order.
			if(indexTcdMap.get(index) != null) {
				tcdMap = indexTcdMap.get(index);
				columnName = (String) tcdMap.get("columnName");				
			} else if(nonIndexedIndex < nonIndexedColumns.size()){
				columnName = nonIndexedColumns.get(nonIndexedIndex);
				nonIndexedIndex++;
			}
			
			if(columnName != null) {
				// Removes one occurrence of the name so the loop can finish. This happens before
				// the removeColumns check, so a removed column still uses up its slot.
				allColumns.remove(columnName);
				
				if(removeColumns == null || (removeColumns != null && !removeColumns.contains(columnName))) {				
					if(tcdMap == null) {
						tcdMap = eTcdMap.get(columnName);					
					}
						
					Map<String,Object> colDef = preNameTcdMap.get(columnName);
					
					// A null result means the saved column is not among the current definitions,
					// and nothing is added for this slot.
					Map newColDef = getSingleColumnDef(colDef, tcdMap);
					
					// The guard is keyed on the column's id, not its name. A custom field whose id
					// matches a column already placed is skipped.
					if(newColDef != null && alreadyAddedMap.get(newColDef.get("id")) == null) {
						alreadyAddedMap.put(newColDef.get("id"), true);
						// The slot number replaces any saved sortOrder, so output positions can
						// have gaps where slots were skipped or removed.
						newColDef.put("sortOrder", index);
						tcdList.add(newColDef);
					}
				}
			}
			
			index++;
		}
		
		return tcdList;
	}
	
	/**
	 * Builds minimal column maps for custom fields, using the same string from
	 * Util.getCustomFieldName as both columnName and id and the field name as label. These maps
	 * carry no isVisible, required or immovable keys, unlike maps from getColumnMap.
	 * customFieldList must not be null because it is iterated directly.
	 */
	public static List<Map<String,Object>> getCustomFieldColumnsMap(List<CustomField> customFieldList) {
		List<Map<String,Object>> customColumns = new ArrayList<Map<String,Object>>();
		
		for(CustomField cf : customFieldList) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("columnName", Util.getCustomFieldName(cf.getId()));
			map.put("id", Util.getCustomFieldName(cf.getId()));
			map.put("label", cf.getName());
			customColumns.add(map);
		}
		
		return customColumns;
	}	
}
