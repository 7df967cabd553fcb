/*
 * A Hibernate DAO for test-cycle test steps, the per-run rows holding a status and actual results
 * for a test-case test step. Lookups by run start from a detached criteria that validates the run
 * id and restricts testCycleId, bound to the current session when executed. The test-case
 * test-step DAO is fetched by bean name from the ApplicationContext that Spring injects through
 * setApplicationContext, so that context must be set before any method using it is called. The
 * update method finds or builds the row for a run, case and step, applies either a status or
 * actual results, and saves it. Deletions load the matching rows and then delete them through the
 * Hibernate template.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.TestCaseStatusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("testCycleTestStepDao")
public class TestCycleTestStepDaoHibernate extends BaseDaoHibernate<TestCycleTestStep, Long> implements TestCycleTestStepDao, ApplicationContextAware {

	@Autowired
	SecurityHelper security;
	
	@Autowired
	TestCaseStatusManager testCaseStatusManager;

	@Autowired
	ChangeGroupManager changeGroupManager;
	
	@Autowired
	EntityTypeManager entityTypeManager;
	
	@Autowired
	StatusComputeRuleManager statusComputeRuleManager;

	/**
	 * Set by Spring through setApplicationContext and used to look up the testCaseTestStepDao bean
	 * by name.
	 */
	private ApplicationContext ctx;
	
	public TestCycleTestStepDaoHibernate() {
		super(TestCycleTestStep.class);
	}

	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	@SuppressWarnings("rawtypes")
	private DetachedCriteria getTestStepDetachedCriteriaByTestRun(Long testRunId, Map filter) throws RMsisException {
		if(testRunId == null || testRunId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run"); 
		}
		
		DetachedCriteria dc = DetachedCriteria
								.forClass(TestCycleTestStep.class);
		
		// A statusIds value that converts to an empty list adds no restriction, and
		// getTestRunCriteria always passes a null filter.
		if(filter != null && filter.get("statusIds") != null) {
			List<Long> statusIds = Util.getListOfLongs(filter.get("statusIds"));
			if(statusIds != null && !statusIds.isEmpty()){
				dc.add(Restrictions.in("statusId", statusIds));
			}
		}
		
		dc.add(Restrictions.eq("testCycleId", testRunId));
		
		return dc;
	}
	
	private Criteria getTestRunCriteria(Long testRunId) throws RMsisException {
		 // Converts the detached criteria into an executable one on the current session and keeps
		 // its run id validation.
		 return getTestStepDetachedCriteriaByTestRun(testRunId, null).getExecutableCriteria(this.getSessionFactory().getCurrentSession());
	}

	public TestCycleTestStep updateTestStepAttributeByTestRunId(Long projectId,
			Long testRunId, Long testCaseId, Long testStepId,
			String actualResults, Long statusId) throws RMsisException {
		
		// Null when no row exists yet for this run and step pair.
		TestCycleTestStep trts = this.getByTestRunIdTestCaseIdAndTestStepId(testRunId, testCaseId, testStepId);
		
		Long defaultStatusId = this.testCaseStatusManager.getDefaultTestCaseStatusId();
		
		if(trts == null){
			// With no existing row, the test-case test step is resolved and a new row is filled
			// with the default status id, not yet saved.
			TestCaseTestStepDao testCaseTestStepDao = (TestCaseTestStepDao)ctx.getBean("testCaseTestStepDao");
			TestCaseTestStep tcts = testCaseTestStepDao.get(testCaseId, testStepId, true);
			trts = EntityFiller.fillTestCycleTestStep(testRunId, tcts.getId(), null, defaultStatusId);
		}
				
		// A non-null status takes precedence, so actualResults is ignored whenever statusId is
		// given. Zero stands for the default, so with a default id of 1 a statusId of 0 stores 1.
		if(statusId != null) {
			
			if(statusId.equals(0L)){
				statusId = defaultStatusId;
			}
			
			// The status is set only when it differs from the current value.
			if(!statusId.equals(trts.getStatusId())){
				trts.setStatusId(statusId);
			}			
		} else if(actualResults != null) {
				trts.setActualResults(actualResults);
		}
			
		// The save runs even when nothing changed, and it persists a newly built row.
		trts = save(trts);

		return trts;		
	}
	
	public TestCycleTestStep getByTestRunIdTestCaseIdAndTestStepId(Long testRunId, Long testCaseId, Long testStepId) throws RMsisException {
		TestCaseTestStepDao testCaseTestStepDao = (TestCaseTestStepDao)ctx.getBean("testCaseTestStepDao");
		// Maps the case and step pair to the link id that the run rows reference.
		Long testCaseTestStepId = testCaseTestStepDao.getId(testCaseId, testStepId, true);
		return getByTestRunIdAndTestCaseTestStepId(testRunId, testCaseTestStepId);
	}
	
	private TestCycleTestStep getByTestRunIdAndTestCaseTestStepId(Long testRunId, Long testCaseTestStepId) throws RMsisException {
		 Criteria c = getTestRunCriteria(testRunId);
	
		 c.add(Restrictions.eq("testCaseTestStepId", testCaseTestStepId));

		 List<TestCycleTestStep> list = c.list();
		 
		 // Returns the first row when several match and null when none does.
		 if(list == null || list.isEmpty()){
			 return null;
		 }
		 
		 return list.get(0);
	}
	
	public List<TestCycleTestStep> getListByTestRunIdAndTestCaseTestStepIds(Long testRunId, List<Long> testCaseTestStepIds) throws RMsisException {
		Criteria c = getTestRunCriteria(testRunId);
				
		// A null or empty id list adds no restriction, so every step row of the run is returned.
		if(testCaseTestStepIds != null && !testCaseTestStepIds.isEmpty()){
			c.add(SQLRestrictions.in("testCaseTestStepId", testCaseTestStepIds));
		}
		
		return c.list();
	}
	
	/**
	 * Builds the cross product of runs and steps, each with the default status; two runs and three
	 * steps give six rows. Null or empty input returns an empty list without saving.
	 */
	private List<TestCycleTestStep> createMultiple(List<Long> testRunIds, List<Long> testCaseTestStepIds) throws RMsisException {
		Long defaultStatusId = this.testCaseStatusManager.getDefaultTestCaseStatusId();
		List<TestCycleTestStep> trtss = new ArrayList<TestCycleTestStep>();
		
		if(testRunIds == null || testCaseTestStepIds == null || testRunIds.isEmpty() || testCaseTestStepIds.isEmpty()) { return trtss;}
	
		for(Long testRunId : testRunIds){
			for(Long testCaseTestStepId : testCaseTestStepIds){
				trtss.add(EntityFiller.fillTestCycleTestStep(testRunId, testCaseTestStepId, null, defaultStatusId));
			}
		}
		
		if(!trtss.isEmpty()){
			this.saveOrUpdateAll(trtss);
		}	
		
		return trtss;
		
	}
	
	private List<TestCycleTestStep> getByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {
		// Unlike the criteria lookups, empty input here throws instead of matching everything.
		if(testRunId == null || testCaseIds == null || testCaseIds.isEmpty()) {
			throw new RMsisException(ET.INVALID_ARGS, null); 
		}

		// The IN clause is appended as text from SQLRestrictions.inQuery, while the run id is
		// bound as a named parameter.
		return this.getSessionFactory().getCurrentSession()
			.createQuery(new StringBuilder("select trts from TestCycleTestStep trts inner join trts.testCaseTestStep tcts where trts.testCycleId=:testRunId and ")
					.append(SQLRestrictions.inQuery("tcts.testCaseId", testCaseIds)).toString())
			.setParameter("testRunId", testRunId)
			.list();
	}
		
	public void removeByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {		
		List<TestCycleTestStep> trtss = getByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
		
		if(!trtss.isEmpty()){
			getHibernateTemplate().deleteAll(trtss);			
		}
	}
	
	public void deleteByTestRunId(Long testRunId) throws RMsisException {	
		// There is no run id check here, unlike the criteria path; an id with no rows deletes
		// nothing.
		List<TestCycleTestStep> tctss = getSessionFactory().getCurrentSession()
				.createQuery("from TestCycleTestStep trts where trts.testCycleId=:testRunId")
				.setParameter("testRunId", testRunId)
				.list();
		
		if(!tctss.isEmpty()){
			getHibernateTemplate().deleteAll(tctss);			
		}
	}

	public boolean hasAnyTestRunLinkedToTestCaseTestStepIds(List<Long> tctsIds) throws RMsisException {
		if(tctsIds == null || tctsIds.isEmpty() ) { 
			throw new RMsisException(ET.INVALID_ARGS, null); 
		}
		
		// The count query yields a single row, and any value above zero means at least one run
		// step references one of the given links.
		List<Long> count = this.getSessionFactory().getCurrentSession()
				.createQuery(new StringBuilder("select count(trts.id) from TestCycleTestStep trts where ")
						.append(SQLRestrictions.inQuery("trts.testCaseTestStepId", tctsIds)).toString())
				.list();
		
		if(count != null && count.get(0) > 0) {
			return true;
		}
		
		return false;
	}
}
