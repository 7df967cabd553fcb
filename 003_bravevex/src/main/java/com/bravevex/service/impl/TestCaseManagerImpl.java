/*
 * Service for test cases. Most methods forward straight to TestCaseDao, while a few combine it
 * with other injected managers. apiCreateOrUpdate and submitTestCaseForm write a case and then
 * sync its category links through updateCategories; submitTestCaseForm also diffs custom field
 * values against stored ones and may attach an uploaded file. getTestCaseListMap turns cases into
 * maps enriched with categories, attachments, requirements, field values and, when a test run is
 * given, run data; getTestCaseMap reuses it for a single case. The seven-argument versionTestCases
 * adds requirement-source link copying on top of the DAO's versioning.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.TestCaseForm;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.EntityTypeName;
import com.bravevex.rmsis.importer.TestCaseImporter;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.web.multipart.MultipartFile;

public class TestCaseManagerImpl extends GenericManagerImpl<TestCase, Long> implements TestCaseManager {

	/**
	 * The same DAO passed to the base class, typed as TestCaseDao so the test-case-specific
	 * queries can be called.
	 */
	private final TestCaseDao testCaseDao;

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Supplies the current user's id. In this class it is read only when submitTestCaseForm
	 * records who uploaded an attachment.
	 */
	@Autowired
	private SecurityHelper security;

	/**
	 * Creates, removes and copies links between entities. Here it handles test-case-to-category
	 * links and, when versioning, requirement-source links.
	 */
	@Autowired
	private EntityLinkManager entityLinkManager;

	/**
	 * Reads and writes custom field values stored per test case, both for building maps and for
	 * applying form edits.
	 */
	@Autowired
	private TestCaseFieldManager testCaseFieldManager;

	/**
	 * Used only in getTestCaseListMap, to fetch the run rows for the listed cases.
	 */
	@Autowired
	private TestCycleTestCaseManager testCycleTestCaseManager;

	/**
	 * Gives the enabled test-case custom fields of a project; these fields drive the value loop in
	 * submitTestCaseForm.
	 */
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	/**
	 * Maps field type ids to type names. The name decides whether a field is handled as
	 * single-valued or multi-valued.
	 */
	@Autowired
	private FieldTypeManager fieldTypeManager;

	/**
	 * Stores uploaded documents against a test case.
	 */
	@Autowired
	private AttachmentManager attachmentManager;

	/**
	 * Resolves the attachment type id by name; the lookup runs on each upload rather than being
	 * cached.
	 */
	@Autowired
	private AttachmentTypeManager attachmentTypeManager;

	public TestCaseManagerImpl(TestCaseDao testCaseDao) {
		super(testCaseDao);
		this.testCaseDao = testCaseDao;
	}

	/**
	 * The result map is handed to the DAO to fill. This layer neither creates it nor reads it
	 * afterwards.
	 */
	public List<TestCase> bulkOperation(Long projectId, List<Long> ids, String attributeName, Long optionValue, List<Long> checked, List<Long> unchecked, List<Long> middleChecked, Map<String,Object> result) throws RMsisException {
		return testCaseDao.bulkOperation(projectId, ids, attributeName, optionValue, checked, unchecked, middleChecked, result);
	}

	public void commitTestCases(Long projectId, List<Long> tcIds) throws RMsisException {
		testCaseDao.commitTestCases(projectId, tcIds);
	}

	public void copyTestCases(Long projectId, List<Long> ids, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException {
		testCaseDao.copyTestCases(projectId, ids, copyDependency, copyDependents, copyRequirements, copyArtifacts);
	}

	public void copyTestCasesToProject(Long projectId, Long targetProjectId, List<Long> ids) throws RMsisException {
		testCaseDao.copyTestCasesToProject(projectId, targetProjectId, ids);
	}

	public TestCase createTestCase(Long projectId, String summary, String description, String externalId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException {
		return testCaseDao.createTestCase(projectId, summary, description, externalId, prevTestCaseId, nextTestCaseId);
	}

	public List<TestCase> createTestCasesByRequirements(Long projectId, List<Requirement> requirements) throws RMsisException {
		return testCaseDao.createTestCasesByRequirements(projectId, requirements);
	}

	/**
	 * The raw result Map and the checkWarnings flag pass through to the DAO as given.
	 */
	public void deleteTestCases(Long projectId, List<Long> tcIds, boolean checkWarnings, Map result) throws RMsisException {
		testCaseDao.deleteTestCases(projectId, tcIds, checkWarnings, result);
	}

	public Map<Long,List<TestCase>> getArtifactIdTestCasesMapByArtifactIds(List<Long> aIds) throws RMsisException {
		return testCaseDao.getArtifactIdTestCasesMapByArtifactIds(aIds);
	}

	public List<TestCase> getByExternalIds(Long projectId, Collection<String> externalIds) {
		return testCaseDao.getByExternalIds(projectId, externalIds);
	}

	public List<TestCase> getByIds(List<Long> ids) throws RMsisException {
		return testCaseDao.getByIds(ids);
	}

	public TestCase getByKeyAlias(Long projectId, String keyAlias) {
		return testCaseDao.getByKeyAlias(projectId, keyAlias);
	}

	public List<TestCase> getByKeyAliases(Long projectId, Collection<String> keyAliases) {
		return testCaseDao.getByKeyAliases(projectId, keyAliases);
	}

	public TestCase getByKeyAndVersion(String key, Integer version) {
		return testCaseDao.getByKeyAndVersion(key, version);
	}

	public List<TestCase> getByUniqueIds(Long projectId, Collection<Long> uniqueIds) {
		return testCaseDao.getByUniqueIds(projectId, uniqueIds);
	}

	public Map<String,TestCycleTestCase> getExternalIdTestRunTestCaseRelationMap(Long testRunId) throws RMsisException {
		return testCaseDao.getExternalIdTestRunTestCaseRelationMap(testRunId);
	}

	public List<String> getKeysLike(String query, Integer maxResult) {
		return testCaseDao.getKeysLike(query, maxResult);
	}

	public Map<Long,List<TestCase>> getRequirementIdTestCasesMapByRequirementIds(List<Long> reqIds) throws RMsisException {
		return testCaseDao.getRequirementIdTestCasesMapByRequirementIds(reqIds);
	}

	public List<Requirement> getRequirementsById(Long id) throws RMsisException {
		return testCaseDao.getRequirementsById(id);
	}

	public Map<Long,List<Map>> getTestCaseAttachmentsMapByTestCaseIds(List<Long> tcIds) throws RMsisException {
		return testCaseDao.getTestCaseAttachmentsMapByTestCaseIds(tcIds);
	}

	public Map<Long,List<Map>> getTestCaseCategoryMapByTestCaseIds(List<Long> tcIds) throws RMsisException {
		return testCaseDao.getTestCaseCategoryMapByTestCaseIds(tcIds);
	}

	public Integer getTestCaseCountByProjectId(Long projectId, Map filter) throws RMsisException {
		return testCaseDao.getTestCaseCountByProjectId(projectId, filter);
	}

	public Integer getTestCaseCountByTestRunId(Long testRunId, Map filter) throws RMsisException {
		return testCaseDao.getTestCaseCountByTestRunId(testRunId, filter);
	}

	public Map<Long,List<Map>> getTestCaseIdRequirementMapByTestCaseIds(List<Long> tIds) throws RMsisException {
		return testCaseDao.getTestCaseIdRequirementMapByTestCaseIds(tIds);
	}

	public Map<Long,List<TestCaseTestStep>> getTestCaseIdTestCaseTestStepListMapByTestCaseIds(Collection<Long> testCaseIds, List<Long> testStepIds, List<Long> tctsIds) throws RMsisException {
		return testCaseDao.getTestCaseIdTestCaseTestStepListMapByTestCaseIds(testCaseIds, testStepIds, tctsIds);
	}

	public List<Long> getTestCaseIdsByEntityType(String entityType, List<Long> entityIds) throws RMsisException {
		return testCaseDao.getTestCaseIdsByEntityType(entityType, entityIds);
	}

	public List<TestCase> getTestCaseListByFilter(Long projectId, Map filter, Boolean orderBySortNumber) throws RMsisException {
		return testCaseDao.getTestCaseListByFilter(projectId, filter, orderBySortNumber);
	}

	public List<TestCase> getTestCaseListByProjectId(Long projectId, Map filter) throws RMsisException {
		return testCaseDao.getTestCaseListByProjectId(projectId, filter);
	}

	public List<TestCase> getTestCaseListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		return testCaseDao.getTestCaseListByTestRunId(testRunId, filter);
	}

	public List<TestCase> getTestCasesByArtifactId(Long artifactId) throws RMsisException {
		return testCaseDao.getTestCasesByArtifactId(artifactId);
	}

	public List<TestCase> getTestCasesByIds(Collection<Long> ids, Boolean sorted) {
		return testCaseDao.getTestCasesByIds(ids, sorted);
	}

	public List<TestCase> getTestCasesByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		return testCaseDao.getTestCasesByProjectIdExcludingRequirementId(projectId, requirementId, filter);
	}

	public List<TestCase> getTestCasesByRequirementId(Long requirementId, Map filter) throws RMsisException {
		return testCaseDao.getTestCasesByRequirementId(requirementId, filter);
	}

	public Integer getTestCasesCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		return testCaseDao.getTestCasesCountByProjectIdExcludingRequirementId(projectId, requirementId, filter);
	}

	public Integer getTestCasesCountByRequirementId(Long requirementId, Map filter) throws RMsisException {
		return testCaseDao.getTestCasesCountByRequirementId(requirementId, filter);
	}

	public List<Map> getTestRunStatusMapByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		return testCaseDao.getTestRunStatusMapByTestCaseId(testCaseId, filter);
	}

	public Integer getTestRunStatusMapCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		return testCaseDao.getTestRunStatusMapCountByTestCaseId(testCaseId, filter);
	}

	public void importMap(TestCaseImporter importer) throws RMsisException {
		testCaseDao.importMap(importer);
	}

	public TestCase moveTestCase(Long projectId, Long uniqueId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException {
		return testCaseDao.moveTestCase(projectId, uniqueId, prevTestCaseId, nextTestCaseId);
	}

	/**
	 * DataAccessException is Spring's unchecked data access exception, so failures here propagate
	 * without being wrapped in RMsisException.
	 */
	public void saveOrUpdateAll(Collection collection) throws DataAccessException {
		testCaseDao.saveOrUpdateAll(collection);
	}

	public void saveRecordsByExternalId(Long projectId, Map<String,Map<String,Object>> extIdTcMap) throws RMsisException {
		testCaseDao.saveRecordsByExternalId(projectId, extIdTcMap);
	}

	public void setTestCaseDependencies(List<Long> testCaseIds, Map<Long,List<Map>> idDependsOnMap, Map<Long,List<Map>> idDependentOfMap) throws RMsisException {
		testCaseDao.setTestCaseDependencies(testCaseIds, idDependsOnMap, idDependentOfMap);
	}

	public void uncommitTestCases(Long projectId, List<Long> tcIds) throws RMsisException {
		testCaseDao.uncommitTestCases(projectId, tcIds);
	}

	public TestCase updateTestCase(Long projectId, Long testCaseId, String summary, String description, String externalId) throws RMsisException {
		return testCaseDao.updateTestCase(projectId, testCaseId, summary, description, externalId);
	}

	/**
	 * This six-argument form only versions the cases. The seven-argument overload below can also
	 * copy requirement-source links to the new versions.
	 */
	public Map<Long,TestCase> versionTestCases(Long projectId, List<Long> oldTestCaseIds, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException {
		return testCaseDao.versionTestCases(projectId, oldTestCaseIds, copyDependency, copyDependents, copyRequirements, copyArtifacts);
	}

	/**
	 * A null id creates a new case with 0 for both neighbour ids; any other id updates that case.
	 * Category changes read id lists under the keys add and remove, and apply only when
	 * categoryMap is non-null.
	 */
	public TestCase apiCreateOrUpdate(Long projectId, Long id, String name, String description, String externalId, Map<String, Object> categoryMap) throws RMsisException {
		TestCase testCase = id == null ? testCaseDao.createTestCase(projectId, name, description, externalId, 0L, 0L)
				: testCaseDao.updateTestCase(projectId, id, name, description, externalId);
		// A null categoryMap skips category changes entirely, leaving existing links untouched.
		if (categoryMap != null) {
			updateCategories(projectId, testCase.getId(), DataUtils.getListOfLongs(categoryMap.get("add")), DataUtils.getListOfLongs(categoryMap.get("remove")));
		}
		return testCase;
	}

	/**
	 * Adds links before removing them, so an id present in both lists ends up unlinked. Null or
	 * empty lists are skipped, so entityLinkManager is only called when there is something to
	 * change.
	 */
	private void updateCategories(Long projectId, Long testCaseId, List<Long> added, List<Long> removed) throws RMsisException {
		if (added != null && !added.isEmpty()) {
			entityLinkManager.create(projectId, testCaseId, EntityTypeName.TESTCASE, added, EntityTypeName.TESTCASECATEGORY, true, null);
		}
		if (removed != null && !removed.isEmpty()) {
			entityLinkManager.remove(projectId, testCaseId, EntityTypeName.TESTCASE, removed, EntityTypeName.TESTCASECATEGORY, true, null);
		}
	}

	/**
	 * Fetches every row sharing this unique id, then sorts them by ascending database id, so for
	 * example ids 40, 12, 25 come back as 12, 25, 40. The sort is done in place on the list the
	 * DAO returns, so that list must be modifiable or sort throws UnsupportedOperationException.
	 */
	public List<TestCase> getAllVersionsByUniqueId(Long projectId, Long uniqueId) {
		List<TestCase> testCases = testCaseDao.getByUniqueIds(projectId, Collections.singletonList(uniqueId));
		testCases.sort((a, b) -> a.getId().compareTo(b.getId()));
		return testCases;
	}

	/**
	 * Gathers ids once and runs the category, attachment, requirement and field lookups for the
	 * whole batch rather than per case. It then builds one map per case, in the same order as
	 * testCases.
	 */
	public List<Map> getTestCaseListMap(Long orgId, Long projectId, List<TestCase> testCases, Long testRunId) throws RMsisException {
		List<Long> ids = new ArrayList<Long>();
		for (TestCase testCase : testCases) {
			ids.add(testCase.getId());
		}
		Map<Long, List<Map>> categories = testCaseDao.getTestCaseCategoryMapByTestCaseIds(ids);
		Map<Long, List<Map>> attachments = testCaseDao.getTestCaseAttachmentsMapByTestCaseIds(ids);
		Map<Long, List<Map>> requirements = testCaseDao.getTestCaseIdRequirementMapByTestCaseIds(ids);
		Map<Long, MultiValueMap<Long, String>> fields = testCaseFieldManager.getMapByEntityIds(ids);
		// Stays empty when no run is given or there are no ids, so in those cases no run keys are
		// added to any map.
		Map<Long, TestCycleTestCase> runTestCases = new HashMap<Long, TestCycleTestCase>();
		// The empty check avoids a run query with an empty id list.
		if (testRunId != null && !ids.isEmpty()) {
			for (TestCycleTestCase tctc : testCycleTestCaseManager.getListByTestRunIdAndTestCaseIds(testRunId, ids)) {
				// Keyed by test case id, so if two rows share a test case, the later one replaces
				// the earlier.
				runTestCases.put(tctc.getTestCaseId(), tctc);
			}
		}
		List<Map> list = new ArrayList<Map>();
		for (TestCase testCase : testCases) {
			Map map = testCase.toMap();
			List<Long> categoryIds = new ArrayList<Long>();
			// A case with no categories gets an empty id list, while its categoryList entry below
			// is null.
			for (Map category : categories.containsKey(testCase.getId()) ? categories.get(testCase.getId()) : new ArrayList<Map>()) {
				categoryIds.add(Util.getLong(category.get("id")));
			}
			map.put("categories", categoryIds);
			map.put("categoryList", categories.get(testCase.getId()));
			// Attachments and requirements are put as null for a case with no entries, unlike
			// customFields, which falls back to an empty map.
			map.put("attachments", attachments.get(testCase.getId()));
			map.put("requirements", requirements.get(testCase.getId()));
			MultiValueMap<Long, String> fieldValues = fields.get(testCase.getId());
			map.put("customFields", fieldValues != null ? fieldValues.getMap() : new HashMap());
			TestCycleTestCase tctc = runTestCases.get(testCase.getId());
			// The run-specific keys appear only for cases that have a row in the given run.
			if (tctc != null) {
				map.put("testRunTestCaseId", tctc.getId());
				map.put("testCaseStatusId", tctc.getTestCaseStatusId());
				map.put("assigneeId", tctc.getAssigneeId());
			}
			list.add(map);
		}
		return list;
	}

	public Map getTestCaseMap(Long orgId, Long projectId, TestCase testCase, Long testRunId) throws RMsisException {
		// Wraps the case in a one-element list and returns the first map. Output order follows
		// input order, so index 0 is this case.
		return getTestCaseListMap(orgId, projectId, Collections.singletonList(testCase), testRunId).get(0);
	}

	/**
	 * Counts all TestCase rows using Hibernate criteria on the current session. A session must
	 * therefore be bound to the current context, or getCurrentSession throws.
	 */
	public Integer getTotalCount() {
		return Util.getCriteriaCount(sessionFactory.getCurrentSession().createCriteria(TestCase.class));
	}

	/**
	 * Applies a submitted edit in a fixed order: core fields, then the category diff, then the
	 * custom field diff, then the optional attachment. Each step writes through its own call, so a
	 * failure midway leaves the earlier writes in place unless something outside this method rolls
	 * them back.
	 */
	public void submitTestCaseForm(Long orgId, Map<String, Object> cfValuesMap, TestCaseForm testCaseForm, MultipartFile document) throws Exception {
		Long projectId = testCaseForm.getProjectId();
		Long testCaseId = testCaseForm.getId();
		testCaseDao.updateTestCase(projectId, testCaseId, testCaseForm.getName(), testCaseForm.getDescription(), testCaseForm.getExternalId());

		// Copied so the removeAll below does not alter the form's own list.
		List<Long> categoryIds = testCaseForm.getCategoryIds() != null ? new ArrayList<Long>(testCaseForm.getCategoryIds()) : new ArrayList<Long>();
		List<Long> oldCategoryIds = testCaseForm.getOldCategoryIds() != null ? testCaseForm.getOldCategoryIds() : new ArrayList<Long>();
		// Example: old ids [1,2,3] and new ids [2,4] give removed [1,3] and added [4], while 2
		// stays linked and is not touched.
		List<Long> removedCategoryIds = new ArrayList<Long>(oldCategoryIds);
		removedCategoryIds.removeAll(categoryIds);
		// This must run after removed is computed. Otherwise, in the example, the new list would
		// already be [4], removed would stay [1,2,3], and 2 would be unlinked by mistake.
		categoryIds.removeAll(oldCategoryIds);
		updateCategories(projectId, testCaseId, categoryIds, removedCategoryIds);

		// Type names are loaded once before the loop rather than once per field.
		Map<Long, String> fieldTypes = fieldTypeManager.getIdNameHash();
		// Read before any field is written, so each diff compares against the values saved before
		// this submit. The result may be null, which the multi-value branch allows for.
		MultiValueMap<Long, String> oldValues = testCaseFieldManager.getMapByEntityId(testCaseId);
		// Only enabled test-case fields of the project are processed; entries in cfValuesMap under
		// other names are ignored.
		for (CustomField cf : projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, EntityTypeName.TESTCASE)) {
			String fieldType = fieldTypes.get(cf.getFieldTypeId());
			Object value = cfValuesMap.get(cf.getFieldName());
			// A field whose type is in neither the single-value nor the multi-value set is
			// skipped.
			if (Util.getSingleValueFields().contains(fieldType)) {
				// A missing single value leaves the stored value as it is. A present value must be
				// a String, or the cast throws ClassCastException.
				if (value != null) {
					testCaseFieldManager.updateSingleValueFieldIfNotExists(projectId, testCaseId, cf, fieldType, (String) value, true, null);
				}
			} else if (Util.getMultiValueFields().contains(fieldType)) {
				// Multi values must arrive as a String[]. A missing entry counts as an empty
				// selection, so every stored value of that field is removed.
				List<String> newValues = value != null ? new ArrayList<String>(Arrays.asList((String[]) value)) : new ArrayList<String>();
				List<String> removedValues = oldValues != null && oldValues.get(cf.getId()) != null ? new ArrayList<String>(oldValues.get(cf.getId())) : new ArrayList<String>();
				// Example: stored [a,b] and submitted [b,c] give added [c] and removed [a]. Added
				// is taken before removed is trimmed, for the same reason as in the category diff.
				List<String> addedValues = new ArrayList<String>(newValues);
				addedValues.removeAll(removedValues);
				removedValues.removeAll(newValues);
				if (!addedValues.isEmpty()) {
					testCaseFieldManager.create(testCaseId, cf.getId(), addedValues);
				}
				if (!removedValues.isEmpty()) {
					testCaseFieldManager.remove(testCaseId, cf.getId(), removedValues);
				}
			}
		}

		// No upload, or an empty file, skips the attachment. Otherwise the whole file is read into
		// memory through getBytes and stored with the type named ATTACHMENT.
		if (document != null && !document.isEmpty()) {
			attachmentManager.attachDocument(projectId, testCaseId, EntityTypeName.TESTCASE, security.getUserId(), document.getOriginalFilename(),
					document.getContentType(), document.getSize(), attachmentTypeManager.getIdByName("ATTACHMENT"), document.getBytes(), testCaseDao, null, null);
		}
	}

	/**
	 * Runs the DAO versioning first. Then, only when copySources is exactly TRUE (null counts as
	 * false) and some versions were made, it copies requirement-source links from each old case
	 * onto its new version.
	 */
	public Map<Long,TestCase> versionTestCases(Long projectId, List<Long> oldTestCaseIds, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts, Boolean copySources) throws RMsisException {
		Map<Long, TestCase> versions = testCaseDao.versionTestCases(projectId, oldTestCaseIds, copyDependency, copyDependents, copyRequirements, copyArtifacts);
		if (Boolean.TRUE.equals(copySources) && !versions.isEmpty()) {
			// Converts old id to new TestCase into old id to new id, for example {5: case with id
			// 12} becomes {5: 12}, which is the form passed to copyEntityLinks.
			Map<Long, Long> idMap = new HashMap<Long, Long>();
			for (Map.Entry<Long, TestCase> entry : versions.entrySet()) {
				idMap.put(entry.getKey(), entry.getValue().getId());
			}
			entityLinkManager.copyEntityLinks(new ArrayList<Long>(idMap.keySet()), EntityTypeName.TESTCASE,
					Collections.singletonList(EntityTypeName.REQUIREMENTSOURCE), idMap);
		}
		return versions;
	}
}
