/*
 * Serves status compute rules for a project and turns them into maps that carry each rule's linked
 * test step status ids. Rules come from the constructor-injected StatusComputeRuleDao and links
 * from a field-injected DAO, which must be set before the map-building methods run. The list
 * methods fetch rules, collect their ids, load all links in one query and attach each rule's ids
 * through getRuleMap.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.StatusComputeRuleDao;
import com.bravevex.dao.StatusComputeRuleTestStepStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.StatusComputeRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class StatusComputeRuleManagerImpl extends GenericManagerImpl<StatusComputeRule, Long> implements StatusComputeRuleManager {

	private final StatusComputeRuleDao statusComputeRuleDao;

	@Autowired
	private StatusComputeRuleTestStepStatusDao statusComputeRuleTestStepStatusDao;

	public StatusComputeRuleManagerImpl(StatusComputeRuleDao statusComputeRuleDao) {
		super(statusComputeRuleDao);
		this.statusComputeRuleDao = statusComputeRuleDao;
	}

	public void deleteStatusComputeRules(Long projectId, List<Long> ruleIds) throws RMsisException {
		statusComputeRuleDao.deleteStatusComputeRules(projectId, ruleIds);
	}

	public List<StatusComputeRule> firstTimeInsert(Object[][] rules, List<TestCaseStatus> statusList) throws RMsisException {
		return statusComputeRuleDao.firstTimeInsert(rules, statusList);
	}

	public StatusComputeRule saveOrUpdateRule(Long ruleId, Long projectId, String determinor, Long testCaseStatusId, Boolean isEnabled, Long prevRuleId) throws RMsisException {
		return statusComputeRuleDao.saveOrUpdateRule(ruleId, projectId, determinor, testCaseStatusId, isEnabled, prevRuleId);
	}

	public List<Map> getAllRuleListMap(Long projectId) throws RMsisException {
		return getRuleListMap(statusComputeRuleDao.getAllRuleList(projectId));
	}

	public List<Map> getRuleListMap(Long projectId, Map filter) throws RMsisException {
		return getRuleListMap(statusComputeRuleDao.getRuleList(projectId, null, filter));
	}

	/**
	 * Example: rules 5 and 7, where only 5 has links 2 and 3, give maps with testStepStatusIds [2,
	 * 3] and []. An empty rule list skips the link query and yields an empty list.
	 */
	private List<Map> getRuleListMap(List<StatusComputeRule> rules) throws RMsisException {
		List<Long> ruleIds = new ArrayList<Long>();
		for (StatusComputeRule rule : rules) {
			ruleIds.add(rule.getId());
		}
		MultiValueMap<Long, Long> ruleIdStatusIds = ruleIds.isEmpty() ? new MultiValueMap<Long, Long>()
				: statusComputeRuleTestStepStatusDao.getMapByRuleIds(ruleIds);
		List<Map> list = new ArrayList<Map>();
		for (StatusComputeRule rule : rules) {
			List<Long> statusIds = ruleIdStatusIds.get(rule.getId());
			// A rule with no links gets an empty list rather than null, so getRuleMap does not
			// query that rule again.
			list.add(getRuleMap(rule, statusIds != null ? statusIds : new ArrayList<Long>()));
		}
		return list;
	}

	/**
	 * With a null list this method loads the rule's status ids itself in one DAO query; callers
	 * that already hold the ids pass them to skip that query.
	 */
	public Map<String, Object> getRuleMap(StatusComputeRule rule, List<Long> testStepStatusIds) throws RMsisException {
		Map<String, Object> map = rule.toMap();
		map.put("testStepStatusIds", testStepStatusIds != null ? testStepStatusIds
				: statusComputeRuleTestStepStatusDao.getTestStepStatusIdsByRuleId(rule.getId()));
		return map;
	}
}
