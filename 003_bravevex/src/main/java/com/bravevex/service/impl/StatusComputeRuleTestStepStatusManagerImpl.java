/*
 * Adds and removes links between a status compute rule and a test step status through the
 * StatusComputeRuleTestStepStatusDao, which also backs the inherited GenericManagerImpl
 * operations.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.StatusComputeRuleTestStepStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.StatusComputeRuleTestStepStatusManager;

public class StatusComputeRuleTestStepStatusManagerImpl extends GenericManagerImpl<StatusComputeRuleTestStepStatus, Long> implements StatusComputeRuleTestStepStatusManager {

	private final StatusComputeRuleTestStepStatusDao statusComputeRuleTestStepStatusDao;

	public StatusComputeRuleTestStepStatusManagerImpl(StatusComputeRuleTestStepStatusDao statusComputeRuleTestStepStatusDao) {
		super(statusComputeRuleTestStepStatusDao);
		this.statusComputeRuleTestStepStatusDao = statusComputeRuleTestStepStatusDao;
	}

	public StatusComputeRuleTestStepStatus addTestStepStatusToRuleId(Long ruleId, Long testStepStatusId) throws RMsisException {
		return statusComputeRuleTestStepStatusDao.addTestStepStatusToRuleId(ruleId, testStepStatusId);
	}

	/**
	 * The rule is fetched through the passed manager before the link is removed, and the result is
	 * discarded; if that lookup throws, the exception propagates and the link is left in place.
	 */
	public void removeTestStepStatusFromRuleId(Long ruleId, Long testStepStatusId, StatusComputeRuleManager statusComputeRuleManager) throws RMsisException {
		statusComputeRuleManager.get(ruleId);
		statusComputeRuleTestStepStatusDao.removeTestStepStatusFromRuleId(ruleId, testStepStatusId);
	}
}
