/*
 * Declares a BaseDao contract for TestCycleTestCaseLog records that tie a test cycle test case id
 * to a previous and a next test case status id.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;

import java.util.List;
import java.util.Map;

public interface TestCycleTestCaseLogDao extends BaseDao<TestCycleTestCaseLog, Long> {
	/**
	 * Bulk form of the overload below; each Map carries Long values under String keys, and the
	 * call returns nothing.
	 */
	void create(List<Map<String,Long>> values);
	TestCycleTestCaseLog create(Long testCycleTestCaseId, Long previousTestCaseStatusId, Long nextTestCaseStatusId);
	Integer getCountByTestRunId(Long testRunId, Map filter) throws RMsisException;
	List<TestCycleTestCaseLog> getListByTestRunId(Long testRunId, Map filter) throws RMsisException;
	List<TestCycleTestCaseLog> getListOfRecentRecords(List<Long> testCycleTestCaseIds);
	void removeByTestCycleTestCaseIds(List<Long> tctcIds) throws RMsisException;
	void removeByTestRunId(Long id) throws RMsisException;
}
