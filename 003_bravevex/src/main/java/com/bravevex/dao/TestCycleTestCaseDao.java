/*
 * Declares a BaseDao contract for TestCycleTestCase records that join a test run and a test case,
 * and it also extends CommentService. Members link and unlink test cases to a run, read records by
 * run, test case or assignee ids, and update a record's assignee or status by run id and test case
 * id.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;

public interface TestCycleTestCaseDao extends BaseDao<TestCycleTestCase, Long>, CommentService {
	List<TestCycleTestCase> createMultiple(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException;
	void deleteByTestRunId(Long testRunId) throws RMsisException;
	TestCycleTestCase get(Long tctcId, boolean fetchAll) throws RMsisException;
	List<Long> getAllTestCasesIds() throws RMsisException;
	List<TestCycleTestCase> getByAssigneeIds(Collection<Long> userIds) throws RMsisException;
	TestCycleTestCase getByTestRunIdAndTestCaseId(Long testRunId, Long testCaseId) throws RMsisException;
	List<TestCycleTestCase> getListByTestCaseIds(List<Long> testCaseIds) throws RMsisException;
	List<TestCycleTestCase> getListByTestRunId(Long testRunId, Map filter) throws RMsisException;
	List<TestCycleTestCase> getListByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException;
	/**
	 * filter is a raw Map, and fetchTestCases is a primitive flag that cannot be null.
	 */
	List<TestCycleTestCase> getListByTestRunIds(List<Long> testRunIds, Map filter, boolean fetchTestCases) throws RMsisException;
	DetachedCriteria getTestCaseDetachedCriteriaByTestRun(Long testRunId, Map filter) throws RMsisException;
	/**
	 * Keys the result by test case id within one test run.
	 */
	Map<Long,TestCycleTestCase> getTestCaseIdTestCycleTestCaseMapByTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException;
	List<Long> getTestCaseIdsByTestRunId(Long testRunId) throws RMsisException;
	List<TestCycleTestCase> linkTestRunTestCasesIfNotExists(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException;
	/**
	 * entityType is a String that selects what entityIds refer to, unlike
	 * linkTestRunTestCasesIfNotExists, which takes test case ids directly.
	 */
	List<TestCycleTestCase> linkWithTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException;
	void resetStatusByTestRunId(Long testRunId) throws RMsisException;
	void unlinkFromTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException;
	void unlinkTestRunTestCasesIfExists(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException;
	void updateGivenRecords(List<TestCycleTestCase> records) throws RMsisException;
	TestCycleTestCase updateTestCaseAssigneeByTestRunId(Long testRunId, Long testCaseId, Long assigneeId) throws RMsisException;
	/**
	 * createIssueForList is a List of raw Maps, so its entry keys are set by the implementation.
	 */
	TestCycleTestCase updateTestCaseStatusByTestRunId(Long testRunId, Long testCaseId, Long testCaseStatusId, List<Map> createIssueForList) throws RMsisException;
}
