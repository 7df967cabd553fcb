/*
 * Service for test-cycle-test-case log entries that passes each call to TestCycleTestCaseLogDao.
 * The constructor also hands that DAO to the generic base manager, so base operations and these
 * log operations work through one object. Entries are created in bulk from maps or one at a time
 * from a test-cycle-test-case id and two status ids. They are counted or listed per test run with
 * a filter map, read for a list of ids, and removed by ids or by test run.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCycleTestCaseLogDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.service.TestCycleTestCaseLogManager;

import java.util.List;
import java.util.Map;

public class TestCycleTestCaseLogManagerImpl extends GenericManagerImpl<TestCycleTestCaseLog, Long> implements TestCycleTestCaseLogManager {

	/**
	 * The same object given to super, kept with its specific type so the calls below can reach the
	 * log DAO's own methods.
	 */
	private final TestCycleTestCaseLogDao testCycleTestCaseLogDao;

	public TestCycleTestCaseLogManagerImpl(TestCycleTestCaseLogDao testCycleTestCaseLogDao) {
		super(testCycleTestCaseLogDao);
		this.testCycleTestCaseLogDao = testCycleTestCaseLogDao;
	}

	/**
	 * Bulk form. The maps go to the DAO unchanged, and which keys each map must hold is decided
	 * there.
	 */
	public void create(List<Map<String,Long>> values) {
		testCycleTestCaseLogDao.create(values);
	}

	/**
	 * Single entry built from the link id and the status ids before and after a change. The DAO's
	 * return value is passed back as is.
	 */
	public TestCycleTestCaseLog create(Long testCycleTestCaseId, Long previousTestCaseStatusId, Long nextTestCaseStatusId) {
		return testCycleTestCaseLogDao.create(testCycleTestCaseId, previousTestCaseStatusId, nextTestCaseStatusId);
	}

	public Integer getCountByTestRunId(Long testRunId, Map filter) throws RMsisException {
		return testCycleTestCaseLogDao.getCountByTestRunId(testRunId, filter);
	}

	public List<TestCycleTestCaseLog> getListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		return testCycleTestCaseLogDao.getListByTestRunId(testRunId, filter);
	}

	public List<TestCycleTestCaseLog> getListOfRecentRecords(List<Long> testCycleTestCaseIds) {
		return testCycleTestCaseLogDao.getListOfRecentRecords(testCycleTestCaseIds);
	}

	public void removeByTestCycleTestCaseIds(List<Long> tctcIds) throws RMsisException {
		testCycleTestCaseLogDao.removeByTestCycleTestCaseIds(tctcIds);
	}

	public void removeByTestRunId(Long id) throws RMsisException {
		testCycleTestCaseLogDao.removeByTestRunId(id);
	}
}
