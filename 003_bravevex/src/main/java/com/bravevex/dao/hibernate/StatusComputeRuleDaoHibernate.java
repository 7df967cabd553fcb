/*
 * Stores and orders status compute rules, each linking a determinor and a set of test step
 * statuses to a test case status, scoped either to one project or to a global set whose projectId
 * is null. Rules are kept in ascending sortNumber order, and inserting a new rule first shifts the
 * later rules of the same scope up by one through moveRules. firstTimeInsert seeds default rules
 * and their step-status links once, guarded by both an empty table and a config flag. The config
 * DAO and link DAO are looked up by bean name from the Spring context at call time, and deletion
 * removes link rows before the rules.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.StatusComputeRuleDao;
import com.bravevex.dao.StatusComputeRuleTestStepStatusDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;
import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("statusComputeRuleDao")
public class StatusComputeRuleDaoHibernate extends BaseDaoHibernate<StatusComputeRule, Long> implements StatusComputeRuleDao, ApplicationContextAware {

    @Autowired
    SecurityHelper security;

    /**
     * Set by setApplicationContext and used to fetch the configDao and
     * statusComputeRuleTestStepStatusDao beans, so it must be set before firstTimeInsert,
     * saveOrUpdateRule or deleteStatusComputeRules run.
     */
    ApplicationContext ctx;

    public StatusComputeRuleDaoHibernate() {
        super(StatusComputeRule.class);
    }

    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the existing rules untouched when any exist; if the table is empty but the config
     * flag is already set, it returns an empty list without seeding.
     */
    public List<StatusComputeRule> firstTimeInsert(Object[][] rules, List<TestCaseStatus> statusList) throws RMsisException {
        List<StatusComputeRule> ruleList = getAll();

        if (ruleList.isEmpty()) {
            ConfigDao configDao = (ConfigDao) ctx.getBean("configDao");

            if (!configDao.isStatusComputeRulesInitialized()) {
                // Maps status name to id; with duplicate names the later status wins, and an
                // unknown name yields a null id for the rule or link.
                Map<String, Long> statusHash = new HashMap<String, Long>();
                List<StatusComputeRuleTestStepStatus> relations = new ArrayList<StatusComputeRuleTestStepStatus>();

                for (TestCaseStatus aStatusList : statusList) {
                    statusHash.put(aStatusList.getName(), aStatusList.getId());
                }

                // Seeded rules are numbered in input order, so three entries get sort numbers 1, 2
                // and 3.
                Integer sortNumber = 1;

                // each entry: { determinor, list of test step status names, test case status name }
                for (Object[] ruleEntry : rules) {
                    String determinor = (String) ruleEntry[0];
                    String testCaseStatus = (String) ruleEntry[2];
                    List testStepStatusList = (List) ruleEntry[1];

                    // Seeded rules get no id and no projectId, which makes them global, and are
                    // created enabled.
                    StatusComputeRule rule = EntityFiller.fillStatusComputeRule(null, null, determinor, statusHash.get(testCaseStatus), true);
                    rule.setSortNumber(sortNumber++);
                    ruleList.add(rule);

                    for (Object aTestStepStatusList : testStepStatusList) {
                        String testStepStatus = (String) aTestStepStatusList;
                        StatusComputeRuleTestStepStatus relation = new StatusComputeRuleTestStepStatus();
                        relation.setTestStepStatusId(statusHash.get(testStepStatus));
                        relation.setStatusComputeRule(rule);
                        relations.add(relation);
                    }
                }

                // With an empty rules array nothing is saved and the flag stays unset, so a later
                // call can still seed.
                if (!ruleList.isEmpty()) {
                    saveOrUpdateAll(ruleList);
                    // Links only hold the rule object until the rules are saved, so ids are copied
                    // after the first saveOrUpdateAll and before the links are saved.
                    for (StatusComputeRuleTestStepStatus relation : relations) {
                        relation.setStatusComputeRuleId(relation.getStatusComputeRule().getId());
                    }
                    saveOrUpdateAll(relations);

                    // Once set, later calls skip seeding even if every rule is deleted afterwards.
                    configDao.updateIfNotExists(SimpleConstants.STATUS_COMPUTE_RULES_INITIALIZED, null, "true");
                }
            }
        }
        return ruleList;
    }

    /**
     * Adds delta to sortNumber for every rule of the same scope whose sortNumber lies in
     * [startSortNumber, endSortNumber], with no upper bound when endSortNumber is null; for
     * example start 3, end null, delta 1 turns 3, 4, 5 into 4, 5, 6. A null start throws
     * INVALID_ARGS.
     */
    public void moveRules(Long projectId, Integer startSortNumber, Integer endSortNumber, int delta) throws RMsisException {
        if (startSortNumber != null) {
            String query = "from StatusComputeRule scr where scr.sortNumber >= :startSortNumber";

            if (endSortNumber != null) {
                query += " and scr.sortNumber <= :endSortNumber";
            }

            // A null or non-positive projectId selects global rules, and the projectId parameter
            // is bound below only in the positive case, matching the query text.
            if (projectId != null && projectId > 0) {
                query += " and scr.projectId = :projectId";
            } else {
                query += " and scr.projectId is null";
            }

            Query q = getSessionFactory().getCurrentSession().createQuery(query).setParameter("startSortNumber", startSortNumber);

            if (projectId != null && projectId > 0) {
                q.setParameter("projectId", projectId);
            }

            if (endSortNumber != null) {
                q.setParameter("endSortNumber", endSortNumber);
            }

            List<StatusComputeRule> rules = q.list();

            if (!rules.isEmpty()) {
                for (StatusComputeRule rule : rules) {
                    rule.setSortNumber(rule.getSortNumber() + delta);
                }
                saveOrUpdateAll(rules);
            }
        } else {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }
    }

    /**
     * ruleId must not be null; a positive id loads and updates that rule, while zero or negative
     * creates a new one.
     */
    public StatusComputeRule saveOrUpdateRule(Long ruleId, Long projectId, String determinor, Long testCaseStatusId, Boolean isEnabled, Long prevRuleId) throws RMsisException {
        StatusComputeRule scr = null;

        if (ruleId > 0) {
            scr = get(ruleId);
            // Enabling requires a test case status, either already stored or passed in, and at
            // least one stored test step status link for the rule.
            if (isEnabled != null && isEnabled) {
                if (scr.getTestCaseStatusId() == null && testCaseStatusId == null) {
                    throw new RMsisException(ET.SCR_ENABLED_TC_STATUS_NOT_DEFINED, null);
                }

                StatusComputeRuleTestStepStatusDao statusComputeRuleTestStepStatusDao = (StatusComputeRuleTestStepStatusDao) ctx.getBean("statusComputeRuleTestStepStatusDao");

                List<Long> testStepStatusIds = statusComputeRuleTestStepStatusDao.getTestStepStatusIdsByRuleId(ruleId);
                if (testStepStatusIds.isEmpty()) {
                    throw new RMsisException(ET.SCR_ENABLED_TS_STATUS_NOT_DEFINED, null);
                }
            }
        }

        scr = EntityFiller.fillStatusComputeRule(scr, projectId, determinor, testCaseStatusId, isEnabled);

        // Only new rules get a position: right after prevRuleId, or first. If the previous rule
        // has sortNumber 4, the new rule gets 5 and rules from 5 upward move to 6 and beyond; with
        // no previous rule it gets 1 and rules from 1 upward shift.
        if (scr.getId() == null) {
            Integer startNumber;

            if (prevRuleId != null && prevRuleId > 0) {
                StatusComputeRule rule = get(prevRuleId);
                scr.setSortNumber(rule.getSortNumber() + 1);
                startNumber = rule.getSortNumber();
            } else {
                scr.setSortNumber(1);
                startNumber = 0;
            }
            moveRules(projectId, startNumber + 1, null, 1);
        }

        return save(scr);
    }

    /**
     * Builds HQL for one scope, optionally filtered by enabled state and by the ids under the
     * "in-ids" filter key, sorted by ascending sortNumber.
     */
    public List<StatusComputeRule> getRuleList(Long projectId, Boolean isEnabled, Map filter) throws RMsisException {
        String query = "from StatusComputeRule scr where ";

        if (projectId != null && projectId > 0) {
            query += "scr.projectId = :projectId";
        } else {
            query += "scr.projectId is null";
        }

        if (isEnabled != null) {
            query += " and scr.isEnabled = :isEnabled";
        }

        if (filter != null && filter.get("in-ids") != null) {
            List<Long> ids = Util.getListOfLongs(filter.get("in-ids"));

            // The ids are written into the query text by SQLRestrictions.inQuery rather than bound
            // as parameters.
            query += " and " + SQLRestrictions.inQuery("scr.id", ids);
        }

        query += " order by scr.sortNumber asc";

        Query q = getSessionFactory().getCurrentSession().createQuery(query);

        if (projectId != null && projectId > 0) {
            q.setParameter("projectId", projectId);
        }

        if (isEnabled != null) {
            q.setParameter("isEnabled", isEnabled);
        }

        return (List<StatusComputeRule>) q.list();
    }

    /**
     * Returns the project's enabled rules in sort order followed by the enabled global rules; with
     * a null or non-positive projectId both calls select the global rules, so each appears twice.
     */
    public List<StatusComputeRule> getAllRuleList(Long projectId) throws RMsisException {
        List<StatusComputeRule> scrs = getRuleList(projectId, true, null);

        scrs.addAll(getRuleList(null, true, null));

        return scrs;
    }

    /**
     * Only rules that match both the given ids and the project scope are deleted; other ids are
     * ignored.
     */
    public void deleteStatusComputeRules(Long projectId, List<Long> ruleIds) throws RMsisException {
        Map<String, Object> filter = new HashMap<String, Object>();

        filter.put("in-ids", ruleIds);

        List<StatusComputeRule> rules = getRuleList(projectId, null, filter);

        if (!rules.isEmpty()) {
            StatusComputeRuleTestStepStatusDao statusComputeRuleTestStepStatusDao = (StatusComputeRuleTestStepStatusDao) ctx.getBean("statusComputeRuleTestStepStatusDao");
            List<StatusComputeRuleTestStepStatus> rels = statusComputeRuleTestStepStatusDao.getByRuleIds(Util.getDomainIdList((Collection) rules));
            if (!rels.isEmpty()) {
                getHibernateTemplate().deleteAll(rels);
            }
            // Links are deleted first, so no link row is left pointing at a removed rule.
            getHibernateTemplate().deleteAll(rules);
        }
    }
}
