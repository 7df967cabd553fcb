/*
 * Manages the ordered steps of a test case through link rows that carry a sort number. Edits load
 * the case first and throw RMsisException if it is locked. They then shift sort numbers, write the
 * step or link, and finally stamp and save the case's update time. Target positions are resolved
 * relative to a previous or next step, falling back to 1. The TestCaseDao is supplied by the
 * caller on each call rather than held by this class.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestStepDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.service.TestCaseTestStepManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseTestStepManagerImpl extends GenericManagerImpl<TestCaseTestStep, Long> implements TestCaseTestStepManager {

	private final TestCaseTestStepDao testCaseTestStepDao;

	@Autowired
	private TestStepDao testStepDao;

	public TestCaseTestStepManagerImpl(TestCaseTestStepDao testCaseTestStepDao) {
		super(testCaseTestStepDao);
		this.testCaseTestStepDao = testCaseTestStepDao;
	}

	/**
	 * Loads the case and throws RMsisException with the caller's error code if its locked flag is
	 * TRUE; a null flag counts as unlocked.
	 */
	private TestCase getEditableTestCase(Long testCaseId, TestCaseDao testCaseDao, int committedError) throws RMsisException {
		TestCase testCase = testCaseDao.get(testCaseId);
		if (Boolean.TRUE.equals(testCase.getIsLocked())) {
			throw new RMsisException(committedError, null);
		}
		return testCase;
	}

	/**
	 * Marks the case as changed by setting updatedAt to the current time and saving it. Step edits
	 * call this last, after the step data is written.
	 */
	private void touch(TestCase testCase, TestCaseDao testCaseDao) {
		testCase.setUpdatedAt(new Date());
		testCaseDao.save(testCase);
	}

	private Integer getSortNumber(Long testCaseId, Long testStepId) throws RMsisException {
		return testCaseTestStepDao.get(testCaseId, testStepId, true).getSortNumber();
	}

	/**
	 * Works out the position for an inserted or moved step. If prev is positive, the step goes
	 * just after prev; otherwise, if next is positive, it takes next's place; otherwise it goes to
	 * 1. Example: prev at sort 4 gives 5; with no prev and next at 4 the result is 4, and the
	 * shift pushes next down.
	 */
	private Integer getTargetSortNumber(Long testCaseId, Long prevTestStepId, Long nextTestStepId) throws RMsisException {
		if (prevTestStepId != null && prevTestStepId > 0) {
			return getSortNumber(testCaseId, prevTestStepId) + 1;
		}
		if (nextTestStepId != null && nextTestStepId > 0) {
			return getSortNumber(testCaseId, nextTestStepId);
		}
		return 1;
	}

	public TestStep addTestStepToTestCase(Long projectId, Long testCaseId, String action, String expectedResults, String externalId, Long prevTestStepId, Long nextTestStepId, TestCaseDao testCaseDao, Map result) throws RMsisException {
		TestCase testCase = getEditableTestCase(testCaseId, testCaseDao, 135);
		Integer sortNumber = getTargetSortNumber(testCaseId, prevTestStepId, nextTestStepId);
		// Called with offset 1 before the new link exists, which opens sortNumber for the new step
		// so it does not share a number with an existing one.
		testCaseTestStepDao.moveTestStepsByTestCaseIdAndSortNumber(testCaseId, sortNumber, null, 1);
		TestStep testStep = testStepDao.saveOrUpdateTestStep(null, action, expectedResults, externalId);
		testCaseTestStepDao.create(testCaseId, testStep.getId(), sortNumber);
		touch(testCase, testCaseDao);
		return testStep;
	}

	public TestStep saveOrUpdateTestStep(Long testCaseId, Long testStepId, String action, String expectedResults, Map result, String externalId, TestCaseDao testCaseDao) throws RMsisException {
		TestCase testCase = getEditableTestCase(testCaseId, testCaseDao, 135);
		// Looked up before saving and its result discarded, so this call serves only as a check of
		// the step against this case.
		testCaseTestStepDao.get(testCaseId, testStepId, true);
		TestStep testStep = testStepDao.saveOrUpdateTestStep(testStepId, action, expectedResults, externalId);
		touch(testCase, testCaseDao);
		if (result != null) {
			result.put("testStepId", testStep.getId());
		}
		return testStep;
	}

	/**
	 * Steps are flagged for removal on their link rows rather than deleted here, then optionally
	 * renumbered. The result reports the requested ids, including any that had no link to this
	 * case.
	 */
	public void deleteTestStepsFromTestCase(Long testCaseId, List<Long> testStepIds, boolean reArrange, Map result, TestCaseDao testCaseDao) throws RMsisException {
		TestCase testCase = getEditableTestCase(testCaseId, testCaseDao, 136);
		List<TestCaseTestStep> tctss = testCaseTestStepDao.getByTestCaseIdAndTestStepIds(testCaseId, testStepIds);
		for (TestCaseTestStep tcts : tctss) {
			tcts.setRemove(true);
		}
		testCaseTestStepDao.saveOrUpdateAll(tctss);
		if (reArrange) {
			testCaseTestStepDao.reArrangeTestStepsByTestCaseId(testCaseId);
		}
		touch(testCase, testCaseDao);
		if (result != null) {
			result.put("deletedTestStepIds", testStepIds);
		}
	}

	public Long getLastTestStepId(Long testCaseId) throws RMsisException {
		List<TestCaseTestStep> tctss = testCaseTestStepDao.getByTestCaseIds(Collections.singletonList(testCaseId), false, true);
		// Returns the step id of the final element in the DAO's list, or null when the case has no
		// links.
		return tctss.isEmpty() ? null : tctss.get(tctss.size() - 1).getTestStepId();
	}

	public Long getTestCaseIdByTestStep(Long testStepId) {
		List<TestCaseTestStep> tctss = testCaseTestStepDao.getTestCaseIdsByTestStepId(testStepId);
		// A step linked to several cases yields only the first case the DAO returns.
		return tctss.isEmpty() ? null : tctss.get(0).getTestCaseId();
	}

	/**
	 * Moves a step in three phases: park it at -1, shift the following steps back by one to close
	 * its gap, then open a slot at the target and place the step there. Example with steps at 1 to
	 * 5, moving 2 after 4: step 4 shifts to sort 3, so the target is 4, and old step 5 moves to 5.
	 */
	public void moveTestStep(Long testCaseId, Long testStepId, Long prevTestStepId, Long nextTestStepId, Map result) throws RMsisException {
		TestCaseTestStep tcts = testCaseTestStepDao.get(testCaseId, testStepId, true);
		Integer oldSortNumber = tcts.getSortNumber();
		// Parking at -1 keeps the moved step's own row out of the two shifts that follow.
		tcts.setSortNumber(-1);
		testCaseTestStepDao.save(tcts);
		testCaseTestStepDao.moveTestStepsByTestCaseIdAndSortNumber(testCaseId, oldSortNumber + 1, null, -1);
		// Computed after the gap is closed, so the positions of prev and next reflect the
		// renumbered list.
		Integer sortNumber = getTargetSortNumber(testCaseId, prevTestStepId, nextTestStepId);
		testCaseTestStepDao.moveTestStepsByTestCaseIdAndSortNumber(testCaseId, sortNumber, null, 1);
		// Reloaded after the bulk shifts rather than reusing the earlier object, and its sort
		// number is written last.
		tcts = testCaseTestStepDao.get(testCaseId, testStepId, true);
		tcts.setSortNumber(sortNumber);
		testCaseTestStepDao.save(tcts);
		if (result != null) {
			result.put("sortNumber", sortNumber);
		}
	}
}
