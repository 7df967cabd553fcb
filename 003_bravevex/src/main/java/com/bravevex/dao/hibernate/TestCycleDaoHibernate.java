/*
 * Provides Hibernate persistence for test runs (TestCycle rows): creating, validating, updating,
 * committing, uncommitting and deleting them, plus finding them by project, release or id. A run
 * has no project column; it belongs to a project through a PROJECT→TESTRUN entity link, so every
 * create saves the run first and then adds that link, and every project query filters ids through
 * a subquery on those links. The isEditable flag is the commit lock: commit clears it, uncommit
 * sets it again, and delete, update, bulk edits and edits through validateSaveOrUpdateTestRun
 * refuse a run whose flag is cleared. Status changes on run/test-case links are recorded as maps
 * with testCycleTestCaseId, previousTestCaseStatusId and nextTestCaseStatusId, handed to
 * testCycleTestCaseLogManager by the import, auto-compute and bulk paths. The file also imports
 * statuses, comments and step results from importer rows, and works out commit states for
 * requirements, releases and baselines.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseStatusDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestCycleDao;
import com.bravevex.dao.TestCycleTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.importer.TestRunImporter;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleTestCaseLogManager;
import com.bravevex.service.TestCycleTestCaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this bean under the name "testCycleDao"; the unqualified save, get and
 * saveOrUpdateAll calls below are not defined in this class and come from the base DAO.
 */
@Repository("testCycleDao")
public class TestCycleDaoHibernate
    extends BaseDaoHibernate<TestCycle, Long>
    implements TestCycleDao, ApplicationContextAware {
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private TestCycleTestCaseManager testCycleTestCaseManager;
	
	@Autowired
	private TestCycleTestCaseLogManager testCycleTestCaseLogManager;
    
    @Autowired
    private SecurityHelper security;
    
    @Autowired
    private TestCaseTestStepDao testCaseTestStepDao;
    
    @Autowired
    private TestCycleTestStepDao testCycleTestStepDao;
    
    @Autowired
	private TestCaseStatusDao testCaseStatusDao;
    
    @Autowired
	private StatusComputeRuleManager statusComputeRuleManager;
	
	/**
	 * Holds the Spring context passed to setApplicationContext.
	 */
	private ApplicationContext ctx;
	
	public TestCycleDaoHibernate() {
		// Passes the entity class to the base DAO so its generic operations work on TestCycle.
		super(TestCycle.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Builds the project criteria with paging applied from the filter, then orders newest first by
	 * createdAt.
	 */
	@Override
	public List<TestCycle> getByProjectId(Long projectId, Map filter) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, filter, true);
		c.addOrder(Order.desc("createdAt"));
		return c.list();
	}

	@Override
	public Integer getTestRunCountByProjectId(Long projectId, Map filter) throws RMsisException {
		// Uses the same project criteria but without paging, so page settings in the filter do not
		// limit what is counted; release and search filters still apply.
		Criteria c = getByProjectIdCriteria(projectId, filter, false);
		return Util.getCriteriaCount(c);
	}

	@Override
	public TestCycle getLatestByProjectId(Long projectId) throws RMsisException {
		// Uses no filter, sorts by createdAt descending and keeps one row. An empty result raises
		// ENTITY_NOT_FOUND instead of returning null.
		Criteria c = getByProjectIdCriteria(projectId, null, false);
		c.addOrder(Order.desc("createdAt"));
		c.setMaxResults(1);
		List latest = c.list();

		if (latest != null && !latest.isEmpty()) {
			return (TestCycle) latest.get(0);
		} else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Latest Test Run");
		}
	}

	/**
	 * This overload trims all four strings before validating. It does not check for duplicate
	 * names and sets no release or dates. Example: name "  Smoke  " is stored as "Smoke", while "
	 * " trims to "" and raises ENTITY_REQUIRED.
	 */
	@Override
	public TestCycle createTestRun(
		Long projectId, String name, String description, String versionAndBuild,
	    String environment) throws RMsisException {
		// A null, zero or negative project id is rejected before any work is done.
		if (projectId == null || 0 >= projectId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
        
        if (name != null) {
            name = name.trim();
        }
        
        if (description != null) {
            description = description.trim();
        }
        
        if (versionAndBuild != null) {
            versionAndBuild = versionAndBuild.trim();
        }
        
        if (environment != null) {
            environment = environment.trim();
        }

		if (name == null || name.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Test Run Name");
		}
		
		// The 255 limit is measured on the trimmed value.
		if (name.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run name");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		if (versionAndBuild != null && versionAndBuild.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run build/version details");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		if (environment != null && environment.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run environment");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
        
		TestCycle tc = new TestCycle();
		tc.setIsEditable(true);
        tc.setName(name);
        tc.setDescription(description);
        tc.setVersionAndBuild(versionAndBuild);
        tc.setEnvironment(environment);
        // The run is saved before the link is created because the link needs the id assigned on
        // save. The returned instance replaces tc.
        tc = save(tc);
		// This PROJECT→TESTRUN link is what lets getByProjectIdCriteria and getIdByName find the
		// new run.
		entityLinkManager.create(projectId, projectId, "PROJECT", tc.getId(), "TESTRUN", false, null);
		return tc;
	}

	/**
	 * This overload validates the strings as given, without trimming. It also rejects a duplicate
	 * name within the project, parses optional start and end date strings, and requires a positive
	 * release id.
	 */
	@Override
	public TestCycle createTestRun(
	    Long projectId, String name, String description,
		String versionAndBuild, String environment,
		Long projectReleaseId, String startDate,
		String endDate) throws RMsisException, ParseException {
		if (projectId == null || 0 >= projectId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}

		if (name == null || name.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Test Run Name");
		}
		
		if (name.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run name");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		// The duplicate check compares names exactly against runs already linked to this project.
		// Any existing match fails, because a new run has no id of its own to exclude.
		Long sameNameTestRunId = getIdByName(projectId, name);
		if (sameNameTestRunId != null) {
			throw new RMsisException("Test Run already exists with this name \"" + name + "\" in this project.");
		}
		
		if (versionAndBuild != null && versionAndBuild.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run build/version details");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		if (environment != null && environment.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test run environment");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		Date startDateObject = null;
		Date endDateObject = null;
		// A null or empty string means no date. A parsed value that is null, or at or before the
		// epoch (getTime() ≤ 0), is reported as invalid.
		if (startDate != null && !startDate.equals("")) {
			startDateObject = Util.strToDate(startDate);
			if (startDateObject == null || 0 >= startDateObject.getTime()) {
				throw new RMsisException("Invalid start date");
			}
		}
		
		if (endDate != null && !endDate.equals("")) {
			endDateObject = Util.strToDate(endDate);
			if (endDateObject == null || 0 >= endDateObject.getTime()) {
				throw new RMsisException("Invalid end date");
			}
		}
		
		// The order check only runs when both dates were supplied.
		compareStartAndEndDate(startDateObject, endDateObject);
		
		TestCycle tc = new TestCycle();
		tc.setIsEditable(true);
        tc.setName(name);
        tc.setDescription(description);
        tc.setVersionAndBuild(versionAndBuild);
        tc.setEnvironment(environment);
		// The release id is checked only after all other validation, so a missing release is
		// reported last. A null or non-positive id stops creation before anything is saved.
		if (projectReleaseId == null || 0 >= projectReleaseId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Release");
		} else {
			if (0 < projectReleaseId) {
				tc.setProjectReleaseId(projectReleaseId);
			}
			
			if (startDateObject != null) {
				tc.setStartDate(startDateObject);
			}
			
			if (endDateObject != null) {
				tc.setEndDate(endDateObject);
			}
			
			// Save first, then link the run to the project, as in the other overload.
			tc = save(tc);
			entityLinkManager.create(projectId, projectId, "PROJECT", tc.getId(), "TESTRUN", false, null);
			return tc;
		} 
	}
	
	/**
	 * Finds runs linked to the project whose name matches exactly and projects their distinct ids.
	 * It returns the first id, or null when none match. If several runs share the name, which one
	 * comes first depends on the database.
	 */
	private Long getIdByName(Long projectId, String name) throws RMsisException {
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "TESTRUN");
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycle.class)
			.add(Restrictions.eq("name", name))
			.add(Property.forName("id").in(dc))
			.setProjection(Projections.distinct(Projections.property("id")));
		
		List<Long> ids = c.list();
		if (ids != null && !ids.isEmpty()) {
			return ids.get(0);
		}
		
		return null;
	}

	/**
	 * Commit is three-way, driven by the flag. With null, if any linked test case is unlocked, it
	 * returns a map holding a "confirm" question and leaves the run editable. With true, it locks
	 * those test cases first. With false, it leaves test cases alone. An empty map means the run
	 * was committed.
	 */
	@Override
	public Map commitTestRun(
		TestCaseManager testCaseManager,
		ConfigManager configManager, Long projectId,
		Long testRunId,
		Boolean isCommitTestCaseOnTestRunCommit) throws RMsisException {

		Map<String, String> result = new HashMap<String, String>();
		TestCycle tc = getTestCycleById(testRunId);

		// A run that is already committed is refused rather than committed twice.
		if (!tc.getIsEditable()) {
			throw new RMsisException("Test run already committed", null);
		} else {
			if (isCommitTestCaseOnTestRunCommit != null && !isCommitTestCaseOnTestRunCommit) {
				// do nothing (skip committing test cases).
			} else {
				List<TestCase> tcs = testCaseManager.getTestCaseListByTestRunId(testRunId, null);
				if (!tcs.isEmpty()) {
                    List<TestCase> unlockedTCs = new ArrayList<TestCase>();
                    for (TestCase tc1: tcs) {
                        if (!tc1.getIsLocked()) {
                            unlockedTCs.add(tc1);
                        }
                    }
                    
                    if (!unlockedTCs.isEmpty()) {
                        // Returning here commits nothing. The run stays editable until a later
                        // call passes true or false.
                        if (isCommitTestCaseOnTestRunCommit == null) {
    						result.put("confirm", "Some of the Test Cases are not committed in this test run. Do you want to commit linked test cases also?");
    						return result;
    					} else {
                            for (TestCase unlockedTC: unlockedTCs) {
                                unlockedTC.setIsLocked(true);
                            }
    						// The whole list is saved, including test cases that were already
    						// locked; only the unlocked ones were changed.
    						saveOrUpdateAll(tcs);
    					}
                    }
				}
			}
			
			// Clearing isEditable is what marks the run as committed for every other method in
			// this class.
			tc.setIsEditable(false);
			save(tc);
		}
		
		return result;
	}

	/**
	 * Only editable runs can be deleted. Run/test-case links, entity links and run test steps are
	 * removed before the run row itself, so nothing is left pointing at a deleted run.
	 */
	@Override
	public void deleteTestRun(Long testRunId) throws RMsisException {
        TestCycle tc = getTestCycleById(testRunId);
		if (!tc.getIsEditable()) {
			throw new RMsisException("You can't deleted committed Test Run", null);
		}
        
        testCycleTestCaseManager.deleteByTestRunId(testRunId);
        entityLinkManager.removeByLinkedEntityId("TESTRUN", testRunId);
        testCycleTestStepDao.deleteByTestRunId(testRunId);
        getHibernateTemplate().delete(tc);
	}
	
	/**
	 * Here id 0 means create and a positive id means edit; a negative or null id is invalid.
	 * Creating needs CREATE_TEST_RUN, editing needs EDIT_TEST_RUN, and an edit also fails if the
	 * stored run is committed. The string arguments are trimmed only in local copies;
	 * saveOrUpdateTestRun trims again when it stores them.
	 */
	public void validateSaveOrUpdateTestRun(
		Long projectId, Long id, String name, String versionAndBuild,
		String environment, Long startDateTimestamp,
		Long endDateTimestamp) throws RMsisException, ParseException {
        if (id == null || id < 0) {
			throw new RMsisException(ET.INVALID_ENTITY, "test run id");
        }
		
		if (id == 0 && !security.hasPermission(projectId, "CREATE_TEST_RUN")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "create test run");
		} else if (id > 0 && !security.hasPermission(projectId, "EDIT_TEST_RUN")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "edit test run");
		} else if(id > 0){
			TestCycle tr = get(id);
			if(!tr.getIsEditable()){
				throw new RMsisException(ET.TR_COMMITTED_NOT_MODIFIED, null);
			}
		}
		
		// A name is required only on create. On edit, a null name means keep the current one.
		if (id == 0 && name == null) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Test Run Name");
		}
			
		if (name != null) {
			name = name.trim();

			if (name.equals("")) {
				throw new RMsisException(ET.ENTITY_REQUIRED, "Test Run Name");
			}

			if (name.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run name");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}

			Long sameNameTestRunId = getIdByName(projectId, name);
			// A match with the run's own id is allowed, so an edit can keep its name. Example:
			// editing run 7 named "Smoke" finds id 7 and passes, but if run 9 is already named
			// "Smoke" the edit fails. On create (id 0) any match fails.
			if (sameNameTestRunId != null && !sameNameTestRunId.equals(id)) {
				throw new RMsisException("Test Run already exists with this name \"" + name + "\" in this project.");
			}
		}
		
		if (versionAndBuild != null) {
			versionAndBuild = versionAndBuild.trim();
			if (versionAndBuild.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run build/version details");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
		}
		
		if (environment != null) {
			environment = environment.trim();
			if (environment.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run environment");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
		}
		
		// Timestamps are epoch milliseconds; zero or negative values are rejected. Here start and
		// end are not compared with each other.
		if (startDateTimestamp != null && startDateTimestamp <= 0) {
			throw new RMsisException("Invalid start date");
		}
	
		if (endDateTimestamp != null && endDateTimestamp <= 0) {
			throw new RMsisException("Invalid end date");
		}
	}
	
	/**
	 * Validates first, then either creates a new run (id 0) or loads the existing one. Every null
	 * argument leaves its field unchanged, so callers can send partial updates.
	 */
	@Override
	public TestCycle saveOrUpdateTestRun(
		Long projectId, Long id, String name,
		String description, String versionAndBuild,
		String environment, Long startDateTimestamp,
	    Long endDateTimestamp, Long releaseId) throws RMsisException, ParseException {	
		validateSaveOrUpdateTestRun(projectId, id, name, versionAndBuild, environment, startDateTimestamp, endDateTimestamp);
		
		TestCycle tr;
		if(id == 0){
			tr = new TestCycle();
		}else{
			tr = get(id);
		}
		if(name != null) tr.setName(name.trim());
		if(description != null) tr.setDescription(description.trim());
		if(versionAndBuild != null) tr.setVersionAndBuild(versionAndBuild.trim());
		if(environment != null) tr.setEnvironment(environment.trim());
		// new Date(long) reads the timestamps as milliseconds since the epoch.
		if(startDateTimestamp != null) tr.setStartDate(new Date(startDateTimestamp));
		if(endDateTimestamp != null) tr.setEndDate(new Date(endDateTimestamp));
		if(releaseId != null) tr.setProjectReleaseId(releaseId);
		// saveOrUpdate assigns the id of a new run, which the project link just below needs.
		getHibernateTemplate().saveOrUpdate(tr);
		// The project link is added only for a new run; an edited run is already linked.
		if(id == 0){
			entityLinkManager.create(projectId, projectId, "PROJECT", tr.getId(), "TESTRUN", false, null);
		}
		
		return tr;
	}

	/**
	 * Performs a partial update with date strings: each null argument keeps the stored value. The
	 * run must exist and still be editable.
	 */
	@Override
	public TestCycle updateTestRun(
		Long projectId, Long id, String name,
		String description, String versionAndBuild,
		String environment, Long projectReleaseId,
	    String startDate, String endDate) throws RMsisException,
	    ParseException {
		TestCycle tc = getTestCycleById(id);

		if (!tc.getIsEditable()) {
			throw new RMsisException("Committed Test Run cannot be edited", null);
		}

		if (name != null) {
			// Trimming is used only for the emptiness test. The length check and the stored value
			// use the name as given.
			if (name.trim().equals("")) {
				throw new RMsisException(ET.ENTITY_REQUIRED, "Test Run Name");
			}
			
			if (name.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run name");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			
			// As in validateSaveOrUpdateTestRun, a match on this run's own id is not treated as a
			// duplicate.
			Long sameNameTestRunId = getIdByName(projectId, name);
			if (sameNameTestRunId != null && !sameNameTestRunId.equals(id)) {
				throw new RMsisException("Test Run already exists with this name \"" + name + "\" in this project.");
			}

			tc.setName(name);
		}
		
		Date startDateObject = null;
		Date endDateObject = null;
		// Uses the same parsing rules as createTestRun: empty means absent, and results at or
		// before the epoch are invalid.
		if (startDate != null && !startDate.equals("")) {
			startDateObject = Util.strToDate(startDate);
			if (startDateObject == null || 0 >= startDateObject.getTime()) {
				throw new RMsisException("Invalid start date");
			}
		}

		if (endDate != null && !endDate.equals("")) {
			endDateObject = Util.strToDate(endDate);
			if (endDateObject == null || 0 >= endDateObject.getTime()) {
				throw new RMsisException("Invalid end date");
			}
		}

		// Compares only the two dates passed in this call, and only when both are present.
		compareStartAndEndDate(startDateObject, endDateObject);
		
		if (description != null) {
			tc.setDescription(description);
		}
		
		if (versionAndBuild != null) {
			if (versionAndBuild.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run build/version details");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			tc.setVersionAndBuild(versionAndBuild);
		}
		
		if (environment != null) {
			if (environment.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Test run environment");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			tc.setEnvironment(environment);
		}
		
		if (projectReleaseId != null) {
			tc.setProjectReleaseId(projectReleaseId);
		}
		
		if (startDateObject != null) {
			tc.setStartDate(startDateObject);
		}
		
		if (endDateObject != null) {
			tc.setEndDate(endDateObject);
		}

		tc = save(tc);
		return tc;
	}

	/**
	 * A null or empty list returns a new empty list without querying, so no IN clause with an
	 * empty list is ever built.
	 */
	@Override
	public List<TestCycle> getByIds(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<TestCycle>();
		}
		
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycle.class);
		c.add(Restrictions.in("id", ids));
		return c.list();
	}
	
	/**
	 * A null list means every run in the project; the filter is null, so no paging applies.
	 * Otherwise the project restriction is combined with an id restriction, and results come
	 * newest first.
	 */
	@Override
	public List<TestCycle> getByIds(Long projectId, List<Long> ids) throws RMsisException {
		if(ids == null) {
			return this.getByProjectId(projectId, null);
		}
		
		Criteria c = getByProjectIdCriteria(projectId, null, false);
		c.add(SQLRestrictions.in("id", ids));
		c.addOrder(Order.desc("createdAt"));
		return c.list();
	}
	
	/**
	 * Sets isEditable back to true and saves only when the run is committed; calling it on an
	 * editable run changes nothing. Test cases locked during commit stay locked.
	 */
	@Override
	public void uncommitTestRun(
		TestCaseManager testCaseManager,
		ConfigManager configManager, Long projectId,
		Long testRunId) throws RMsisException {
		TestCycle tc = getTestCycleById(testRunId);
		if (!tc.getIsEditable()) {
			tc.setIsEditable(true);
			save(tc);
		}
	}

	/**
	 * Restricts TestCycle to ids linked from the project (PROJECT→TESTRUN links). When a filter is
	 * given, paging is applied only if addPaginator is true. "releaseIds" becomes an IN on
	 * projectReleaseId, and a non-empty "search" becomes a case-insensitive substring match on
	 * name. Example: search "smo" matches "Smoke Run".
	 */
	private Criteria getByProjectIdCriteria(Long projectId, Map filter, boolean addPaginator) throws RMsisException {
		if (projectId == null || 0 >= projectId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
		
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycle.class);
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "TESTRUN");
		c.add(Property.forName("id").in(dc));
        
        if (filter != null) {
			if (addPaginator) {
				Util.setPaginatorFilter(c, filter);
			}
			
			if (filter.get("releaseIds") != null) {
				List<Long> releaseIds = Util.getListOfLongs(filter.get("releaseIds"));
				c.add(Restrictions.in("projectReleaseId", releaseIds));
			}
	
			if (filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if (search != null && !search.equals("")) {
					c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
				}
			}
        }
		return c;
	}

	/**
	 * Never returns null: a null, non-positive or unknown id raises ENTITY_NOT_FOUND, so callers
	 * can use the result directly.
	 */
	private TestCycle getTestCycleById(Long id) throws RMsisException {
		if (id == null || 0 >= id) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
		}
		
		TestCycle tc = get(id);
		if (tc == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Run");
		}

		return tc;
	}
	
	/**
	 * Loads every run/test-case link of the run and keys it by test case id. If a test case had
	 * more than one link, the last one read would win.
	 */
	private Map<Long, TestCycleTestCase> getTestCaseIdAndTestCycleTestCaseMap(Long testRunId) {
		List<TestCycleTestCase> tctcs = getSessionFactory().getCurrentSession()
		    .createQuery("from TestCycleTestCase tctc where tctc.testCycleId=:testRunId")
		    .setParameter("testRunId", testRunId)
			.list();

		Map<Long, TestCycleTestCase> tcIdTcTcMap = new HashMap<Long, TestCycleTestCase>();
		for (TestCycleTestCase tctc: tctcs) {
			tcIdTcTcMap.put(tctc.getTestCaseId(), tctc);
		}
		
		return tcIdTcTcMap;
	}

	/**
	 * Applies imported rows to a run. For each row, the test case must already be linked to the
	 * run and have a status. Status changes are logged, non-blank comments are collected, and when
	 * step columns are mapped, the following step rows are consumed too. Links are saved first,
	 * then comments, then comment links, then the status log, and changed run test steps are saved
	 * last.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void importMap(
	    TestRunImporter importer)
		throws RMsisException {

		Long projectId = importer.getProjectId();
		Long userId = security.getUserId();
		List <TestCycleTestCase> tctcs = new ArrayList<TestCycleTestCase>();
		
		Long testRunId = importer.getTestRunId();
		Long defaultStatusId = testCaseStatusDao.getDefaultTestCaseStatusId();
		
		List<Long> tcIds = importer.tcIds;
		
		MultiValueMap<String, String> reverseFieldMapping = importer.getReverseFieldMapping();
		// fields holds the mapped target attribute names (such as "TS_ACTUAL_RESULTS" or
		// "TS_STATUS") that handleTestSteps walks for each step row.
		List<String> fields = new ArrayList<String>(reverseFieldMapping.keySet());
		
		List<Map<String, Object>> rows = importer.getTransformedRows();
		List<String> sourceFields = importer.getSourceFields();
		
		Map<Long, TestCycleTestCase> tcIdTestCycleTestCaseMap = getTestCaseIdAndTestCycleTestCaseMap(testRunId);
		
		boolean hasCommentMapped = reverseFieldMapping.containsKey("COMMENT");
		boolean hasTestStepsMapped = importer.hasTestStepsMapped();
		
		// The source column mapped to TC_STATUS must be one of the importer's source fields;
		// indexOf returns -1 otherwise, and the import stops before any row is read.
		int statusIdIndex = sourceFields.indexOf(reverseFieldMapping.get("TC_STATUS").get(0));
		if (statusIdIndex == -1) {
			throw new RMsisException(ET.ENTITY_MUST_BE_MAPPED, "Status field");
		}
		
		Map<String, Long> l;
		List<Map<String, Long>> log = new ArrayList<Map<String,Long>>();
		
		List<Comment> comments = new ArrayList<Comment>();
		Map<Long, Comment> tctcIdCommentMap = new HashMap<Long, Comment>();
		
		List<TestCycleTestStep> updatedTrTss = new ArrayList<TestCycleTestStep>();
		Map<Long, TestCycleTestStep> tctsIdTrTsMap = new HashMap<Long, TestCycleTestStep>();
		
		// Run test steps for all steps of the imported test cases are loaded once and keyed by
		// test-case-step id, so each row is matched without its own query.
		if (hasTestStepsMapped) {
			List<Long> tctsIds = testCaseTestStepDao.getTestCaseTestStepIdsByTestCaseIds(tcIds);
			if (!tctsIds.isEmpty()) {
				List<TestCycleTestStep> trtss = testCycleTestStepDao.getListByTestRunIdAndTestCaseTestStepIds(testRunId, tctsIds);
				for (TestCycleTestStep trts: trtss) {
					tctsIdTrTsMap.put(trts.getTestCaseTestStepId(), trts);
				}
			}
		}
		
		TestCase tc;
		Long statusId;
		TestCycleTestCase tctc;
		
		List<Map<String, Object>> tsRows;
		Map<String, Object> row;
		String commentText;
		Comment comment;
		int count = rows.size();
		
		// An index loop is used instead of for-each because step handling moves i past the rows it
		// has consumed.
		for (int i = 0; i < count; i++) {
			row = rows.get(i);
			tc = importer.getTestCase(row);
			
			if (tc == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
			}
			
			// The status comes from the transformed row under the TC_STATUS key, not from the
			// source column index checked above.
			statusId = Util.getLong(row.get("TC_STATUS"));
			tctc = tcIdTestCycleTestCaseMap.get(tc.getId());
			
			if (tctc == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestRun TestCase link");
			}
			
			if (statusId == null) {
				throw new RMsisException(ET.ENTITY_REQUIRED, "TestCase Status");
			}

			// A log entry is written only when the status really changes, but the link is still
			// added to the save list either way.
			if (!statusId.equals(tctc.getTestCaseStatusId())) {
				l = new HashMap<String, Long>();
				l.put("testCycleTestCaseId", tctc.getId());
				l.put("previousTestCaseStatusId", tctc.getTestCaseStatusId());
				l.put("nextTestCaseStatusId", statusId);
				log.add(l);
			}
			
			tctc.setTestCaseStatusId(statusId);
			tctcs.add(tctc);
			
			if (hasCommentMapped) {
				commentText = Util.getString(row.get("COMMENT"));
				// Comments that are empty or only whitespace are skipped. Each comment is keyed by
				// the link id so it can be tied to that link after it has an id.
				if (commentText != null && !commentText.trim().equals("")) {
					comment = EntityFiller.fillComment(null, commentText, userId, null);
					comments.add(comment);
					tctcIdCommentMap.put(tctc.getId(), comment);
				}				
			}
			
			if (hasTestStepsMapped) {
				tsRows = getTestStepRows(tc.getId(), importer, row, rows, i);
				handleTestSteps(importer, tsRows, fields, reverseFieldMapping, tctsIdTrTsMap, updatedTrTss, defaultStatusId);
				// Example: at i = 3, test case 42 owns rows 3, 4 and 5, so tsRows has size 3. i
				// becomes 3 + 3 − 1 = 5, and the loop's i++ resumes at row 6.
				i = i + tsRows.size() - 1;
			}
		}
		
		// Nothing is saved or logged unless at least one row was processed.
		if (!tctcs.isEmpty()) {
			saveOrUpdateAll(tctcs);
			
			if (!comments.isEmpty()) {
				// Comments are saved before their links are built because comment.getId() is
				// needed for both links.
				saveOrUpdateAll(comments);
				
				Map<String, Long> entityTypeHash = entityTypeManager.getNameIdHash();
				Long commonId;

				Long tctcEntityTypeId = entityTypeHash.get("TESTRUN_TESTCASE");
				Long commentEntityTypeId = entityTypeHash.get("COMMENT");
				Long projectEntityTypeId = entityTypeHash.get("PROJECT");
				
				List<EntityLink> els = new ArrayList<EntityLink>();
				// Each commented link gets two entity links: project→comment and
				// run-test-case→comment, using type ids looked up by name.
				for (Map.Entry<Long, Comment> longCommentEntry : tctcIdCommentMap.entrySet()) {
					Map.Entry pairs = (Map.Entry) longCommentEntry;
					commonId = (Long) pairs.getKey();
					comment = (Comment) pairs.getValue();
					els.add(EntityFiller.fillEntityLink(null, projectId, projectEntityTypeId, comment.getId(), commentEntityTypeId));
					els.add(EntityFiller.fillEntityLink(null, commonId, tctcEntityTypeId, comment.getId(), commentEntityTypeId));
				}
				
				if (!els.isEmpty()) {
					saveOrUpdateAll(els);
				}
			}
			
			// Called whenever rows were processed, so the log list may be empty if no status
			// changed.
			testCycleTestCaseLogManager.create(log);			
		}
		
		// Changed run test steps are saved independently of the test-case links, after them.
		if (!updatedTrTss.isEmpty()) {
			saveOrUpdateAll(updatedTrTss);
		}
	}

	/**
	 * Processes one test case's group of rows, including the test case's own row. Each non-blank
	 * row must carry TS_ID. The matching run step is reused, or created with the default status
	 * when the run has none. Mapped TS_ACTUAL_RESULTS and TS_STATUS values are then compared with
	 * stored ones, and a step is added to updatedTrTss only if something changed, so a newly
	 * created step with no changes is not saved.
	 */
	@SuppressWarnings("unchecked")
	private void handleTestSteps(
		TestRunImporter importer,
		List<Map<String, Object>> rows,
	    List<String> fields, MultiValueMap<String, String> reverseFieldMapping,
		Map<Long, TestCycleTestStep> tctsIdTrTsMap,
	    List<TestCycleTestStep> updatedTrTss,
	    Long defaultStatusId) throws RMsisException {

		Object obj;
		
		boolean isChanged;		
		Long tctsId;
		
		TestCycleTestStep trts = null;
		
		for (Map<String, Object> row: rows) {
			if (!importer.isBlankTestStepRow(row)) {
				// This check runs per non-blank row, so an import with no step data at all never
				// trips it.
				if (!reverseFieldMapping.containsKey("TS_ID")) {
					throw new RMsisException("Attribute \"" + SimpleConstants.TS_FIELD_NAME_PREFIX + "Id" + "\" must be mapped");
				} else {
					trts = null;
					obj = row.get("TS_ID");
					if (Util.isNotNullOrBlank(obj)) {
						tctsId = Util.getLong(obj);
						if (tctsId != null) {
							trts = tctsIdTrTsMap.get(tctsId);
							if (trts == null) {
								// we can create new test run test step in case of an import.
								trts = EntityFiller.fillTestCycleTestStep(importer.getTestRunId(), tctsId, null, defaultStatusId);
							}
						}
					}
					
					// trts is still null when TS_ID is blank or does not parse as a number.
					if (trts == null) {
						throw new RMsisException("Test Step not found in this test run.");
					}

					isChanged = false;
					
					// handling test step fields simultaneously while handling test case.
					for (String field: fields) {
						obj = row.get(field);
						
						// Actual results are overwritten only when the imported text differs from
						// the stored text.
						if (field.equals("TS_ACTUAL_RESULTS")) {
							String actualResults = Util.getString(obj);
							if (!actualResults.equals(trts.getActualResults())) {
								trts.setActualResults(actualResults);
								isChanged = true;
							}
						} else if (field.equals("TS_STATUS")) {
							// A non-blank step row must carry a status. An unchanged status does
							// not mark the step as changed.
							Long statusId = Util.getLong(row.get("TS_STATUS"));
							if (statusId == null) {
								throw new RMsisException(ET.ENTITY_REQUIRED, "TestRun Status");
							} else if (!statusId.equals(trts.getStatusId())) {
								trts.setStatusId(statusId);
								isChanged = true;
							} 
						}
					}
					
					if (isChanged) {
						updatedTrTss.add(trts);
					}
				}
			}
		}
	}

	/**
	 * Collects the starting row and the rows after it until one resolves to a different test case.
	 * Rows that resolve to no test case count as step rows of the current one. Example: rows [A,
	 * -, -, B] starting at A return three rows. index is a local copy; the caller advances by the
	 * list size.
	 */
	private List<Map<String, Object>> getTestStepRows(
		Long tcId, TestRunImporter importer,
		Map<String, Object> row, List<Map<String, Object>> rows, int index) {
		
		index++;
		TestCase tc;
		List<Map<String, Object>> tsRows = new ArrayList<Map<String, Object>>();
		tsRows.add(row);
		Map<String, Object> tsRow;
		
		while (index < rows.size()) {
			tsRow = rows.get(index);
			tc = importer.getTestCase(tsRow);
			
			if (tc != null) {
				if (!tc.getId().equals(tcId)) {
					break;
				} else {
					tsRows.add(tsRow);
				}
			} else {
				tsRows.add(tsRow);
			}
			
			index++;
		}
		
		return tsRows;
	}
	
	/**
	 * Returns maps for "REQUIREMENT", "RELEASE" and "BASELINE", each id→state, where 0 is
	 * committed, 1 uncommitted and 2 semi committed. A requirement's state comes from its planned
	 * test-case links: links to test cases in this run count 1, links to other found test cases
	 * count 0, and a mix gives 2. Releases and baselines combine the states of their requirements
	 * the same way.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map getTestRunLinkedAssociationsMap(
		Long projectId, Long testRunId, TestCaseManager testCaseManager) throws RMsisException {

		Map<String, Map<Long, Integer>> linkInfo = new HashMap<String, Map<Long, Integer>>();
		Map<Long, Integer> reqIdLinkStatus = new HashMap<Long, Integer>();
		Map<Long, Integer> relIdLinkStatus = new HashMap<Long, Integer>();
		Map<Long, Integer> blIdLinkStatus = new HashMap<Long, Integer>();

		Integer reqLinkStatus, relLinkStatus, blLinkStatus;
		
		Map<String, Long> entityTypeHash = entityTypeManager.getNameIdHash();
		Long projectTypeId = entityTypeHash.get("PROJECT");
		Long reqTypeId = entityTypeHash.get("REQUIREMENT");
		Long relTypeId = entityTypeHash.get("RELEASE");
		Long tcTypeId = entityTypeHash.get("TESTCASE");
		Long blTypeId = entityTypeHash.get("BASELINE");
		
		List<Long> tcIds = testCycleTestCaseManager.getTestCaseIdsByTestRunId(testRunId);
		List<EntityLink> reqTcEls;
		List<EntityLink> reqRelEls;
		List<EntityLink> reqBlEls;
		
		if (!tcIds.isEmpty()) {
			Map<Long, Boolean> tcIdMap = new HashMap<Long, Boolean>(tcIds.size());
			for (Long tcId: tcIds) {
				tcIdMap.put(tcId, true);
			}
						
			// Fetches live requirement→test case links whose requirement is planned, not removed,
			// and in this project.
			reqTcEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el" +
				" where el.entityTypeId=?" +
				" and el.linkedEntityTypeId=?" +
				" and el.remove = false" +
			    " and el.entityId in" +
				" (select r.id from Requirement r where r.isPlanned=true and r.remove=false and r.projectId=?)",
				new Object[] { reqTypeId, tcTypeId, projectId }
			);
			
			Set<Long> unknownCommitStateTCIds = new HashSet<Long>();
			MultiValueMap<Long, EntityLink> unknownCommitStateEls = new MultiValueMap<Long, EntityLink>();
			
			// Example: requirement 5 links to test case 10 in the run and test case 20 outside it.
			// Its state is 1 after this loop and 2 after the loop over test case 20. Links outside
			// the run are held back until those test cases are loaded.
			for (EntityLink el: reqTcEls) {
				reqLinkStatus = reqIdLinkStatus.get(el.getEntityId());
				if (tcIdMap.get(el.getLinkedEntityId()) != null) {
					// commit status is uncommitted (1).					
					if (reqLinkStatus == null) {
						reqIdLinkStatus.put(el.getEntityId(), 1);
					} else {
						if (reqLinkStatus == 0) {
							reqIdLinkStatus.put(el.getEntityId(), 2);
						} else {
							// uncommitted (1) is already put. So let it be.
						}
					}
				} else {
					unknownCommitStateTCIds.add(el.getLinkedEntityId());
					unknownCommitStateEls.put(el.getLinkedEntityId(), el);
				}
			}
			
			if (!unknownCommitStateTCIds.isEmpty()) {
				// Only links whose test cases come back from this lookup get a state; links to ids
				// it does not return add nothing.
				List<TestCase> tcs = testCaseManager.getTestCasesByIds(unknownCommitStateTCIds, false);
				List<EntityLink> els;
				
				for (TestCase tc: tcs) {
					// commit status is committed (0) as it does not exist in tcIds -> linked TCs of test run.
					els = unknownCommitStateEls.get(tc.getId());
					if (els != null) {
						for (EntityLink el: els) {
							reqLinkStatus = reqIdLinkStatus.get(el.getEntityId());
							if (reqLinkStatus == null) {
								reqIdLinkStatus.put(el.getEntityId(), 0);
							} else {
								if (reqLinkStatus == 1) {
									reqIdLinkStatus.put(el.getEntityId(), 2);
								} else {
									// committed(0) is already put.
								}
							}
						}
					}
				}
			}

			// Fetches live requirement→release links, limited to releases linked to this project.
			reqRelEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el1" +
				" where el1.entityTypeId=?" +
				" and el1.linkedEntityTypeId=?" +
				" and el1.remove = false" +
				" and el1.linkedEntityId in" +
				" (select el2.linkedEntityId from EntityLink el2" +
				" where el2.entityTypeId=?" +
				" and el2.linkedEntityTypeId=?" +
				" and el2.entityId=?)",
				new Object[] { reqTypeId, relTypeId, projectTypeId, relTypeId, projectId }
			);
			
			MultiValueMap<Long, Long> relReqMap = new MultiValueMap<Long, Long>();
			for (EntityLink el: reqRelEls) {
				relReqMap.put(el.getLinkedEntityId(), el.getEntityId());
			}
			
			// Combines requirement states per release: any 2, or a mix of 0 and 1, gives 2 and
			// stops the scan; otherwise the single shared value wins. Requirements without a state
			// are skipped, and a release none of whose requirements has one gets no entry.
			// Example: requirements [1, 0] give 1, then 2.
			for (Object o: relReqMap.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				Long relId = (Long) pair.getKey();
				List<Long> reqIds = (List<Long>) pair.getValue();
				
				relLinkStatus = relIdLinkStatus.get(relId);
				
				inner: for (Long reqId: reqIds) {
					reqLinkStatus = reqIdLinkStatus.get(reqId);
					if (reqLinkStatus != null) {
						if (reqLinkStatus == 2) {
							relLinkStatus = 2; // semi committed.
							relIdLinkStatus.put(relId, relLinkStatus);
							break inner;
						} else if (reqLinkStatus == 1) {
							if (relLinkStatus == null) {
								relLinkStatus = 1; // uncommitted.
								relIdLinkStatus.put(relId, relLinkStatus);
							} else {
								if (relLinkStatus == 0) {
									relLinkStatus = 2; // semi committed.
									relIdLinkStatus.put(relId, relLinkStatus);
									break inner;
								}
							}
						} else if (reqLinkStatus == 0) {
							if (relLinkStatus == null) {
								relLinkStatus = 0; // committed.
								relIdLinkStatus.put(relId, relLinkStatus);
							} else if (relLinkStatus == 1) {
								relLinkStatus = 2; // semi committed.
								relIdLinkStatus.put(relId, relLinkStatus);
								break inner;
							}
						}
					}
				}
			}
	
			// Fetches live requirement→baseline links for non-removed baselines of this project.
			// The states are combined as for releases.
			reqBlEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el1" +
				" where el1.entityTypeId=?" +
				" and el1.linkedEntityTypeId=?" +
				" and el1.remove=false" +
				" and el1.linkedEntityId in" +
				" (select bl.id from Baseline bl where bl.projectId=? and bl.remove=false)",
				new Object[] { reqTypeId, blTypeId, projectId }
			);
			
			MultiValueMap<Long, Long> blReqMap = new MultiValueMap<Long, Long>();
			for (EntityLink el: reqBlEls) {
				blReqMap.put(el.getLinkedEntityId(), el.getEntityId());
			}
			
			for (Object o: blReqMap.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				Long blId = (Long) pair.getKey();
				List<Long> reqIds = (List<Long>) pair.getValue();
		
				blLinkStatus = blIdLinkStatus.get(blId);
		
				inner: for (Long reqId: reqIds) {
					reqLinkStatus = reqIdLinkStatus.get(reqId);
					if (reqLinkStatus != null) {
						if (reqLinkStatus == 2) {
							blLinkStatus = 2;
							blIdLinkStatus.put(blId, blLinkStatus);
							break inner;
						} else if (reqLinkStatus == 1) {
							if (blLinkStatus == null) {
								blLinkStatus = 1;
								blIdLinkStatus.put(blId, blLinkStatus);
							} else {
								if (blLinkStatus == 0) {
									blLinkStatus = 2;
									blIdLinkStatus.put(blId, blLinkStatus);
									break inner;
								}
							}
						} else if (reqLinkStatus == 0) {
							if (blLinkStatus == null) {
								blLinkStatus = 0;
								blIdLinkStatus.put(blId, blLinkStatus);
							} else if (blLinkStatus == 1) {
								blLinkStatus = 2; // semi committed.
								blIdLinkStatus.put(blId, blLinkStatus);
								break inner;
							}
						}
					}
				}
			}
		} else {
			// The run has no test cases, so every planned requirement with a live test-case link
			// is marked committed (0).
			reqTcEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el" +
				" where el.entityTypeId=?" +
				" and el.linkedEntityTypeId=?" +
				" and el.remove = false" +
				" and el.entityId in" +
				" (select r.id from Requirement r where r.isPlanned=true and r.remove=false and r.projectId=?)",
				new Object[] { reqTypeId, tcTypeId, projectId }
			);
			
			for (EntityLink reqTcEl: reqTcEls) {
				reqIdLinkStatus.put(reqTcEl.getEntityId(), 0);
			}
			
			reqRelEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el1" +
				" where el1.entityTypeId=?" +
				" and el1.linkedEntityTypeId=?" +
				" and el1.remove = false" +
				" and el1.linkedEntityId in" +
				" (select el2.linkedEntityId from EntityLink el2" +
				" where el2.entityTypeId=?" +
				" and el2.linkedEntityTypeId=?" +
				" and el2.entityId=?)",
				new Object[] { reqTypeId, relTypeId, projectTypeId, relTypeId, projectId }
			);
			
			MultiValueMap<Long, Long> relReqMap = new MultiValueMap<Long, Long>();
			for(EntityLink el: reqRelEls) {
				relReqMap.put(el.getLinkedEntityId(), el.getEntityId());
			}
			
			for (Object o: relReqMap.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				Long relId = (Long) pair.getKey();
				List<Long> reqIds = (List<Long>) pair.getValue();

				relLinkStatus = relIdLinkStatus.get(relId);
				
				// A release becomes 0 as soon as any of its requirements has a state; scanning
				// stops there. Baselines follow the same rule below.
				inner: for (Long reqId: reqIds) {
					reqLinkStatus = reqIdLinkStatus.get(reqId);
					if (reqLinkStatus != null) {
						if (relLinkStatus != null) {
							break inner;
						} else {
							relIdLinkStatus.put(relId, 0);
							break inner;
						}
					}
				}
			}
			
			reqBlEls = (List<EntityLink>) getHibernateTemplate().find(
				"from EntityLink el1" +
				" where el1.entityTypeId=?" +
				" and el1.linkedEntityTypeId=?" +
				" and el1.remove = false" +
				" and el1.linkedEntityId in" +
				" (select bl.id from Baseline bl where bl.projectId=? and bl.remove=false)",
				new Object[] { reqTypeId, blTypeId, projectId }
			);
			
			MultiValueMap<Long, Long> blReqMap = new MultiValueMap<Long, Long>();
			for (EntityLink el: reqBlEls) {
				blReqMap.put(el.getLinkedEntityId(), el.getEntityId());
			}
			
			for (Object o: blReqMap.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				Long blId = (Long) pair.getKey();
				List<Long> reqIds = (List<Long>) pair.getValue();
				
				blLinkStatus = blIdLinkStatus.get(blId);
				
				inner: for (Long reqId: reqIds) {
					reqLinkStatus = reqIdLinkStatus.get(reqId);
					if (reqLinkStatus != null) {
						if (blLinkStatus != null) {
							break inner;
						} else {
							blIdLinkStatus.put(blId, 0);
							break inner;
						}
					}
				}
			}
		}

		linkInfo.put("REQUIREMENT", reqIdLinkStatus);
		linkInfo.put("RELEASE", relIdLinkStatus);
		linkInfo.put("BASELINE", blIdLinkStatus);
		
		return linkInfo;
	}

	/**
	 * Unknown ids are simply absent from the result, and a null or empty list gives an empty map,
	 * because getByIds returns early.
	 */
	@Override
	public Map<Long, String> getIdNameHashByTestRunIds(List<Long> testRunIds) {
		List<TestCycle> trs = getByIds(testRunIds);
		Map<Long, String> map = new HashMap<Long, String>();
		for (TestCycle tr: trs) {
			map.put(tr.getId(), tr.getName());
		}
		return map;
	}

	/**
	 * Recomputes statuses for every test case linked to the run.
	 */
	@Override
	public void autoComputeTestCasesStatus(
		Long projectId, Long testRunId) throws RMsisException {
		List<Long> tcIds = testCycleTestCaseManager.getTestCaseIdsByTestRunId(testRunId);
		autoComputeTestCasesStatus(projectId, testRunId, tcIds);
	}
	/**
	 * For each test case, gathers the statuses of its steps in this run, using the default status
	 * for steps with no run record. The project's rules turn that list into a test case status,
	 * and links whose status differs are updated and logged. Test cases without steps, or an empty
	 * id list, are left untouched.
	 */
	private void autoComputeTestCasesStatus(
		Long projectId, Long testRunId, List<Long> tcIds) throws RMsisException {
		if (!tcIds.isEmpty()) {
			
			Long defaultStatusId = testCaseStatusDao.getDefaultTestCaseStatusId();
			List<TestCaseTestStep> tctss = testCaseTestStepDao.getByTestCaseIds(tcIds, false, null);
			List<Long> tctsIds = Util.getDomainIdList(tctss);
			
			if (!tctsIds.isEmpty()) {
				List<TestCycleTestStep> trtss = testCycleTestStepDao.getListByTestRunIdAndTestCaseTestStepIds(testRunId, tctsIds);
				
				MultiValueMap<Long, Long> tcIdStatusIdMap = new MultiValueMap<Long, Long>();
				Map<Long, Long> tctsIdStatusIdMap = new HashMap<Long, Long>();
				
				for (TestCycleTestStep trts: trtss) {
					tctsIdStatusIdMap.put(trts.getTestCaseTestStepId(), trts.getStatusId());
				}
				
				Long statusId, testCaseStatusId;
				
				// Example: test case 8 has steps 1, 2 and 3. The run holds records for steps 1
				// (status P) and 3 (status F) only, so step 2 takes the default D, and [P, D, F]
				// is passed to the rule evaluation.
				for (TestCaseTestStep tcts: tctss) {
					statusId = tctsIdStatusIdMap.get(tcts.getId());
					if (statusId == null) {
						statusId = defaultStatusId;
					}
					tcIdStatusIdMap.put(tcts.getTestCaseId(), statusId);
				}
				
				List<Map> rules = statusComputeRuleManager.getAllRuleListMap(projectId);
				
				List<TestCycleTestCase> trtcs = testCycleTestCaseManager.getListByTestRunIdAndTestCaseIds(testRunId, tcIds);
				List<TestCycleTestCase> updatedTrTcs = new ArrayList<TestCycleTestCase>();

				Map<Long, TestCycleTestCase> tcIdTrTc = new HashMap<Long, TestCycleTestCase>();
				for (TestCycleTestCase trtc: trtcs) {
					tcIdTrTc.put(trtc.getTestCaseId(), trtc);
				}
				
				List<Long> statusIds;
				List<Map<String, Long>> log = new ArrayList<Map<String,Long>>();
				Map<String, Long> l;
				TestCycleTestCase trtc;
				
				for (Long tcId: tcIds) {
					statusIds = tcIdStatusIdMap.get(tcId);
					if (statusIds != null && !statusIds.isEmpty()) {
						// Util.getTargetTestCaseStatusId picks the status from the collected step
						// statuses, the project rules and the default id.
						testCaseStatusId = Util.getTargetTestCaseStatusId(statusIds, rules, defaultStatusId);
						trtc = tcIdTrTc.get(tcId);
						if (!testCaseStatusId.equals(trtc.getTestCaseStatusId())) {
							l = new HashMap<String, Long>();
							l.put("testCycleTestCaseId", trtc.getId());
							l.put("previousTestCaseStatusId", trtc.getTestCaseStatusId());
							l.put("nextTestCaseStatusId", testCaseStatusId);
							log.add(l);
							
							trtc.setTestCaseStatusId(testCaseStatusId);
							updatedTrTcs.add(trtc);
						}
					}
				}
				
				// Saving and logging happen only when at least one link changed.
				if (!updatedTrTcs.isEmpty()) {
					saveOrUpdateAll(updatedTrTcs);
					testCycleTestCaseLogManager.create(log);
				}
				
			}
		}
	}

	@Override
	public void autoComputeTestCaseStatus(
		Long projectId, Long testRunId,
		Long testCaseId) throws RMsisException {
		// Wraps the single id in a one-element list so it runs the same computation as the
		// whole-run version.
		autoComputeTestCasesStatus(projectId, testRunId, Collections.singletonList(testCaseId));	
	}

	/**
	 * Validates first, then sets every matched link of the run to the given status. An unknown
	 * status id changes nothing and raises no error. Unlike the import, every link is logged, even
	 * one whose status was already the target.
	 */
	@Override
	public void bulkOperation(
		Long projectId, Long testRunId,
	    List<Long> ids, String attributeName,
		Long optionValue) throws RMsisException {

		TestCycle testCycle = getTestCycleById(testRunId);
		List<TestCycleTestCase> testCycleTestCases = testCycleTestCaseManager.getListByTestRunIdAndTestCaseIds(testRunId, ids);
		
		validateBulkOperation(testCycle, testCycleTestCases, attributeName);
		if ("TC_STATUS".equals(attributeName)) {
			TestCaseStatus testCaseStatus = testCaseStatusDao.get(optionValue);
			
			if (testCaseStatus != null) {
				Long testCaseStatusId = testCaseStatus.getId();
				Map<String, Long> log;
				List<Map<String, Long>> logs = new ArrayList<Map<String,Long>>();
				
				for(TestCycleTestCase testCycleTestCase : testCycleTestCases){
					log = new HashMap<String, Long>();
					log.put("testCycleTestCaseId", testCycleTestCase.getId());
					log.put("previousTestCaseStatusId", testCycleTestCase.getTestCaseStatusId());
					log.put("nextTestCaseStatusId", testCaseStatusId);
					logs.add(log);
					testCycleTestCase.setTestCaseStatusId(testCaseStatusId);
				}
				
				saveOrUpdateAll(testCycleTestCases);
				testCycleTestCaseLogManager.create(logs);
			}
		}
	}

	/**
	 * Checks run in this order: links must exist, the run must be editable (a null flag counts as
	 * not editable), and only TC_STATUS is supported.
	 */
	private void validateBulkOperation(
			TestCycle testCycle, List<TestCycleTestCase> testCycleTestCases,
			String attributeName) throws RMsisException {
		if (!testCycleTestCases.isEmpty()) {
			if (!Boolean.TRUE.equals(testCycle.getIsEditable())) {
				throw new RMsisException("Operation is not allowed for locked test run");
			} else if (!"TC_STATUS".equals(attributeName)) {
				throw new RMsisException(ET.BULK_OPR_ON_THIS_FIELD_NOT_SUPPORTED, FieldName.get(attributeName));
			}
		} else {
			throw new RMsisException("Test Run linked testcased not found");
		}
	}
	
	/**
	 * Equal dates pass; only a start strictly after the end is rejected. Either date being null
	 * skips the check.
	 */
	private void compareStartAndEndDate(Date startDate, Date endDate) throws RMsisException {
		if (startDate != null && endDate != null && startDate.compareTo(endDate) > 0) {
			throw new RMsisException("Start date cannot be larger than End date");
		}
	}

	/**
	 * Not limited to a project. A null isEditable returns both committed and editable runs of the
	 * release.
	 */
	@Override
	public List<TestCycle> getByReleaseId(Long releaseId, Boolean isEditable) {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycle.class);
		c.add(Restrictions.eq("projectReleaseId", releaseId));
		if(isEditable != null){
			c.add(Restrictions.eq("isEditable", isEditable));
		}
		return c.list();
	}


}
