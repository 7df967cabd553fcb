/*
 * Service for the links between a test run (a TestCycle) and its test cases. Nearly every method
 * passes its arguments unchanged to TestCycleTestCaseDao, which the constructor also gives to the
 * generic base manager. Only the five-argument createMultiple has logic of its own. It creates the
 * links through the DAO and, when asked, copies each test case's status from another run onto the
 * new links before saving them as one batch. The three-argument createMultiple creates links
 * without touching statuses.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCycleTestCaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.service.TestCycleTestCaseManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;

public class TestCycleTestCaseManagerImpl extends GenericManagerImpl<TestCycleTestCase, Long> implements TestCycleTestCaseManager {

	/**
	 * Same object as the base manager's DAO, kept typed so the link-specific DAO methods can be
	 * called.
	 */
	private final TestCycleTestCaseDao testCycleTestCaseDao;

	public TestCycleTestCaseManagerImpl(TestCycleTestCaseDao testCycleTestCaseDao) {
		super(testCycleTestCaseDao);
		this.testCycleTestCaseDao = testCycleTestCaseDao;
	}

	public List<TestCycleTestCase> createMultiple(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException {
		return testCycleTestCaseDao.createMultiple(projectId, testRun, testCaseIds);
	}

	public void deleteByTestRunId(Long testRunId) throws RMsisException {
		testCycleTestCaseDao.deleteByTestRunId(testRunId);
	}

	/**
	 * The fetchAll flag goes to the DAO, which decides what it loads.
	 */
	public TestCycleTestCase get(Long tctcId, boolean fetchAll) throws RMsisException {
		return testCycleTestCaseDao.get(tctcId, fetchAll);
	}

	public List<Long> getAllTestCasesIds() throws RMsisException {
		return testCycleTestCaseDao.getAllTestCasesIds();
	}

	public List<TestCycleTestCase> getByAssigneeIds(Collection<Long> userIds) throws RMsisException {
		return testCycleTestCaseDao.getByAssigneeIds(userIds);
	}

	public TestCycleTestCase getByTestRunIdAndTestCaseId(Long testRunId, Long testCaseId) throws RMsisException {
		return testCycleTestCaseDao.getByTestRunIdAndTestCaseId(testRunId, testCaseId);
	}

	public List<TestCycleTestCase> getListByTestCaseIds(List<Long> testCaseIds) throws RMsisException {
		return testCycleTestCaseDao.getListByTestCaseIds(testCaseIds);
	}

	public List<TestCycleTestCase> getListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		return testCycleTestCaseDao.getListByTestRunId(testRunId, filter);
	}

	public List<TestCycleTestCase> getListByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {
		return testCycleTestCaseDao.getListByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
	}

	public List<TestCycleTestCase> getListByTestRunIds(List<Long> testRunIds, Map filter, boolean fetchTestCases) throws RMsisException {
		return testCycleTestCaseDao.getListByTestRunIds(testRunIds, filter, fetchTestCases);
	}

	/**
	 * Returns a Hibernate DetachedCriteria, a query that is not yet bound to a session, so the
	 * caller can add restrictions and run it later in its own session.
	 */
	public DetachedCriteria getTestCaseDetachedCriteriaByTestRun(Long testRunId, Map filter) throws RMsisException {
		return testCycleTestCaseDao.getTestCaseDetachedCriteriaByTestRun(testRunId, filter);
	}

	/**
	 * Keyed by test case id within the given run, as built by the DAO.
	 */
	public Map<Long,TestCycleTestCase> getTestCaseIdTestCycleTestCaseMapByTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {
		return testCycleTestCaseDao.getTestCaseIdTestCycleTestCaseMapByTestCaseIds(testRunId, testCaseIds);
	}

	public List<Long> getTestCaseIdsByTestRunId(Long testRunId) throws RMsisException {
		return testCycleTestCaseDao.getTestCaseIdsByTestRunId(testRunId);
	}

	/**
	 * Add and remove pairs: these two take test case ids directly, while linkWithTestRun and
	 * unlinkFromTestRun take an entity type string with ids of that type.
	 */
	public List<TestCycleTestCase> linkTestRunTestCasesIfNotExists(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException {
		return testCycleTestCaseDao.linkTestRunTestCasesIfNotExists(projectId, testRun, testCaseIds);
	}

	public List<TestCycleTestCase> linkWithTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException {
		return testCycleTestCaseDao.linkWithTestRun(projectId, testRun, entityType, entityIds);
	}

	public void resetStatusByTestRunId(Long testRunId) throws RMsisException {
		testCycleTestCaseDao.resetStatusByTestRunId(testRunId);
	}

	public void unlinkFromTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException {
		testCycleTestCaseDao.unlinkFromTestRun(projectId, testRun, entityType, entityIds);
	}

	public void unlinkTestRunTestCasesIfExists(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException {
		testCycleTestCaseDao.unlinkTestRunTestCasesIfExists(projectId, testRun, testCaseIds);
	}

	public void updateGivenRecords(List<TestCycleTestCase> records) throws RMsisException {
		testCycleTestCaseDao.updateGivenRecords(records);
	}

	public TestCycleTestCase updateTestCaseAssigneeByTestRunId(Long testRunId, Long testCaseId, Long assigneeId) throws RMsisException {
		return testCycleTestCaseDao.updateTestCaseAssigneeByTestRunId(testRunId, testCaseId, assigneeId);
	}

	public TestCycleTestCase updateTestCaseStatusByTestRunId(Long testRunId, Long testCaseId, Long testCaseStatusId, List<Map> createIssueForList) throws RMsisException {
		return testCycleTestCaseDao.updateTestCaseStatusByTestRunId(testRunId, testCaseId, testCaseStatusId, createIssueForList);
	}

	/**
	 * Status copying runs only when copyStatus is exactly TRUE (null counts as false), a source
	 * run id is given and the DAO created at least one link. Otherwise the new links come back as
	 * the DAO made them.
	 */
	public List<TestCycleTestCase> createMultiple(Long projectId, TestCycle testRun, List<Long> testCaseIds, Long sourceTestRunId, Boolean copyStatus) throws RMsisException {
		List<TestCycleTestCase> tctcs = testCycleTestCaseDao.createMultiple(projectId, testRun, testCaseIds);
		if (Boolean.TRUE.equals(copyStatus) && sourceTestRunId != null && !tctcs.isEmpty()) {
			// Maps each test case id to its status id in the source run. If the source list
			// repeats a test case, the last row read wins.
			Map<Long, Long> statusIds = new HashMap<Long, Long>();
			for (TestCycleTestCase source : testCycleTestCaseDao.getListByTestRunIdAndTestCaseIds(sourceTestRunId, testCaseIds)) {
				statusIds.put(source.getTestCaseId(), source.getTestCaseStatusId());
			}
			for (TestCycleTestCase tctc : tctcs) {
				// A test case with no row in the source run, or with a null status there, keeps
				// the status it was created with. For example, copying cases 7 and 9 from a run
				// where case 7 has status 3 and case 9 is absent gives the new link for 7 status 3
				// and leaves 9 unchanged.
				if (statusIds.get(tctc.getTestCaseId()) != null) {
					tctc.setTestCaseStatusId(statusIds.get(tctc.getTestCaseId()));
				}
			}
			// On the copy path every returned link is saved again, including links whose status
			// did not change.
			testCycleTestCaseDao.saveOrUpdateAll(tctcs);
		}
		// The same list the DAO built, with statuses changed in place when they were copied.
		return tctcs;
	}
}
