/*
 * Supplies the test-step side of the generic entity-field DAO: the TESTSTEP type name, criteria
 * that select test step ids by custom field filters or by text search, an edit permission check,
 * and a refresh of the parent TestStep's update time. The TestStepDao is fetched from the
 * ApplicationContext stored by setApplicationContext, so that setter must run before
 * updateTimestampOnEntity.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TestStepDao;
import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.model.TestStepField;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("testStepFieldDao")
public class TestStepFieldDaoHibernate extends EntityFieldDaoHibernate<TestStepField, Long> implements TestStepFieldDao, ApplicationContextAware {
	@Autowired SecurityHelper security;

	private ApplicationContext ctx;

	public TestStepFieldDaoHibernate() {
		super(TestStepField.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public String getEntityTypeName() {
		return "TESTSTEP";
	}

	/**
	 * Gives testStepId one IN subquery per filter entry, so entries combine with AND and the
	 * values within one entry combine with OR. For example, {5: [a, b], 7: [x]} keeps steps whose
	 * field 5 value is a or b and whose field 7 value is x. A null or empty filter returns null.
	 */
	@Override
	public DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> customFieldFilter, List<Long> entityIds) throws RMsisException {
		DetachedCriteria dc = null;

		if(customFieldFilter != null && !customFieldFilter.isEmpty()){
			Iterator<Map.Entry<Long, List<String>>> itr = customFieldFilter.entrySet().iterator();
			dc = DetachedCriteria.forClass(TestStepField.class);

			while(itr.hasNext()) {
				Map.Entry<Long, List<String>> pairs = itr.next();
				DetachedCriteria subDc = DetachedCriteria.forClass(TestStepField.class)
						.add(Restrictions.eq("fieldId", pairs.getKey()))
						.add(Restrictions.in("value", pairs.getValue()))
						.setProjection(Projections.distinct(Projections.property("testStepId")));
				dc.add(Property.forName("testStepId").in(subDc));
			}
		}

		// Projects distinct testStepId values so that the result can itself act as an IN subquery.
		return dc == null ? null : dc.setProjection(Projections.distinct(Projections.property("testStepId")));
	}

	@Override
	public DetachedCriteria getEntityIdsBySearch(Long projectId, String search) {
		DetachedCriteria detachedCriteria = null;
		// A null or empty search returns null; a search of only spaces passes this check and trims
		// to an empty string, which the ANYWHERE matches below accept for any non-null value.
		if(search != null && !search.isEmpty()) {
			String value = search.trim();
			// Text fields match their value case-insensitively anywhere, rich text fields match
			// plainTextValue the same way, and fields of type SimpleConstants.JIRA_SPECIAL_FIELD
			// need an exact like match; each branch is limited to TESTSTEP fields.
			detachedCriteria = DetachedCriteria.forClass(TestStepField.class)
					.createAlias("field", "f")
					.createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					.add(Restrictions.disjunction()
						.add(Restrictions.conjunction().add(Restrictions.ilike("value", value, MatchMode.ANYWHERE)).add(Restrictions.eq("et.name", "TESTSTEP")).add(Restrictions.eq("ft.name", SimpleConstants.TEXT_FIELD)))
						.add(Restrictions.conjunction().add(Restrictions.ilike("plainTextValue", value, MatchMode.ANYWHERE)).add(Restrictions.eq("et.name", "TESTSTEP")).add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)))
						.add(Restrictions.conjunction().add(Restrictions.like("value", value, MatchMode.EXACT)).add(Restrictions.eq("et.name", "TESTSTEP")).add(Restrictions.eq("ft.name", SimpleConstants.JIRA_SPECIAL_FIELD)))
					)
					.setProjection(Projections.distinct(Projections.property("testStepId")));
		}
		return detachedCriteria;
	}

	@Override
	public boolean checkEditPermissionOnEntity(Long projectId, Long entityId, CustomField cf) throws RMsisException {
		return security.hasPermission(projectId, "EDIT_TEST_CASE");
	}

	@Override
	public void updateTimestampOnEntity(Long entityId) {
		// The bean is looked up from ctx on each call; if setApplicationContext has not run, ctx
		// is null and this line throws NullPointerException.
		TestStepDao testStepDao = (TestStepDao)ctx.getBean("testStepDao");

		TestStep ts = testStepDao.get(entityId);
		ts.setUpdatedAt(new Date());
		testStepDao.save(ts);
	}

	@Override
	public void removeFieldValuesForDeletedEntities(List<Long> fieldIds) {
	}

	@Override
	public boolean isFieldsAssociatedWithEntities(List<Long> fieldIds) throws RMsisException {
		// setMaxResults(1) stops at the first field value that uses any of the given field ids,
		// which is enough to tell whether one exists.
		return !getSessionFactory().getCurrentSession()
				.createQuery("select tsf.id from TestStepField tsf where tsf.fieldId in (:fieldIds)")
				.setParameterList("fieldIds", fieldIds).setMaxResults(1).list().isEmpty();
	}
}
