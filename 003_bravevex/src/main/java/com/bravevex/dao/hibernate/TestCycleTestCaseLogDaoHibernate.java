/*
 * A Hibernate DAO for status-change log entries, each tying a test-cycle test case to a previous
 * and a next status id and to the acting user. Queries by test run go through
 * getListByTestRunIdCriteria, which applies optional user and status filters and a subquery
 * limiting rows to test-cycle test cases of that run. The list method adds paging, ordering and
 * joins on top of that criteria, while the count and remove-by-run methods use it without paging.
 * A single create saves one entry and hands it to the mail utility, whereas the batch create only
 * saves. Removals load the matching rows first and then delete them through the Hibernate
 * template.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCycleTestCaseLogDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.rmsis.util.MailUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("testCycleTestCaseLogDao")
public class TestCycleTestCaseLogDaoHibernate extends BaseDaoHibernate<TestCycleTestCaseLog, Long> implements TestCycleTestCaseLogDao{

	/**
	 * Supplies the user id stamped on every entry created here, read at the moment of the call.
	 */
	@Autowired
	private com.bravevex.rmsis.SecurityHelper security;
	
	/**
	 * Handed to the mail utility only by the single-entry create.
	 */
	@Autowired
	ServletContext servletContext;

	public TestCycleTestCaseLogDaoHibernate() {
		super(TestCycleTestCaseLog.class);
	}

	public List<TestCycleTestCaseLog> getListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		// Paging is requested only here, so the count built from the same criteria covers every
		// matching row, not one page.
		Criteria c = getListByTestRunIdCriteria(testRunId, filter, true);
		c.addOrder(Order.desc("createdAt"));
		
		// Left joins keep a log row even when its test case, either status or its user has no
		// matching row, which an inner join would drop.
		c.createAlias("testCycleTestCase", "tctc", Criteria.LEFT_JOIN);
		c.createAlias("previousTestCaseStatus", "ptcs", Criteria.LEFT_JOIN);
		c.createAlias("nextTestCaseStatus", "ntcs", Criteria.LEFT_JOIN);
		c.createAlias("user", "u", Criteria.LEFT_JOIN);
		c.createAlias("tctc.testCase", "tc", Criteria.LEFT_JOIN);
		
		return c.list();
	}
	
	public Integer getCountByTestRunId(Long testRunId, Map filter) throws RMsisException {
		Criteria c = getListByTestRunIdCriteria(testRunId, filter, false);

		// Paging is off, so with 120 matching rows and a page size of 20 the count is still 120.
		return Util.getCriteriaCount(c);
	}

	public TestCycleTestCaseLog create(Long testCycleTestCaseId,
			Long previousTestCaseStatusId, Long nextTestCaseStatusId) {

		TestCycleTestCaseLog tctcl = new TestCycleTestCaseLog();
		tctcl.setTestCycleTestCaseId(testCycleTestCaseId);
		tctcl.setUserId(security.getUserId());
		tctcl.setPreviousTestCaseStatusId(previousTestCaseStatusId);
		tctcl.setNextTestCaseStatusId(nextTestCaseStatusId);
		
		// The instance returned by save is the one passed to the mail utility and returned to the
		// caller.
		tctcl = this.save(tctcl);
		// Only this single-entry path queues mail; the batch create below saves without it.
		MailUtility.addMailTestCaseStatusLog(servletContext, tctcl);
		
		return tctcl;
	}
	
	public void create(List<Map<String, Long>> values) {
		// Null or empty input saves nothing.
		if(values == null || values.isEmpty()){ 
			return; 
		}
		
		List<TestCycleTestCaseLog> tctcls = new ArrayList<TestCycleTestCaseLog>();

		// Read once, so every entry in the batch carries the same user id.
		Long userId = security.getUserId();

		for(Map<String, Long> m : values){
			TestCycleTestCaseLog tctcl = new TestCycleTestCaseLog();
			// A map missing one of these keys leaves that field null on the entry.
			tctcl.setTestCycleTestCaseId(m.get("testCycleTestCaseId"));
			tctcl.setUserId(userId);
			tctcl.setPreviousTestCaseStatusId(m.get("previousTestCaseStatusId"));
			tctcl.setNextTestCaseStatusId(m.get("nextTestCaseStatusId"));
			
			tctcls.add(tctcl);
		}
		
		saveOrUpdateAll(tctcls);
	}

	public void removeByTestCycleTestCaseIds(List<Long> tctcIds) throws RMsisException {
		// A null or empty id list returns an empty list without querying, so nothing is deleted.
		List<TestCycleTestCaseLog> tctcls = getListByTestCycleTestCaseIds(tctcIds);
		
		if(tctcls != null && !tctcls.isEmpty()){
			getHibernateTemplate().deleteAll(tctcls);
		}
	}

	public void removeByTestRunId(Long id) throws RMsisException {
		// A null filter applies only the run restriction, and a null, zero or negative run id
		// makes the helper throw before anything is loaded.
		Criteria c = getListByTestRunIdCriteria(id, null, false);
		List<TestCycleTestCaseLog> tctcls = c.list();
		
		if(tctcls != null && !tctcls.isEmpty()){
			getHibernateTemplate().deleteAll(tctcls);
		}
	}

	@SuppressWarnings("unchecked")
	public List<TestCycleTestCaseLog> getListOfRecentRecords(List<Long> testCycleTestCaseIds) {
		// Correlated subquery: for each outer row it takes the largest createdAt among log rows
		// with the same testCycleTestCaseId. For example, entries at t1, t2 and t3 for one test
		// case leave only the t3 entry, and two entries sharing the latest time are both returned.
		DetachedCriteria recents = DetachedCriteria.forClass(TestCycleTestCaseLog.class, "tctcl")
				.setProjection(Property.forName("tctcl.createdAt").max())
				.add(Property.forName("tctcl.testCycleTestCaseId").eqProperty("tctcls.testCycleTestCaseId"));

		return this.getSessionFactory().getCurrentSession().createCriteria(TestCycleTestCaseLog.class, "tctcls")
				.add(SQLRestrictions.in("tctcls.testCycleTestCaseId", testCycleTestCaseIds))
				.add(Property.forName("tctcls.createdAt").eq(recents)).list();
	}
	
	private List<TestCycleTestCaseLog> getListByTestCycleTestCaseIds(List<Long> ids) throws RMsisException {
		if(ids == null || ids.isEmpty()){
			return new ArrayList<TestCycleTestCaseLog>();
		}
		
		Criteria c = this.getSessionFactory().getCurrentSession()
				.createCriteria(TestCycleTestCaseLog.class);
				
		c.add(SQLRestrictions.in("testCycleTestCaseId", ids));
		
		return c.list();
	}
	
	/**
	 * Builds an unexecuted criteria on the current session that the public callers finish by
	 * listing, counting or deleting.
	 */
	private Criteria getListByTestRunIdCriteria(Long testRunId, Map filter, Boolean addPaginator) throws RMsisException {
		
		Criteria c = this.getSessionFactory().getCurrentSession()
				.createCriteria(TestCycleTestCaseLog.class);
		
		if(filter != null){
			// Paging is applied only when asked for, so counts and deletes see every row.
			if(addPaginator){
				Util.setPaginatorFilter(c, filter);
			}

			if(filter.get("userIds") != null) {
				// Each filter value is converted to a list of longs, and a null or empty result
				// adds no restriction instead of matching nothing.
				List<Long> userIds = Util.getListOfLongs(filter.get("userIds"));
				if(userIds != null && !userIds.isEmpty()){
					c.add(SQLRestrictions.in("userId", userIds));
				}
			}

			if(filter.get("previousStatusIds") != null) {
				List<Long> previousStatusIds = Util.getListOfLongs(filter.get("previousStatusIds"));
				if(previousStatusIds != null && !previousStatusIds.isEmpty()){
					c.add(Restrictions.in("previousTestCaseStatusId", previousStatusIds));
				}
			}

			if(filter.get("nextStatusIds") != null) {
				List<Long> nextStatusIds = Util.getListOfLongs(filter.get("nextStatusIds"));
				if(nextStatusIds != null && !nextStatusIds.isEmpty()){
					c.add(Restrictions.in("nextTestCaseStatusId", nextStatusIds));
				}
			}
		}
				
		// A null filter is passed here, so the helper's testCaseStatusIds restriction never
		// applies on this path.
		DetachedCriteria dc = getTestCycleTestCaseDCByTestRunId(testRunId, null);
		// Projects the distinct ids of the run's test-cycle test cases, which the outer query then
		// matches against testCycleTestCaseId.
		dc.setProjection(Projections.distinct(Projections.property("id")));
		
		c.add(Property.forName("testCycleTestCaseId").in(dc));
		
		return c;
	}
	
	private DetachedCriteria getTestCycleTestCaseDCByTestRunId(Long testRunId, Map filter) throws RMsisException {
		
		// Rejects null, zero and negative run ids with an RMsisException.
		if(testRunId == null || testRunId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run"); 
		}
		
		DetachedCriteria dc = DetachedCriteria
						.forClass(TestCycleTestCase.class);
		
		if(filter != null){
			if(filter.get("testCaseStatusIds") != null) {
				List<Long> testCaseStatusIds = Util.getListOfLongs(filter.get("testCaseStatusIds"));
				if(testCaseStatusIds != null && !testCaseStatusIds.isEmpty()){
					dc.add(Restrictions.in("testCaseStatusId", testCaseStatusIds));
				}
			}	
		}
			
		// The run id is compared with testCycleId on the test-cycle test case.
		dc.add(Restrictions.eq("testCycleId", testRunId));

		return dc;
	}	
}
