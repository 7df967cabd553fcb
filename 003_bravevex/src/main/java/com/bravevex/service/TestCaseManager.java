/*
 * Service contract for TestCase entities within a project, the widest of these managers. It covers
 * creating, updating, moving, copying to the same or another project, versioning, committing and
 * deleting test cases. It also covers bulk attribute edits, lookups by ids, keys, key aliases,
 * external ids and unique ids, and imports. Filtered lists with matching counts are offered by
 * project, test run, requirement and artifact, along with raw map views. Some write methods also
 * take a result Map supplied by the caller.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.forms.TestCaseForm;
import com.bravevex.rmsis.importer.TestCaseImporter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestCase;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.web.multipart.MultipartFile;

public interface TestCaseManager extends GenericManager<TestCase, Long> {
	/**
	 * Takes the test case fields plus a String-keyed category map and returns the resulting
	 * TestCase.
	 */
	TestCase apiCreateOrUpdate(Long projectId, Long id, String name, String description, String externalId, Map<String, Object> categoryMap) throws RMsisException;

	/**
	 * Applies one attribute name and option value to many ids. It takes three id lists named
	 * checked, unchecked and middleChecked plus the caller's result map.
	 */
	List<TestCase> bulkOperation(Long projectId, List<Long> ids, String attributeName, Long optionValue, List<Long> checked, List<Long> unchecked, List<Long> middleChecked, Map<String,Object> result) throws RMsisException;

	/**
	 * commitTestCases and uncommitTestCases take the same project id and id list.
	 */
	void commitTestCases(Long projectId, List<Long> tcIds) throws RMsisException;

	/**
	 * Copies within one project, with four Boolean flags named for dependencies, dependents,
	 * requirements and artifacts, while copyTestCasesToProject takes a target project id instead
	 * of flags.
	 */
	void copyTestCases(Long projectId, List<Long> ids, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException;

	void copyTestCasesToProject(Long projectId, Long targetProjectId, List<Long> ids) throws RMsisException;

	/**
	 * Takes previous and next test case ids in the same way moveTestCase does.
	 */
	TestCase createTestCase(Long projectId, String summary, String description, String externalId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException;

	List<TestCase> createTestCasesByRequirements(Long projectId, List<Requirement> requirements) throws RMsisException;

	/**
	 * Takes a primitive checkWarnings flag and a raw result Map along with the ids.
	 */
	void deleteTestCases(Long projectId, List<Long> tcIds, boolean checkWarnings, Map result) throws RMsisException;

	List<TestCase> getAllVersionsByUniqueId(Long projectId, Long uniqueId);

	Map<Long,List<TestCase>> getArtifactIdTestCasesMapByArtifactIds(List<Long> aIds) throws RMsisException;

	List<TestCase> getByExternalIds(Long projectId, Collection<String> externalIds);

	List<TestCase> getByIds(List<Long> ids) throws RMsisException;

	TestCase getByKeyAlias(Long projectId, String keyAlias);

	List<TestCase> getByKeyAliases(Long projectId, Collection<String> keyAliases);

	/**
	 * Takes a key with an Integer version and returns a single TestCase.
	 */
	TestCase getByKeyAndVersion(String key, Integer version);

	List<TestCase> getByUniqueIds(Long projectId, Collection<Long> uniqueIds);

	/**
	 * Returns a map from external id String to TestCycleTestCase for one test run id.
	 */
	Map<String,TestCycleTestCase> getExternalIdTestRunTestCaseRelationMap(Long testRunId) throws RMsisException;

	List<String> getKeysLike(String query, Integer maxResult);

	Map<Long,List<TestCase>> getRequirementIdTestCasesMapByRequirementIds(List<Long> reqIds) throws RMsisException;

	List<Requirement> getRequirementsById(Long id) throws RMsisException;

	Map<Long,List<Map>> getTestCaseAttachmentsMapByTestCaseIds(List<Long> tcIds) throws RMsisException;

	Map<Long,List<Map>> getTestCaseCategoryMapByTestCaseIds(List<Long> tcIds) throws RMsisException;

	/**
	 * The filtered list queries come with count queries that take the same ids and filter map and
	 * return an Integer. For example, getTestCaseListByProjectId pairs with
	 * getTestCaseCountByProjectId and getTestCasesByRequirementId with
	 * getTestCasesCountByRequirementId.
	 */
	Integer getTestCaseCountByProjectId(Long projectId, Map filter) throws RMsisException;

	Integer getTestCaseCountByTestRunId(Long testRunId, Map filter) throws RMsisException;

	Map<Long,List<Map>> getTestCaseIdRequirementMapByTestCaseIds(List<Long> tIds) throws RMsisException;

	/**
	 * Takes a collection of test case ids plus two id lists, and returns a map from Long id to
	 * TestCaseTestStep lists.
	 */
	Map<Long,List<TestCaseTestStep>> getTestCaseIdTestCaseTestStepListMapByTestCaseIds(Collection<Long> testCaseIds, List<Long> testStepIds, List<Long> tctsIds) throws RMsisException;

	List<Long> getTestCaseIdsByEntityType(String entityType, List<Long> entityIds) throws RMsisException;

	/**
	 * Takes a Boolean that selects ordering by sort number, in addition to the filter map.
	 */
	List<TestCase> getTestCaseListByFilter(Long projectId, Map filter, Boolean orderBySortNumber) throws RMsisException;

	List<TestCase> getTestCaseListByProjectId(Long projectId, Map filter) throws RMsisException;

	List<TestCase> getTestCaseListByTestRunId(Long testRunId, Map filter) throws RMsisException;

	/**
	 * getTestCaseListMap and getTestCaseMap both take an organization id, project id and test run
	 * id together with the test cases, and return raw maps.
	 */
	List<Map> getTestCaseListMap(Long orgId, Long projectId, List<TestCase> testCases, Long testRunId) throws RMsisException;

	Map getTestCaseMap(Long orgId, Long projectId, TestCase testCase, Long testRunId) throws RMsisException;

	List<TestCase> getTestCasesByArtifactId(Long artifactId) throws RMsisException;

	/**
	 * Takes any Collection of ids with a Boolean sorted flag and declares no checked exception.
	 */
	List<TestCase> getTestCasesByIds(Collection<Long> ids, Boolean sorted);

	List<TestCase> getTestCasesByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException;

	List<TestCase> getTestCasesByRequirementId(Long requirementId, Map filter) throws RMsisException;

	Integer getTestCasesCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException;

	Integer getTestCasesCountByRequirementId(Long requirementId, Map filter) throws RMsisException;

	List<Map> getTestRunStatusMapByTestCaseId(Long testCaseId, Map filter) throws RMsisException;

	Integer getTestRunStatusMapCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException;

	Integer getTotalCount();

	/**
	 * Takes a TestCaseImporter and returns nothing.
	 */
	void importMap(TestCaseImporter importer) throws RMsisException;

	TestCase moveTestCase(Long projectId, Long uniqueId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException;

	/**
	 * Declares Spring's unchecked DataAccessException rather than RMsisException.
	 */
	void saveOrUpdateAll(Collection collection) throws DataAccessException;

	/**
	 * Takes a map from external id to a String-keyed field map for each record.
	 */
	void saveRecordsByExternalId(Long projectId, Map<String,Map<String,Object>> extIdTcMap) throws RMsisException;

	/**
	 * Takes the ids with two maps from test case id to lists of raw maps, named for depends-on and
	 * dependent-of.
	 */
	void setTestCaseDependencies(List<Long> testCaseIds, Map<Long,List<Map>> idDependsOnMap, Map<Long,List<Map>> idDependentOfMap) throws RMsisException;

	/**
	 * Declares a plain Exception, and takes the form object, a custom-field value map and a Spring
	 * MultipartFile upload.
	 */
	void submitTestCaseForm(Long orgId, Map<String, Object> cfValuesMap, TestCaseForm testCaseForm, MultipartFile document) throws Exception;

	void uncommitTestCases(Long projectId, List<Long> tcIds) throws RMsisException;

	TestCase updateTestCase(Long projectId, Long testCaseId, String summary, String description, String externalId) throws RMsisException;

	/**
	 * The two versionTestCases overloads differ only in the extra copySources flag. Both return a
	 * map from Long id to TestCase.
	 */
	Map<Long,TestCase> versionTestCases(Long projectId, List<Long> oldTestCaseIds, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException;

	Map<Long,TestCase> versionTestCases(Long projectId, List<Long> oldTestCaseIds, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts, Boolean copySources) throws RMsisException;
}
