/*
 * Test case variant of EntityFieldDaoHibernate: it names the entity type "TESTCASE", builds
 * DetachedCriteria subqueries projecting distinct test case ids for custom field filters and
 * free-text search, checks edit permission, updates a test case's timestamp, and reports whether
 * fields hold values on test cases in live projects. TestCaseDao is fetched from the
 * ApplicationContext by bean name at call time rather than injected. Spring must therefore have
 * called setApplicationContext before any method that uses it.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.TestCaseDao;
import com.bravevex.dao.TestCaseFieldDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseField;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("testCaseFieldDao")
public class TestCaseFieldDaoHibernate extends EntityFieldDaoHibernate<TestCaseField, Long> implements TestCaseFieldDao, ApplicationContextAware{
	@Autowired EntityLinkDao entityLinkDao;
	@Autowired TestCaseTestStepDao testCaseTestStepDao;
	@Autowired SecurityHelper security;

	/**
	 * Set once by Spring through ApplicationContextAware and read by the methods that look up the
	 * "testCaseDao" bean.
	 */
	private ApplicationContext ctx;

	public TestCaseFieldDaoHibernate() {
		super(TestCaseField.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

    public String getEntityTypeName() {
    	return "TESTCASE";
    }

    /**
     * Each map entry adds an IN subquery on testCaseId, so a test case must match every listed
     * field while matching any one value per field. For example, {4:["a","b"], 9:["x"]} needs
     * field 4 to be a or b and field 9 to be x. A null or empty filter returns null, not a
     * criteria.
     */
    public DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> customFieldFilter, List<Long> entityIds) throws RMsisException {
    	DetachedCriteria dc = null;

		if(customFieldFilter != null && !customFieldFilter.isEmpty()){
			Iterator<Map.Entry<Long, List<String>>> itr= customFieldFilter.entrySet().iterator();
			dc = DetachedCriteria.forClass(TestCaseField.class);

			while(itr.hasNext()) {
				DetachedCriteria subDc = DetachedCriteria.forClass(TestCaseField.class);
				Map.Entry<Long, List<String>> pairs = itr.next();
				Long fieldId = pairs.getKey();
				List<String> values = pairs.getValue();
				subDc.add(Restrictions.eq("fieldId", fieldId));
				subDc.add(Restrictions.in("value", values));
				subDc.setProjection(Projections.distinct(Projections.property("testCaseId")));
				dc.add(Property.forName("testCaseId").in(subDc));
			}
		}

    	return dc == null ? null : dc.setProjection(Projections.distinct(Projections.property("testCaseId")));
    }

	@Override
	public DetachedCriteria getEntityIdsBySearch(Long projectId, String search) {
		DetachedCriteria detachedCriteria = null;
		if(search != null && !search.isEmpty()) {
			String value = search.trim();
			detachedCriteria = DetachedCriteria.forClass(TestCaseField.class)
					.createAlias("field", "f")
					.createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					
					.add(
						Restrictions.disjunction()
						.add(Restrictions.conjunction()
								.add(Restrictions.ilike("value", value, MatchMode.ANYWHERE))
								.add(Restrictions.eq("et.name", "TESTCASE"))
								.add(Restrictions.eq("ft.name", SimpleConstants.TEXT_FIELD))
						)
						.add(Restrictions.conjunction()
								.add(Restrictions.ilike("plainTextValue", value, MatchMode.ANYWHERE))
								.add(Restrictions.eq("et.name", "TESTCASE"))
								.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD))
						)
						.add(Restrictions.conjunction()
								.add(Restrictions.like("value", value, MatchMode.EXACT))
								.add(Restrictions.eq("et.name", "TESTCASE"))
								.add(Restrictions.eq("ft.name", SimpleConstants.JIRA_SPECIAL_FIELD))
						)
					)
					.setProjection(Projections.distinct(Projections.property("testCaseId")));
		}
		return detachedCriteria;
	}

	/**
	 * The answer rests only on the project-level EDIT_TEST_CASE permission; neither the test case
	 * nor cf changes it.
	 */
	public boolean checkEditPermissionOnEntity(Long projectId, Long entityId, CustomField cf) throws RMsisException {
		TestCaseDao testCaseDao = (TestCaseDao)ctx.getBean("testCaseDao");

		TestCase tc = testCaseDao.get(entityId);
		return security.hasPermission(projectId, "EDIT_TEST_CASE");
	}

	/**
	 * Stamps the owning test case with the current time and saves it through TestCaseDao.
	 */
	public void updateTimestampOnEntity(Long entityId) {
		TestCaseDao testCaseDao = (TestCaseDao)ctx.getBean("testCaseDao");

		TestCase tc = testCaseDao.get(entityId);
		tc.setUpdatedAt(new Date());
		testCaseDao.save(tc);
	}

	public void removeFieldValuesForDeletedEntities(List<Long> fieldIds) {
	}

	@Override
	public boolean isFieldsAssociatedWithEntities(List<Long> fieldIds)	throws RMsisException {
 	   Session session = getSessionFactory().getCurrentSession();
 	   List<Long> testCaseIds = (List<Long>)session.createQuery("select distinct tcf.testCaseId from TestCaseField tcf " +
				"where tcf.fieldId in (:fieldIds)").setParameterList("fieldIds", fieldIds).list();
		if(!testCaseIds.isEmpty()){
			List<Long> projectIds =  entityLinkDao.getEntityIdsByLinkedEntityIds(testCaseIds, "PROJECT", "TESTCASE");
			if(!projectIds.isEmpty()){
				List<Long> ids = (List<Long>)session.createQuery("select p.id from Project p " +
						"where p.id in (:projectIds) and p.remove=false").setParameterList("projectIds", projectIds).list();
				if(!ids.isEmpty()){
					return true;
				}
			}
		}
		return false;
	}
}
