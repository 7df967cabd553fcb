/*
 * Declares a BaseDao contract for StatusComputeRuleTestStepStatus records that pair a rule id with
 * a test step status id; every member declares RMsisException.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

public interface StatusComputeRuleTestStepStatusDao extends BaseDao<StatusComputeRuleTestStepStatus, Long> {
	StatusComputeRuleTestStepStatus addTestStepStatusToRuleId(Long ruleId, Long testStepStatusId) throws RMsisException;
	List<StatusComputeRuleTestStepStatus> getByRuleIds(List<Long> ruleIds) throws RMsisException;
	/**
	 * Takes the same argument as getByRuleIds but returns a MultiValueMap of Long keys and Long
	 * values rather than entities.
	 */
	MultiValueMap<Long,Long> getMapByRuleIds(List<Long> ruleIds) throws RMsisException;
	List<Long> getTestStepStatusIdsByRuleId(Long ruleId) throws RMsisException;
	void removeTestStepStatusFromRuleId(Long ruleId, Long testStepStatusId) throws RMsisException;
}
