/*
 * Manages test case custom fields per organization, combining DAO validation and disabling with
 * Hibernate Criteria and HQL on the current session. Listing and counting share one criteria
 * builder, so a page and its total agree on organization and search. Saving creates a disabled
 * field or updates one in place; enabling checks type and options; deleting removes dependent
 * values and options before the fields.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseCustomFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCustomField;
import com.bravevex.service.TestCaseCustomFieldManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseCustomFieldManagerImpl extends GenericManagerImpl<TestCaseCustomField, Long> implements TestCaseCustomFieldManager {

	private final TestCaseCustomFieldDao testCaseCustomFieldDao;

	@Autowired
	private SessionFactory sessionFactory;

	public TestCaseCustomFieldManagerImpl(TestCaseCustomFieldDao testCaseCustomFieldDao) {
		super(testCaseCustomFieldDao);
		this.testCaseCustomFieldDao = testCaseCustomFieldDao;
	}

	public void disableCustomField(Long customFieldId) throws RMsisException {
		testCaseCustomFieldDao.disableCustomField(customFieldId);
	}

	/**
	 * Matches the organization and, when filter has a non-empty "search" value, a case-insensitive
	 * substring of name. Ordering and paging are left to callers so the count stays unordered and
	 * unpaged.
	 */
	private Criteria getCustomFieldsCriteria(Long orgId, Map filter) {
		Criteria c = sessionFactory.getCurrentSession().createCriteria(TestCaseCustomField.class).add(Restrictions.eq("organizationId", orgId));
		String search = filter != null ? Util.getString(filter.get("search")) : null;
		if (search != null && !search.isEmpty()) {
			c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
		}
		return c;
	}

	public List<TestCaseCustomField> getCustomFieldsByOrganizationId(Long orgId, Map filter) throws RMsisException {
		Criteria c = getCustomFieldsCriteria(orgId, filter).addOrder(Order.asc("id"));
		if (filter != null) {
			Util.setPaginatorFilter(c, filter);
		}
		return c.list();
	}

	public Integer getCustomFieldsCountByOrganizationId(Long orgId, Map filter) throws RMsisException {
		return Util.getCriteriaCount(getCustomFieldsCriteria(orgId, filter));
	}

	/**
	 * The DAO validates before anything loads. A positive customFieldId loads that field; null,
	 * zero or negative makes a new disabled field in orgId whose fieldName is the current time in
	 * milliseconds as a decimal string. Null name, type or unit leaves the stored value unchanged,
	 * so updates can be partial; a given name is trimmed.
	 */
	public TestCaseCustomField saveOrUpdateCustomField(Long orgId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit) throws RMsisException {
		testCaseCustomFieldDao.validateSaveOrUpdateCustomField(orgId, customFieldId, name, fieldTypeId, fieldUnit);
		TestCaseCustomField customField;
		if (customFieldId != null && customFieldId > 0) {
			customField = get(customFieldId);
		} else {
			customField = new TestCaseCustomField();
			customField.setOrganizationId(orgId);
			customField.setFieldName(String.valueOf(new Date().getTime()));
			customField.setIsEnabled(false);
		}
		if (name != null) {
			customField.setName(name.trim());
		}
		if (fieldTypeId != null) {
			customField.setFieldTypeId(fieldTypeId);
		}
		if (fieldUnit != null) {
			customField.setFieldUnit(fieldUnit);
		}
		return save(customField);
	}

	/**
	 * Returns at once on a null or empty list. After DAO validation, TestCaseField values and
	 * TestCaseFieldOption rows for the ids are bulk-deleted before each field is removed, so no
	 * such row still names a removed field.
	 */
	public void deleteCustomFields(List<Long> customFieldIds) throws RMsisException {
		if (customFieldIds == null || customFieldIds.isEmpty()) {
			return;
		}
		testCaseCustomFieldDao.validateDeleteCustomFields(customFieldIds);
		Session session = sessionFactory.getCurrentSession();
		session.createQuery("delete from TestCaseField tcf where tcf.fieldId in (:ids)").setParameterList("ids", customFieldIds).executeUpdate();
		session.createQuery("delete from TestCaseFieldOption fo where fo.fieldId in (:ids)").setParameterList("ids", customFieldIds).executeUpdate();
		for (Long id : customFieldIds) {
			remove(id);
		}
	}

	/**
	 * Requires a field type, and for type names listed by Util.getListTypeFields at least one
	 * option; otherwise ENTITY_REQUIRED names what is missing.
	 */
	public void enableCustomField(Long customFieldId) throws RMsisException {
		TestCaseCustomField customField = get(customFieldId);
		if (customField.getFieldTypeId() == null) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Field type");
		}
		if (Util.getListTypeFields().contains(customField.getFieldType().getName()) && customField.getFieldOptions().isEmpty()) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Field options");
		}
		customField.setIsEnabled(true);
		save(customField);
	}
}
