/*
 * Declares a BaseDao contract for StatusComputeRule records scoped by project id; every member
 * declares RMsisException.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.List;
import java.util.Map;

public interface StatusComputeRuleDao extends BaseDao<StatusComputeRule, Long> {
	void deleteStatusComputeRules(Long projectId, List<Long> ruleIds) throws RMsisException;
	/**
	 * Takes the rules as an untyped Object[][] table alongside the TestCaseStatus list, so column
	 * order and value types rest on the implementation.
	 */
	List<StatusComputeRule> firstTimeInsert(Object[][] rules, List<TestCaseStatus> statusList) throws RMsisException;
	StatusComputeRule saveOrUpdateRule(Long ruleId, Long projectId, String determinor, Long testCaseStatusId, Boolean isEnabled, Long prevRuleId) throws RMsisException;
	List<StatusComputeRule> getRuleList(Long projectId, Boolean isEnabled, Map filter) throws RMsisException;
	List<StatusComputeRule> getAllRuleList(Long projectId) throws RMsisException;
}
