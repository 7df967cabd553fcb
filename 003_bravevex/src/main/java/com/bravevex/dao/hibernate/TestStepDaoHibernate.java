/*
 * A Hibernate DAO for test steps and for listing the test-case links of a test case. Saving builds
 * or updates a step through EntityFiller. Deleting first clears originId on steps that point at
 * the doomed ones and on the doomed steps themselves, saves those changes, and only then deletes.
 * Listing and counting share one criteria builder that restricts to the case's non-removed links
 * and applies optional status, text-search and custom-field filters, with paging used only for the
 * list. The two attach hooks do nothing.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.TestStepDao;
import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;

@Repository("testStepDao")
public class TestStepDaoHibernate extends BaseDaoHibernate<TestStep, Long> implements TestStepDao {

	@Autowired
	TestStepFieldDao testStepFieldDao;
	
	@Autowired
	EntityLinkDao entityLinkDao;
	
	@Autowired
	ApplicationContext ctx;
	
	
	public TestStepDaoHibernate() {
		super(TestStep.class);
	}

	@Override
	public TestStep saveOrUpdateTestStep(Long testStepId, String action,
			String expectedResults, String externalId) throws RMsisException{
		TestStep ts = null;
		// A null or non-positive id leaves ts null when it is passed to EntityFiller.
		if(testStepId != null && testStepId > 0){
			ts = get(testStepId);
		}
		
		ts = EntityFiller.fillTestStep(ts, action, expectedResults, externalId, false);		
		return save(ts);
	}
	
	public void deleteByIds(Collection<Long> ids) throws RMsisException{
	
		// getByIds throws on a null or empty collection, so this method needs at least one id.
		List<TestStep> tss = this.getByIds(ids);
		
		// Finds steps whose originId is one of the ids being deleted, so their references can be
		// cleared before the delete.
		List<TestStep> origins = this.getByOriginIds(ids);		

		if(!origins.isEmpty()){
			for(TestStep origin: origins){
				origin.setOriginId(null);
			}
			// These cleared references are saved before the deletes below run.
			saveOrUpdateAllAtOnce(origins);
		}
		
		if(!tss.isEmpty()){
			for(TestStep testStep: tss){
				// The doomed steps' own origin links are cleared and saved before deletion, which
				// also covers steps whose origins are in the same batch.
				testStep.setOriginId(null);
			}
			saveOrUpdateAllAtOnce(tss);
			getHibernateTemplate().deleteAll(tss);
		}
	}
	
	private List<TestStep> getByOriginIds(Collection<Long> ids){
		
		if(ids == null || ids.isEmpty()){
			return new ArrayList<TestStep>();
		}
		
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(TestStep.class);
		// Unlike getByIds, an empty id collection returns an empty list here instead of throwing.
		c.add(Restrictions.in("originId", ids));
		
		return c.list();
	}
	
	private List<TestStep> getByIds(Collection<Long> ids) throws RMsisException{
		
		if(ids == null || ids.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null); 
		}
		
		// The ids are bound as a parameter list, not concatenated into the query.
		return this.getSessionFactory().getCurrentSession()
				.createQuery("from TestStep ts where ts.id in (:ids)")
				.setParameterList("ids", ids)
				.list();
	}

	@SuppressWarnings("rawtypes")
	public List<TestCaseTestStep> getTestStepsByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		// Fetch-joins the step, sorts by sortNumber ascending and applies paging.
		return getTestStepsCriteriaByTestCaseId(testCaseId, filter, true)
				.setFetchMode("step", FetchMode.JOIN)
				.addOrder(Order.asc("sortNumber"))
				.list();
	}
	
	@SuppressWarnings("rawtypes")
	public Integer getTestStepsCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		Criteria c = getTestStepsCriteriaByTestCaseId(testCaseId, filter, false);
		
		return Util.getCriteriaCount(c);
	}
	
	@SuppressWarnings("rawtypes")
	private Criteria getTestStepsCriteriaByTestCaseId(Long testCaseId, Map filter, boolean addPaginator) throws RMsisException {

		Criteria c = this.getSessionFactory().getCurrentSession()
				.createCriteria(TestCaseTestStep.class);
				
		c.add(Restrictions.eq("testCaseId", testCaseId));
		// Excludes links flagged remove, so both the list and the count leave them out.
		c.add(Restrictions.eq("remove", false));
		// The step alias is what the search restrictions on action and expected results refer to.
		c.createAlias("testStep", "step");
		
		if(filter != null){
			if(addPaginator){
				Util.setPaginatorFilter(c, filter);
			}
			
			if(filter.get("testStepStatusIds") != null) {
				List<Long> statusIds = Util.getListOfLongs(filter.get("testStepStatusIds"));
				if(statusIds != null && !statusIds.isEmpty()){
					c.add(Restrictions.in("testStepStatusId", statusIds));
				}
			}
			
			// The search matches case-insensitively anywhere in action or expected results, or
			// through a custom-field subquery on testStepId. Any one branch suffices, so "login"
			// matches an action of "Open login page".
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(search != null){
					Disjunction searchDisjunction = Restrictions.disjunction();
					
					searchDisjunction.add(Restrictions.ilike("step.action", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("step.expectedResults", search, MatchMode.ANYWHERE));
					
					DetachedCriteria customSearchCriteria = testStepFieldDao.getEntityIdsBySearch(null, search);
					
					if(customSearchCriteria != null){
						searchDisjunction.add(Property.forName("testStepId").in(customSearchCriteria));
					}
					
					c.add(searchDisjunction);
				}
			}

			// A null or empty custom-field filter, or a null subquery built from it, adds no
			// restriction.
			Map customFieldFilter = (Map)filter.get("customFieldFilter");
			
			if(customFieldFilter != null && !customFieldFilter.isEmpty()){
				DetachedCriteria dc = testStepFieldDao.getEntityIdsByCustomFieldFilterCriteria(null, customFieldFilter, null);
				if(dc != null){
					c.add(Property.forName("testStepId").in(dc));
				}
			}
		}
		
		return c;
	}

	/**
	 * The empty body raises no exception, so every attach request passes this check.
	 */
	public void hasAttachPermission(Long projectId, Long entityId,
			String entityType, Long userId, String operationType)
			throws RMsisException {
	}

	/**
	 * The empty body does nothing after an attach.
	 */
	public void postDocumentAttach(Long projectId, Long entityId,
			String entityType, Long userId, String operationType, Map result)
			throws RMsisException {
	}
}
