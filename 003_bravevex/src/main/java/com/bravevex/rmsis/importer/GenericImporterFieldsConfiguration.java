/*
 * Defines a fixed list of importable columns for each supported table name and builds
 * GenericImporterField objects from it. Each table is an array of rows laid out as column id,
 * display name, field type, options array and validator map. The static lookup map, keyed by DT
 * table constants, picks which array applies. getFieldConfigurationMap walks the chosen array in
 * order, appends each built field to the caller's list, and indexes the same objects by column id
 * in the map it returns.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.constants.SimpleConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericImporterFieldsConfiguration {

	// Each row: {column id, display name, field type, options, validators}
	static Object[][] plannedTableColMap = new Object[][]{
		{"ID", "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"REQ_TEXT", "Requirement Summary", SimpleConstants.PARAGRAPH_FIELD, null, new HashMap<String, Object[]>() {{
			// A validator map links a validator key to an argument array; here REQUIRED_FIELD is
			// given a null array.
			put(ImporterConstants.REQUIRED_FIELD, null);
		}}},
		{"REQ_DESCRIPTION", "Description", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"CATEGORY", "Categories", SimpleConstants.MULTI_SELECT_LIST_FIELD, new String[]{ImporterConstants.CREATE_NEW}, null},
		{"REQ_EFFORT", "Estimated Effort", SimpleConstants.REAL_VALUE_FIELD, null, null},
		{"REQ_ACTUAL_EFFORT", "Actual Effort", SimpleConstants.REAL_VALUE_FIELD, null, null},
		{"REQ_SIZE", "Size", SimpleConstants.REAL_VALUE_FIELD, null, null},
		{"REQ_TECHNICAL_RISK", "Technical Risk", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"RELEASE", "Release Id", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.CREATE_NEW}, null},
		{"REQ_PRIORITY", "Priority", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_CRITICALITY", "Criticality", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_FEASIBILITY", "Feasibility", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_STATUS", "Status", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_REPORTER", "Reporter", SimpleConstants.SINGLE_SELECT_LIST_FIELD, null, null},
		{"CREATED_AT", "Created On", SimpleConstants.DATE_FIELD, null, null},
		{"REQ_LEVEL", "Indentation Level", SimpleConstants.INTEGER_FIELD, null, new HashMap<String, Object[]>() {{
			put(ImporterConstants.REQUIRED_FIELD, null);
		}}},
		{"KEY_ALIAS", "Key Alias", SimpleConstants.TEXT_FIELD, null, null},
		{"REQ_EXTERNAL_ID", "External Id", SimpleConstants.TEXT_FIELD, null, null}

	};

	/**
	 * Same layout as the planned table, minus actual effort, release, indentation level, key alias
	 * and external id.
	 */
	static Object[][] unplannedTableColMap = new Object[][]{
		{"ID", "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"REQ_TEXT", "Requirement Summary", SimpleConstants.PARAGRAPH_FIELD, null, new HashMap<String, Object[]>() {{
			put(ImporterConstants.REQUIRED_FIELD, null);
		}}},
		{"REQ_DESCRIPTION", "Description", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"CATEGORY", "Categories", SimpleConstants.MULTI_SELECT_LIST_FIELD, new String[]{ImporterConstants.CREATE_NEW}, null},
		{"REQ_EFFORT", "Estimated Effort", SimpleConstants.REAL_VALUE_FIELD, null, null},
		{"REQ_SIZE", "Size", SimpleConstants.REAL_VALUE_FIELD, null, null},
		{"REQ_TECHNICAL_RISK", "Technical Risk", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_PRIORITY", "Priority", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_CRITICALITY", "Criticality", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_FEASIBILITY", "Feasibility", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_STATUS", "Status", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"REQ_REPORTER", "Reporter", SimpleConstants.SINGLE_SELECT_LIST_FIELD, null, null},
		{"CREATED_AT", "Created On", SimpleConstants.DATE_FIELD, null, null}
	};

	/**
	 * Test case columns and test step columns share one row list; step rows put
	 * TS_FIELD_NAME_PREFIX before their display name, and TS_ID is a second PRIMARY_KEY row
	 * alongside ID.
	 */
	static Object[][] testCaseTableColMap = new Object[][]{
		{"ID", "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"TC_NAME", "Name", SimpleConstants.TEXT_FIELD, null, null},
		{"TC_EXTERNAL_ID", "External Id", SimpleConstants.TEXT_FIELD, null, null},
		{"TC_DESCRIPTION", "Description", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"TC_CATEGORY", "Categories", SimpleConstants.MULTI_SELECT_LIST_FIELD, new String[]{ImporterConstants.CREATE_NEW}, null},
		{"TS_ID", SimpleConstants.TS_FIELD_NAME_PREFIX + "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"TS_ACTION", SimpleConstants.TS_FIELD_NAME_PREFIX + "Action", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"TS_EXPECTED_RESULTS", SimpleConstants.TS_FIELD_NAME_PREFIX + "Expected Results", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"KEY_ALIAS", "Key Alias", SimpleConstants.TEXT_FIELD, null, null}

	};

	/**
	 * No row here has a validator; only the two status columns carry the NOT_NULL option.
	 */
	static Object[][] testRunTableColMap = new Object[][]{
		{"ID", "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"TC_EXTERNAL_ID", "External Id", SimpleConstants.TEXT_FIELD, null, null},
		{"TC_STATUS", "Status", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null},
		{"COMMENT", "Comment", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"TS_ID", SimpleConstants.TS_FIELD_NAME_PREFIX + "Id", SimpleConstants.PRIMARY_KEY, null, null},
		{"TS_ACTUAL_RESULTS", SimpleConstants.TS_FIELD_NAME_PREFIX + "Actual Results", SimpleConstants.PARAGRAPH_FIELD, null, null},
		{"TS_STATUS", SimpleConstants.TS_FIELD_NAME_PREFIX + "Status", SimpleConstants.SINGLE_SELECT_LIST_FIELD, new String[]{ImporterConstants.NOT_NULL}, null}

	};


	/**
	 * The column arrays above are already set when this runs, because static initializers run in
	 * textual order; a name not in this map gives null and leads to the exception below.
	 */
	static final Map<String, Object[][]> map = new HashMap<String, Object[][]>() {{
		put(DT.PLANNED_TABLE, plannedTableColMap);
		put(DT.UNPLANNED_TABLE, unplannedTableColMap);
		put(DT.TEST_CASES_TABLE, testCaseTableColMap);
		put(DT.TEST_RUNS_TABLE, testRunTableColMap);
	}};

	/**
	 * The fields list is changed in place: every column is appended even if the list already holds
	 * entries, so passing the same list twice duplicates them, and a null list throws
	 * NullPointerException on the first add.
	 */
	public static Map<String, GenericImporterField> getFieldConfigurationMap(String tableName, List<GenericImporterField> fields) throws RMsisException {
		Object[][] colMap = map.get(tableName);
		if (colMap == null) {
			throw new RMsisException("Field Configurations not found for this table " + tableName);
		}
		List<String> optionList;
		Map<String, GenericImporterField> fieldMap = new HashMap<String, GenericImporterField>();

		for (Object[] aColMap : colMap) {
			// Column 3 is a String[] or null; null becomes an empty ArrayList, while an array
			// becomes a fixed-size Arrays.asList view backed by the static array, so add or remove
			// on that list throws UnsupportedOperationException.
			String[] options = (String[]) aColMap[3];
			if (options != null)
				optionList = Arrays.asList(options);
			else
				optionList = new ArrayList<String>();
			// For the planned REQ_TEXT row this gives id REQ_TEXT, name Requirement Summary, type
			// PARAGRAPH_FIELD, an empty option list and the shared static validator map holding
			// REQUIRED_FIELD.
			GenericImporterField gif = new GenericImporterField((String) aColMap[0], (String) aColMap[1], (String) aColMap[2], optionList, (Map<String, Object[]>) aColMap[4]);
			fields.add(gif);
			// The returned map and the caller's list hold the same field objects, so a
			// setFieldName through one is seen through the other.
			fieldMap.put((String) aColMap[0], gif);
		}
		return fieldMap;
	}
}
