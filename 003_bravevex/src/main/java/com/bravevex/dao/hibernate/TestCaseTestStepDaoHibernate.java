/*
 * Maintains the links between test cases and test steps, each carrying a sortNumber for ordering
 * and a remove flag for soft deletion. Most queries keep only links with remove=false; get(List)
 * also returns removed ones. Links can be looked up, shifted, renumbered, searched, and
 * deep-copied onto new test cases. Copying also duplicates the steps, their attachment links and
 * their custom attributes. Other DAOs are fetched from the Spring context when needed, so
 * setApplicationContext must have run before copying or building search criteria.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("testCaseTestStepDao")
public class TestCaseTestStepDaoHibernate extends BaseDaoHibernate<TestCaseTestStep, Long>implements TestCaseTestStepDao, ApplicationContextAware  {

	/**
	 * Set by Spring; used to get the entityLinkDao and testStepFieldDao beans at call time.
	 */
	private ApplicationContext ctx;	
	
	public TestCaseTestStepDaoHibernate() {
		super(TestCaseTestStep.class);
	}

	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}		
	
	@Override
	public TestCaseTestStep create(Long testCaseId, Long testStepId, Integer sortNumber) throws RMsisException {
		TestCaseTestStep tcts = EntityFiller.fillTestCaseTestStep(testCaseId, testStepId, sortNumber, false);
		return save(tcts);
	}	

	@Override
	public void deleteAll(Collection<TestCaseTestStep> tctss) {
		// A null or empty collection skips the delete call.
		if(tctss != null && !tctss.isEmpty()){
			getHibernateTemplate().deleteAll(tctss);
		}		
	}

	@Override
	public TestCaseTestStep getByTestCaseIdAndTestStepExternalId(Long testCaseId, String testStepExternalId) {
		// Matches on the step's external id rather than its primary key; returns the first match
		// or null.
		List<TestCaseTestStep> tctss = getSessionFactory().getCurrentSession().createQuery("select tcts from TestCaseTestStep tcts inner join tcts.testStep ts where tcts.testCaseId=:testCaseId and ts.externalId=:externalId and tcts.remove=:remove")
		.setParameter("testCaseId", testCaseId)
		.setParameter("externalId", testStepExternalId)
		.setParameter("remove", false).list();
		
		if(!tctss.isEmpty()){
			return tctss.get(0);
		}
		
		return null;
	}		
	
	@Override
	public List<TestCaseTestStep> getByTestCaseIdAndTestStepIds(Long testCaseId, Collection<Long> testStepIds) throws RMsisException{
		// A null test case id, or a null or empty id collection, is rejected with INVALID_ARGS
		// before any query runs.
		if(testCaseId == null || testStepIds == null || testStepIds.size() <= 0){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return getSessionFactory().getCurrentSession().createQuery("from TestCaseTestStep tcts where tcts.testCaseId=:testCaseId and tcts.testStepId in (:testStepIds) and tcts.remove=:remove")
				.setParameter("testCaseId", testCaseId)
				.setParameterList("testStepIds", testStepIds)
				.setParameter("remove", false).list();                                                                                
	}
	
	@Override
	public TestCaseTestStep get(Long testCaseId, Long testStepId, boolean throwException) throws RMsisException{
		if(testCaseId == null || testStepId == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		List<TestCaseTestStep> tctss = getSessionFactory().getCurrentSession().createQuery("from TestCaseTestStep tcts where tcts.testCaseId=:testCaseId and tcts.testStepId =:testStepId and tcts.remove=:remove")
		.setParameter("testCaseId", testCaseId)
		.setParameter("testStepId", testStepId)
		.setParameter("remove", false).list();
		
		// The first match is returned. With no match, it throws ENTITY_NOT_FOUND ("Test Step")
		// only when throwException is set; otherwise it returns null.
		if(!tctss.isEmpty()){
			return tctss.get(0);	
		}else if(throwException){
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Step");
		}
		
		return null;
	}
	
	@Override
	public Long getId(Long testCaseId, Long testStepId, boolean throwException) throws RMsisException{
		TestCaseTestStep tcts = get(testCaseId, testStepId, throwException);
		if(tcts != null){
			return tcts.getId();
		}
		return null;
	}

	/**
	 * Adds delta to the sort number of every active link from startSortNumber up to endSortNumber,
	 * or to the end if that is null. Example: start 3, end 5, delta +1 turns 3,4,5 into 4,5,6. The
	 * changed rows are returned, or an empty list.
	 */
	@Override
	public List<TestCaseTestStep> moveTestStepsByTestCaseIdAndSortNumber(Long testCaseId,Integer startSortNumber, Integer endSortNumber, int delta) throws RMsisException {
		if(testCaseId ==null || startSortNumber ==null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	
		String query = "from TestCaseTestStep tcts where tcts.remove=:remove and tcts.testCaseId=:testCaseId and tcts.sortNumber >= :startSortNumber";
		// The clause and its parameter are added under the same condition, so the query never has
		// an unbound or unused named parameter.
		if(endSortNumber != null){
			query += " and tcts.sortNumber <= :endSortNumber";
		}
		
		Query q = getSessionFactory().getCurrentSession().createQuery(query).setParameter("remove", false).setParameter("testCaseId", testCaseId).setParameter("startSortNumber", startSortNumber);
		if(endSortNumber != null){
			q.setParameter("endSortNumber", endSortNumber);
		}
		
		List<TestCaseTestStep> tctss = q.list();
		if(!tctss.isEmpty()){			
			for(TestCaseTestStep tcts:tctss){
				tcts.setSortNumber(tcts.getSortNumber() + delta);
			}
			
			saveOrUpdateAll(tctss);			
			return tctss;
		}
		
		return tctss;
	}
	
	@SuppressWarnings("unchecked")
	private List<TestStep> getTestStepsByTestCaseIds(List<Long> testCaseIds) throws RMsisException{
		if(testCaseIds == null || testCaseIds.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return getSessionFactory().getCurrentSession().createQuery("select ts from TestCaseTestStep tcts inner join tcts.testStep ts where tcts.testCaseId in (:testCaseIds) and tcts.remove=:remove")
		.setParameterList("testCaseIds", testCaseIds).setParameter("remove", false).list();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<TestCaseTestStep> getByTestCaseIds(List<Long> testCaseIds, boolean fetchTestSteps, Boolean isAscending) throws RMsisException{
		if(testCaseIds == null || testCaseIds.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		String query = "from TestCaseTestStep tcts ";
		// The fetch join loads each step in the same query; being an inner join, it also drops
		// links that have no step.
		if(fetchTestSteps){
			query += "inner join fetch tcts.testStep ts ";
		}
		
		query += "where tcts.testCaseId in (:testCaseIds) and tcts.remove=:remove";
		// With null there is no ORDER BY, so the row order is left to the database.
		if(isAscending != null){
			query += " order by tcts.sortNumber ";
			if(isAscending){
				query += "asc";
			}else{
				query += "desc";
			}
		}
		
		return getSessionFactory().getCurrentSession().createQuery(query)
				.setParameterList("testCaseIds", testCaseIds)
				.setParameter("remove", false).list();                                                                                
	}
	
	// a lighter version of the getByTestCaseIds method where it gets only the test case test step IDs
	@Override
	public List<Long> getTestCaseTestStepIdsByTestCaseIds(List<Long> testCaseIds) throws RMsisException{
		if(testCaseIds == null || testCaseIds.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		String query = "select tcts.id from TestCaseTestStep tcts ";
		
		query += "where tcts.testCaseId in (:testCaseIds) and tcts.remove=:remove";
		
		return getSessionFactory().getCurrentSession().createQuery(query)
				.setParameterList("testCaseIds", testCaseIds)
				.setParameter("remove", false).list();
	}
	
	@Override
	public void commitTestStepsByTestCaseIds(List<Long> testCaseIds) throws RMsisException{
		// Every step is flagged committed first. If any step's action is null or empty, their ids
		// are logged and the method throws before saveOrUpdateAll.
		List<TestStep> testSteps = getTestStepsByTestCaseIds(testCaseIds);
		if(!testSteps.isEmpty()){		
			List<Long> emptyTestSteps = new ArrayList<Long>();
			for(TestStep testStep:testSteps){
				if(testStep.getAction() == null || testStep.getAction().isEmpty()){
					emptyTestSteps.add(testStep.getId());
				}
				testStep.setIsCommitted(true);
			}
			
			if(!emptyTestSteps.isEmpty()){
				log.error("Follow test steps are empty and not committed: "+emptyTestSteps);
				throw new RMsisException("Test Cases with Empty Test Steps cannot be committed");
			}
			
			saveOrUpdateAll(testSteps);
		}
	}
	
	@Override
	public List<TestCaseTestStep> copyTestStepsByTestCaseIds(List<Long> testCaseIds, Map<Long, Long> oldNewTCIdMap, Set<Long > commitedOldTestCaseIds) throws RMsisException{
		// Links come with their steps loaded and in no set order.
		List<TestCaseTestStep> tctss = getByTestCaseIds(testCaseIds, true, null);
		List<TestCaseTestStep> newTcTss = new ArrayList<TestCaseTestStep>();
		List<TestStep> newTSs = new ArrayList<TestStep>();
		List<Long> oldTsIds = new ArrayList<Long>();
		Map<TestStep, TestStep> oldNewTSMap = new HashMap<TestStep, TestStep>();
		Map<Long, Long> oldNewTSIdMap = new HashMap<Long, Long>();
		
		// A null set is treated as empty, so no copied step starts committed.
		if(commitedOldTestCaseIds == null ){
			commitedOldTestCaseIds = new HashSet<Long>();
		}
		
		if(!tctss.isEmpty()){
			for(TestCaseTestStep tcts:tctss){
				TestStep ts = tcts.getTestStep();
				oldTsIds.add(ts.getId());
				
				// A new step is built for every link. A new link is made only when oldNewTCIdMap
				// has a new id for the link's test case.
				TestStep newTS = EntityFiller.fillTestStep(null, ts.getAction(), ts.getExpectedResults(), null, true);
				// originId keeps the id of the step this copy came from.
				newTS.setOriginId(ts.getId());
				if(commitedOldTestCaseIds.contains(tcts.getTestCaseId())){
					newTS.setIsCommitted(true);
				} 
				newTSs.add(newTS);
				oldNewTSMap.put(ts, newTS);
					
				Long newTestCaseId = oldNewTCIdMap.get(tcts.getTestCaseId());
				if(newTestCaseId != null){
					// The step id is not known yet; the link holds the new step object until the
					// steps are saved.
					TestCaseTestStep newTcTs = EntityFiller.fillTestCaseTestStep(newTestCaseId, null, tcts.getSortNumber(), true);
					newTcTs.setTestStep(newTS);
					newTcTss.add(newTcTs);
				}
			}
			
			if(!newTSs.isEmpty()){
				// Steps are saved first so they receive ids. Those ids are then copied into each
				// new link's testStepId before the links are saved.
				saveOrUpdateAll(newTSs);
				
				for(TestCaseTestStep newTcTs:newTcTss){
					newTcTs.setTestStepId(newTcTs.getTestStep().getId());
				}
				
				saveOrUpdateAll(newTcTss);
				
				// Built after the save because the new ids exist only from then on.
				for(TestStep oldTS:oldNewTSMap.keySet()){
					oldNewTSIdMap.put(oldTS.getId(), oldNewTSMap.get(oldTS).getId());
				}

				List<String> linkedEntityTypes = new ArrayList<String>();
				linkedEntityTypes.add("ATTACHMENT");
				// Only ATTACHMENT links are copied from the old step ids to their new
				// counterparts.
				EntityLinkDao entityLinkDao = (EntityLinkDao)ctx.getBean("entityLinkDao");
				entityLinkDao.copyEntityLinks(oldTsIds, "TESTSTEP", linkedEntityTypes, oldNewTSIdMap);
				
				//now will try to copy test step custom attributes:
				TestStepFieldDao testStepFieldDao = (TestStepFieldDao)ctx.getBean("testStepFieldDao");
				testStepFieldDao.copyCustomAttributes(oldTsIds, oldNewTSIdMap);
				
				return newTcTss;
			}
			
			return newTcTss;
		}
		
		return newTcTss;
	}
	
	@Override
	public List<Long> getTestCaseIdsByTestStepIds(Collection<Long> testStepIds) throws RMsisException{
		if(testStepIds == null || testStepIds.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		// distinct returns each test case once, even when it holds several of the given steps.
		return getSessionFactory().getCurrentSession().createQuery("select distinct tcts.testCaseId from TestCaseTestStep tcts" +  
				" where tcts.testStepId in (:testStepIds) and tcts.remove=:remove")
		.setParameterList("testStepIds", testStepIds)
		.setParameter("remove", false).list();  
	}
	@Override
	public List<TestCaseTestStep> get(List<Long> ids)throws RMsisException{
		if(ids == null || ids.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		// No remove filter here, so soft-removed links are returned too.
		return getSessionFactory().getCurrentSession().createCriteria(TestCaseTestStep.class).add(SQLRestrictions.in("id", ids)).list();
	}
	/**
	 * Renumbers the test case's active links to 1..n in ascending sort order, then saves and
	 * returns only the links whose number changed. Example: 1,3,4 becomes 1,2,3, and two links are
	 * returned.
	 */
	@Override
	public List<TestCaseTestStep> reArrangeTestStepsByTestCaseId(Long testCaseId) throws RMsisException {
		List<Long> tcIds = new ArrayList<Long>();
		tcIds.add(testCaseId);
		Integer sortNumber=1;
		List<TestCaseTestStep>updatedTcts = new ArrayList<TestCaseTestStep>();
		List<TestCaseTestStep>etctss = getByTestCaseIds(tcIds, false, true);
		for(TestCaseTestStep tcts: etctss) {
			// A null sort number never equals the counter, so it is always reassigned.
			if(!sortNumber.equals(tcts.getSortNumber())){
				tcts.setSortNumber(sortNumber);
				updatedTcts.add(tcts);
			}
			sortNumber++;
		}
		if(!updatedTcts.isEmpty()){
			saveOrUpdateAll(updatedTcts);
		}
		return updatedTcts;
	}

	@Override
	public void uncommitTestStepsByTestCaseIds(List<Long> testCaseIds)
			throws RMsisException {
		// Unlike commit, there is no empty-action check; every step found is saved with committed
		// set to false.
		List<TestStep> tss = getTestStepsByTestCaseIds(testCaseIds);
		if(!tss.isEmpty()){
			for(TestStep ts: tss){
				ts.setIsCommitted(false);
			}
			saveOrUpdateAll(tss);
		}			
	}

	/**
	 * Builds a criteria over active links joined to their step. It matches, case-insensitively
	 * anywhere in the text, on action or expected results, or on a step id in the custom-field
	 * subquery. It projects distinct testCaseId and is not run here.
	 */
	@Override
	public DetachedCriteria getTestStepSearchCriteria(String search) {
		DetachedCriteria c = DetachedCriteria.forClass(TestCaseTestStep.class);
		c.add(Restrictions.eq("remove", false));
		c.createAlias("testStep", "step");
		Disjunction searchDisjunction = Restrictions.disjunction(); 
		searchDisjunction.add(Restrictions.ilike("step.action", search, MatchMode.ANYWHERE));
		searchDisjunction.add(Restrictions.ilike("step.expectedResults", search, MatchMode.ANYWHERE));
		
		//now we should also add customfields filter over here
		TestStepFieldDao testStepFieldDao = (TestStepFieldDao)ctx.getBean("testStepFieldDao");
		DetachedCriteria customSearchCriteria = testStepFieldDao.getEntityIdsBySearch(null, search);
		// When the custom-field DAO returns null, only the two text conditions apply.
		if(customSearchCriteria != null){
			searchDisjunction.add(Property.forName("testStepId").in(customSearchCriteria));
		}
		
		c.add(searchDisjunction);
		c.setProjection(Projections.distinct(Projections.property("testCaseId")));
		return c;
	}

	@Override
	public List<TestCaseTestStep> getTestCaseIdsByTestStepId(Long testStepId) {
		// Returns the active link rows themselves, not ids, for this step.
		return getSessionFactory().getCurrentSession().createQuery("from TestCaseTestStep tcts where tcts.testStepId=:testStepId and tcts.remove=:remove")
		.setParameter("testStepId", testStepId)
		.setParameter("remove", false).list();
	}
}
