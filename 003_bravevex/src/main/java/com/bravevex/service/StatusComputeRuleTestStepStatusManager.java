/*
 * Service contract for the links between a status compute rule and test step statuses. Removal
 * takes the StatusComputeRuleManager as an extra argument.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;

public interface StatusComputeRuleTestStepStatusManager extends GenericManager<StatusComputeRuleTestStepStatus, Long> {
	StatusComputeRuleTestStepStatus addTestStepStatusToRuleId(Long ruleId, Long testStepStatusId) throws RMsisException;

	void removeTestStepStatusFromRuleId(Long ruleId, Long testStepStatusId, StatusComputeRuleManager statusComputeRuleManager) throws RMsisException;
}
