/*
 * Declares a BaseDao contract for TestCaseTestStep links, each joining a test case id and a test
 * step id with an Integer sort number. Its members commit, copy, reorder and look up these links
 * by test case ids or test step ids. One member returns a Hibernate DetachedCriteria rather than
 * loaded results.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseTestStep;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;

public interface TestCaseTestStepDao extends BaseDao<TestCaseTestStep, Long> {
	void commitTestStepsByTestCaseIds(List<Long> testCaseIds) throws RMsisException;
	/**
	 * Takes, beside the source test case ids, a Long-to-Long map named for old-to-new test case
	 * ids and a Set of old ids.
	 */
	List<TestCaseTestStep> copyTestStepsByTestCaseIds(List<Long> testCaseIds, Map<Long,Long> oldNewTCIdMap, Set<Long> commitedOldTestCaseIds) throws RMsisException;
	TestCaseTestStep create(Long testCaseId, Long testStepId, Integer sortNumber) throws RMsisException;
	void deleteAll(Collection<TestCaseTestStep> tctss);
	List<TestCaseTestStep> get(List<Long> ids) throws RMsisException;
	TestCaseTestStep get(Long testCaseId, Long testStepId, boolean throwException) throws RMsisException;
	TestCaseTestStep getByTestCaseIdAndTestStepExternalId(Long testCaseId, String testStepExternalId);
	List<TestCaseTestStep> getByTestCaseIdAndTestStepIds(Long testCaseId, Collection<Long> testStepIds) throws RMsisException;
	/**
	 * isAscending is a boxed Boolean and may be null, unlike the primitive fetchTestSteps flag.
	 */
	List<TestCaseTestStep> getByTestCaseIds(List<Long> testCaseIds, boolean fetchTestSteps, Boolean isAscending) throws RMsisException;
	Long getId(Long testCaseId, Long testStepId, boolean throwException) throws RMsisException;
	List<TestCaseTestStep> getTestCaseIdsByTestStepId(Long testStepId);
	List<Long> getTestCaseIdsByTestStepIds(Collection<Long> testStepIds) throws RMsisException;
	List<Long> getTestCaseTestStepIdsByTestCaseIds(List<Long> testCaseIds) throws RMsisException;
	DetachedCriteria getTestStepSearchCriteria(String search);
	/**
	 * delta is a primitive int, while the two sort-number bounds are boxed Integers.
	 */
	List<TestCaseTestStep> moveTestStepsByTestCaseIdAndSortNumber(Long testCaseId, Integer startSortNumber, Integer endSortNumber, int delta) throws RMsisException;
	List<TestCaseTestStep> reArrangeTestStepsByTestCaseId(Long testCaseId) throws RMsisException;
	void uncommitTestStepsByTestCaseIds(List<Long> testCaseIds) throws RMsisException;
}
