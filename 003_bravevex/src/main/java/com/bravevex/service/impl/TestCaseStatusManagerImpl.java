/*
 * Service over test-case statuses that forwards every call unchanged to TestCaseStatusDao. It adds
 * lookups by name, the default status id and an id-to-name map on top of the inherited generic
 * operations.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseStatusDao;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.service.TestCaseStatusManager;

import java.util.Map;

public class TestCaseStatusManagerImpl extends GenericManagerImpl<TestCaseStatus, Long> implements TestCaseStatusManager {

	private final TestCaseStatusDao testCaseStatusDao;

	public TestCaseStatusManagerImpl(TestCaseStatusDao testCaseStatusDao) {
		super(testCaseStatusDao);
		this.testCaseStatusDao = testCaseStatusDao;
	}

	public TestCaseStatus createIfNotExists(String name) {
		return testCaseStatusDao.createIfNotExists(name);
	}

	/**
	 * Which status counts as the default is decided by the DAO, not here.
	 */
	public Long getDefaultTestCaseStatusId() {
		return testCaseStatusDao.getDefaultTestCaseStatusId();
	}

	public Long getIdByName(String name) {
		return testCaseStatusDao.getIdByName(name);
	}

	public Map<Long,String> getIdNameHash() {
		return testCaseStatusDao.getIdNameHash();
	}
}
