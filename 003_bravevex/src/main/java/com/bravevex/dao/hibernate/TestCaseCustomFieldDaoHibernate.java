/*
 * Hibernate data access for organization-scoped test case custom fields: it builds filtered
 * queries, finds fields by exact name, and checks the rules for saving, deleting, enabling and
 * disabling them. The validators throw RMsisException with an ET code when a rule fails and return
 * true otherwise. Every query runs in the session factory's current session, so callers must
 * already be inside a session or transaction.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseCustomFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.rmsis.model.TestCaseCustomField;
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldTypeManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("testCaseCustomFieldDao")
public class TestCaseCustomFieldDaoHibernate extends BaseDaoHibernate<TestCaseCustomField, Long> implements TestCaseCustomFieldDao{
	@Autowired FieldTypeManager fieldTypeManager;
	@Autowired EntityLinkManager entityLinkManager;

	public TestCaseCustomFieldDaoHibernate() {
		super(TestCaseCustomField.class);
	}

	/**
	 * Always restricts to the organization. A non-empty "search" value adds a case-insensitive
	 * substring match on name, and "isEnabled" adds an exact match. Paging applies only when
	 * addPaginator is set and filter is non-null, so a null filter gives an unpaged list for the
	 * whole organization.
	 */
	private Criteria getCustomFieldsByOrganizationIdCriteria(Long orgId, Map filter, boolean addPaginator) throws RMsisException{
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(TestCaseCustomField.class)
						.add(Restrictions.eq("organizationId", orgId));
		if(filter != null) {
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(!search.equals("")) {
					c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
				}
			}
			if(filter.get("isEnabled") != null) {
				c.add(Restrictions.eq("isEnabled", filter.get("isEnabled")));
			}
			if(addPaginator) {
				Util.setPaginatorFilter(c, filter);
			}
		}
		return c;
	}

	/**
	 * Exact name match within one organization. It returns the first row of an unordered result,
	 * or null when none matches.
	 */
	private TestCaseCustomField getByName(Long orgId, String name) {
		List<TestCaseCustomField> cfs = (List<TestCaseCustomField>) getSessionFactory().getCurrentSession().
				createQuery("from TestCaseCustomField cf where cf.organizationId = :orgId and cf.name = :name").
				setParameter("orgId", orgId).setParameter("name", name).list();
		if(!cfs.isEmpty()) {
			return cfs.get(0);
		}
		return null;
	}

	/**
	 * A positive customFieldId means update, and anything else means create. On update the name
	 * may not belong to a different field; for example, field 5 taking the name held by field 7
	 * throws ENTITY_ALREADY_EXISTS. On create the name must be non-blank and unused in the
	 * organization.
	 */
	public boolean validateSaveOrUpdateCustomField(final Long orgId, final Long customFieldId, final String name,
			final Long fieldTypeId, final String fieldUnit)
			throws RMsisException {
		if(customFieldId != null && customFieldId > 0) {
			TestCaseCustomField nameCf = getByName(orgId, name);
			if(nameCf != null && !nameCf.getId().equals(customFieldId)){
				throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, name);
			}
			TestCaseCustomField cf = get(customFieldId);
			// The type change is checked only when both the new and the stored type ids are
			// present and differ. Leaving the type unchanged skips every check below.
			if (fieldTypeId != null && cf.getFieldTypeId() != null && !fieldTypeId.equals(cf.getFieldTypeId())) {
				List<Long> rfIds = (List<Long>) getSessionFactory().getCurrentSession()
						.createQuery("select tcf.id from TestCaseField tcf where tcf.fieldId =:fieldId").setParameter("fieldId", cf.getId())
						.list();
				// Any stored TestCaseField value for this field blocks the type change, whatever
				// test case it belongs to.
				if(!rfIds.isEmpty()){
					throw new RMsisException(ET.CUSTOM_FIELD_ALREADY_ASSOCIATED, null);
				}

				FieldType ft = fieldTypeManager.get(fieldTypeId);
				String fType = ft.getName();
				List<String> textTypeFields = Util.getTextTypeFields();

				// Switching to a text-type field is refused while the field still has options.
				if (textTypeFields.contains(fType)){
					List<TestCaseFieldOption> fos = cf.getFieldOptions();
					if(!fos.isEmpty()){
						throw new RMsisException(ET.CUSTOM_FIELD_ASSOCIATED_WITH_OPTIONS, null);
					}
				}
			}
		} else {
			if(name == null || name.trim().equals("")) {
				throw new RMsisException(ET.ENTITY_REQUIRED, "Custom field name");
			}
			TestCaseCustomField cf = getByName(orgId, name);
			if(cf!=null){
				throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, name);
			}
		}
		return true;
	}

	/**
	 * Returns the current time in milliseconds since the epoch as decimal digits. Two calls in the
	 * same millisecond give the same string.
	 */
	private String generateFieldName(){
		return new StringBuilder(String.valueOf((new Date()).getTime())).toString();
	}

	/**
	 * Follows field ids to the test case ids holding their values, then to PROJECT ids linked to
	 * those test cases, then keeps only projects not flagged removed. It throws if any such
	 * project remains.
	 */
	public boolean validateDeleteCustomFields(List<Long> fieldIds)	throws RMsisException {
		//Don't allow to remove custom field if it's associated with project
		Session session = getSessionFactory().getCurrentSession();
		List<Long> testCaseIds = (List<Long>)session.createQuery("select tcf.testCaseId from TestCaseField tcf " +
				"where tcf.fieldId in (:fieldIds)").setParameterList("fieldIds", fieldIds).list();
		if(!testCaseIds.isEmpty()){
			List<Long> projectIds =  entityLinkManager.getEntityIdsByLinkedEntityIds(testCaseIds, "PROJECT", "TESTCASE");
			if(!projectIds.isEmpty()){
				// Only whether this result is empty matters; the rows themselves are never read.
				projectIds = (List<Long>)session.createQuery("from Project p where p.id in (:projectIds) and p.remove=false")
						.setParameterList("projectIds", projectIds).list();
				if(!projectIds.isEmpty()){
					throw new RMsisException(ET.CUSTOM_FIELD_ALREADY_ASSOCIATED, null);
				}
			}
		}
		return true;
	}

	/**
	 * A field type is required. Types that Util lists as list types also need at least one option
	 * before the field can be enabled.
	 */
	private boolean validateEnableCustomField(TestCaseCustomField cf)
			throws RMsisException {
		if (cf.getFieldTypeId() == null) {
			throw new RMsisException(
					ET.ENTITY_REQUIRED, "Field type");
		}
		FieldType ft = cf.getFieldType();
		String fType = ft.getName();

		List<String> listTypeFields = Util.getListTypeFields();
		if (listTypeFields.contains(fType)) {
			List<TestCaseFieldOption> fos = cf.getFieldOptions();
			if(fos.isEmpty()){
				throw new RMsisException(
						ET.ENTITY_REQUIRED, "Field options");
			}
		}
		return true;
	}

	/**
	 * Changes only the enabled flag and saves the loaded entity. Values and options are left
	 * untouched.
	 */
	@Override
	public void disableCustomField(Long customFieldId) throws RMsisException {
		TestCaseCustomField cf = get(customFieldId);
		cf.setIsEnabled(false);
		save(cf);
	}
}
