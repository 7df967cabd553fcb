/*
 * Service for test runs, stored as TestCycle entities. Every method hands its arguments unchanged
 * to TestCycleDao and returns its result, on top of the generic operations from
 * GenericManagerImpl. Besides creating, updating, deleting and listing runs, it exposes status
 * recomputation, bulk attribute changes, importing, and committing or uncommitting a run. Commit,
 * uncommit and the linked-associations lookup receive TestCaseManager (and ConfigManager) from the
 * caller and pass them on, so these services reach the DAO through the call instead of being
 * injected here.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCycleDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.importer.TestRunImporter;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleManager;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class TestCycleManagerImpl extends GenericManagerImpl<TestCycle, Long> implements TestCycleManager {

	private final TestCycleDao testCycleDao;

	public TestCycleManagerImpl(TestCycleDao testCycleDao) {
		super(testCycleDao);
		this.testCycleDao = testCycleDao;
	}

	/**
	 * Single-case form. autoComputeTestCasesStatus below passes only the project and the run, with
	 * no test case id.
	 */
	public void autoComputeTestCaseStatus(Long projectId, Long testRunId, Long testCaseId) throws RMsisException {
		testCycleDao.autoComputeTestCaseStatus(projectId, testRunId, testCaseId);
	}

	public void autoComputeTestCasesStatus(Long projectId, Long testRunId) throws RMsisException {
		testCycleDao.autoComputeTestCasesStatus(projectId, testRunId);
	}

	/**
	 * Unlike the test-case bulkOperation, no result map is passed and nothing is returned, so
	 * callers learn of problems only through RMsisException.
	 */
	public void bulkOperation(Long projectId, Long testRunId, List<Long> ids, String attributeName, Long optionValue) throws RMsisException {
		testCycleDao.bulkOperation(projectId, testRunId, ids, attributeName, optionValue);
	}

	/**
	 * The commit flag is handed to the DAO as given; a null is not turned into false here. The
	 * returned Map comes straight from the DAO.
	 */
	public Map commitTestRun(TestCaseManager testCaseManager, ConfigManager configManager, Long projectId, Long testRunId, Boolean isCommitTestCaseOnTestRunCommit) throws RMsisException {
		return testCycleDao.commitTestRun(testCaseManager, configManager, projectId, testRunId, isCommitTestCaseOnTestRunCommit);
	}

	/**
	 * Short overload without release or dates. The eight-argument form below also takes
	 * projectReleaseId and the start and end dates as strings, and declares ParseException for
	 * them.
	 */
	public TestCycle createTestRun(Long projectId, String name, String description, String versionAndBuild, String environment) throws RMsisException {
		return testCycleDao.createTestRun(projectId, name, description, versionAndBuild, environment);
	}

	public TestCycle createTestRun(Long projectId, String name, String description, String versionAndBuild, String environment, Long projectReleaseId, String startDate, String endDate) throws RMsisException,ParseException {
		return testCycleDao.createTestRun(projectId, name, description, versionAndBuild, environment, projectReleaseId, startDate, endDate);
	}

	public void deleteTestRun(Long testRunId) throws RMsisException {
		testCycleDao.deleteTestRun(testRunId);
	}

	/**
	 * Looks runs up by id alone. The overload below also passes projectId and may throw
	 * RMsisException.
	 */
	public List<TestCycle> getByIds(List<Long> ids) {
		return testCycleDao.getByIds(ids);
	}

	public List<TestCycle> getByIds(Long projectId, List<Long> ids) throws RMsisException {
		return testCycleDao.getByIds(projectId, ids);
	}

	public List<TestCycle> getByProjectId(Long projectId, Map filter) throws RMsisException {
		return testCycleDao.getByProjectId(projectId, filter);
	}

	/**
	 * The isEditable Boolean goes to the DAO as given, null included.
	 */
	public List<TestCycle> getByReleaseId(Long releaseId, Boolean isEditable) {
		return testCycleDao.getByReleaseId(releaseId, isEditable);
	}

	public Map<Long,String> getIdNameHashByTestRunIds(List<Long> testRunIds) {
		return testCycleDao.getIdNameHashByTestRunIds(testRunIds);
	}

	public TestCycle getLatestByProjectId(Long projectId) throws RMsisException {
		return testCycleDao.getLatestByProjectId(projectId);
	}

	public Integer getTestRunCountByProjectId(Long projectId, Map filter) throws RMsisException {
		return testCycleDao.getTestRunCountByProjectId(projectId, filter);
	}

	/**
	 * The TestCaseManager comes from the caller rather than from a field of this class.
	 */
	public Map getTestRunLinkedAssociationsMap(Long projectId, Long testRunId, TestCaseManager testCaseManager) throws RMsisException {
		return testCycleDao.getTestRunLinkedAssociationsMap(projectId, testRunId, testCaseManager);
	}

	public void importMap(TestRunImporter importer) throws RMsisException {
		testCycleDao.importMap(importer);
	}

	/**
	 * Takes start and end dates as Long timestamps, unlike createTestRun and updateTestRun, which
	 * take strings. The arguments are forwarded in the DAO's order, ending with releaseId.
	 */
	public TestCycle saveOrUpdateTestRun(Long projectId, Long id, String name, String description, String versionAndBuild, String environment, Long startDateTimestamp, Long endDateTimestamp, Long releaseId) throws RMsisException,ParseException {
		return testCycleDao.saveOrUpdateTestRun(projectId, id, name, description, versionAndBuild, environment, startDateTimestamp, endDateTimestamp, releaseId);
	}

	/**
	 * Mirrors commitTestRun but takes no commit flag and returns nothing.
	 */
	public void uncommitTestRun(TestCaseManager testCaseManager, ConfigManager configManager, Long projectId, Long testRunId) throws RMsisException {
		testCycleDao.uncommitTestRun(testCaseManager, configManager, projectId, testRunId);
	}

	/**
	 * Same string-date form as the eight-argument createTestRun, plus the id of the run to change.
	 */
	public TestCycle updateTestRun(Long projectId, Long id, String name, String description, String versionAndBuild, String environment, Long projectReleaseId, String startDate, String endDate) throws RMsisException,ParseException {
		return testCycleDao.updateTestRun(projectId, id, name, description, versionAndBuild, environment, projectReleaseId, startDate, endDate);
	}
}
