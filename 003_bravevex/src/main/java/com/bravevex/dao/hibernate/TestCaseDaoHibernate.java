/*
 * Stores, finds and changes test cases with Hibernate, tying each one to its project,
 * requirements, artifacts, attachments and categories through entity links. Creating, copying,
 * versioning and importing take new unique ids from the project's test case counter and write the
 * raised count back. They place rows by shifting the project-wide sortNumber sequence with bulk
 * updates. Read paths build Criteria whose id is limited by sub-queries over links, test runs or
 * custom field values, driven by shared filter keys such as search, view, in and not-in. Most
 * writes record history as change groups and change items, and locked (committed) test cases
 * refuse edits to locked attributes.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.annotation.ProjectAtomicExec;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.TestCaseDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.importer.GenericImporterField;
import com.bravevex.rmsis.importer.ImporterConstants;
import com.bravevex.rmsis.importer.TestCaseImporter;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectTestCaseCounter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.model.TestStepField;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseDependencyManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.counter.ProjectTestCaseCounterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for TestCase. It combines the generic base DAO with many managers for links,
 * history, counters and custom fields. It also keeps the application context so that some beans
 * are fetched only when a call needs them.
 */
@Repository("testCaseDao")
public class TestCaseDaoHibernate extends BaseDaoHibernate<TestCase, Long> implements TestCaseDao, ApplicationContextAware {
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private TestCaseStatusManager testCaseStatusManager;
	
	@Autowired
	private AttachmentManager attachmentManager;
	
	@Autowired
	private TestCycleTestCaseManager testCycleTestCaseManager;
	
	@Autowired
	private TestCycleManager testCycleManager;

	@Autowired
	private TestCaseCategoryManager testCaseCategoryManager;
	
	@Autowired
	private TestCaseDependencyManager testCaseDependencyManager;
	
	@Autowired
	private ChangeGroupManager changeGroupManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private TestCaseFieldManager testCaseFieldManager;
	
	@Autowired
	private TestCaseTestStepDao testCaseTestStepDao;
	
	@Autowired
	private TestStepFieldManager testStepFieldManager;
	
	@Autowired
	private CategoryManager categoryManager;
	
	@Autowired
	private CustomFieldManager customFieldManager;
	
	@Autowired
	private FieldTypeManager fieldTypeManager;
	
	@Autowired
	private FieldOptionManager fieldOptionManager;
	
	@Autowired
	private ProjectTestCaseCounterManager testCaseCounterManager;
	
	/**
	 * Set by Spring through setApplicationContext. It is used to fetch configManager and
	 * requirementDao by bean name during a call, so those lookups fail if the context was never
	 * set.
	 */
	private ApplicationContext ctx;
	
	/**
	 * Entity type names that the link, history and entity type managers use to tell one kind of
	 * linked record from another; a test case belongs to a project through a PROJECT to TESTCASE
	 * link.
	 */
	private static final String ENTITY_TYPE_TC = "TESTCASE";
	private static final String ENTITY_TYPE_PROJECT = "PROJECT";
	private static final String ENTITY_TYPE_DOC = "ATTACHMENT";
	private static final String ENTITY_TYPE_RELEASE = "RELEASE";
	private static final String ENTITY_TYPE_TC_CATEGORY = "TESTCASECATEGORY";
	private static final String ENTITY_TYPE_BASELINE = "BASELINE";
	private static final String ENTITY_TYPE_REQ = "REQUIREMENT";
	private static final String ENTITY_TYPE_ARTIFACT = "ARTIFACT";
	
	/**
	 * Hands TestCase.class to the base DAO so the inherited get, save and saveOrUpdateAll methods
	 * work on test cases.
	 */
	public TestCaseDaoHibernate () {
		super(TestCase.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	/**
	 * Returns one page of the project's test cases matching the filter. The shared criteria
	 * builder is called with pagination on, then the filter's sorting is applied.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getTestCaseListByProjectId(Long projectId, Map filter) throws RMsisException {
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, filter, true);
		// When the filter asked for no sort, falls back to ascending sortNumber so the list keeps
		// the project's manual order.
		boolean hasSorted = Util.addTestCaseSorting(c, filter);
		if (!hasSorted)//if no sorting has been added previously
			c.addOrder(Order.asc("sortNumber"));
		return c.list();
	}
	
	/**
	 * Builds the same criteria without pagination, so the count covers every matching row and not
	 * just the current page.
	 */
	public Integer getTestCaseCountByProjectId(Long projectId, Map filter) throws RMsisException {
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Creates one test case after checking the project id and the name: a null or empty name
	 * fails, and more than 255 characters fails with the limit in the error map. The unique id and
	 * key come from the project counter, the sort position from prev/next, then the project link
	 * and a CREATE history entry are written.
	 */
	public TestCase createTestCase(Long projectId, String summary, String description, String externalId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException {
		generateProjectIdException(projectId);
		
		if(summary == null || summary.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Test case name");
		} else if (summary.length() > 255) {
			Map map = new HashMap();
			map.put("entity", "Test case name");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		getSessionFactory().getCurrentSession();
		Long userId = security.getUserId();
		
		Project project = projectManager.get(projectId);
		
		// The counter is raised and stored before the row is built. The stored count becomes this
		// test case's uniqueId and the number inside its key, for example count 41 gives uniqueId
		// 42.
		ProjectTestCaseCounter testCaseCounter = testCaseCounterManager.getByProject(projectId);
		Long numberOfTestCases = testCaseCounter.getCount();
		
		numberOfTestCases++;
		testCaseCounterManager.update(testCaseCounter, numberOfTestCases);
		
		TestCase tc = new TestCase();
		tc.setSummary(summary);
		tc.setDescription(description);
		// Trims the external id, turns blank into null, and rejects a value already used by
		// another test case in the project; null is passed as the applied id because nothing
		// exists yet to exclude.
		tc.setExternalId(validateExternalId(projectId, externalId, null));
		tc.setUniqueId(numberOfTestCases);
		
		// Zero for both moved id and moved sort number marks a new row. With prev and next both 0
		// it goes after the current maximum; otherwise it goes next to the given neighbour and
		// later rows are pushed down.
		Long sortNumber = getEffectiveSortNumberByCondition(projectId, 0L, 0L, prevTestCaseId, nextTestCaseId);
		tc.setSortNumber(sortNumber);
		String key = Util.getTestCaseKey(project.getProjectKey(), numberOfTestCases);
		tc.setKey(key);
		tc.setCreatorId(userId);
		
		// Saved first so the generated id exists for the project link and the history entry that
		// follow.
		tc = save(tc);
		entityLinkManager.create(projectId, projectId, ENTITY_TYPE_PROJECT, tc.getId(), ENTITY_TYPE_TC, false, null);
		changeGroupManager.create(userId, projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, "TC_NAME", "CREATE", null, null, null, tc.getSummary(), null, null, null, null, null);
		return tc;
	}
	
	/**
	 * Makes one test case per requirement, named "Test Case for " plus the requirement's full key,
	 * and links each to the project and its requirement. A null or empty list returns an empty
	 * list with nothing written. History and links are written in bulk, not one call per test
	 * case.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> createTestCasesByRequirements(Long projectId, List<Requirement> requirements) throws RMsisException {
		Long userId = security.getUserId();
		generateProjectIdException(projectId);
		List<TestCase> tcs = new ArrayList<TestCase>();
		
		if(requirements == null || requirements.isEmpty()) {
			return tcs;
		}
		getSessionFactory().getCurrentSession();
		
		Project project = projectManager.get(projectId);
		
		ProjectTestCaseCounter testCaseCounter = testCaseCounterManager.getByProject(projectId);
		Long numberOfTestCases = testCaseCounter.getCount();
		
		// The new rows are placed after the current maximum, one apart. For example, a max sort of
		// 40, a counter of 10 and two requirements give sorts 41 and 42, uniqueIds 11 and 12, and
		// a stored counter of 12.
		Long sortNumber = getMaxSortNumber(projectId);
		List<Long> reqIds = new ArrayList<Long>();
		for(Requirement req : requirements) {
			reqIds.add(req.getId());
			sortNumber++;
			numberOfTestCases++;
			
			String key = Util.getTestCaseKey(project.getProjectKey(), numberOfTestCases);
			
			TestCase tc = EntityFiller.fillTestCase(null, "Test Case for "+Util.getFullRequirementKey(req), null, sortNumber, numberOfTestCases, key, userId);
			tcs.add(tc);
		}
		// The test cases must be saved before their ids are read for change groups and links.
		saveOrUpdateAll(tcs);
		
		Long tcEntityTypeId = entityTypeManager.getIdByName(ENTITY_TYPE_TC);
		List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
		List cis = new ArrayList();
		for(TestCase tc : tcs) {
			ChangeGroup cg = EntityFiller.fillChangeGroup(userId, projectId, tcEntityTypeId, tc.getId());
			cgs.add(cg);
		}
		// Change groups are saved before change items are filled, because each item needs its
		// group's generated id.
		saveOrUpdateAll(cgs);
		
		List<Long> tcIds = new ArrayList<Long>();
		int count = tcs.size();
		for(int i = 0; i < count; i++) {
			TestCase tc = tcs.get(i);
			tcIds.add(tc.getId());
			// tcs and cgs were built in the same order, so index i pairs each test case with its
			// own change group.
			cis.add(EntityFiller.fillChangeItem(tcEntityTypeId, "TC_NAME", "CREATE", null, null, null, tc.getSummary(), null, tc.getId(), null, null, cgs.get(i).getId()));
		}
		saveOrUpdateAll(cis);
		
		// The counter is written once, after all rows exist, holding the last uniqueId handed out.
		testCaseCounterManager.update(testCaseCounter, numberOfTestCases);
		
		entityLinkManager.create(projectId, projectId, ENTITY_TYPE_PROJECT, tcIds, ENTITY_TYPE_TC, true, null);
		
		// Links the requirement ids to the new test case ids with the same bulk create used for
		// the project link above.
		entityLinkManager.create(projectId, reqIds, ENTITY_TYPE_REQ, tcIds, ENTITY_TYPE_TC, true, null);
		
		return tcs;
	}
	
	/**
	 * Updates name, description and external id, each only when given. An empty name is ignored
	 * here, unlike in create. History keeps one pending change: when a later field is also set,
	 * the pending change is written first, and the last one is written after the save.
	 */
	public TestCase updateTestCase(Long projectId, Long testCaseId, String summary, String description, String externalId) throws RMsisException {
		generateProjectIdException(projectId);
		
		TestCase tc = getTestCaseById(testCaseId);
		String fieldName = null;
		String oldString = null;
		String newString = null;
		
		// A name over 255 characters fails before any field is changed or any history is written.
		if (summary != null && !summary.equals("")) {
			if (summary.length() > 255) {
				Map map = new HashMap();
				map.put("entity", "Test case name");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			fieldName = "TC_NAME";
			oldString = tc.getSummary();
			newString = summary;
			tc.setSummary(summary);
		}
		
		if (description != null) {
			// Writes the pending name change before it is replaced by the description change. For
			// example, giving both name and description logs TC_NAME here and TC_DESCRIPTION after
			// the save.
			if (fieldName != null) {
				changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, fieldName, "CHANGE", null, null, oldString, newString, null, null, null, null, null);
			}
			fieldName = "TC_DESCRIPTION";
			oldString = tc.getDescription();
			newString = description;
			tc.setDescription(description);
		}
		
		// An empty description still counts as a change, since only null skips the field; for the
		// external id, validation may turn a blank value into null.
		if (externalId != null) {
			externalId = validateExternalId(projectId, externalId, testCaseId);
			if (fieldName != null) {
				changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, fieldName, "CHANGE", null, null, oldString, newString, null, null, null, null, null);
			}
			fieldName = "TC_EXTERNAL_ID";
			oldString = tc.getExternalId();
			newString = externalId;
			tc.setExternalId(externalId);
		}
		
		tc = save(tc);
		
		if (fieldName != null) {
			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, fieldName, "CHANGE", null, null, oldString, newString, null, null, null, null, null);
		}
		
		return tc;
	}
	
	/**
	 * Moves every version that shares a unique id to one new sort position, so all versions of a
	 * test case stay together in the list. Fails when the project has no test case with that
	 * unique id.
	 */
	@SuppressWarnings("unchecked")
	public TestCase moveTestCase(Long projectId, Long uniqueId, Long prevTestCaseId, Long nextTestCaseId) throws RMsisException {
		generateProjectIdException(projectId);
		
		List<TestCase> tcs = getTestCasesByUniqueId(projectId, uniqueId);
		
		if (tcs != null) {
			// The first element is the lowest version, because getTestCasesByUniqueId orders by
			// version ascending; its id and current sort number describe the row being moved.
			Long sortNumber = getEffectiveSortNumberByCondition(projectId, tcs.get(0).getId(), tcs.get(0).getSortNumber(), prevTestCaseId, nextTestCaseId);
			Long currentId = null;
			// While setting the shared sort number, remembers the version flagged isLatest so the
			// MOVE history entry is written against it.
			for(TestCase tc : tcs) {
				if(tc.getIsLatest())
					currentId = tc.getId();
				tc.setSortNumber(sortNumber);
			}
			saveOrUpdateAll(tcs);
		
			TestCase tc = getTestCaseById(currentId);
			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, null, "MOVE", null, null, null, null, null, null, null, null, null);
			
			return tc;
		} else {
			throw new RMsisException(ET.INVALID_UNIQUE_ID_NO_TEST_CASE_FOUND, null);
		}
	}
	
	/**
	 * returns only having max version test cases list
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getMaxVersionTestCases (Long projectId, List<Long> uniqueIds) throws RMsisException {
		// Loads only id and uniqueId for the project's test cases with the given unique ids, so
		// the choice can be made without loading whole entities.
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		DetachedCriteria dc1 = Util.getLinkedEntityIdCriteriaByEntityId(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc1));
		c.add(SQLRestrictions.in("uniqueId", uniqueIds));
		
		ProjectionList projectionList = Projections.projectionList();
		projectionList.add(Projections.property("id"));
		projectionList.add(Projections.property("uniqueId"));
		c.setProjection(projectionList);
		
		// Highest version first, so the first row seen for a uniqueId is its newest. For example,
		// rows for uniqueId 7 with versions 3, 2 and 1 keep only the id of version 3.
		c.addOrder(Order.desc("version"));
		
		List<Object[]> list = c.list();
		List<Long> ids = new ArrayList<Long>();
		Map uniqueIdExists = new HashMap();
		for(Object[] values : list) {
			Long id = Util.getLong(values[0]);
			Long uniqueId = Util.getLong(values[1]);
			if(uniqueIdExists.get(uniqueId) == null) {
				uniqueIdExists.put(uniqueId, true);
				ids.add(id);
			}
		}
		
		// The chosen rows are loaded unsorted, so the result does not follow the version order
		// used to pick them.
		return getTestCasesByIds(ids, false);
	}
	
	/**
	 * Throws access denied without the delete permission. Otherwise locked test cases add an
	 * error, and links add warnings. Returns true only when both lists stay empty. The caller's
	 * exs and warnings lists are filled in place and read afterwards.
	 */
	public boolean validateDeleteTestCases(Long projectId, List<Long> testCaseIds, List<TestCase> tcs, List<RMsisException> exs, List<RMsisException> warnings, boolean checkWarnings) throws RMsisException {
		if(security.hasPermission(projectId, Permission.DELETE_TEST_CASE)) {
			List<TestCase> lockedTCs = new ArrayList<TestCase>();
			for(TestCase tc : tcs) {
				if(tc.getIsLocked()) {
					lockedTCs.add(tc);
				}
			}
			if(!lockedTCs.isEmpty()) {
				// The count of requested ids, not of locked ones, picks the message: a single
				// requested id gives the plain message, several give the message that lists the
				// locked test cases.
				if(testCaseIds.size() ==  1) {
					exs.add(new RMsisException(ET.DEL_TC_ALREADY_LOCKED, null));
				} else {
					exs.add(new RMsisException(ET.DEL_TCS_ALREADY_LOCKED, lockedTCs));
				}
			}
			// Warnings are gathered only when no error was found and the caller asked for them;
			// passing checkWarnings false lets a confirmed delete go ahead despite links.
			if(exs.isEmpty() && checkWarnings) {
				List<TestCase> hasDependsOnTCs = new ArrayList<TestCase>();
				List<TestCase> hasDependentsTCs = new ArrayList<TestCase>();
				List<TestCase> hasLinkedArtifacts = new ArrayList<TestCase>();
				List<TestCase> hasLinkedRequirements = new ArrayList<TestCase>();
				
				// Each map is keyed by test case id, and a non-null entry means the test case has
				// at least one dependency, dependent, linked artifact or linked requirement.
				Map dependsOnIdMap = testCaseDependencyManager.getDependsOnMap(testCaseIds, null);
				Map dependentOfIdMap = testCaseDependencyManager.getDependentOfMap(testCaseIds, null);
				Map tcIdArtifactIdsMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds(ENTITY_TYPE_ARTIFACT, ENTITY_TYPE_TC, testCaseIds, null);
				Map tcIdReqIdsMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds(ENTITY_TYPE_REQ, ENTITY_TYPE_TC, testCaseIds, null);
				
				for(TestCase tc : tcs) {
					Long tcId = tc.getId();
					if(dependsOnIdMap.get(tcId) != null) {
						hasDependsOnTCs.add(tc);
					}
					if(dependentOfIdMap.get(tcId) != null) {
						hasDependentsTCs.add(tc);
					}
					if(tcIdArtifactIdsMap.get(tcId) != null) {
						hasLinkedArtifacts.add(tc);
					}
					if(tcIdReqIdsMap.get(tcId) != null) {
						hasLinkedRequirements.add(tc);
					}
				}

				if(!hasDependsOnTCs.isEmpty() || !hasDependentsTCs.isEmpty() || !hasLinkedArtifacts.isEmpty() || !hasLinkedRequirements.isEmpty()) {
					if(!hasDependsOnTCs.isEmpty()) {
						warnings.add(new RMsisException(ET.DEL_TCS_HAS_DEPENDS_ON_TCS, hasDependsOnTCs));
					}
					if(!hasDependentsTCs.isEmpty()) {
						warnings.add(new RMsisException(ET.DEL_TCS_HAS_DEPENDENTS, hasDependentsTCs));
					}
					if(!hasLinkedArtifacts.isEmpty()) {
						warnings.add(new RMsisException(ET.DEL_TCS_HAS_LINKED_ISSUES, hasLinkedArtifacts));
					}
					if(!hasLinkedRequirements.isEmpty()) {
						warnings.add(new RMsisException(ET.DEL_TCS_HAS_LINKED_REQS, hasLinkedRequirements));
					}
				}
			}
			return exs.isEmpty() && warnings.isEmpty();
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	/**
	 * Deletes test cases after validation. When validation fails, errors are thrown together, or
	 * warnings are returned under the result key confirm as a question. On success, links,
	 * dependencies and field values are removed, each deletion is logged, and isLatest moves to
	 * the newest surviving version.
	 */
	@SuppressWarnings("unchecked")
	public void deleteTestCases (Long projectId, List<Long> tcIds, boolean checkWarnings, Map result) throws RMsisException {
		List<RMsisException> exs = new ArrayList<RMsisException>();
		List<RMsisException> warnings = new ArrayList<RMsisException>();
		
		List<TestCase> tcs = getTestCasesByIds(tcIds, false);
		
		boolean isValid = validateDeleteTestCases(projectId, tcIds, tcs, exs, warnings, checkWarnings);
		
		if(isValid) {
			List<TestCycleTestCase> tctcs = testCycleTestCaseManager.getListByTestCaseIds(tcIds);
			
			// Any test case that is part of a test run blocks the whole delete. The exception text
			// lists the keys of those test cases, separated by commas.
			if(tctcs != null && tctcs.size() > 0) {
				Set<Long> linkedTestCaseIds = new HashSet<Long>();
				for(TestCycleTestCase tctc : tctcs) {
					linkedTestCaseIds.add(tctc.getTestCaseId());
				}
				
				List<TestCase> linkedTestCases = getTestCasesByIds(linkedTestCaseIds, false);
				
				String exception = "Operation cannot be completed as Test Case(s): ";
				int count = linkedTestCases.size();
				for(int i = 0; i< count; i++) {
					exception += linkedTestCases.get(i).fullKey();
					
					if(i < count-1) {
						exception += ", ";
					}
				}
				exception += " included in Test Run.";
				
				throw new RMsisException(exception, null);
			}
			// remove links, dependencies and custom field values of the deleted test cases
			entityLinkManager.removeByLinkedEntityIds(ENTITY_TYPE_TC, tcIds);
			// Removes links in both directions: those where the test case is the linked side, such
			// as the project link, and those where it is the owning side, such as attachments and
			// categories.
			entityLinkManager.removeByEntityIds(ENTITY_TYPE_TC, tcIds);
			
			testCaseDependencyManager.removeAllLinks(tcIds);
		
			testCaseFieldManager.removeByEntityIds(tcIds);
			
			List<Long> uniqueIds = new ArrayList<Long>();
			Map uniqueIdTCMap = new HashMap();
			Long userId = security.getUserId();
			for(TestCase tc : tcs) {
				uniqueIds.add(tc.getUniqueId());
				uniqueIdTCMap.put(tc.getUniqueId(), tc);
				changeGroupManager.create(userId, projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, null, "DELETE", null, null, null, null, null, null, null, null, null);
			}
			// Looks up the newest remaining version of each deleted test case's unique id. This
			// runs after the links are removed, so it should find the surviving versions and not
			// the deleted ones.
			List<TestCase> maxVersionTCs = getMaxVersionTestCases(projectId, uniqueIds);
			if(!maxVersionTCs.isEmpty()) {
				Map versionMap = new HashMap();
				for(TestCase tc : maxVersionTCs) {
					TestCase prevTC = (TestCase)uniqueIdTCMap.get(tc.getUniqueId());
					// If the deleted test case was the latest version, the surviving newest
					// version becomes latest. The result's versionMap, keyed by surviving id,
					// tells the caller which rows changed.
					if(prevTC.getIsLatest() != null && prevTC.getIsLatest())
						tc.setIsLatest(true);
					versionMap.put(tc.getId(), tc);
				}
				saveOrUpdateAll(maxVersionTCs);
				result.put("versionMap", versionMap);
			}
		} else {
			if(!exs.isEmpty()) {
				throw new RMsisException(ET.MULTI_EXCEPTION, exs);
			} else if(!warnings.isEmpty()) {
				// No error but some warnings: the warning messages are joined and a yes/no
				// question is added for the caller to show; nothing is removed in this branch.
				String msg = RMsisException.generateMessage(warnings);
				msg += "\n\nAre you sure about deleting testcase(s)?";
				result.put("confirm", msg);
			}
		}
	}
	
	/**
	 * Returns requirements linked to the test case through links not flagged as removed. An id
	 * that is null or not positive fails before any query runs.
	 */
	@SuppressWarnings("unchecked")
	public List<Requirement> getRequirementsByTestCaseId(Long testCaseId) throws RMsisException {
		if(testCaseId != null && testCaseId > 0) {
			String query = "from Requirement r where r.id in (select el.entityId from EntityLink el where el.linkedEntityId=? and el.entityType.name=? and el.linkedEntityType.name=? and el.remove=?)";
			
			Object[] values = {testCaseId, ENTITY_TYPE_REQ, ENTITY_TYPE_TC, Boolean.FALSE};
			return (List<Requirement>) getHibernateTemplate().find(query, values);
		} else {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "TestCaseId");
		}
	}
	
	/**
	 * Returns the artifacts linked to the test case, newest id first. A null or non-positive id
	 * fails.
	 */
	public List<Artifact> getArtifactsByTestCaseId(Long testCaseId) throws RMsisException {
		if(testCaseId != null && testCaseId > 0) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
			DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityId(testCaseId, ENTITY_TYPE_ARTIFACT, ENTITY_TYPE_TC);
			c.add(Property.forName("id").in(dc));
			c.addOrder(Order.desc("id"));
			return c.list();
		} else {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "TestCaseId");
		}
	}
	
	/**
	 * Maps each requested requirement id to its linked test cases. Every requested id gets an
	 * entry, even if the list is empty, and linked ids with no loaded test case are left out.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<TestCase>> getRequirementIdTestCasesMapByRequirementIds(List<Long> reqIds) throws RMsisException {
		Map RTMap = new HashMap();
		
		if(reqIds == null || reqIds.isEmpty()) {
			return RTMap;
		}

		Set allTestCaseIds = new HashSet();
		// The empty set passed in is then used as the ids to load, so the link manager is relied
		// on to fill it with every linked test case id while building the map.
		Map map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, ENTITY_TYPE_REQ, ENTITY_TYPE_TC, allTestCaseIds, null);
		
		List<TestCase> ts = getTestCasesByIds(allTestCaseIds, false);
		Map tMap = new HashMap();
		for(TestCase t : ts) {
			tMap.put(t.getId(), t);
		}
		
		for(Long reqId : reqIds) {
			List<Long> testCaseIds = (List<Long>)map.get(reqId);
			List<TestCase> mapList = new ArrayList<TestCase>();
			
			if(testCaseIds != null) {
				for(Long testCaseId : testCaseIds) {
					if(tMap.get(testCaseId) != null) {
						mapList.add((TestCase)tMap.get(testCaseId));
					}
				}
			}
			
			RTMap.put(reqId, mapList);
		}
		
		return RTMap;
	}
	
	/**
	 * Same shape as the requirement map above, but keyed by artifact id: every requested id gets a
	 * list, and only loaded test cases are added.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<TestCase>> getArtifactIdTestCasesMapByArtifactIds(List<Long> aIds) throws RMsisException {
		Map ATMap = new HashMap();
		
		if(aIds == null || aIds.isEmpty()) {
			return ATMap;
		}

		Set allTestCaseIds = new HashSet();
		Map map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(aIds, ENTITY_TYPE_ARTIFACT, ENTITY_TYPE_TC, allTestCaseIds, null);
		
		List<TestCase> ts = getTestCasesByIds(allTestCaseIds, false);
		Map tMap = new HashMap();
		for(TestCase t : ts) {
			tMap.put(t.getId(), t);
		}
		
		for(Long aId : aIds) {
			List<Long> testCaseIds = (List<Long>)map.get(aId);
			List<TestCase> mapList = new ArrayList<TestCase>();
			
			if(testCaseIds != null) {
				for(Long testCaseId : testCaseIds) {
					if(tMap.get(testCaseId) != null) {
						mapList.add((TestCase)tMap.get(testCaseId));
					}
				}
			}
			
			ATMap.put(aId, mapList);
		}
		
		return ATMap;
	}
	
	/**
	 * Returns one page of the test cases linked to a requirement, with the filter's sort or else
	 * ascending sortNumber.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getTestCasesByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getTestCasesByRequirementIdCriteria(requirementId, filter, true);
		
		boolean hasSorted = Util.addTestCaseSorting(c, filter);
		if (!hasSorted)//if no sorting has been added previously
			c.addOrder(Order.asc("sortNumber"));
		return c.list();
	}
	
	/**
	 * Counts all matching test cases for the requirement, ignoring pagination.
	 */
	public Integer getTestCasesCountByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getTestCasesByRequirementIdCriteria(requirementId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Returns one page of the project's test cases that are not linked to the given requirement,
	 * sorted as in the other list methods.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getTestCasesByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		Criteria c = getTestCasesByProjectIdExcludingRequirementIdCriteria(projectId, requirementId, filter, true);
		
		boolean hasSorted = Util.addTestCaseSorting(c, filter);
		if (!hasSorted)//if no sorting has been added previously
			c.addOrder(Order.asc("sortNumber"));
		return c.list();
	}
	
	/**
	 * Counts the same set as the excluding list method, without pagination.
	 */
	public Integer getTestCasesCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		Criteria c = getTestCasesByProjectIdExcludingRequirementIdCriteria(projectId, requirementId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Creates a new test case for every entry of the map, taking summary, description and
	 * externalId from the inner maps. The external id is stored as given, without the validation
	 * used by createTestCase. An empty map fails. No history entries are written here.
	 */
	@SuppressWarnings("unchecked")
	public void saveRecordsByExternalId(Long projectId, Map<String, Map<String, Object>> extIdTcMap) throws RMsisException {
		if(extIdTcMap.isEmpty()) {
			throw new RMsisException(ET.EMPTY_MAP_TO_CREATE_DATA, null);
		}
		
		Project project = projectManager.get(projectId);
		
		ProjectTestCaseCounter testCaseCounter = testCaseCounterManager.getByProject(projectId);
		Long numberOfTestCases = testCaseCounter.getCount();
		
		List<TestCase> tcList = new ArrayList<TestCase>();
		// New rows start one past the current maximum and count up, so they land at the end in the
		// map's iteration order.
		Long maxSortNumber = getMaxSortNumber(projectId) + 1;
		
		// Unique ids continue from the counter, and the raised count is stored only after every
		// row and project link has been written.
		for(Map tcMap : extIdTcMap.values()) {
			numberOfTestCases++;
			String key = Util.getTestCaseKey(project.getProjectKey(), numberOfTestCases);
			
			TestCase tc = EntityFiller.fillTestCase(null, (String)tcMap.get("summary"), (String)tcMap.get("description"), maxSortNumber, numberOfTestCases, key, security.getUserId());
			tc.setExternalId((String)tcMap.get("externalId"));
			tcList.add(tc);
			
			maxSortNumber++;
		}
		
		saveOrUpdateAll(tcList);
		
		List<Long> ids = new ArrayList<Long>();
		for(TestCase tc : tcList) {
			ids.add(tc.getId());
		}
		
		entityLinkManager.create(projectId, projectId, ENTITY_TYPE_PROJECT, ids, ENTITY_TYPE_TC, true, null);
		
		testCaseCounterManager.update(testCaseCounter, numberOfTestCases);
	}
	
	/**
	 * Returns the test cases linked to an artifact in ascending sortNumber order. A null or
	 * non-positive artifact id fails.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getTestCasesByArtifactId(Long artifactId) throws RMsisException {
		if(artifactId != null && artifactId > 0) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
			DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(artifactId, ENTITY_TYPE_ARTIFACT, ENTITY_TYPE_TC);
			c.add(Property.forName("id").in(dc));
			c.addOrder(Order.asc("sortNumber"));
			return c.list();
		} else {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact");
		}
	}
	
	/**
	 * Maps each test case id to its attachments, each turned into a map by Attachment.toMap. Every
	 * requested id gets a list, and an empty or null input returns an empty map.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<Map>> getTestCaseAttachmentsMapByTestCaseIds(List<Long> tcIds) throws RMsisException {
		Map tcIdAMap = new HashMap();
		
		if(tcIds == null || tcIds.isEmpty()) {
			return tcIdAMap;
		}
		
		Set allAttachmentIds = new HashSet();
		Map map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(tcIds, ENTITY_TYPE_TC, ENTITY_TYPE_DOC, allAttachmentIds, null);
		
		List<Attachment> as = (List<Attachment>)attachmentManager.getAttachmentsByIds(allAttachmentIds);
		
		Map aMap = new HashMap();
		for(Attachment a : as) {
			aMap.put(a.getId(), a.toMap());
		}
		
		for(Long tcId : tcIds) {
			List<Long> attachmentIds = (List<Long>)map.get(tcId);
			List<Map> maplist = new ArrayList<Map>();
			
			if(attachmentIds != null) {
				for(Long attachmentId : attachmentIds) {
					maplist.add((Map)aMap.get(attachmentId));
				}
			}
			tcIdAMap.put(tcId, maplist);
		}

		return tcIdAMap;
	}
	
	/**
	 * Locks (commits) the given test cases, logging LOCK_TESTCASE for each, and commits their test
	 * steps through the step DAO before the test cases are saved.
	 */
	public void commitTestCases(Long projectId, List<Long> tcIds) throws RMsisException {
		List<TestCase> tcs = getTestCasesByIds(tcIds, false);
		for(TestCase tc : tcs) {
			tc.setIsLocked(true);
			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, null, "LOCK_TESTCASE", null, null, null, null, null, null, null, null, null);
		}
		testCaseTestStepDao.commitTestStepsByTestCaseIds(tcIds);
		saveOrUpdateAll(tcs);
	}
	
	/**
	 * Creates a new version of each test case: the old row loses isLatest, and a clone with
	 * version + 1 is saved. Attachments, categories, custom fields and steps are copied to it, and
	 * requirement and artifact links and dependencies are copied when the flags ask for them.
	 * Returns the new test case keyed by old id.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long,TestCase> versionTestCases(Long projectId, List<Long> oldTestCaseIds, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException {
		List<TestCase> oldTestCases = getTestCasesByIds(oldTestCaseIds, false);
		Map<Long,Long> oldNewIdMap = new HashMap<Long,Long>(); //<old TC ID, new TC ID>
		Map<Long,TestCase> oldIdTestCaseMap = new HashMap<Long,TestCase>(); //<old TC ID, new TC>
		for(TestCase oldTestCase : oldTestCases) {
			oldTestCase.setIsLatest(false);

			TestCase newTestCase = oldTestCase.clone();
			newTestCase.setVersion(oldTestCase.getVersion()+1);
			// The clone is saved to get its id before the old row is saved, so the old-to-new id
			// map is complete for every copy step below.
			newTestCase = save(newTestCase);

			oldNewIdMap.put(oldTestCase.getId(), newTestCase.getId());
			oldIdTestCaseMap.put(oldTestCase.getId(), newTestCase);

			save(oldTestCase);
			// Flushes after each test case so both rows are written before the history entries
			// that refer to them.
			getHibernateTemplate().flush();

			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, oldTestCase.getId(), ENTITY_TYPE_TC, null, "VERSION_TESTCASE", null, null, null, null, null, null, null, null, null);
			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, newTestCase.getId(), ENTITY_TYPE_TC, "TC_NAME", "CREATE", null, null, null, newTestCase.getSummary(), null, null, null, null, null);
			getHibernateTemplate().flush();
		}
		// The new versions get their own project link, marked false where the bulk create paths
		// above pass true.
		List<Long> newTestCaseIds = new ArrayList<Long>(oldNewIdMap.values());
		entityLinkManager.create(projectId, projectId, ENTITY_TYPE_PROJECT, newTestCaseIds, ENTITY_TYPE_TC, false, null);

		List<String> linkedEntityTypes = new ArrayList<String>();
		linkedEntityTypes.add(ENTITY_TYPE_DOC);	//attachments
		linkedEntityTypes.add(ENTITY_TYPE_TC_CATEGORY);	//test case categories
		// Attachment and category links are always copied, keyed through oldNewIdMap, whatever the
		// flags say.
		entityLinkManager.copyEntityLinks(oldTestCaseIds, ENTITY_TYPE_TC, linkedEntityTypes, oldNewIdMap);
		
		List<String> entityTypes = new ArrayList<String>();
		if(Boolean.TRUE.equals(copyRequirements)) {
			entityTypes.add(ENTITY_TYPE_REQ);
		}
		
		if(Boolean.TRUE.equals(copyArtifacts)) {
			entityTypes.add(ENTITY_TYPE_ARTIFACT);
		}
		
		if(!entityTypes.isEmpty()) {
			entityLinkManager.copyEntities(entityTypes, ENTITY_TYPE_TC, oldTestCaseIds, oldNewIdMap);
		}

		// The two dependency flags are passed straight to the dependency manager, which decides
		// what to copy from them.
		testCaseDependencyManager.copy(oldNewIdMap, copyDependency, copyDependents);
		testCaseFieldManager.copyCustomAttributes(oldTestCaseIds, oldNewIdMap);
		testCaseTestStepDao.copyTestStepsByTestCaseIds(oldTestCaseIds, oldNewIdMap, null);

		return oldIdTestCaseMap;
	}
	
	/**
	 * Returns one page of the test cases included in a test run, with the filter's sort or else
	 * ascending sortNumber.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getTestCaseListByTestRunId(Long testRunId, Map filter) throws RMsisException {
		Criteria c = getTestCaseListByTestRunIdCriteria(testRunId, filter, true);
		boolean hasSorted = Util.addTestCaseSorting(c, filter);
		if (!hasSorted)//if no sorting has been added previously
			c.addOrder(Order.asc("sortNumber"));
		return c.list();
	}
	
	/**
	 * Counts the test run's matching test cases without pagination.
	 */
	public Integer getTestCaseCountByTestRunId(Long testRunId, Map filter) throws RMsisException {
		Criteria c = getTestCaseListByTestRunIdCriteria(testRunId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Turns ids of a release, baseline, requirement or test case into test case ids. A release or
	 * baseline goes through its linked requirements, test case ids are returned as given, and any
	 * other entity type name fails.
	 */
	public List<Long> getTestCaseIdsByEntityType(String entityType, List<Long> entityIds) throws RMsisException {
		List<Long> tcIds;
		if(entityType.equals(ENTITY_TYPE_RELEASE)) {
			tcIds = getTestCaseIdsByReleaseIds(entityIds);
		} else if(entityType.equals(ENTITY_TYPE_BASELINE)) {
			tcIds = getTestCaseIdsByBaselineIds(entityIds);
		} else if(entityType.equals(ENTITY_TYPE_REQ)) {
			tcIds = getTestCasesIdsByRequirementIds(entityIds, false);
		} else if(entityType.equals(ENTITY_TYPE_TC)) {
			tcIds = entityIds;
		} else {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
		}

		return tcIds;
	}
	
	/**
	 * Release to requirements to test cases; only test cases that still load are returned.
	 */
	private List<Long> getTestCaseIdsByReleaseIds(List<Long> releaseIds) throws RMsisException {
		List<Long> requirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(releaseIds, ENTITY_TYPE_REQ, ENTITY_TYPE_RELEASE);
		return getTestCasesIdsByRequirementIds(requirementIds, false);
	}
	
	/**
	 * Same two-step path as releases, starting from baseline links.
	 */
	private List<Long> getTestCaseIdsByBaselineIds(List<Long> baselineIds) throws RMsisException {
		List<Long> requirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(baselineIds, ENTITY_TYPE_REQ, ENTITY_TYPE_BASELINE);
		return getTestCasesIdsByRequirementIds(requirementIds, false);
	}
	
	/**
	 * Maps the external id of each test case in a test run to its test-run relation. Test cases
	 * with a null or empty external id are left out.
	 */
	public Map<String, TestCycleTestCase> getExternalIdTestRunTestCaseRelationMap(Long testRunId) throws RMsisException {
		List<TestCycleTestCase> tctcs = testCycleTestCaseManager.getListByTestRunId(testRunId, null);
		List<Long> testCaseIds = new ArrayList<Long>();
		Map map = new HashMap();
		for(TestCycleTestCase tctc : tctcs) {
			testCaseIds.add(tctc.getTestCaseId());
			map.put(tctc.getTestCaseId(), tctc);
		}
		List<TestCase> tcs = getTestCasesByIds(testCaseIds, false);
		
		Map rmap = new HashMap();
		for(TestCase tc : tcs) {
			if(tc.getExternalId() != null && !tc.getExternalId().equals("") && map.get(tc.getId()) != null) {
				// If two test cases share an external id, the one seen later replaces the earlier
				// entry.
				rmap.put(tc.getExternalId(), (TestCycleTestCase)map.get(tc.getId()));
			}
		}
		return rmap;
	}
	
	/**
	 * Loads the test cases for the given ids without sorting; null or empty input gives an empty
	 * list.
	 */
	public List<TestCase> getByIds(List<Long> ids) throws RMsisException {
		return getTestCasesByIds(ids, false);
	}
	
	/**
	 * Copies test cases inside one project, placing the copies at the top of the list in the
	 * sources' order. Each copy gets a new unique id, key and creator, and also its own
	 * attachments, categories, custom fields and steps. Dependencies are copied as the flags say,
	 * and requirement and artifact links when asked. An empty id list fails.
	 */
	@SuppressWarnings("unchecked")
	public void copyTestCases(Long projectId, List<Long> ids, Boolean copyDependency, Boolean copyDependents, Boolean copyRequirements, Boolean copyArtifacts) throws RMsisException {
		if (ids.isEmpty()) {
			throw new RMsisException("Nothing to copy", null);
		}
		
		List<TestCase> tcs = getTestCasesByIds(ids, true);
		Long userId = security.getUserId();
		Project project = projectManager.get(projectId);
		ProjectTestCaseCounter testCaseCounter = testCaseCounterManager.getByProject(projectId);
		Long numberOfTestCases = testCaseCounter.getCount();
		
		Map<Long, TestCase> tcList = new HashMap();
		// Sources are loaded by ascending sortNumber and walked backwards, giving sort numbers n
		// down to 1. For example, A (sort 5) and B (sort 9) give B sort 2 and uniqueId counter+1,
		// then A sort 1 and uniqueId counter+2.
		Long sortNumber = 0L + tcs.size();
		for (int i=tcs.size()-1; i>=0; i--) {
			numberOfTestCases++;
			TestCase tc = tcs.get(i).clone();
			tc.setCreatorId(userId);
			tc.setUniqueId(numberOfTestCases);
			tc.setSortNumber(sortNumber);
			
			String key = Util.getTestCaseKey(project.getProjectKey(), numberOfTestCases);
			tc.setKey(key);
			
			tcList.put(tcs.get(i).getId(), tc);
			sortNumber--;
		}
		
		// Pushes every existing test case of the project down by the number of copies. This runs
		// before the copies are saved, so they are not shifted and keep slots 1 to n.
		updateBeyondSortNumber(projectId, 0L, tcList.size());
		
		// The map is keyed by source id, so each source yields exactly one copy, and the keys give
		// oldNewIdMap after saving.
		saveOrUpdateAll(tcList.values());
		
		Map oldNewIdMap = new HashMap();
		
		for (Map.Entry<Long, TestCase> entry : tcList.entrySet()) {
			oldNewIdMap.put(entry.getKey(), entry.getValue().getId());
			changeGroupManager.create(userId, projectId, ENTITY_TYPE_TC, entry.getValue().getId(), ENTITY_TYPE_TC, "TC_NAME", "CREATE", null, null, null, entry.getValue().getSummary(), null, null, null, null, null);
		}
			
		// Project links are created only once all copies have ids.
		entityLinkManager.create(projectId, projectId, ENTITY_TYPE_PROJECT, oldNewIdMap.values(), ENTITY_TYPE_TC, false, null);
		List<String> linkedEntityTypes = new ArrayList<String>();
		linkedEntityTypes.add(ENTITY_TYPE_DOC);	//attachments
		linkedEntityTypes.add(ENTITY_TYPE_TC_CATEGORY);	//test case categories
		entityLinkManager.copyEntityLinks(ids, ENTITY_TYPE_TC, linkedEntityTypes, oldNewIdMap);
		
		testCaseFieldManager.copyCustomAttributes(ids, oldNewIdMap);
		testCaseTestStepDao.copyTestStepsByTestCaseIds(ids, oldNewIdMap, null);
		testCaseDependencyManager.copy(oldNewIdMap, copyDependency, copyDependents);
		
		List<String> entityTypes = new ArrayList<String>();
		if(Boolean.TRUE.equals(copyRequirements)) {
			entityTypes.add(ENTITY_TYPE_REQ);
		}
		
		if(Boolean.TRUE.equals(copyArtifacts)) {
			entityTypes.add(ENTITY_TYPE_ARTIFACT);
		}
		
		if(!entityTypes.isEmpty()) {
			entityLinkManager.copyEntities(entityTypes, ENTITY_TYPE_TC, ids, oldNewIdMap);
		}
		
		testCaseCounterManager.update(testCaseCounter, numberOfTestCases);
	}
	
	/**
	 * Copies test cases into another project, placing them at its top with that project's keys and
	 * counter. Locked sources give locked copies. Categories are matched or created by name in the
	 * target project. Attachments, custom fields and steps are copied, but not dependencies,
	 * requirement links or artifact links. An empty id list fails.
	 */
	@SuppressWarnings("unchecked")
	@ProjectAtomicExec(paramName="targetProjectId")
	public void copyTestCasesToProject(Long projectId, Long targetProjectId, List<Long> ids) throws RMsisException {
		if (ids.isEmpty()) {
			throw new RMsisException("Nothing to copy", null);
		}
		
		List<TestCase> tcs = getTestCasesByIds(ids, true);
		Long userId = security.getUserId();
		Project targetProject = projectManager.get(targetProjectId);
		ProjectTestCaseCounter testCaseCounter = testCaseCounterManager.getByProject(targetProjectId);
		Long numberOfTestCases = testCaseCounter.getCount();
		
		Map<Long, TestCase> tcList = new HashMap();
		Long sortNumber = 0L + tcs.size();
		Set<Long> committedTestCaseIds = new HashSet<Long>();
		for (int i=tcs.size()-1; i>=0; i--) {
			numberOfTestCases++;
			TestCase sourceTestCase = tcs.get(i);
			TestCase tc = sourceTestCase.clone();
			tc.setCreatorId(userId);
			tc.setUniqueId(numberOfTestCases);
			tc.setSortNumber(sortNumber);
			
			String key = Util.getTestCaseKey(targetProject.getProjectKey(), numberOfTestCases);
			// A locked source gives a locked copy, and its source id is collected so the step copy
			// can treat those steps as committed.
			if (sourceTestCase.getIsLocked()) {
				tc.setIsLocked(true);
				committedTestCaseIds.add(sourceTestCase.getId());
			}
			tc.setKey(key);
			
			tcList.put(sourceTestCase.getId(), tc);
			sortNumber--;
		}
		
		// Shifts the target project's existing rows, not the source project's, to free slots 1 to
		// n for the copies.
		updateBeyondSortNumber(targetProjectId, 0L, tcList.size());
		
		saveOrUpdateAll(tcList.values());
		
		Map oldNewIdMap = new HashMap();
		
		for (Map.Entry<Long, TestCase> entry : tcList.entrySet()) {
			oldNewIdMap.put(entry.getKey(), entry.getValue().getId());
			changeGroupManager.create(userId, targetProjectId, ENTITY_TYPE_TC, entry.getValue().getId(), ENTITY_TYPE_TC, "TC_NAME", "CREATE", null, null, null, entry.getValue().getSummary(), null, null, null, null, null);
		}
			
		entityLinkManager.create(targetProjectId, targetProjectId, ENTITY_TYPE_PROJECT, oldNewIdMap.values(), ENTITY_TYPE_TC, false, null);
		
		//handle copying categories
		List<EntityLink> els = entityLinkManager.getByEntityIds(ids, ENTITY_TYPE_TC, ENTITY_TYPE_TC_CATEGORY, null);
		// Collects every category used by the sources so each can be matched in the target
		// project.
		Set<Long> categoryIds = new HashSet<Long>();
		for (EntityLink el : els) {
			if (el.getLinkedEntityId() != null) 
				categoryIds.add(el.getLinkedEntityId());
		}
		if(!categoryIds.isEmpty()) {
			Map<Long, Long> categoryMap = new HashMap<Long, Long>();
			Map<Long, String> idNameMap = testCaseCategoryManager.getIdNameHashByIds(new ArrayList<Long>(categoryIds));
			for (Map.Entry<Long, String> pairs : idNameMap.entrySet()) {
				Long key = pairs.getKey();
				String value = pairs.getValue();
				if (key != null && value != null) {
					// Categories are matched by name: an existing target category with the same
					// name is reused, otherwise one is created, and the source-to-target category
					// id pair is stored.
					TestCaseCategory cat = testCaseCategoryManager.createIfNotExists(targetProjectId, value);
					categoryMap.put(key, cat.getId());
				}
			}
			// Copies the category links onto the new test cases, swapping both the test case id
			// and the category id through the two maps.
			entityLinkManager.copyEntityLinks(els, oldNewIdMap, categoryMap);
		}
		
		List<String> linkedEntityTypes = new ArrayList<String>();
		linkedEntityTypes.add(ENTITY_TYPE_DOC);	//attachments
		// Only attachment links are copied here; categories were handled above with remapped ids.
		entityLinkManager.copyEntityLinks(ids, ENTITY_TYPE_TC, linkedEntityTypes, oldNewIdMap);
		
		testCaseFieldManager.copyCustomAttributes(ids, oldNewIdMap);
		testCaseTestStepDao.copyTestStepsByTestCaseIds(ids, oldNewIdMap, committedTestCaseIds);
		
		testCaseCounterManager.update(testCaseCounter, numberOfTestCases);
	}
	
	/**
	 * Returns the project's test cases matching search, view and in/not-in, with no pagination or
	 * category/custom-field filters. Sorting is by sortNumber only when orderBySortNumber is true.
	 */
	public List<TestCase> getTestCaseListByFilter(Long projectId, Map filter, Boolean orderBySortNumber) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		DetachedCriteria dc = null;
		if(filter != null) {
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(search != null && !search.equals("")) {
					Disjunction searchDisjunction = Restrictions.disjunction();
					searchDisjunction.add(Restrictions.ilike("summary", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("key", search, MatchMode.ANYWHERE));
					
					DetachedCriteria customSearchCriteria = testCaseFieldManager.getEntityIdsBySearch(null, search);
					if(customSearchCriteria != null)
						searchDisjunction.add(Property.forName("id").in(customSearchCriteria));

					// configManager is fetched from the context each time, and only when it allows
					// step search is a match in test step text also accepted.
					ConfigManager configManager = (ConfigManager)ctx.getBean("configManager");
					if(configManager.isTestCaseSearchTestSteps()) {
						DetachedCriteria testStepSearchCriteria = testCaseTestStepDao.getTestStepSearchCriteria(search);
						searchDisjunction.add(Property.forName("id").in(testStepSearchCriteria));
					}
					c.add(searchDisjunction);
				}
			}
			
			// view 0 keeps only latest versions, view 1 keeps all versions, and any other number
			// fails with invalid arguments.
			if(filter.get("view") != null) {
				Integer view = Util.getInteger(filter.get("view"));
				if(view != null) {
					if(view == 0) {
						c.add(Restrictions.eq("isLatest", true));
					} else if(view != 1) {
						throw new RMsisException(ET.INVALID_ARGS, null);
					}
				}
			}
			
			// in keeps only the listed test case ids within the project, and not-in keeps the
			// rest; in wins when both are given. Without either, all of the project's test cases
			// are used.
			if(filter.get("in") != null) {
				dc = Util.getLinkedEntityIdCriteriaByEntityIdIN(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC, Util.getListOfLongs(filter.get("in")));
			} else if(filter.get("not-in") != null) {
				dc = Util.getLinkedEntityIdCriteriaByEntityIdNOTIN(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC, Util.getListOfLongs(filter.get("not-in")));
			}
		}
		if(dc == null)
			dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc));
		if(orderBySortNumber)
			c.addOrder(Order.asc("sortNumber"));
		return c.list();
	}
	
	/**
	 * Maps each test case id to its categories as small maps holding id and name. Every requested
	 * id gets a list.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<Map>> getTestCaseCategoryMapByTestCaseIds(List<Long> tcIds) throws RMsisException {
		Map tcIdCMap = new HashMap();
		
		if(tcIds == null || tcIds.isEmpty()) {
			return tcIdCMap;
		}
		
		Set allCategoryIds = new HashSet();
		Map map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(tcIds, ENTITY_TYPE_TC, ENTITY_TYPE_TC_CATEGORY, allCategoryIds, null);
		
		Map<Long, String> idNameHash = testCaseCategoryManager.getIdNameHashByIds(new ArrayList<Long>(allCategoryIds));
	
		Map aMap = new HashMap();
		for(Map.Entry<Long, String> entry : idNameHash.entrySet()) {
			Long id = entry.getKey();
			String name = entry.getValue();
			Map tempMap = new HashMap();
			tempMap.put("id", id);
			tempMap.put("name", name);
			aMap.put(id, tempMap);
		}
		
		for(Long tcId : tcIds) {
			List<Long> catIds = (List<Long>)map.get(tcId);
			List<Map> maplist = new ArrayList<Map>();
			
			if(catIds != null) {
				for(Long catId : catIds) {
					maplist.add((Map)aMap.get(catId));
				}
			}
			tcIdCMap.put(tcId, maplist);
		}

		return tcIdCMap;
	}
	
	/**
	 * Fills the caller's two maps with, for each test case id, the test cases it depends on and
	 * the test cases depending on it, each given as TestCase.toMap. A null or empty id list leaves
	 * both maps untouched.
	 */
	@SuppressWarnings("unchecked")
	public void setTestCaseDependencies(List<Long> testCaseIds, Map<Long, List<Map>> idDependsOnMap, Map<Long, List<Map>> idDependentOfMap) throws RMsisException {
		if(testCaseIds == null || testCaseIds.isEmpty()) {
			return;
		}
		
		Set allIds = new HashSet();
		
		// Both calls share allIds, which is then used to load every related test case in one
		// query.
		Map dependsOnIdMap = testCaseDependencyManager.getDependsOnMap(testCaseIds, allIds);
		Map dependentOfIdMap = testCaseDependencyManager.getDependentOfMap(testCaseIds, allIds);
		
		List<TestCase> testCases = getTestCasesByIds(allIds, false);
		
		Map idTestCaseMap = new HashMap();
		for(TestCase testCase : testCases) {
			idTestCaseMap.put(testCase.getId(), testCase.toMap());
		}
		
		for(Long id : testCaseIds) {
			List<Long> dependsOnIds = (List<Long>)dependsOnIdMap.get(id);
			List<Long> dependentOfIds = (List<Long>)dependentOfIdMap.get(id);
			
			List<Map> dependsOnList = new ArrayList<Map>();
			List<Map> dependentOfList = new ArrayList<Map>();
			if(dependsOnIds != null && !dependsOnIds.isEmpty()) {
				for(Long dependsOnId : dependsOnIds) {
					dependsOnList.add((Map)idTestCaseMap.get(dependsOnId));
				}
			}
			
			if(dependentOfIds != null && !dependentOfIds.isEmpty()) {
				for(Long dependentOfId : dependentOfIds) {
					dependentOfList.add((Map)idTestCaseMap.get(dependentOfId));
				}
			}
			
			idDependsOnMap.put(id, dependsOnList);
			idDependentOfMap.put(id, dependentOfList);
		}
	}
	
	/**
	 * Single test case form: appends the maps of the depends-on and dependent test cases to the
	 * caller's two lists, loading all of them in one query. Nothing is added when there are no
	 * dependencies.
	 */
	public void setTestCaseDependencies(Long testCaseId, List<Map> dependsOnList, List<Map> dependentOfList) throws RMsisException {
		List<Long> dependsOnIds = testCaseDependencyManager.getDependsOn(testCaseId);
		List<Long> dependentOfIds = testCaseDependencyManager.getDependentOf(testCaseId);
		
		List ids = new ArrayList();
		if(dependsOnIds != null && !dependsOnIds.isEmpty()) {
			ids.addAll(dependsOnIds);
		}
		if(dependentOfIds != null && !dependentOfIds.isEmpty()) {
			ids.addAll(dependentOfIds);
		}
		
		if(!ids.isEmpty()) {
			List<TestCase> testCases = getTestCasesByIds(ids, false);
			
			Map idTestCaseMap = new HashMap();
			for(TestCase testCase : testCases) {
				idTestCaseMap.put(testCase.getId(), testCase.toMap());
			}
			
			if(dependsOnIds != null && !dependsOnIds.isEmpty()) {
				for(Long dependsOnId : dependsOnIds) {
					dependsOnList.add((Map)idTestCaseMap.get(dependsOnId));
				}
			}
			
			if(dependentOfIds != null && !dependentOfIds.isEmpty()) {
				for(Long dependentOfId : dependentOfIds) {
					dependentOfList.add((Map)idTestCaseMap.get(dependentOfId));
				}
			}
		}
	}
	
	/**
	 * Shared criteria for a project's test cases. Membership comes from project links, or from the
	 * in/not-in ids when given. The result is narrowed by search, view, category ids and custom
	 * field filter, each added as a separate id sub-query. A null filter gives every test case
	 * linked to the project.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getTestCaseListByProjectIdCriteria(Long projectId, Map filter, boolean addPaginator) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		DetachedCriteria dc1 = null;
		DetachedCriteria dc2 = null;
		DetachedCriteria dc3 = null;
		if (filter != null) {
			// Pagination is taken from the filter only for list queries; count and lookup callers
			// pass false or no filter.
			if (addPaginator) Util.setPaginatorFilter(c, filter);
			if (filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if (!search.equals("")) {
					Disjunction searchDisjunction = Restrictions.disjunction();
					searchDisjunction.add(Restrictions.ilike("summary", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("key", search, MatchMode.ANYWHERE));
					
					// The search matches name, description or key ignoring case, and the
					// custom-field sub-query adds test cases whose custom field values match.
					DetachedCriteria customSearchCriteria = testCaseFieldManager.getEntityIdsBySearch(null, search);
					if(customSearchCriteria != null)
						searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
					
					ConfigManager configManager = (ConfigManager)ctx.getBean("configManager");
					if(configManager.isTestCaseSearchTestSteps()) {
						DetachedCriteria testStepSearchCriteria = testCaseTestStepDao.getTestStepSearchCriteria(search);
						searchDisjunction.add(Property.forName("id").in(testStepSearchCriteria));
					}
					
					c.add(searchDisjunction);
				}
			}
			if (filter.get("view") != null) {
				Integer view = Util.getInteger(filter.get("view"));
				if (view != null) {
					if (view == 0) {
						c.add(Restrictions.eq("isLatest", true));
					} else if (view != 1) {
						throw new RMsisException(ET.INVALID_ARGS, null);
					}
				}
			}
			if (filter.get("in") != null) {
				dc1 = Util.getLinkedEntityIdCriteriaByEntityIdIN(projectId,
						ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC, Util
								.getListOfLongs(filter.get("in")));
			} else if (filter.get("not-in") != null) {
				dc1 = Util.getLinkedEntityIdCriteriaByEntityIdNOTIN(projectId,
						ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC, Util
								.getListOfLongs(filter.get("not-in")));
			}
			
			// A test case must be linked to at least one of the given categories to match.
			if(filter.get("testCaseCategoryIds") != null) {
				List<Long> categoryIds = Util.getListOfLongs(filter.get("testCaseCategoryIds"));
				if(categoryIds != null && !categoryIds.isEmpty()) {
					dc2 = Util.getEntityIdCriteriaByLinkedEntityIds(categoryIds , ENTITY_TYPE_TC, ENTITY_TYPE_TC_CATEGORY);
				}
			}
			
			Map customFieldFilter = (Map)filter.get("customFieldFilter");
			if(customFieldFilter != null && !customFieldFilter.isEmpty()) {
				dc3 = testCaseFieldManager.getEntityIdsByCustomFieldFilterCriteria(projectId, customFieldFilter, null);
			}
		}
		// Without in or not-in, membership is every test case linked to the project; this
		// restriction is always added, so results never reach past the project.
		if (dc1 == null)
			dc1 = Util.getLinkedEntityIdCriteriaByEntityId(projectId,
					ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc1));
		if(dc2 != null)
			c.add(Property.forName("id").in(dc2));
		if(dc3 != null)
			c.add(Property.forName("id").in(dc3));
		return c;
	}
	
	/**
	 * Fails when the project id is null, zero or negative.
	 */
	private void generateProjectIdException (Long projectId) throws RMsisException {
		if(projectId == null || 0 >= projectId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
	}
	
	/**
	 * Loads a test case by id. A null or non-positive id, or no row for that id, both fail with
	 * the same error.
	 */
	private TestCase getTestCaseById(Long id) throws RMsisException {
		if(id != null && 0 < id) {
			TestCase tc = get(id);
			if(tc != null) {
				return tc;
			}
		}

		throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test case");
	}
	
	/**
	 * Returns one id of a project test case with this exact external id, or null when there is
	 * none. All versions are searched, since there is no view filter.
	 */
	@SuppressWarnings("unchecked")
	private Long getTestCaseIdByExternalId(Long projectId, String externalId) throws RMsisException {
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, null, true);
		c.add(Restrictions.eq("externalId", externalId));
		
		c.setProjection(Projections.distinct(Projections.property("id")));
		
		List<Long> tcs = c.list();
		if (tcs != null && !tcs.isEmpty())
			return tcs.get(0);
		return null;
	}
	
	/**
	 * Returns all versions of a project test case with this unique id, lowest version first, or
	 * null when none match.
	 */
	public List<TestCase> getTestCasesByUniqueId(Long projectId, Long uniqueId) throws RMsisException {
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, null, true);
		c.add(Restrictions.eq("uniqueId", uniqueId));
		
		c.addOrder(Order.asc("version"));
		List<TestCase> tcs = c.list();
		if(tcs != null && !tcs.isEmpty())
			return tcs;
		return null;
	}
	
	/**
	 * Bulk edit of a category or one custom field over many test cases. checked values are added
	 * and unchecked ones removed, and optionValue sets a single-select or date field, 0 or null
	 * clearing it. History is written per test case, and the loaded test cases are returned.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> bulkOperation(Long projectId, List<Long> ids, String attributeName, Long optionValue, List<Long> checked, List<Long> unchecked, List<Long> middleChecked, Map<String, Object> result) throws RMsisException {
		List<TestCase> testCases = getTestCasesByIds(ids, false);
		
		validateBulkOperation(projectId, testCases, attributeName);
		
		// Does nothing after validation unless some change was requested; a custom field attribute
		// always passes this check.
		if(optionValue != null || (checked != null && !checked.isEmpty()) || (unchecked != null && !unchecked.isEmpty()) || (middleChecked != null && !middleChecked.isEmpty()) || attributeName.startsWith("CustomField-")) {
			List<Long> testCaseIds = Util.getDomainIdList(testCases);
			
			Long testCaseEntityTypeId = entityTypeManager.getIdByName(ENTITY_TYPE_TC);
			
			Long categoryEntityTypeId = entityTypeManager.getIdByName(ENTITY_TYPE_TC_CATEGORY);
			List<EntityLink> categoryEntityLinks = new ArrayList<EntityLink>();
			List<EntityLink> removableCategoryLinks = new ArrayList<EntityLink>();
			List<EntityLink> creatableCategoryLinks = new ArrayList<EntityLink>();
			// The multi-value maps group current values per test case, and the multi-key maps find
			// the exact link or field row for a given test case and value.
			MultiValueMap testCaseIdEntityIdsMap = new MultiValueMap();
			MultiKeyMap testCaseIdEntityIdElMap = new MultiKeyMap();
			
			Long customFieldId = null;
			MultiValueMap testCaseIdFieldsMap = new MultiValueMap();
			MultiValueMap testCaseIdFieldValuesMap = new MultiValueMap();
			MultiKeyMap testCaseIdFieldValueFieldMap = new MultiKeyMap();
			
			List<TestCaseField> fields = new ArrayList<TestCaseField>();
			List<TestCaseField> createableFields = new ArrayList<TestCaseField>();
			List<TestCaseField> removableFields = new ArrayList<TestCaseField>();
			
			// The attribute name has the form CustomField-<id>, as the startsWith checks show, and
			// the custom field id is taken from it. The test cases' current rows for that field
			// are loaded once.
			if(attributeName.startsWith("CustomField-")) {
				customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", attributeName));
				
				fields = testCaseFieldManager.getByEntityIdsAndFieldId(testCaseIds, customFieldId);
				
				for(TestCaseField field : fields) {
					testCaseIdFieldsMap.put(field.getTestCaseId(), field);
					testCaseIdFieldValuesMap.put(field.getTestCaseId(), Util.getLong(field.getValue()));
					testCaseIdFieldValueFieldMap.put(field.getTestCaseId(), Util.getLong(field.getValue()), field);
				}
			}
			
			Map optionHash = null;
			//get options data;
			if(attributeName.equals("CATEGORY")) {
				optionHash = testCaseCategoryManager.getIdNameHashByProjectId(projectId);
				categoryEntityLinks = entityLinkManager.getByEntityIdsLong(testCaseIds, testCaseEntityTypeId, categoryEntityTypeId);
				for(EntityLink entityLink : categoryEntityLinks) {
					testCaseIdEntityIdsMap.put(entityLink.getEntityId(), entityLink.getLinkedEntityId());
					testCaseIdEntityIdElMap.put(entityLink.getEntityId(), entityLink.getLinkedEntityId(), entityLink);
				}
			} else if(attributeName.startsWith("CustomField-")) {
				optionHash = fieldOptionManager.getIdOptionHash();
			}
			
			Map changeGroupListHashMap = new HashMap();
			
			for(TestCase testCase : testCases) {
				List changeItems = new ArrayList();
				
				Long testCaseId = testCase.getId();
				
				// Categories: unchecked ids the test case has are unlinked, and checked ids it
				// lacks are linked. For example, current {1,2}, checked {3} and unchecked {2}
				// removes 2 and adds 3.
				if("CATEGORY".equals(attributeName)) {
					List<Long> categoryIds = (List<Long>)testCaseIdEntityIdsMap.get(testCaseId);
					
					if(categoryIds == null) {
						categoryIds = new ArrayList<Long>();
					}
					
					if(unchecked != null && !unchecked.isEmpty()) {
						if(!categoryIds.isEmpty()) {
							Collection intersection = CollectionUtils.intersection(categoryIds, unchecked);
							
							if(!intersection.isEmpty()) {
								for(Object o : intersection) {
									Long id = (Long)o;
									EntityLink entityLink = (EntityLink)testCaseIdEntityIdElMap.get(testCaseId, id);
									removableCategoryLinks.add(entityLink);
									// Taking the link out of categoryEntityLinks keeps it from
									// being saved again below with the links that remain.
									categoryEntityLinks.remove(entityLink);
									
									changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, attributeName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
								}
							}
							
						}
					}
					
					if(checked != null && !checked.isEmpty()) {
						Collection subtract = CollectionUtils.subtract(checked, categoryIds);
						
						if(!subtract.isEmpty()) {
							for(Object o : subtract) {
								Long id = (Long)o;
								creatableCategoryLinks.add(EntityFiller.fillEntityLink(null, testCaseId, testCaseEntityTypeId, id, categoryEntityTypeId));
								
								changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, attributeName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if(attributeName.startsWith("CustomField-")) {
					CustomField customField = customFieldManager.get(customFieldId);
					String fieldType = fieldTypeManager.getNameById(customField.getFieldTypeId());
					
					// Multi-select and hierarchical fields follow the category rules, with each
					// option stored as its own field row whose value is the option id.
					if(fieldType != null && (fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD))) {
						List<Long> optionIds = (List<Long>)testCaseIdFieldValuesMap.get(testCaseId);
						
						if(optionIds == null) {
							optionIds = new ArrayList<Long>();
						}
						
						if(unchecked != null && !unchecked.isEmpty()) {
							if(!optionIds.isEmpty()) {
								Collection intersection = CollectionUtils.intersection(optionIds, unchecked);
								
								if(!intersection.isEmpty()) {
									for(Object o : intersection) {
										Long id = (Long)o;
										
										TestCaseField field = (TestCaseField)testCaseIdFieldValueFieldMap.get(testCaseId, id);
										removableFields.add(field);
										fields.remove(field);
										
										changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
									}
								}
							}
						}
						
						if(checked != null && !checked.isEmpty()) {
							Collection subtract = CollectionUtils.subtract(checked, optionIds);
							
							if(!subtract.isEmpty()) {
								for(Object o : subtract) {
									Long id = (Long)o;
									createableFields.add(EntityFiller.fillTestCaseField(null, testCaseId, customField.getId(), id.toString(), false));
									
									changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
								}
							}
						}
					} else if(fieldType != null && (fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.DATE_FIELD))) {
						// Single-select and date fields hold at most one row per test case, so the
						// first current value and its row are used.
						Long optionId = null;
						TestCaseField option = null;
						
						List<TestCaseField> options = (List<TestCaseField>)testCaseIdFieldsMap.get(testCaseId);
						List<Long> optionIds = (List<Long>)testCaseIdFieldValuesMap.get(testCaseId);
						
						if(optionIds != null && !optionIds.isEmpty()) {
							optionId = optionIds.get(0);
							// options and optionIds were filled in the same loop, so index 0 of
							// each refers to the same field row.
							option = options.get(0);
						}
						
						// No current value and a new one given: a field row is created, and
						// history is logged only for single-select.
						if(optionId == null && optionValue != null) {
							createableFields.add(EntityFiller.fillTestCaseField(null, testCaseId, customField.getId(), optionValue.toString(), false));
							
							if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "CHANGE", null, null, null, (String)optionHash.get(optionValue), null, optionValue, null, null, null));
							}
						} else if(optionId != null && optionValue != null && !optionId.equals(optionValue)) {
							// Different value: the row is changed in place, and it is saved
							// because it is still in the fields list.
							if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "CHANGE", null, null, (String)optionHash.get(optionId), (String)optionHash.get(optionValue), optionId, optionValue, null, null, null));
							}
							option.setValue(optionValue.toString());
						} else if(optionId != null && (optionValue != null && optionValue.equals(0L) || optionValue == null)) {
							removableFields.add(option);
							fields.remove(option);
							
							if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "UNLINK", null, null, (String)optionHash.get(optionId), null, optionId, null, null, null, null));
							}
						}
						
						if(fieldType.equals(SimpleConstants.DATE_FIELD)) {
							String oldValue = null;
							String newValue = null;
							
							if(optionId != null) {
								// Date values are stored as epoch milliseconds and shown in
								// history as dd MMM yyyy.
								oldValue = Util.getFormattedDate(new Date(optionId), "dd MMM yyyy");
							}
							
							if(optionValue != null) {
								newValue = Util.getFormattedDate(new Date(Util.getLong(optionValue)), "dd MMM yyyy");
							}
							
							if(oldValue == null || newValue == null || !oldValue.equals(newValue) || !(oldValue == null && newValue == null)) {
								changeItems.add(EntityFiller.fillChangeItem(testCaseEntityTypeId, customField.getName(), "CHANGE", null, null, oldValue, newValue, null, null, null, null, null));
							}
						}
					}
				}
				
				// Each test case with at least one change gets one change group holding all of its
				// items.
				if(!changeItems.isEmpty()) {
					Long userId = security.getUserId();
					ChangeGroup changeGroup = EntityFiller.fillChangeGroup(userId, projectId, testCaseEntityTypeId, testCaseId);
					changeGroupListHashMap.put(changeGroup, changeItems);
				}								
			}
	
			// Links that were not unlinked are saved again along with the new ones.
			if(!categoryEntityLinks.isEmpty()) {
				creatableCategoryLinks.addAll(categoryEntityLinks);
			}
			
			if(!creatableCategoryLinks.isEmpty()) {
				saveOrUpdateAll(creatableCategoryLinks);
			}
			
			if(!removableCategoryLinks.isEmpty()) {
				getHibernateTemplate().deleteAll(removableCategoryLinks);
			}
			
			// Surviving and changed field rows are saved with the new rows, so in-place value
			// changes are written.
			if(!fields.isEmpty()) {
				createableFields.addAll(fields);
			}
			
			if(!createableFields.isEmpty()) {
				saveOrUpdateAll(createableFields);
			}
			
			if(!removableFields.isEmpty()) {
				getHibernateTemplate().deleteAll(removableFields);
			}
			
			// Writes every change group with its change items through the shared helper.
			Util.saveHistoryByMap(changeGroupListHashMap, getHibernateTemplate());
		}

		return testCases;
	}
	
	/**
	 * Checks a bulk edit. An empty list fails, missing EDIT_TEST_CASE permission fails, and only
	 * CATEGORY or CustomField- attributes are allowed. When the attribute is locked for committed
	 * test cases, any locked test case fails the whole edit and is listed in the error.
	 */
	private void validateBulkOperation(Long projectId, List<TestCase> testCases, String attributeName) throws RMsisException {
		if(testCases.isEmpty()) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "test cases");
		}
		
		if(security.hasPermission(projectId, "EDIT_TEST_CASE")) {
			List<TestCase> locked = new ArrayList<TestCase>();
			
			boolean isLockedAttribute = false;
			
			if("CATEGORY".equals(attributeName)) {
				isLockedAttribute = true;
			} else if(attributeName.startsWith("CustomField-")) {
				Long customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", attributeName));
				CustomField customField = customFieldManager.get(customFieldId);
				// A custom field locks committed test cases unless it is explicitly marked
				// editable for them.
				if(!Boolean.TRUE.equals(customField.getIsEditableForCommitted())) {
					isLockedAttribute = true;
				}
			} else {
				throw new RMsisException(ET.BULK_OPR_ON_THIS_FIELD_NOT_SUPPORTED, FieldName.get(attributeName));
			}
			
			if(isLockedAttribute) {
				for(TestCase testCase : testCases) {
					if(testCase.getIsLocked()) {
						locked.add(testCase);
					}
				}
			}
			
			if(!locked.isEmpty()) {
				throw new RMsisException(ET.OPR_NOT_ALLOWED_FOR_LOCKED_TCS, locked);
			}
		} else {
			throw new RMsisException("You don not have permission to edit test cases", null);
		}
	}
	
	/**
	 * Trims an external id, rejects more than 255 characters, turns blank into null, and rejects a
	 * value held by another project test case. appliedTestCaseId is the test case being edited, so
	 * keeping its own value passes. A null input returns null without checks.
	 */
	private String validateExternalId(Long projectId, String externalId, Long appliedTestCaseId) throws RMsisException {
		if(externalId != null) {
			externalId = externalId.trim();
			if(externalId.length() > 255) {
				Map map = new HashMap();
				map.put("entity", "Test case external-id");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			
			if (!externalId.equals("")) {
				Long testCaseId = getTestCaseIdByExternalId(projectId, externalId);
				if (testCaseId != null) {
					if(appliedTestCaseId == null || !appliedTestCaseId.equals(testCaseId))
						throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, "External Id");
				}
			} else {
				externalId = null;
			}
		}
		
		return externalId;
	}
	
	/**
	 * Works out the sort number for a new or moved test case and makes room in the project's
	 * order. Exactly one of prev and next must be positive, or both must be 0 for the end of the
	 * list. Both null or both positive fails, and a result of 0 fails.
	 */
	private Long getEffectiveSortNumberByCondition(Long projectId, Long movedId, Long movedSortNumber, Long prevId, Long nextId) throws RMsisException {
		if((prevId == null && nextId == null) || (prevId != null && nextId != null && 0 < prevId && 0 < nextId)) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		Long sortNumber = 0L;
		
		// Both 0 means end of list. A new row (movedId 0) gets max + 1, for example 6 when the
		// largest is 5.
		if(prevId != null && nextId != null && 0 == prevId && 0 == nextId) {
			if(0 == movedId) {//new entity
				sortNumber = getMaxSortNumber(projectId);
				
				sortNumber++;
			} else if(0 < movedId && 0 < movedSortNumber) {//existing entity
				// A row moved to the end takes the current max, and rows after its old slot move
				// up by one. For example, moving sort 2 of 1..5 turns 3,4,5 into 2,3,4 and gives
				// the moved row 5.
				sortNumber = getMaxSortNumber(projectId);
				
				updateBeyondSortNumber(projectId, movedSortNumber, -1);
			}
		} else if(prevId != null && 0 < prevId) {
			// After prev: takes prev's number + 1 and pushes every row after prev down by one. For
			// example, prev 3 gives 4, and the old 4 becomes 5.
			Long pSortNumber = getSortNumberById(prevId);
			if(pSortNumber != null) {
				sortNumber = pSortNumber + 1;
				
				//make space using prev entity sort number
				updateBeyondSortNumber(projectId, pSortNumber, 1); //increment by 1
			} else {
				throw new RMsisException(ET.INVALID_ENTITY, "previous test case id");
			}
		} else if(nextId != null && 0 < nextId) {
			// Before next: takes next's number and pushes next and the rows after it down by one.
			// For example, next 3 gives 3, and the old 3 becomes 4.
			Long nSortNumber = getSortNumberById(nextId);
			if(nSortNumber != null) {
				sortNumber = nSortNumber;
				
				//make space using next entity sort number
				Long bSortNumber = nSortNumber-1;
				updateBeyondSortNumber(projectId, bSortNumber, 1);	//increment by 1
			} else {
				throw new RMsisException(ET.INVALID_ENTITY, "next test case id");
			}
		}
		
		if(0 == sortNumber) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		} else {
			return sortNumber;
		}
	}
	
	/**
	 * Largest sortNumber among the project's test cases, or 0 when the project has none.
	 */
	@SuppressWarnings("unchecked")
	private Long getMaxSortNumber(Long projectId) throws RMsisException {
		Long sortNumber = 0L;
		
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, null, true);
		
		ProjectionList projectionList = Projections.projectionList();
		projectionList.add(Projections.max("sortNumber"));
		c.setProjection(projectionList);

		List maxSortNumber = c.list();
		if(maxSortNumber != null && !maxSortNumber.isEmpty()) {
			sortNumber = (Long)maxSortNumber.get(0);
			
			if(sortNumber == null)
				sortNumber = 0L;
		}
		
		return sortNumber;
	}
	
	/**
	 * Adds count, which may be negative, to the sortNumber of every project test case whose
	 * sortNumber is greater than the given one. The ids are found with criteria first, because the
	 * bulk HQL update is limited to those ids.
	 */
	@SuppressWarnings("unchecked")
	private void updateBeyondSortNumber(Long projectId, Long sortNumber, Integer count) throws RMsisException {
		Criteria c = getTestCaseListByProjectIdCriteria(projectId, null, true);
		c.add(Restrictions.gt("sortNumber", sortNumber));
		
		c.setProjection(Projections.property("id"));
		List<Long> list = c.list();
		
		//now update regarding IDs
		if(!list.isEmpty()) {
			String query = "UPDATE TestCase tc SET tc.sortNumber = tc.sortNumber + :delta WHERE "
				+ SQLRestrictions.inQuery("tc.id", list);
			Query q = getSessionFactory().getCurrentSession().createQuery(query).setParameter("delta", Long.valueOf(count));
			
			runUpdateQuery(q, list);
		}
	}
	
	/**
	 * Sort number of a test case, with null read as 0; a missing test case fails through
	 * getTestCaseById.
	 */
	private Long getSortNumberById(Long id) throws RMsisException {
		TestCase tc = getTestCaseById(id);
		Long sortNumber = tc.getSortNumber();
		return (sortNumber != null) ? sortNumber : 0L;
	}
	
	/**
	 * Loads test cases by id, optionally ordered by sortNumber. Null or empty ids return a new
	 * empty list with no query.
	 */
	public List<TestCase> getTestCasesByIds(Collection<Long> ids, Boolean sorted) {
		if(ids != null && !ids.isEmpty()) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class).add(SQLRestrictions.in("id", ids));
			
			if(sorted != null && sorted) {
				c.addOrder(Order.asc("sortNumber"));
			}
			return c.list();
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 * Criteria for test cases linked to a requirement with optional pagination, search and view.
	 * Unlike the project and test-run builders, its search never includes test step text.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getTestCasesByRequirementIdCriteria (Long requirementId, Map filter, Boolean addPaginator)  throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		if(filter != null) {
			if(addPaginator) Util.setPaginatorFilter(c, filter);
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(!search.equals("")) {
					Disjunction searchDisjunction = Restrictions.disjunction();
					searchDisjunction.add(Restrictions.ilike("summary", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("key", search, MatchMode.ANYWHERE));
					
					DetachedCriteria customSearchCriteria = testCaseFieldManager.getEntityIdsBySearch(null, search);
					if(customSearchCriteria != null)
						searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
					
					c.add(searchDisjunction);
				}
			}
			if(filter.get("view") != null) {
				Integer view = Util.getInteger(filter.get("view"));
				if(view != null) {
					if(view == 0) {
						c.add(Restrictions.eq("isLatest", true));
					} else if(view != 1) {
						throw new RMsisException(ET.INVALID_ARGS, null);
					}
				}
			}
		}
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(requirementId, ENTITY_TYPE_REQ, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc));
		
		return c;
	}
	
	/**
	 * Ids of every test case linked to the requirement, without filters or pagination.
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getTestCaseIdsByRequirementId (Long requirementId, Map filter)  throws RMsisException {
		Criteria c = getTestCasesByRequirementIdCriteria(requirementId, filter, false);
		c.setProjection(Projections.property("id"));
		return c.list();
	}
	
	/**
	 * Criteria for the project's test cases minus those linked to the given requirement. The
	 * untracked filter also drops any test case linked to any requirement.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getTestCasesByProjectIdExcludingRequirementIdCriteria(Long projectId, Long requirementId, Map filter, Boolean addPaginator) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		if(filter != null) {
			if(addPaginator) Util.setPaginatorFilter(c, filter);
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(!search.equals("")) {
					Disjunction searchDisjunction = Restrictions.disjunction();
					searchDisjunction.add(Restrictions.ilike("summary", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("key", search, MatchMode.ANYWHERE));
					
					DetachedCriteria customSearchCriteria = testCaseFieldManager.getEntityIdsBySearch(null, search);
					if(customSearchCriteria != null)
						searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
					
					c.add(searchDisjunction);
				}
			}
			if(filter.get("view") != null) {
				Integer view = Util.getInteger(filter.get("view"));
				if(view != null) {
					if(view == 0) {
						c.add(Restrictions.eq("isLatest", true));
					} else if(view != 1) {
						throw new RMsisException(ET.INVALID_ARGS, null);
					}
				}
			}
			if(filter.get("untracked") != null) {
				Boolean untracked = Util.getBoolean(filter.get("untracked"));
				if(untracked) {
					DetachedCriteria d = Util.getLinkedEntityIdCriteria(ENTITY_TYPE_REQ, ENTITY_TYPE_TC);
					c.add(Restrictions.not(Property.forName("id").in(d)));
				}
			}
		}
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		// Narrows the project-link sub-query itself to leave out the requirement's test cases;
		// this step is skipped when the requirement has none.
		List<Long> tcIds = getTestCaseIdsByRequirementId(requirementId, null);
		if(!tcIds.isEmpty()) {
			dc.add(Restrictions.not(SQLRestrictions.in("linkedEntityId", tcIds)));
		}
		c.add(Property.forName("id").in(dc));
		return c;
	}
	
	/**
	 * Criteria for test cases included in a test run, with the same search, view, category and
	 * custom field filters as the project builder. The custom field filter is not limited to a
	 * project here.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getTestCaseListByTestRunIdCriteria(Long testRunId, Map filter, boolean addPaginator) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		if (filter != null) {
			if (addPaginator) Util.setPaginatorFilter(c, filter);
			if (filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if (!search.equals("")) {
					Disjunction searchDisjunction = Restrictions.disjunction();
					searchDisjunction.add(Restrictions.ilike("summary", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE));
					searchDisjunction.add(Restrictions.ilike("key", search, MatchMode.ANYWHERE));
					
					DetachedCriteria customSearchCriteria = testCaseFieldManager.getEntityIdsBySearch(null, search);
					if(customSearchCriteria != null)
						searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
					
					ConfigManager configManager = (ConfigManager)ctx.getBean("configManager");
					if(configManager.isTestCaseSearchTestSteps()) {
						DetachedCriteria testStepSearchCriteria = testCaseTestStepDao.getTestStepSearchCriteria(search);
						searchDisjunction.add(Property.forName("id").in(testStepSearchCriteria));
					}
					
					c.add(searchDisjunction);
				}
			}
			if (filter.get("view") != null) {
				Integer view = Util.getInteger(filter.get("view"));
				if (view != null) {
					if (view == 0) {
						c.add(Restrictions.eq("isLatest", true));
					} else if (view != 1) {
						throw new RMsisException(ET.INVALID_ARGS, null);
					}
				}
			}
		
			if(filter.get("testCaseCategoryIds") != null) {
				List<Long> categoryIds = Util.getListOfLongs(filter.get("testCaseCategoryIds"));
				if(categoryIds != null && !categoryIds.isEmpty()) {
					DetachedCriteria dcc = Util.getEntityIdCriteriaByLinkedEntityIds(categoryIds , ENTITY_TYPE_TC, ENTITY_TYPE_TC_CATEGORY);
					c.add(Property.forName("id").in(dcc));
				}
			}
			
			Map customFieldFilter = (Map)filter.get("customFieldFilter");
			if(customFieldFilter != null && !customFieldFilter.isEmpty()) {
				DetachedCriteria dccf = testCaseFieldManager.getEntityIdsByCustomFieldFilterCriteria(null, customFieldFilter, null);
				if(dccf != null)
					c.add(Property.forName("id").in(dccf));
			}
		}
		
		// The test run's relation sub-query is projected to distinct test case ids, so each test
		// case matches once however often it appears.
		DetachedCriteria dc = testCycleTestCaseManager.getTestCaseDetachedCriteriaByTestRun(testRunId, filter);
		dc.setProjection(Projections.distinct(Projections.property("testCaseId")));
		c.add(Property.forName("id").in(dc));
		
		return c;
	}
	
	/**
	 * Test case ids linked to the requirements, kept only when the test case still loads.
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getTestCasesIdsByRequirementIds(List<Long> requirementIds, boolean sorted) throws RMsisException {
		List<Long> allTestCaseIds = entityLinkManager.getLinkedEntityIdsByEntityIds(ENTITY_TYPE_REQ, ENTITY_TYPE_TC, requirementIds);
		List<TestCase> tcs = getTestCasesByIds(allTestCaseIds, sorted);
		return Util.getDomainIdList(tcs);
	}
	
	/**
	 * Before import, creates the target values that the mapping asks to copy from the source and
	 * that do not exist yet: new categories and custom field options. Their new ids are written
	 * into the importer's target field hash so rows can be resolved. New categories are also
	 * linked to the import project.
	 */
	@SuppressWarnings("unchecked")
	private void updateSourceTargetValueMap(TestCaseImporter importer, Map<String, Long> entityTypeHash) throws RMsisException {
		List<TestCaseCategory> newCats = new ArrayList<TestCaseCategory>();
		
		Map targetFieldHash = importer.getTargetFieldHash();
		Map newTargetFieldHash = new HashMap();
		
		Map sourceTargetValueMap = importer.getSourceTargetValueMap();
		
		//get all the options which are to be created dynamically
		Iterator it = sourceTargetValueMap.entrySet().iterator();
		
		Long projectId = importer.getProjectId(); 
		
		List<EntityLink> els = new ArrayList<EntityLink>();
		
		Long prEntityTypeId = entityTypeHash.get(ENTITY_TYPE_PROJECT);
		
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			
			String tf = (String)pair.getKey();
			
			List<FieldOption> fos = new ArrayList<FieldOption>();
			GenericImporterField gif = importer.getFieldConf(tf);
			
			Map valueMap = (Map)pair.getValue();
			
			if(valueMap != null) {
				for(Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)valueMap.entrySet()) {
					String sfValue = entry.getKey();
					String tfValue = entry.getValue();
					
					// A COPY_SOURCE_VALUE mapping means the source text becomes the target value.
					// Only values missing from the target hash are created, and a field that is
					// neither category nor custom field fails.
					if(tfValue != null && tfValue.equals(ImporterConstants.COPY_SOURCE_VALUE)) {
						Long value = ((Map<String, Long>)targetFieldHash.get(tf)).get(sfValue);
						if(value == null) {
							//value does not exist yet and has to be created
							if(tf.equals("TC_CATEGORY")) {
								newCats.add(EntityFiller.fillTestCaseCategory(null, sfValue));
							} else if (gif != null && gif.getCustomFieldId() != null) {
								if(newTargetFieldHash.get(tf) == null) {
									newTargetFieldHash.put(tf, new HashMap<String, FieldOption>());
								}
								fos.addAll(Util.fillImportedFieldOption(importer, (Map)targetFieldHash.get(tf), gif, sfValue, (Map)newTargetFieldHash.get(tf)));
							} else {
								throw new RMsisException("Field value is not supposed to be created");
							}
						}
					}
				}
			}
			
			// New categories are saved to get ids, then added to the target hash by name and
			// queued for a project link.
			if(tf.equals("TC_CATEGORY") && !newCats.isEmpty()) {
				Long categoryEntityTypeId = entityTypeHash.get(ENTITY_TYPE_TC_CATEGORY);
				
				saveOrUpdateAll(newCats);
				
				for(TestCaseCategory newCat : newCats) {
					((Map)targetFieldHash.get(tf)).put(newCat.getName(), newCat.getId());
					els.add(EntityFiller.fillEntityLink(null, projectId, prEntityTypeId, newCat.getId(), categoryEntityTypeId));
				}
			} else if(!fos.isEmpty()) {
				List<FieldOption> insertable = new ArrayList<FieldOption>();
				// Field options are saved in rounds so parents get ids before their children. For
				// example, with A > B, round one saves A, round two sets B's parent id and saves
				// B, and an empty round three ends the loop.
				while(true) {
					insertable.clear();
					for(FieldOption fo : fos) {
						FieldOption parent = fo.getParentFieldOption();
						
						if(fo.getId() == null) {
							if(parent == null) {
								insertable.add(fo);
							} else if(parent.getId() != null) {
								fo.setParentFieldOptionId(parent.getId());
								insertable.add(fo);
							}
						}
					}
					
					if(!insertable.isEmpty()) {
						saveOrUpdateAll(insertable);
					}
					
					// When a round finds nothing left to save, the new options' ids are copied
					// into the target hash by name before leaving.
					if(insertable.isEmpty()) {
						if(newTargetFieldHash.get(tf) != null) {
							for(Map.Entry<String, FieldOption> entry : (Set<Map.Entry<String, FieldOption>>)((Map)newTargetFieldHash.get(tf)).entrySet()) {
								String optionName = entry.getKey();
								FieldOption fo = entry.getValue();
								((Map)targetFieldHash.get(tf)).put(optionName, fo.getId());
							}
						}
						break;
					}
				}
			}
		}
		
		if(!els.isEmpty()) {
			saveOrUpdateAll(els);
		}
	}
	
	/**
	 * Gathers the rows that belong to the test case of the row at index. It starts with that row
	 * and adds following rows that resolve to the same test case or, when TC_NAME is mapped, that
	 * have a blank name. It stops at the first row of another test case.
	 */
	private List<Map<String, Object>> getTestStepRows(Long tcId, TestCaseImporter importer, Map<String, Object> row, List<Map<String, Object>> rows, int index) {
		index++;
		List<Map<String, Object>> tsRows = new ArrayList<Map<String, Object>>();
		tsRows.add(row);
		
		MultiValueMap reverseFieldMapping = importer.getReverseFieldMapping();
		
		// A row that resolves to another existing test case, or has a non-blank name, starts a new
		// test case and ends the group.
		while(index < rows.size()) {
			Map tsRow = rows.get(index);
			TestCase tc = importer.getTestCase(tsRow);
			
			if(tc != null) {
				if(!tc.getId().equals(tcId)) {
					return tsRows;
				} else {
					tsRows.add(tsRow);
				}
			} else if(reverseFieldMapping.containsKey("TC_NAME")) {
				String name = Util.getTrimmedString(tsRow.get("TC_NAME"));
				if(name == null || name.equals("")) {
					tsRows.add(tsRow);
				} else {
					return tsRows;
				}
			}
			index++;
		}
		
		return tsRows;
	}
	
	/**
	 * Imports transformed rows into the importer's project. Rows update existing test cases or
	 * create new ones, with optional steps, categories and custom fields. New test cases get sort
	 * numbers after the current max and unique ids from the counter, which is stored at the end.
	 * Every imported test case gets an IMPORT history entry.
	 */
	@SuppressWarnings("unchecked")
	public void importMap(TestCaseImporter importer)  throws RMsisException {
		Long projectId = importer.getProjectId();
		Project project = projectManager.get(projectId);
		
		ProjectTestCaseCounter testCaseCounter =  testCaseCounterManager.getByProject(projectId);
		Long lastUniqueId = testCaseCounter.getCount();
		
		List<TestCase> tcs = new ArrayList<TestCase>();
		List<TestCase> newTCs = new ArrayList<TestCase>();
		Map uniqueIdTCMap = new HashMap();
		Map<Long, List<Long>> uniqueIdCategoryIdsMap = new HashMap<Long, List<Long>>();
		Map<Long, List<Long>> tcIdCategoryIdsMap = new HashMap<Long, List<Long>>();
		Long userId = security.getUserId();
		Long sortNumber = getMaxSortNumber(projectId);
		
		Map entityTypeHash = entityTypeManager.getNameIdHash();
		Long tcEntityTypeId = (Long)entityTypeHash.get(ENTITY_TYPE_TC);
		Long prEntityTypeId = (Long)entityTypeHash.get(ENTITY_TYPE_PROJECT);
		List tcIds = new ArrayList(importer.tcIds);
		MultiValueMap reverseFieldMapping = importer.getReverseFieldMapping();
		List<String> fields = new ArrayList<String>(reverseFieldMapping.keySet());
		
		// Missing target values are created first, so row values can be read as ids in the loop
		// below.
		updateSourceTargetValueMap(importer, entityTypeHash);
		
		List<Map<String, Object>> rows = importer.getTransformedRows();
		
		boolean hasTCIdMapped = reverseFieldMapping.containsKey("ID");
		boolean hasCategoryMapped = reverseFieldMapping.containsKey("TC_CATEGORY");
		boolean hasExternalIdMapped = reverseFieldMapping.containsKey("TC_EXTERNAL_ID");
		
		boolean hasTestStepsMapped = importer.hasTestStepsMapped();
		
		List<TestCaseField> tcfs = testCaseFieldManager.getByEntityIds(tcIds);
		MultiKeyMap tcIdFieldIdTCFMap = Util.getEntityIdFieldIdEFMap(tcfs);
		
		MultiValueMap tcTCFMap = new MultiValueMap();
		
		List<TestCaseField> sTCFs = new ArrayList<TestCaseField>();
		List<TestCaseField> dTCFs = new ArrayList<TestCaseField>();
		List<TestCaseField> newTCFs = new ArrayList<TestCaseField>();
		
		List<TestStepField> sTSFs = new ArrayList<TestStepField>();
		List<TestStepField> dTSFs = new ArrayList<TestStepField>();
		List<TestStepField> newTSFs = new ArrayList<TestStepField>();
		
		List testStepIds = new ArrayList();
		List tctsIds = new ArrayList();
		
		List<TestCaseTestStep> updatedTCTSs = new ArrayList<TestCaseTestStep>();
		List<TestStep> updatedTSs = new ArrayList<TestStep>();
		MultiValueMap tcIdTestStepListMap = new MultiValueMap();
		MultiValueMap tcIdTestCaseTestStepListMap = new MultiValueMap();
		MultiValueMap tsTSFMap = new MultiValueMap();
		
		Map<Long, TestCaseTestStep> tctsIdTestCaseTestStepMap = new HashMap<Long, TestCaseTestStep>();
		MultiKeyMap tsIdFieldIdTSFMap = null;
		
		// Existing step links for the importer's known test cases are loaded once and indexed by
		// link id and test case id, so rows can match steps without more queries.
		if(hasTestStepsMapped) {
			Map tcIdTestCaseTestStepsListMap = getTestCaseIdTestCaseTestStepListMapByTestCaseIds(tcIds, testStepIds, tctsIds);
			
			List<TestStepField> tsfs = testStepFieldManager.getByEntityIds(testStepIds);
			tsIdFieldIdTSFMap = Util.getEntityIdFieldIdEFMap(tsfs);
			
			for(Long tcId : (Set<Long>)tcIdTestCaseTestStepsListMap.keySet()) {
				List<TestCaseTestStep> tctss = (List<TestCaseTestStep>)tcIdTestCaseTestStepsListMap.get(tcId);
				
				for(TestCaseTestStep tcts : tctss) {
					tctsIdTestCaseTestStepMap.put(tcts.getId(), tcts);
					tcIdTestStepListMap.put(tcts.getTestCaseId(), tcts.getTestStep());
					tcIdTestCaseTestStepListMap.put(tcts.getTestCaseId(), tcts);
				}
			}
		}
		
		Map<Long, Boolean> isImported = new HashMap<Long, Boolean>();
		int count = rows.size();
		for(int i = 0; i < count; i++) {
			Map<String, Object> row = rows.get(i);
			
			// Gives null for a repeat row of an existing test case when steps are not mapped.
			// Otherwise it gives the new or updated test case.
			TestCase tc = fillImportedMap(project, lastUniqueId, row, importer, fields, isImported, hasTestStepsMapped);
			
			if(tc != null) {
				tcs.add(tc);
				// Only new test cases get a sort number. The counter is read back from the test
				// case because fillImportedMap raised only its own copy.
				if(tc.getId() == null) {
					sortNumber++;
					tc.setSortNumber(sortNumber);
					lastUniqueId = tc.getUniqueId();
					newTCs.add(tc);
				}
				
				uniqueIdTCMap.put(tc.getUniqueId(), tc);	//used to resolve ids of new test cases after they are saved
				
				// A new test case has no id yet, so its categories are kept by uniqueId until
				// saving gives it one; existing ones are kept by id.
				List<Long> categoryIds = Util.getListOfLongs(row.get("TC_CATEGORY"));
				if(categoryIds != null && !categoryIds.isEmpty()) {
					if(tc.getId() == null) {
						uniqueIdCategoryIdsMap.put(tc.getUniqueId(), categoryIds);
					} else {
						tcIdCategoryIdsMap.put(tc.getId(), categoryIds);
					}
				}
				
				Util.importCustomFields(TestCaseField.class, tc, importer.cfs, importer.fieldTypeHash, reverseFieldMapping, row, tcIdFieldIdTCFMap, dTCFs, sTCFs, newTCFs, tcTCFMap, tc.getIsLocked());
				
				if(hasTestStepsMapped) {
					List<Map<String, Object>> tsRows = getTestStepRows(tc.getId(), importer, row, rows, i);
					
					// Skips the step rows just consumed. For example, with i 4 and three rows (4,
					// 5 and 6), i becomes 6 and the loop goes on at 7.
					i = i+tsRows.size()-1;
					
					updatedTSs.addAll(handleTestSteps(importer, tc, tsRows, (List<TestCaseTestStep>)tcIdTestCaseTestStepListMap.get(tc.getId(), true), fields, reverseFieldMapping, tctsIdTestCaseTestStepMap, updatedTCTSs, tsIdFieldIdTSFMap, dTSFs, sTSFs, newTSFs, tsTSFMap, tc.getIsLocked()));
				}
			}
		}
		
		// As in createTestCasesByRequirements, groups are saved first and paired with test cases
		// by index so each item gets its group's id.
		if(!tcs.isEmpty()) {
			saveOrUpdateAll(tcs);
			
			List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
			List cis = new ArrayList();
			for(TestCase tc : tcs) {
				ChangeGroup cg = EntityFiller.fillChangeGroup(userId, projectId, tcEntityTypeId, tc.getId());
				cgs.add(cg);
			}
			saveOrUpdateAll(cgs);
			
			int itemCount = tcs.size();
			for(int i = 0; i < itemCount; i++) {
				TestCase tc = tcs.get(i);
				cis.add(EntityFiller.fillChangeItem(tcEntityTypeId, "TC_NAME", "IMPORT", null, null, null, tc.getSummary(), null, tc.getId(), null, null, cgs.get(i).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		List<EntityLink> els = new ArrayList<EntityLink>();
		List<EntityLink> removeEls = new ArrayList<EntityLink>();
		
		// New test cases are linked to every category in their row. Existing ones are compared
		// when test cases are matched by ID or external id.
		if(hasCategoryMapped) {
			Long categoryEntityTypeId = (Long)entityTypeHash.get(ENTITY_TYPE_TC_CATEGORY);
			
			if(!uniqueIdCategoryIdsMap.isEmpty()) {
				for(Map.Entry<Long, List<Long>> entry : uniqueIdCategoryIdsMap.entrySet()) {
					Long uniqueId = entry.getKey();
					List<Long> categoryIds = entry.getValue();
					
					TestCase tc = (TestCase)uniqueIdTCMap.get(uniqueId);
					
					for(Long categoryId : categoryIds) {
						els.add(EntityFiller.fillEntityLink(null, tc.getId(), tcEntityTypeId, categoryId, categoryEntityTypeId));
					}
				}
			}
			
			if(hasTCIdMapped || hasExternalIdMapped) {
				List<EntityLink> tcEls = entityLinkManager.getByEntityIdsLong(tcIds, tcEntityTypeId, categoryEntityTypeId);
				MultiValueMap eTCIdCategoryIdsMap = new MultiValueMap();
				MultiKeyMap tcIdCatIdElMap = new MultiKeyMap();
				for(EntityLink tcEl : tcEls) {
					eTCIdCategoryIdsMap.put(tcEl.getEntityId(), tcEl.getLinkedEntityId());
					tcIdCatIdElMap.put(tcEl.getEntityId(), tcEl.getLinkedEntityId(), tcEl);
				} 
				
				for(Long tcId : (List<Long>)tcIds) {
					List<Long> nCatIds = tcIdCategoryIdsMap.get(tcId);
					
					List<Long> eCatIds = (List<Long>)eTCIdCategoryIdsMap.get(tcId);
					
					List<Long> newCatIds = new ArrayList<Long>();
					List<Long> removeCatIds = new ArrayList<Long>();
					
					// Adds categories that are new in the row and removes those no longer listed.
					// For example, existing {1,2} and row {2,3} adds 3 and removes 1. An existing
					// test case with no categories in its row loses all of them.
					if(eCatIds == null) {
						if(nCatIds != null) {
							newCatIds.addAll(nCatIds);
						}
					} else if(nCatIds == null)  {
						removeCatIds.addAll(eCatIds);
					} else {
						newCatIds.addAll(nCatIds);
						newCatIds.removeAll(eCatIds);
						
						eCatIds.removeAll(nCatIds);
						removeCatIds.addAll(eCatIds);
					}
					
					for(Long newCatId : newCatIds) {
						els.add(EntityFiller.fillEntityLink(null, tcId, tcEntityTypeId, newCatId, categoryEntityTypeId));
					}
					
					for(Long removeCatId : removeCatIds) {
						removeEls.add((EntityLink)tcIdCatIdElMap.get(tcId, removeCatId));
					}
				}
			}
			
		}
		
		// Steps are saved first so the link rows can take both ids from the saved objects.
		if(!updatedTSs.isEmpty()) {
			saveOrUpdateAll(updatedTSs);
			
			for(TestCaseTestStep tcts : updatedTCTSs) {
				tcts.setTestCaseId(tcts.getTestCase().getId());
				tcts.setTestStepId(tcts.getTestStep().getId());
			}
			saveOrUpdateAll(updatedTCTSs);
			
			Util.postImportCustomFields(newTSFs, sTSFs, dTSFs, tsTSFMap, getHibernateTemplate());
		}
		
		Util.postImportCustomFields(newTCFs, sTCFs, dTCFs, tcTCFMap, getHibernateTemplate());
		
		// Project links for new test cases are built only after saving, when their ids exist.
		if(!newTCs.isEmpty()) {
			for(TestCase newTC : newTCs) {
				els.add(EntityFiller.fillEntityLink(null, projectId, prEntityTypeId, newTC.getId(), tcEntityTypeId));
			}
		}
		
		if(!els.isEmpty()) {
			saveOrUpdateAll(els);
		}
		
		if(!removeEls.isEmpty()) {
			getHibernateTemplate().deleteAll(removeEls);
		}
		
		// Stores the last unique id handed out, which stays at the old count when nothing new was
		// created.
		testCaseCounterManager.update(testCaseCounter, lastUniqueId);
	}
	
	/**
	 * Gives the test case for one import row: the one the importer matches, or a new one with the
	 * current user as creator. New test cases get the next unique id and key. Name and description
	 * are set unless the test case is locked, external id always, and key alias only on new ones.
	 * A blank name fails.
	 */
	private TestCase fillImportedMap(Project project, Long lastUniqueId, Map<String, Object> row, TestCaseImporter importer, List<String> fields, Map<Long, Boolean> isImported, boolean hasTestStepsMapped) throws RMsisException {
		TestCase tc = importer.getTestCase(row);
		if(tc == null) {
			tc = new TestCase();
			tc.setCreatorId(security.getUserId());
		} else {
			// The first row of an existing test case marks it imported. Later rows for it are
			// skipped unless steps are mapped, since step rows repeat the test case.
			if(isImported.get(tc.getId()) == null) {
				isImported.put(tc.getId(), true);
			} else if(!hasTestStepsMapped) {
				return null;
			}
		}
		
		// lastUniqueId is this method's own copy, so the caller must read the new value back from
		// the test case.
		if(tc.getId() == null) {
			lastUniqueId++;
			tc.setUniqueId(lastUniqueId);
			tc.setKey(Util.getTestCaseKey(project.getProjectKey(), lastUniqueId));
		}
		
		for(String field : fields) {
			Object value = row.get(field);
			
			if(field.equals("TC_NAME")) {
				if(tc.getId() == null || !tc.getIsLocked()) {
					String summary = Util.getString(value);
					
					if(summary != null && !summary.trim().equals(""))
						tc.setSummary(summary);
					else
						throw new RMsisException("TestCase name is a required field.");
				}
			} else if(field.equals("TC_DESCRIPTION")) {
				if(tc.getId() == null || !tc.getIsLocked()) {
					String description = Util.getString(value);
					tc.setDescription(description);
				}
			} else if(field.equals("TC_EXTERNAL_ID")) {
				// External id is set even on locked test cases, with no uniqueness check here.
				tc.setExternalId(Util.getString(value));
			} else if(field.equals("KEY_ALIAS") && tc.getId() == null) {
				tc.setKeyAlias(Util.getString(value));
			}
		}
		
		return tc;
	}
	
	/**
	 * Builds or updates the test steps for one test case from its group of rows. Steps the rows no
	 * longer mention are marked removed, and the changed steps are returned. New and changed step
	 * links are appended to the caller's tctss list. For a locked test case no step is created,
	 * reordered or removed.
	 */
	public List<TestStep> handleTestSteps(TestCaseImporter importer, TestCase tc, List<Map<String, Object>> rows, List<TestCaseTestStep> eTcTss, List<String> fields, MultiValueMap<String, String> reverseFieldMapping, Map<Long, TestCaseTestStep> tctsIdTestCaseTestStepMap, List<TestCaseTestStep> tctss, MultiKeyMap tsIdFieldIdTSFMap, List<TestStepField> dTSFs, List<TestStepField> sTSFs, List<TestStepField> newTSFs, MultiValueMap<TestStep, TestStepField> tsTSFMap, Boolean isTcLocked) throws RMsisException {
		List<TestStep> updatedTSs = new ArrayList<TestStep>();
		List<TestCaseTestStep> updatedTCTSs = new ArrayList<TestCaseTestStep>();
		
		for(Map<String, Object> row : rows) {
			// Blank step rows are skipped, so a test case row without step data adds no step.
			if(importer.isBlankTestStepRow(row)) {
				continue;
			}
			
			TestStep ts = null;
			TestCaseTestStep tcts = null;
			
			// A TS_ID value must name an existing step link of the loaded test cases; an unknown
			// id fails the import.
			if(reverseFieldMapping.containsKey("TS_ID")) {
				Object obj = row.get("TS_ID");
				if(Util.isNotNullOrBlank(obj)) {
					Long tctsId = Util.getLong(obj);
					if(tctsId != null) {
						tcts = tctsIdTestCaseTestStepMap.get(tctsId);
						if(tcts != null) {
							ts = tcts.getTestStep();
						} else {
							throw new RMsisException("Test Step not found.");
						}
					}
				}
			}
			
			// Only an unlocked test case gets new steps, and there an empty action fails.
			if(!isTcLocked) {
				if(ts == null) {
					ts = new TestStep();
					tcts = new TestCaseTestStep();
					tcts.setTestCase(tc);
					tcts.setTestStep(ts);
				}
				
				for(String field : fields) {
					Object value = row.get(field);
					
					if(field.equals("TS_ACTION")) {
						String action = Util.getTrimmedString(value);
						
						if(action != null && !action.equals(""))
							ts.setAction(action);
						else
							throw new RMsisException("Test Step action cannot be left blank.");
					} else if(field.equals("TS_EXPECTED_RESULTS")) {
						String expectedResults = Util.getString(value);
						ts.setExpectedResults(expectedResults);
					}
				}
			}
				
			// Matched steps of a locked test case still reach the custom field import, with the
			// locked flag passed on.
			if(ts != null) {
				updatedTSs.add(ts);
				updatedTCTSs.add(tcts);
				Util.importCustomFields(TestStepField.class, ts, importer.tsCFs, importer.fieldTypeHash, reverseFieldMapping, row, tsIdFieldIdTSFMap, dTSFs, sTSFs, newTSFs, tsTSFMap, isTcLocked);
				
				if(tcts.getId() != null) {
					eTcTss.remove(tcts);	//tc step is updated, its not deleted
				}
			}
		}
			
		if(!isTcLocked) {
			// Steps are numbered from 1 in row order, so the file's order becomes the step order.
			int sortNumber = 1;
			for(TestCaseTestStep updatedTCTS : updatedTCTSs) {
				updatedTCTS.setSortNumber(sortNumber++);
			}
			
			// Existing links that no row matched are left in eTcTss. They are flagged removed
			// rather than deleted and saved with the rest.
			for(TestCaseTestStep eTcTs : eTcTss) {
				eTcTs.setRemove(true);	//make those unused test-step, removed from test-case
			}
			
			tctss.addAll(updatedTCTSs);
			tctss.addAll(eTcTss);
			return updatedTSs;
		}
		
		return updatedTSs;
	}
	
	/**
	 * Returns the project's test cases whose unique id is in the collection, using only project
	 * links not flagged removed. Null or empty input returns an empty list with no query.
	 */
	public List<TestCase> getByUniqueIds(Long projectId, Collection<Long> uniqueIds) {
		if(uniqueIds != null && !uniqueIds.isEmpty()) {
			return getSessionFactory().getCurrentSession().createQuery("from TestCase tc where tc.id in (select el.linkedEntityId from EntityLink el where el.entityId=:projectId and el.entityType.name=:entityTypeName and el.linkedEntityType.name=:linkedEntityTypeName and el.remove=:remove) and " + SQLRestrictions.inQuery("tc.uniqueId", uniqueIds))
				.setParameter("projectId", projectId)
				.setParameter("entityTypeName", ENTITY_TYPE_PROJECT)
				.setParameter("linkedEntityTypeName", ENTITY_TYPE_TC)
				.setParameter("remove", false).list();
		} else {
			return new ArrayList<TestCase>();
		}
	}
	
	/**
	 * Same project-scoped lookup as getByUniqueIds, but matching external ids.
	 */
	public List<TestCase> getByExternalIds(Long projectId, Collection<String> externalIds) {
		if(externalIds != null && !externalIds.isEmpty()) {
			return getSessionFactory().getCurrentSession().createQuery("from TestCase tc where tc.id in (select el.linkedEntityId from EntityLink el where el.entityId=:projectId and el.entityType.name=:entityTypeName and el.linkedEntityType.name=:linkedEntityTypeName and el.remove=:remove) and " + SQLRestrictions.inQuery("tc.externalId", externalIds))
			.setParameter("projectId", projectId)
			.setParameter("entityTypeName", ENTITY_TYPE_PROJECT)
			.setParameter("linkedEntityTypeName", ENTITY_TYPE_TC)
			.setParameter("remove", false).list();
		} else {
			return new ArrayList<TestCase>();
		}
	}
	
	/**
	 * Lists the test case's test-run results, newest update first. Each entry is a map of run
	 * name, releaseId and testCaseStatusId.
	 */
	@SuppressWarnings("unchecked")
	public List<Map> getTestRunStatusMapByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		Criteria c = getTestRunStatusMapByTestCaseIdCriteria(testCaseId, filter, true).addOrder(Order.desc("updatedAt"));
		List<TestCycleTestCase> tctcs = c.list();
		List list = new ArrayList();
		
		for(TestCycleTestCase tctc : tctcs) {
			HashMap map = new HashMap();
			
			TestCycle cycle = tctc.getTestCycle();
			map.put("testRun", cycle.getName());
			
			map.put("releaseId", cycle.getProjectReleaseId());
			map.put("testCaseStatusId", tctc.getTestCaseStatusId());
			
			list.add(map);
		}
		
		return list;
	}
	
	public Integer getTestRunStatusMapCountByTestCaseId(Long testCaseId, Map filter) throws RMsisException {
		Criteria c = getTestRunStatusMapByTestCaseIdCriteria(testCaseId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Criteria over test-run relations for one test case, optionally narrowed by status ids and by
	 * release ids of the run.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getTestRunStatusMapByTestCaseIdCriteria(Long testCaseId, Map filter, boolean addPaginator) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCycleTestCase.class);
		c.add(Restrictions.eq("testCaseId", testCaseId));
		
		if(filter != null) {
			if(addPaginator) Util.setPaginatorFilter(c, filter);
			
			if(filter.get("testCaseStatusIds") != null) {
				List<Long> statusIds = Util.getListOfLongs(filter.get("testCaseStatusIds"));
				if(statusIds != null && !statusIds.isEmpty()) {
					c.add(Restrictions.in("testCaseStatusId", statusIds));
				}
			}
			
			if(filter.get("releaseIds") != null) {
				List<Long> releaseIds = Util.getListOfLongs(filter.get("releaseIds"));
				if(releaseIds != null && !releaseIds.isEmpty()) {
					// The alias joins the relation to its test run so the run's projectReleaseId
					// can be filtered.
					c.createAlias("testCycle", "cycle");
					c.add(Restrictions.in("cycle.projectReleaseId", releaseIds));
				}
			}
		}
		
		return c;
	}

	/**
	 * Allows attaching only with EDIT_TEST_CASE permission, when the test case belongs to the
	 * project and is not locked. A missing id or a test case outside the project fails with the id
	 * error.
	 */
	public void hasAttachPermission(Long projectId, Long entityId, String entityType, Long userId, String operationType) throws RMsisException {
		if(!security.hasPermission(projectId, "EDIT_TEST_CASE")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this test case");
		}
		
		TestCase tc = null;
		if(entityId != null && projectId != null) {
			// Looking the id up inside the project criteria keeps a test case of another project
			// from passing.
			Criteria c = getTestCaseListByProjectIdCriteria(projectId, null, false);
			c.add(Restrictions.eq("id", entityId));
			tc = (TestCase) c.uniqueResult();
		}
		if(tc == null) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test case");
		}
		
		if(tc.getIsLocked()) {
			throw new RMsisException(ET.TC_COMMITTED_NOT_MODIFIED, null);
		}
	}

	public void postDocumentAttach(Long projectId, Long entityId, String entityType, Long userId, String operationType, Map result) throws RMsisException {
		
	}

	/**
	 * Counts active (not removed) steps per test case in one grouped query. Test cases without
	 * steps do not appear in the map, and an empty id list returns an empty map without a query.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, Long> getTestCaseIdTestStepCountMapByTestCaseIds(List<Long> testCaseIds) {
		Map<Long, Long> map = new HashMap<Long, Long>();
		
		if(!testCaseIds.isEmpty()) {
			List<Object[]> list = getSessionFactory().getCurrentSession().createQuery("select tcts.testCaseId, count(tcts.testStepId) from TestCaseTestStep tcts where tcts.remove=false and " + SQLRestrictions.inQuery("tcts.testCaseId", testCaseIds) + " group by tcts.testCaseId").list();
			for(Object[] values : list) {
				map.put(Util.getLong(values[0]), Util.getLong(values[1]));
			}
			return map;
		}
		
		return map;
	}

	/**
	 * Counts a test case's active steps and returns 0 if the query gives no row; a null id fails.
	 */
	@SuppressWarnings("unchecked")
	public Long getTestStepsCount(Long testCaseId) throws RMsisException {
		if(testCaseId != null) {
			List count = getSessionFactory().getCurrentSession().createQuery("select count(tcts.testStepId) from TestCaseTestStep tcts where tcts.testCaseId = :testCaseId and tcts.remove=false")
				.setParameter("testCaseId", testCaseId)
				.list();
			if(count != null && !count.isEmpty()) {
				return (Long)count.get(0);
			} else {
				return 0L;
			}
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}

	/**
	 * Maps each test case id to its linked requirements, each shaped by
	 * Util.getRequirementLinkHashMap. Every requested id gets a list.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<Map>> getTestCaseIdRequirementMapByTestCaseIds(List<Long> tIds) throws RMsisException {
		Map TRMap = new HashMap();
		
		if(tIds == null || tIds.isEmpty()) {
			return TRMap;
		}

		Set allRIds = new HashSet();
		Map map = entityLinkManager.getEntityIdsMapByLinkedEntityIds(ENTITY_TYPE_REQ, ENTITY_TYPE_TC, tIds, allRIds);
		
		// requirementDao is fetched from the context at call time, not injected like the managers.
		RequirementDao requirementDao = (RequirementDao)ctx.getBean("requirementDao");
		List<Requirement> rs = requirementDao.get(allRIds);
		Map rMap = new HashMap();
		for(Requirement r : rs) {
			rMap.put(r.getId(), Util.getRequirementLinkHashMap(r));
		}
		
		for(Long tId : tIds) {
			List<Long> rIds = (List<Long>)map.get(tId);
			List<Map> maplist = new ArrayList<Map>();
			
			if(rIds != null) {
				for(Long rId : rIds) {
					maplist.add((Map)rMap.get(rId));
				}
			}
			
			TRMap.put(tId, maplist);
		}
		
		return TRMap;
	}

	/**
	 * Active step links of the given test cases with their steps loaded in the same query, in step
	 * order.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCaseTestStep> getTestCaseTestStepList(Collection<Long> testCaseIds) throws RMsisException {
		return getSessionFactory().getCurrentSession().createQuery("select tcts from TestCaseTestStep tcts inner join fetch tcts.testStep ts where tcts.remove=false and " + SQLRestrictions.inQuery("tcts.testCaseId", testCaseIds) + " order by tcts.sortNumber asc").list();
	}
	
	/**
	 * Groups the active step links by test case id. When the lists are given, it also collects
	 * every step id and link id in the same pass. An empty id collection returns an empty map
	 * without a query.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, List<TestCaseTestStep>> getTestCaseIdTestCaseTestStepListMapByTestCaseIds(Collection<Long> testCaseIds, List<Long> testStepIds, List<Long> tctsIds) throws RMsisException {
		MultiValueMap map = new MultiValueMap();
		
		if(!testCaseIds.isEmpty()) {
			List<TestCaseTestStep> tctss = getTestCaseTestStepList(testCaseIds);
			for(TestCaseTestStep tcts : tctss) {
				map.put(tcts.getTestCaseId(), tcts);
				if(testStepIds != null) {
					testStepIds.add(tcts.getTestStepId());
				}
				
				if(tctsIds != null) {
					tctsIds.add(tcts.getId());
				}
			}
		}
		
		return map.getMap();
	}
	
	/**
	 * First test case with this key and version in any project, or null.
	 */
	public TestCase getByKeyAndVersion(String key, Integer version) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		criteria.add(Restrictions.eq("key", key));
		criteria.add(Restrictions.eq("version", version));
		List list = criteria.list();
		if(!list.isEmpty())
			return (TestCase)list.get(0);
		return null;
	}
	
	/**
	 * First project test case with this key alias, or null.
	 */
	@SuppressWarnings("unchecked")
	public TestCase getByKeyAlias(Long projectId, String keyAlias) {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc));
		c.add(Restrictions.eq("keyAlias", keyAlias));
		
		List list = c.list();
		if(!list.isEmpty())
			return (TestCase)list.get(0);
		return null;
	}
	
	/**
	 * Project test cases whose key alias is in the collection.
	 */
	@SuppressWarnings("unchecked")
	public List<TestCase> getByKeyAliases(Long projectId, Collection<String> keyAliases) {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, ENTITY_TYPE_PROJECT, ENTITY_TYPE_TC);
		c.add(Property.forName("id").in(dc));
		c.add(Restrictions.in("keyAlias", keyAliases));
		
		return c.list();
	}
	
	/**
	 * Reverses commitTestCases: unlocks the test cases, logs UNLOCK_TESTCASE for each, and
	 * uncommits their steps before saving.
	 */
	@SuppressWarnings("unchecked")
	public void uncommitTestCases(Long projectId, List<Long> tcIds) throws RMsisException {
		List<TestCase> tcs = getTestCasesByIds(tcIds, false);
		for(TestCase tc : tcs) {
			tc.setIsLocked(false);
			changeGroupManager.create(security.getUserId(), projectId, ENTITY_TYPE_TC, tc.getId(), ENTITY_TYPE_TC, null, "UNLOCK_TESTCASE", null, null, null, null, null, null, null, null, null);
		}
		testCaseTestStepDao.uncommitTestStepsByTestCaseIds(tcIds);
		saveOrUpdateAll(tcs);
	}
	
	/**
	 * Requirements linked to the test case id, or null (not an empty list) when the id is null or
	 * has no links.
	 */
	@SuppressWarnings("unchecked")
	public List<Requirement> getRequirementsById(Long id) throws RMsisException {
		if(id != null) {
			List ids = new ArrayList();
			ids.add(id);
			
			List requirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(ids, ENTITY_TYPE_REQ, ENTITY_TYPE_TC);
			if(requirementIds != null && !requirementIds.isEmpty()) {
				RequirementDao requirementDao = (RequirementDao)ctx.getBean("requirementDao");
				return requirementDao.get(requirementIds);
			}
		}
		
		return null;
	}
	
	/**
	 * Keys beginning with the given text, at most maxResult of them when set, in unique id order.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getKeysLike(String query, Integer maxResult) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(TestCase.class);
		criteria.add(Restrictions.like("key", query+"%"));
		// The distinct (key, uniqueId) pairs mean versions sharing both values give one key,
		// though only the key is returned.
		criteria.setProjection(Projections.distinct(Projections.projectionList().add(Projections.property("key")).add(Projections.property("uniqueId"))));
		criteria.addOrder(Order.asc("uniqueId"));
		if(maxResult != null)
			criteria.setMaxResults(maxResult);
		List<String> keys = new ArrayList<String>();
		for(Object[] row : (List<Object[]>) criteria.list()) keys.add((String) row[0]);
		return keys;
	}

}
