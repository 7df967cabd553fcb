/*
 * Manages link rows that pair a status compute rule id with a test step status id. Adding looks
 * the pair up first and creates a row only when none exists, and removing deletes only a found
 * row. Bulk readers return the step status ids of one rule, the rows of many rules, or a
 * MultiValueMap grouping step status ids by rule id.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.StatusComputeRuleTestStepStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("statusComputeRuleTestStepStatusDao")
public class StatusComputeRuleTestStepStatusDaoHibernate extends BaseDaoHibernate<StatusComputeRuleTestStepStatus, Long> implements StatusComputeRuleTestStepStatusDao{

    public StatusComputeRuleTestStepStatusDaoHibernate() {
        super(StatusComputeRuleTestStepStatus.class);
    }
    
    /**
     * Sets only the two ids; the statusComputeRule association on the entity is left unset.
     */
    private StatusComputeRuleTestStepStatus create(Long ruleId, Long testStepStatusId){
        StatusComputeRuleTestStepStatus scrtss = new StatusComputeRuleTestStepStatus();
        scrtss.setStatusComputeRuleId(ruleId);
        scrtss.setTestStepStatusId(testStepStatusId);
        
        return save(scrtss);
    }
    
    /**
     * Returns the first matching row, or null when the pair has no row.
     */
    private StatusComputeRuleTestStepStatus get(Long ruleId, Long testStepStatusId) {
        List<StatusComputeRuleTestStepStatus> scrtsss = getSessionFactory().getCurrentSession().createQuery("from StatusComputeRuleTestStepStatus scrtss where scrtss.statusComputeRuleId = :ruleId and scrtss.testStepStatusId = :testStepStatusId").setParameter("ruleId", ruleId).setParameter("testStepStatusId", testStepStatusId).list();
        if(!scrtsss.isEmpty()){
            return scrtsss.get(0);
        }
        
        return null;
    }
    /**
     * Returns an existing row for the pair instead of saving a second one.
     */
    public StatusComputeRuleTestStepStatus addTestStepStatusToRuleId(Long ruleId, Long testStepStatusId) throws RMsisException {
        StatusComputeRuleTestStepStatus scrtss = get(ruleId, testStepStatusId);
        if(scrtss != null){
            return scrtss;
        }
        
        return create(ruleId, testStepStatusId);
    }

    /**
     * Does nothing when the pair has no row.
     */
    public void removeTestStepStatusFromRuleId(Long ruleId, Long testStepStatusId) throws RMsisException {
        StatusComputeRuleTestStepStatus scrtss = get(ruleId, testStepStatusId);
        if(scrtss != null){
            remove(scrtss.getId());
        }
    }

    @SuppressWarnings("unchecked")
    public List<Long> getTestStepStatusIdsByRuleId(Long ruleId) throws RMsisException {
        // An empty result for a rule with no links is what makes saveOrUpdateRule refuse to enable
        // that rule.
        return getSessionFactory().getCurrentSession().createQuery("select scrtss.testStepStatusId from StatusComputeRuleTestStepStatus scrtss where scrtss.statusComputeRuleId = :ruleId").setParameter("ruleId", ruleId).list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<StatusComputeRuleTestStepStatus> getByRuleIds(List<Long> ruleIds) throws RMsisException {
        // The ids are written into the query text by SQLRestrictions.inQuery rather than bound as
        // parameters.
        String query = "from StatusComputeRuleTestStepStatus scrtss where "+SQLRestrictions.inQuery("scrtss.statusComputeRuleId", ruleIds);
        return getSessionFactory().getCurrentSession().createQuery(query).list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public MultiValueMap<Long, Long> getMapByRuleIds(List<Long> ruleIds) throws RMsisException {
        // Keys are rule ids and values their step status ids; a rule with no links gets no key.
        List<StatusComputeRuleTestStepStatus> scrtsss = getByRuleIds(ruleIds);
        MultiValueMap<Long, Long> map = new MultiValueMap<Long, Long>();
        
        for(StatusComputeRuleTestStepStatus scrtss: scrtsss){
            map.put(scrtss.getStatusComputeRuleId(), scrtss.getTestStepStatusId());
        }
        
        return map;
    }
    
}
