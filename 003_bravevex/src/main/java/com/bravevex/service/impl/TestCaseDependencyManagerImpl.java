/*
 * Delegates test-case dependency work to TestCaseDependencyDao: linking and unlinking pairs of
 * cases, listing dependencies and dependents as entities or ids, building batch maps of those
 * links, and copying links onto duplicated cases. Every public method forwards its arguments
 * unchanged and adds no checks of its own. As a result, all validation and error reporting come
 * from the DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseDependencyDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseDependency;
import com.bravevex.service.TestCaseDependencyManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCaseDependencyManagerImpl extends GenericManagerImpl<TestCaseDependency, Long> implements TestCaseDependencyManager {

	private final TestCaseDependencyDao testCaseDependencyDao;

	public TestCaseDependencyManagerImpl(TestCaseDependencyDao testCaseDependencyDao) {
		super(testCaseDependencyDao);
		this.testCaseDependencyDao = testCaseDependencyDao;
	}

	/**
	 * Both Boolean flags are passed as objects, so a null reaches the DAO as null rather than
	 * being turned into false here. The id map is handed over without being read.
	 */
	public void copy(Map<Long,Long> oldIdNewIdMap, Boolean copyDependency, Boolean copyDependents) throws RMsisException {
		testCaseDependencyDao.copy(oldIdNewIdMap, copyDependency, copyDependents);
	}

	public void create(Long testCaseId, Long dependencyId) throws RMsisException {
		testCaseDependencyDao.create(testCaseId, dependencyId);
	}

	/**
	 * This returns full TestCase entities, while getDependsOn below returns only ids for the same
	 * case.
	 */
	public List<TestCase> getDependencies(Long id) {
		return testCaseDependencyDao.getDependencies(id);
	}

	public List<Long> getDependentOf(Long id) {
		return testCaseDependencyDao.getDependentOf(id);
	}

	/**
	 * Both ids and allIds go to the DAO untouched; this layer neither checks them nor merges one
	 * into the other.
	 */
	public Map<Long,List<Long>> getDependentOfMap(List<Long> ids, Set<Long> allIds) {
		return testCaseDependencyDao.getDependentOfMap(ids, allIds);
	}

	public List<TestCase> getDependents(Long id) {
		return testCaseDependencyDao.getDependents(id);
	}

	public List<Long> getDependsOn(Long id) {
		return testCaseDependencyDao.getDependsOn(id);
	}

	public Map<Long,List<Long>> getDependsOnMap(List<Long> ids, Set<Long> allIds) {
		return testCaseDependencyDao.getDependsOnMap(ids, allIds);
	}

	/**
	 * The way flag is forwarded as given, null included.
	 */
	public List<Long> getDisabled(Long id, Boolean way) {
		return testCaseDependencyDao.getDisabled(id, way);
	}

	public void remove(Long testCaseId, Long dependencyId) throws RMsisException {
		testCaseDependencyDao.remove(testCaseId, dependencyId);
	}

	/**
	 * Returns whatever collection the DAO reports, without filtering it here.
	 */
	public Collection<Long> removeAllLinks(Collection<Long> testCaseIds) {
		return testCaseDependencyDao.removeAllLinks(testCaseIds);
	}
}
