/*
 * Service contract for StatusComputeRule entities in a project, each tied to a TestCaseStatus id.
 * It saves or updates a rule together with a previous-rule id and an enabled flag, and deletes
 * rules by id list. It also inserts rules from a two-dimensional Object array with a status list
 * and lists rules as raw maps.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.List;
import java.util.Map;

public interface StatusComputeRuleManager extends GenericManager<StatusComputeRule, Long> {
	void deleteStatusComputeRules(Long projectId, List<Long> ruleIds) throws RMsisException;

	List<StatusComputeRule> firstTimeInsert(Object[][] rules, List<TestCaseStatus> statusList) throws RMsisException;

	List<Map> getAllRuleListMap(Long projectId) throws RMsisException;

	List<Map> getRuleListMap(Long projectId, Map filter) throws RMsisException;

	/**
	 * Takes the rule and a list of test step status ids and returns a String-keyed map.
	 */
	Map<String, Object> getRuleMap(StatusComputeRule rule, List<Long> testStepStatusIds) throws RMsisException;

	StatusComputeRule saveOrUpdateRule(Long ruleId, Long projectId, String determinor, Long testCaseStatusId, Boolean isEnabled, Long prevRuleId) throws RMsisException;
}
