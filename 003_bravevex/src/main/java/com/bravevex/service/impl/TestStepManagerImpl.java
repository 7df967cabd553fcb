/*
 * Builds map-shaped views of test steps grouped by test case, next to count and list lookups that
 * go straight to TestStepDao. getTestStepsHashMap loads the links between test cases and steps, or
 * uses links passed in. It then fetches per-run records and status names when a run is given,
 * attachments, and custom field values, plus field definitions and type and option names when
 * exporting. Last it walks the links in order and calls getTestStepHashMap once per link to merge
 * everything about one step into one map. The Autowired collaborators are set by Spring field
 * injection after construction, not by the constructor.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.dao.TestStepDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.EntityTypeName;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.TestStepManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TestStepManagerImpl extends GenericManagerImpl<TestStep, Long> implements TestStepManager {

	private final TestStepDao testStepDao;

	@Autowired
	private TestCaseTestStepDao testCaseTestStepDao;

	@Autowired
	private TestCycleTestStepDao testCycleTestStepDao;

	@Autowired
	private TestCaseStatusManager testCaseStatusManager;

	@Autowired
	private AttachmentDao attachmentDao;

	@Autowired
	private TestStepFieldManager testStepFieldManager;

	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;

	@Autowired
	private FieldOptionManager fieldOptionManager;

	public TestStepManagerImpl(TestStepDao testStepDao) {
		super(testStepDao);
		this.testStepDao = testStepDao;
	}

	public List<TestCaseTestStep> getTestStepsByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		return testStepDao.getTestStepsByTestCaseId(testCaseId, filter);
	}

	public Integer getTestStepsCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		return testStepDao.getTestStepsCountByTestCaseId(testCaseId, filter);
	}

	/**
	 * The step attributes, testCaseId, testRunId and testCaseKey are always put, even when null. A
	 * link adds its id and sortNumber, and supplies testCaseId only when none was passed.
	 * stepNumber falls back to sortNumber, which is null when there is no link.
	 */
	public Map<String, Object> getTestStepHashMap(TestStep testStep, TestCaseTestStep testCaseTestStep, MultiValueMap<Long, String> fieldValues, TestCycleTestStep testCycleTestStep, List<Map> attachments, Map<Long, String> statusNames, Long testRunId, Long testCaseId, List<CustomField> customFields, Map<Long, String> fieldTypeNames, Map<String, String> optionNames, String testCaseKey, Integer stepNumber, boolean includeCustomFields, boolean isExport) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", testStep.getId());
		map.put("action", testStep.getAction());
		map.put("expectedResults", testStep.getExpectedResults());
		map.put("externalId", testStep.getExternalId());
		map.put("version", testStep.getVersion());
		map.put("isCommitted", testStep.getIsCommitted());
		map.put("testCaseId", testCaseId);
		map.put("testRunId", testRunId);
		map.put("testCaseKey", testCaseKey);
		if (testCaseTestStep != null) {
			map.put("testCaseTestStepId", testCaseTestStep.getId());
			map.put("sortNumber", testCaseTestStep.getSortNumber());
			if (testCaseId == null) {
				map.put("testCaseId", testCaseTestStep.getTestCaseId());
			}
		}
		map.put("stepNumber", stepNumber != null ? stepNumber : map.get("sortNumber"));
		if (testCycleTestStep != null) {
			map.put("testRunTestStepId", testCycleTestStep.getId());
			// With statusNames, both statusId and status hold the status name. Without it,
			// statusId holds the raw id and no status key is written. For example, a run step with
			// status id 4 that the map names gives both keys that name.
			map.put("statusId", statusNames != null ? statusNames.get(testCycleTestStep.getStatusId()) : testCycleTestStep.getStatusId());
			map.put("actualResults", testCycleTestStep.getActualResults());
			if (statusNames != null) {
				map.put("status", statusNames.get(testCycleTestStep.getStatusId()));
			}
		}
		if (attachments != null) {
			map.put("attachments", attachments);
		}
		if (includeCustomFields) {
			// A missing value map becomes an empty one, so customFields is always present when
			// custom fields are requested.
			MultiValueMap<Long, String> values = fieldValues != null ? fieldValues : new MultiValueMap<Long, String>();
			map.put("customFields", values.getMap());
			if (isExport && customFields != null) {
				for (CustomField customField : customFields) {
					List<String> names = new ArrayList<String>();
					// For each export field, its values are read by field id, or none if it has
					// none. A value of a list-type field that has an option name is replaced by
					// that name; other values are kept. The results are joined with ", " under the
					// field's name, so a field with no values exports an empty string.
					for (String value : values.get(customField.getId()) != null ? values.get(customField.getId()) : new ArrayList<String>()) {
						boolean isList = fieldTypeNames != null && Util.getListTypeFields().contains(fieldTypeNames.get(customField.getFieldTypeId()));
						names.add(isList && optionNames != null && optionNames.get(value) != null ? optionNames.get(value) : value);
					}
					map.put(customField.getName(), StringUtils.join(names, ", "));
				}
			}
		}
		return map;
	}

	/**
	 * Convenience form: it loads the links itself and builds the normal, non-export view.
	 */
	public Map<Long, List<Map>> getTestStepsHashMap(Long orgId, Long projectId, Long testRunId, List<Long> testCaseIds, boolean includeCustomFields) throws RMsisException {
		return getTestStepsHashMap(orgId, projectId, testRunId, testCaseIds, null, includeCustomFields, false);
	}

	public Map<Long, List<Map>> getTestStepsHashMap(Long orgId, Long projectId, Long testRunId, List<Long> testCaseIds, List<TestCaseTestStep> testCaseTestSteps, boolean includeCustomFields, boolean isExport) throws RMsisException {
		Map<Long, List<Map>> result = new HashMap<Long, List<Map>>();
		// Null or empty test case ids give an empty map without any query, even when links were
		// passed in.
		if (testCaseIds == null || testCaseIds.isEmpty()) {
			return result;
		}
		// Links passed in are used as given and are not filtered by testCaseIds. The two boolean
		// flags go to the DAO.
		List<TestCaseTestStep> tctss = testCaseTestSteps != null ? testCaseTestSteps : testCaseTestStepDao.getByTestCaseIds(testCaseIds, true, true);
		List<Long> testStepIds = new ArrayList<Long>();
		List<Long> tctsIds = new ArrayList<Long>();
		for (TestCaseTestStep tcts : tctss) {
			testStepIds.add(tcts.getTestStepId());
			tctsIds.add(tcts.getId());
		}
		Map<Long, TestCycleTestStep> runSteps = new HashMap<Long, TestCycleTestStep>();
		Map<Long, String> statusNames = null;
		// Run records and status names load only for a given run that has links. Otherwise
		// statusNames stays null and the step maps carry no status name.
		if (testRunId != null && !tctsIds.isEmpty()) {
			for (TestCycleTestStep trts : testCycleTestStepDao.getListByTestRunIdAndTestCaseTestStepIds(testRunId, tctsIds)) {
				// Keyed by link id. If a link has several run records, the last one read is kept.
				runSteps.put(trts.getTestCaseTestStepId(), trts);
			}
			statusNames = testCaseStatusManager.getIdNameHash();
		}
		// Attachments are keyed by step id, so a step shared by two test cases shows the same
		// attachments under both.
		Map<Long, List<Map<String, Object>>> attachments = attachmentDao.getEntityIdAttachmentsMapByEntityIds(testStepIds, EntityTypeName.TESTSTEP);
		Map<Long, MultiValueMap<Long, String>> fieldMap = new HashMap<Long, MultiValueMap<Long, String>>();
		List<CustomField> customFields = null;
		Map<Long, String> fieldTypeNames = null;
		Map<String, String> optionNames = null;
		// When custom fields are off, fieldMap stays empty rather than null, so the later lookup
		// yields null and getTestStepHashMap adds nothing for fields.
		if (includeCustomFields && !testStepIds.isEmpty()) {
			fieldMap = testStepFieldManager.getMapByEntityIds(testStepIds);
			if (isExport) {
				customFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, EntityTypeName.TESTSTEP);
				fieldTypeNames = fieldTypeManager.getIdNameHash();
				optionNames = fieldOptionManager.getIdStringOptionHash();
			}
		}
		// Step number is the position within its test case in link order, so the third link seen
		// for a test case gets stepNumber 3 whatever its sortNumber is.
		for (TestCaseTestStep tcts : tctss) {
			List<Map> steps = result.get(tcts.getTestCaseId());
			if (steps == null) {
				steps = new ArrayList<Map>();
				result.put(tcts.getTestCaseId(), steps);
			}
			// When the link does not carry its step, the step is loaded by id through the generic
			// get.
			TestStep testStep = tcts.getTestStep() != null ? tcts.getTestStep() : get(tcts.getTestStepId());
			steps.add(getTestStepHashMap(testStep, tcts, fieldMap.get(tcts.getTestStepId()), runSteps.get(tcts.getId()), (List) attachments.get(tcts.getTestStepId()), statusNames,
					testRunId, tcts.getTestCaseId(), customFields, fieldTypeNames, optionNames, null, steps.size() + 1, includeCustomFields, isExport));
		}
		return result;
	}
}
