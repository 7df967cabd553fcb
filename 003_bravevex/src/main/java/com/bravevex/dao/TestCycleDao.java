/*
 * Declares a BaseDao contract for TestCycle records, which its members call test runs, scoped by
 * project id. Members create, update, commit, uncommit and delete runs, compute test case statuses
 * within a run, and import runs through a TestRunImporter. Commit and uncommit receive a
 * TestCaseManager and a ConfigManager as parameters.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.importer.TestRunImporter;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.TestCaseManager;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface TestCycleDao extends BaseDao<TestCycle, Long> {
	void autoComputeTestCaseStatus(Long projectId, Long testRunId, Long testCaseId) throws RMsisException;
	void autoComputeTestCasesStatus(Long projectId, Long testRunId) throws RMsisException;
	void bulkOperation(Long projectId, Long testRunId, List<Long> ids, String attributeName, Long optionValue) throws RMsisException;
	/**
	 * Returns a raw Map; isCommitTestCaseOnTestRunCommit is a boxed Boolean that may be null.
	 */
	Map commitTestRun(TestCaseManager testCaseManager, ConfigManager configManager, Long projectId, Long testRunId, Boolean isCommitTestCaseOnTestRunCommit) throws RMsisException;
	TestCycle createTestRun(Long projectId, String name, String description, String versionAndBuild, String environment) throws RMsisException;
	/**
	 * Takes the start and end dates as Strings and declares ParseException, so callers must handle
	 * dates that fail to parse; saveOrUpdateTestRun takes Long timestamps instead.
	 */
	TestCycle createTestRun(Long projectId, String name, String description, String versionAndBuild, String environment, Long projectReleaseId, String startDate, String endDate) throws RMsisException,ParseException;
	void deleteTestRun(Long testRunId) throws RMsisException;
	/**
	 * Declares no RMsisException, unlike the overload below that also takes a projectId.
	 */
	List<TestCycle> getByIds(List<Long> ids);
	List<TestCycle> getByIds(Long projectId, List<Long> ids) throws RMsisException;
	List<TestCycle> getByProjectId(Long projectId, Map filter) throws RMsisException;
	List<TestCycle> getByReleaseId(Long releaseId, Boolean isEditable);
	Map<Long,String> getIdNameHashByTestRunIds(List<Long> testRunIds);
	TestCycle getLatestByProjectId(Long projectId) throws RMsisException;
	Integer getTestRunCountByProjectId(Long projectId, Map filter) throws RMsisException;
	/**
	 * Takes the TestCaseManager as a parameter and returns a raw Map.
	 */
	Map getTestRunLinkedAssociationsMap(Long projectId, Long testRunId, TestCaseManager testCaseManager) throws RMsisException;
	void importMap(TestRunImporter importer) throws RMsisException;
	TestCycle saveOrUpdateTestRun(Long projectId, Long id, String name, String description, String versionAndBuild, String environment, Long startDateTimestamp, Long endDateTimestamp, Long releaseId) throws RMsisException,ParseException;
	void uncommitTestRun(TestCaseManager testCaseManager, ConfigManager configManager, Long projectId, Long testRunId) throws RMsisException;
	TestCycle updateTestRun(Long projectId, Long id, String name, String description, String versionAndBuild, String environment, Long projectReleaseId, String startDate, String endDate) throws RMsisException,ParseException;
}
