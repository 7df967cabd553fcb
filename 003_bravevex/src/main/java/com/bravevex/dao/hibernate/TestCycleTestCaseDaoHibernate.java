/*
 * Persists and queries the links between test runs and test cases (TestCycleTestCase rows), each
 * carrying a status and an optional assignee. Most run-scoped reads go through
 * getTestCaseDetachedCriteriaByTestRun, directly or via getTestRunCriteria, which rejects a
 * missing or non-positive run id and can filter by status and assignee. Linking and unlinking
 * write one ChangeGroup/ChangeItem audit pair per test case, saving groups first so each item can
 * take its group's generated id. Status changes are recorded through TestCycleTestCaseLogManager.
 * TestCaseManager is looked up by bean name from the stored ApplicationContext at call time, so
 * setApplicationContext must have run before the link and unlink methods are used.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCycleTestCaseDao;
import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleTestCaseLogManager;
import com.bravevex.service.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("testCycleTestCaseDao")
public class TestCycleTestCaseDaoHibernate extends BaseDaoHibernate<TestCycleTestCase, Long> implements TestCycleTestCaseDao, ApplicationContextAware {
	
	/**
	 * Supplies the current user id for audit change groups and the project permission check in
	 * canEditEntity.
	 */
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private TestCaseStatusManager testCaseStatusManager;
	
	@Autowired
	private ChangeGroupManager changeGroupManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private TestCycleTestCaseLogManager testCycleTestCaseLogManager;
	
    @Autowired
    private TestCycleTestStepDao testCycleTestStepDao;
	    
    /**
     * Set by Spring through setApplicationContext and used only to look up the testCaseManager
     * bean by name.
     */
    private ApplicationContext ctx;
    
	/** Constructor that sets the entity to TestCycleTestCase.class. */
    public TestCycleTestCaseDaoHibernate() {
        super(TestCycleTestCase.class);
    }

	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

    /**
     * Builds a detached query for one run's rows that callers bind to a session. The filter map
     * may hold "testCaseStatusIds" and "assigneeIds", each turned into a list of longs. In the
     * assignee list, 0 selects unassigned rows and -2 selects assignees outside the active user
     * list. Throws ID_CANNOT_BE_NULL_OR_ZERO when testRunId is null or not positive.
     */
    public DetachedCriteria getTestCaseDetachedCriteriaByTestRun(Long testRunId, Map filter) throws RMsisException {
		if (testRunId != null && 0 < testRunId) {     	
	    	DetachedCriteria dc = DetachedCriteria.forClass(TestCycleTestCase.class);
	    	
	    	if (filter != null) {
	    		if (filter.get("testCaseStatusIds") != null) {
	    			List<Long> testCaseStatusIds = Util.getListOfLongs(filter.get("testCaseStatusIds"));
	    			if (testCaseStatusIds != null && !testCaseStatusIds.isEmpty()) {
	    				dc.add(Restrictions.in("testCaseStatusId", testCaseStatusIds));
	    			}
	    		}
	    		if (filter.get("assigneeIds") != null) {
	    			List<Long> assigneeIds = Util.getListOfLongs(filter.get("assigneeIds"));
	    			if (assigneeIds != null && !assigneeIds.isEmpty()) {
	    				// Both unassigned and inactive are wanted. After Util.exclude and removing
	    				// -2, the chosen active users are taken out of the active list, and rows
	    				// match if their assignee is null or not in what is left. Example:
	    				// remaining [5] with active users [5,7,9] gives "null or not in (7,9)", so
	    				// user 5, unassigned rows and any inactive id all match.
	    				if (assigneeIds.contains(0L) && assigneeIds.contains(-2L)) {
							List<Long> assigneeIdsWoZero = Util.exclude(assigneeIds, true, false);
							int nonRMsisUsersIndex = assigneeIdsWoZero.indexOf(-2L);
							if (nonRMsisUsersIndex != -1) {
								assigneeIdsWoZero.remove(nonRMsisUsersIndex);
							}
							List<Long> activeUserIds = userManager.getActiveUserIds();
							activeUserIds.removeAll(assigneeIdsWoZero);
	    					// The null check is or-ed in on its own so unassigned rows are kept
	    					// alongside the NOT IN match.
	    					dc.add(
	    							Restrictions.or(
	        							Restrictions.isNull("assigneeId"),
	        							Restrictions.not(SQLRestrictions.in("assigneeId", activeUserIds))
	    							)
	        					);
	    				}
	    				else if (assigneeIds.contains(-2L)) {
							//All inactive users
							int nonRMsisUsersIndex = assigneeIds.indexOf(-2L);
							// Always true here because contains(-2L) was just checked. The removal
							// changes the list built from the filter value.
							if (nonRMsisUsersIndex != -1) {
								assigneeIds.remove(nonRMsisUsersIndex);
								List<Long> activeUserIds = userManager.getActiveUserIds();
								// Same subtraction as above, without the null alternative, so only
								// assignees outside the remaining active users match.
								activeUserIds.removeAll(assigneeIds);
								dc.add(Restrictions.not(SQLRestrictions.in("assigneeId", activeUserIds)));
							}	    					
	    				}
	    				else if (assigneeIds.contains(0L)) {
							List<Long> assigneeIdsWoZero = Util.exclude(assigneeIds, true, false);
							// If only 0 was requested, the match is limited to unassigned rows.
							// Otherwise the remaining ids are or-ed with the null check.
							if (!assigneeIdsWoZero.isEmpty()) {
		    					dc.add(
		        					Restrictions.or(
		        							Restrictions.isNull("assigneeId"),
		        							Restrictions.in("assigneeId", assigneeIdsWoZero)
		        					)
		        				);
							}
							else {
		    					dc.add(Restrictions.isNull("assigneeId"));
							}
	    				}
	    				else {
	    					dc.add(Restrictions.in("assigneeId", assigneeIds));
	    				}
	    			}
	    		}
	    	}

	    	// The run restriction is always added, so filters only narrow within one run.
	    	dc.add(Restrictions.eq("testCycleId", testRunId));
	    	
	    	return dc;
        }
        else {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Run");
        }
    }

	/**
	 * Returns test case ids in query order, one per linked row. The run id is validated through
	 * getTestRunCriteria.
	 */
	public List<Long> getTestCaseIdsByTestRunId(Long testRunId) throws RMsisException {
		Criteria c = getTestRunCriteria(testRunId);
		List<TestCycleTestCase> list = c.list();
		List<Long> tcIds = new ArrayList<Long>();
		for (TestCycleTestCase tctc: list) {
			tcIds.add(tctc.getTestCaseId());
		}
		return tcIds;
	}

	/**
	 * Returns an empty list, without error, when testRun is null or testCaseIds is null or empty.
	 * It does not check for existing links; linkTestRunTestCasesIfNotExists removes those first.
	 * Every new row gets the default status.
	 */
	public List<TestCycleTestCase> createMultiple(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException {
		if (testRun != null && testCaseIds != null && !testCaseIds.isEmpty()) {
			Long testRunId = testRun.getId();
			
			List<TestCycleTestCase> tctcList = new ArrayList<TestCycleTestCase>();
			
			List<ChangeItem> cis = new ArrayList<ChangeItem>();
			List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
			
			Long testCaseStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();
			
			Long tcEntityTypeId = entityTypeManager.getIdByName("TESTCASE");
			Long trEntityTypeId = entityTypeManager.getIdByName("TESTRUN");
			
			for (Long testCaseId: testCaseIds) {
				TestCycleTestCase tctc = new TestCycleTestCase();
				tctc.setTestCaseId(testCaseId);
				tctc.setTestCycleId(testRunId);
				tctc.setTestCaseStatusId(testCaseStatusId);
				
				tctcList.add(tctc);
				
				// The group is keyed to the test case and the current user. The matching item
				// records the run's name and id under TESTRUN_ADDED, and list index i pairs group
				// i with item i.
				cgs.add(EntityFiller.fillChangeGroup(security.getUserId(), projectId, tcEntityTypeId, testCaseId));
				cis.add(EntityFiller.fillChangeItem(trEntityTypeId, "TESTRUN", "TESTRUN_ADDED", null, null, null, testRun.getName(), null, testRunId, null, null, null));
			}
			
			// Groups must be saved first so they have generated ids. The loop below copies each id
			// into the item at the same index, and the items are saved after that.
			saveOrUpdateAll(cgs);
			for(int i=0; i<cgs.size(); i++) {
				cis.get(i).setChangeGroupId(cgs.get(i).getId());
			}
			
			saveOrUpdateAll(cis);
			saveOrUpdateAll(tctcList);
			
			return tctcList;
		}
		return new ArrayList<TestCycleTestCase>();
	}

	/**
	 * A null testCaseStatusId falls back to the default status. A log entry with the old and new
	 * status is written before the row changes, even if the two are equal. The caller's
	 * createIssueForList receives a map of testCaseId, previousStatus and laterStatus, so it must
	 * be a non-null mutable list.
	 */
	public TestCycleTestCase updateTestCaseStatusByTestRunId(Long testRunId, Long testCaseId, Long testCaseStatusId, List<Map> createIssueForList) throws RMsisException {
		TestCycleTestCase tctc = getByTestRunIdAndTestCaseId(testRunId, testCaseId);
		if (tctc == null) {
			throw new RMsisException(ET.INVALID_ARGS, "for TestRun Id and TestCase Id");
		}
		
		if (testCaseStatusId == null) {
			testCaseStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();
		}
		
		testCycleTestCaseLogManager.create(tctc.getId(), tctc.getTestCaseStatusId(), testCaseStatusId);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("testCaseId", testCaseId);
		map.put("previousStatus", tctc.getTestCaseStatusId());
			
		tctc.setTestCaseStatusId(testCaseStatusId);
		tctc = save(tctc);
		
		map.put("laterStatus", tctc.getTestCaseStatusId());
		createIssueForList.add(map);
		
		return tctc;
	}

	/**
	 * A null assigneeId is rejected. Zero or any negative id clears the assignee instead of
	 * storing it, e.g. passing 0 unassigns the row.
	 */
	public TestCycleTestCase updateTestCaseAssigneeByTestRunId(
			Long testRunId, Long testCaseId, Long assigneeId) throws RMsisException {
		TestCycleTestCase tctc = getByTestRunIdAndTestCaseId(testRunId, testCaseId);
		if (tctc == null) {
			throw new RMsisException(ET.INVALID_ARGS, "for TestRun Id and TestCase Id");
		}
		
		if (assigneeId == null) {
			throw new RMsisException(ET.INVALID_ARGS, "for assigneeId");
		}
		
		if (assigneeId > 0) {
			tctc.setAssigneeId(assigneeId);
		}
		else {
			tctc.setAssigneeId(null);
		}
			
		tctc = save(tctc);
		
		return tctc;
	}

	/**
	 * A null filter returns every row of the run. An invalid run id throws before any query runs.
	 */
	public List<TestCycleTestCase> getListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		Criteria c = getTestCaseDetachedCriteriaByTestRun(testRunId, filter).getExecutableCriteria(getSessionFactory().getCurrentSession());
		
		return c.list();
	}

	public void updateGivenRecords(List<TestCycleTestCase> records) throws RMsisException {
		if (records != null && !records.isEmpty()) {
			saveOrUpdateAll(records);
		}
	}

	/**
	 * Resolves test case ids for the given entity type and ids through TestCaseManager, then links
	 * only those not already in the run.
	 */
	public List<TestCycleTestCase> linkWithTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException {
		TestCaseManager testCaseManager = (TestCaseManager) ctx.getBean("testCaseManager");
		
		List<Long> tcIds = testCaseManager.getTestCaseIdsByEntityType(entityType, entityIds);
		
		return linkTestRunTestCasesIfNotExists(projectId, testRun, tcIds);
	}

	/**
	 * Mirror of linkWithTestRun: resolves test case ids the same way and removes the ones linked
	 * to the run.
	 */
	public void unlinkFromTestRun(Long projectId, TestCycle testRun, String entityType, List<Long> entityIds) throws RMsisException {
		TestCaseManager testCaseManager = (TestCaseManager) ctx.getBean("testCaseManager");
		
		List<Long> tcIds = testCaseManager.getTestCaseIdsByEntityType(entityType, entityIds);
		
		unlinkTestRunTestCasesIfExists(projectId, testRun, tcIds);
	}

	/**
	 * testRun must be non-null when ids are given, because its id is read directly. Ids already
	 * linked are removed from the caller's list in place. Example: ids [1,2,3] with 2 already
	 * linked leaves [1,3], and only those get rows and audit entries.
	 */
	public List<TestCycleTestCase> linkTestRunTestCasesIfNotExists(Long projectId, TestCycle testRun, List<Long> testCaseIds) throws RMsisException {
		if (testCaseIds != null && !testCaseIds.isEmpty()) {
			Long testRunId = testRun.getId();
			
			List<TestCycleTestCase> tctcs = getListByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
			
			List<Long> linkedTestCaseIds = new ArrayList<Long>();
			for(TestCycleTestCase tctc: tctcs) {
				linkedTestCaseIds.add(tctc.getTestCaseId());
			}
			
			if (!linkedTestCaseIds.isEmpty()) {
	            testCaseIds.removeAll(linkedTestCaseIds);
	        }
			
			if (!testCaseIds.isEmpty()) {
				return createMultiple(projectId, testRun, testCaseIds);
			}
		}
		return new ArrayList<TestCycleTestCase>();		
	}

	/**
	 * Does nothing unless at least one requested id is linked. Log entries keyed by the rows' ids
	 * are removed before the rows are deleted, and the run's test steps for these test cases are
	 * removed after.
	 */
	public void unlinkTestRunTestCasesIfExists(Long projectId, TestCycle testRun, List<Long> testCaseIds)
			throws RMsisException {
		if (testCaseIds != null && !testCaseIds.isEmpty()) {
			Long testRunId = testRun.getId();
			
			List<TestCycleTestCase> tctcs = getListByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
			if (!tctcs.isEmpty()) {
				testCycleTestCaseLogManager.removeByTestCycleTestCaseIds(Util.getDomainIdList(tctcs));
				getHibernateTemplate().deleteAll(tctcs);
				
				testCycleTestStepDao.removeByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
				
				List<ChangeItem> cis = new ArrayList<ChangeItem>();
				List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
				
				Long tcEntityTypeId = entityTypeManager.getIdByName("TESTCASE");
				Long trEntityTypeId = entityTypeManager.getIdByName("TESTRUN");
				
				// Audit pairs are built for every requested id, not just the ones that had rows,
				// using TESTRUN_REMOVE with the run's name and id.
				for (Long testCaseId: testCaseIds) {
					cgs.add(EntityFiller.fillChangeGroup(security.getUserId(), projectId, tcEntityTypeId, testCaseId));
					cis.add(EntityFiller.fillChangeItem(trEntityTypeId, "TESTRUN", "TESTRUN_REMOVE", null, null, testRun.getName(), null, testRun.getId(), null, null, null, null));
				}		
				
				saveOrUpdateAll(cgs);
				
				for(int i=0; i<cgs.size(); i++) {
					cis.get(i).setChangeGroupId(cgs.get(i).getId());
				}
				
				if (!cis.isEmpty()) {
					saveOrUpdateAll(cis);
				}
			}								
		}
	}

	/**
	 * Returns the first matching row, or null if the run has no link to this test case. An invalid
	 * run id throws instead.
	 */
	public TestCycleTestCase getByTestRunIdAndTestCaseId(Long testRunId, Long testCaseId) throws RMsisException {
		Criteria c = getTestRunCriteria(testRunId);
		c.add(Restrictions.eq("testCaseId", testCaseId));
		List<TestCycleTestCase> list = c.list();
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Returns an empty map for a null run id or a null or empty id list. Keys are test case ids,
	 * and a later row with the same test case id replaces an earlier one.
	 */
	public Map<Long, TestCycleTestCase> getTestCaseIdTestCycleTestCaseMapByTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {
		Map<Long, TestCycleTestCase> testCaseIdTctcMap = new HashMap<Long, TestCycleTestCase>();
		if (testRunId != null && testCaseIds != null && !testCaseIds.isEmpty()) {
			
			List<TestCycleTestCase> tctcs = getListByTestRunIdAndTestCaseIds(testRunId, testCaseIds);
			
			for(TestCycleTestCase tcTc: tctcs) {
				testCaseIdTctcMap.put(tcTc.getTestCaseId(), tcTc);
			}
			
			return testCaseIdTctcMap;
		}
		return testCaseIdTctcMap;
	}

	/**
	 * The rows are loaded first, so an invalid run id throws before anything is removed. Log
	 * entries for the run are then removed before the rows are deleted.
	 */
	public void deleteByTestRunId(Long testRunId) throws RMsisException {
		List<TestCycleTestCase> tctcs = getListByTestRunId(testRunId, null);
		testCycleTestCaseLogManager.removeByTestRunId(testRunId);
		if (!tctcs.isEmpty()) {
			getHibernateTemplate().deleteAll(tctcs);
		}		
	}

	/**
	 * Sets every row of the run to the default status. Each row gets one log map holding its id
	 * and the previous and next status ids. Rows are saved before the collected log is written in
	 * a single call.
	 */
	public void resetStatusByTestRunId(Long testRunId) throws RMsisException {
		List<TestCycleTestCase> tctcs = getListByTestRunId(testRunId, null);
		Long testCaseStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();
		
		List<Map<String, Long>> log = new ArrayList<Map<String, Long>>(); 
		for(TestCycleTestCase tctc: tctcs) {
			Map<String, Long> l = new HashMap<String, Long>();
			
			l.put("testCycleTestCaseId", tctc.getId());
			l.put("previousTestCaseStatusId", tctc.getTestCaseStatusId());
			l.put("nextTestCaseStatusId", testCaseStatusId);	
			
			tctc.setTestCaseStatusId(testCaseStatusId);
			
			log.add(l);
		}
		
		saveOrUpdateAll(tctcs);
		testCycleTestCaseLogManager.create(log);
	}

	/**
	 * Searches across all runs. A null or empty id list returns an empty list without querying.
	 */
	public List<TestCycleTestCase> getListByTestCaseIds(
			List<Long> testCaseIds) throws RMsisException {		
		if (testCaseIds != null && !testCaseIds.isEmpty()) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycleTestCase.class).
					add(SQLRestrictions.in("testCaseId", testCaseIds));
	
			return c.list();
		}
		return new ArrayList<TestCycleTestCase>();
	}

	/**
	 * Unlike getListByTestCaseIds, a null or empty id list throws INVALID_ARGS, so callers in this
	 * class check for a non-empty list first.
	 */
	public List<TestCycleTestCase> getListByTestRunIdAndTestCaseIds(Long testRunId, List<Long> testCaseIds) throws RMsisException {
		if (testCaseIds != null && testCaseIds.size() > 0) {
			Criteria c = getTestRunCriteria(testRunId);
			
			c.add(SQLRestrictions.in("testCaseId", testCaseIds));

			return c.list();
		}
		else {
			throw new RMsisException(ET.INVALID_ARGS, "for test case ids");
		}
	}

	/**
	 * A null or empty testRunIds adds no run restriction, so rows from all runs matching the
	 * status filter are returned.
	 */
	public List<TestCycleTestCase> getListByTestRunIds(List<Long> testRunIds, Map filter, boolean fetchTestCases) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycleTestCase.class);
		
		if (filter != null && filter.get("testCaseStatusIds") != null) {
			List<Long> testCaseStatusIds = Util.getListOfLongs(filter.get("testCaseStatusIds"));
			if (testCaseStatusIds != null && !testCaseStatusIds.isEmpty()) {
				c.add(Restrictions.in("testCaseStatusId", testCaseStatusIds));
			}
		}
		
		if (fetchTestCases) {
			// createAlias uses an inner join by default, so rows without a test case are dropped
			// and results are ordered by the test case's uniqueId. Without fetchTestCases no order
			// is set.
			c.createAlias("testCase", "tc");
			c.setFetchMode("tc", FetchMode.JOIN);
			c.addOrder(Order.asc("tc.uniqueId"));
		}
		
		if (testRunIds != null && !testRunIds.isEmpty()) {		
			c.add(SQLRestrictions.in("testCycleId", testRunIds));
		}
	
		return c.list();
	}

	/**
	 * Returns each test case id that appears in any run once, regardless of how many runs link it.
	 */
	public List<Long> getAllTestCasesIds() throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycleTestCase.class);
		c.setProjection(Projections.distinct(Projections.property("testCaseId")));

		return c.list();
	}

	/**
	 * Binds the run-only detached criteria to the current session, applying the same run id
	 * validation.
	 */
	private Criteria getTestRunCriteria(Long testRunId) throws RMsisException {
		return getTestCaseDetachedCriteriaByTestRun(testRunId, null).getExecutableCriteria(getSessionFactory().getCurrentSession());
	}

	/**
	 * Saves a single row with the given run, test case and status and returns the saved instance.
	 */
	private TestCycleTestCase create(Long testRunId, Long testCaseId, Long testCaseStatusId) throws RMsisException {
		TestCycleTestCase tctc = new TestCycleTestCase();
		tctc.setTestCycleId(testRunId);
		tctc.setTestCaseId(testCaseId);
		tctc.setTestCaseStatusId(testCaseStatusId);
		tctc = save(tctc);
		return tctc;
	}
	
	/**
	 * With fetchAll, the run and the test case are loaded through inner join fetches.
	 * ENTITY_NOT_FOUND is thrown if no row comes back, including when either related entity is
	 * missing. Without fetchAll the base class lookup is used.
	 */
	public TestCycleTestCase get(Long tctcId, boolean fetchAll) throws RMsisException {

		if (fetchAll) {
			List<TestCycleTestCase> tctcs = getSessionFactory().getCurrentSession().createQuery(
					"from TestCycleTestCase tctc inner join fetch tctc.testCycle testRun inner join fetch tctc.testCase " +
					"where tctc.id=:tctcId").
					setParameter("tctcId", tctcId).list();
			if (!tctcs.isEmpty()) {
				return tctcs.get(0);
			}
	    	else {
	    		throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestRunTestCase");
	    	}
		}
		return get(tctcId);
    }

	public List<TestCycleTestCase> getByAssigneeIds(Collection<Long> userIds) throws RMsisException {
		if (userIds != null && !userIds.isEmpty()) {
			// The assignee condition is text from SQLRestrictions.inQuery added to the HQL string.
			// A null or empty collection throws INVALID_ARGS.
			return getSessionFactory().getCurrentSession().createQuery("from TestCycleTestCase trtc where " + SQLRestrictions.inQuery("trtc.assigneeId", userIds)).list();
		}
		else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		} 
	}

	/**
	 * Intentionally empty: inserting a comment on these rows triggers no further work here.
	 */
	@Override
	public void postCommentInsert(Long orgId, Long trtcId, Map result) throws RMsisException {
	}
	
	@Override
	public boolean canEditEntity(Long projectId, Long trtcId) throws RMsisException {
	 	// The check is project-wide, only whether the user holds EDIT_TEST_CASE there. The row id
	 	// is not consulted.
	 	return security.hasPermission(projectId, Permission.EDIT_TEST_CASE);
	}
	
	/**
	 * Empty, like postCommentInsert: removing a comment has no follow-up for these rows.
	 */
	@Override
	public void postCommentRemove(Long orgId, Long reqId, Map result) throws RMsisException {
	} 
}
