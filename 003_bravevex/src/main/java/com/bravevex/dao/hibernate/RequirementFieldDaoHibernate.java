/*
 * Stores custom field values attached to requirements and supplies the requirement-specific parts
 * of the generic entity field logic. That covers the entity type name, checks whether fields are
 * in use, deleting values of removed requirements or projects, and subqueries that yield
 * requirement ids matching custom field filters or a text search. It also covers edit permission
 * checks and updating a requirement's update time. The subqueries come back as DetachedCriteria
 * for callers to embed, and the RequirementManager bean is looked up from the application context
 * on each call, so setApplicationContext must have run first.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.RequirementFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.RequirementManager;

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

/**
 * A high level repository to manage information related to {@link RequirementField}.  
 */
@Repository("requirementFieldDao")
public class RequirementFieldDaoHibernate extends EntityFieldDaoHibernate<RequirementField, Long> implements RequirementFieldDao, ApplicationContextAware {
	
	/** The change group manager. */
	@Autowired
	ChangeGroupManager changeGroupManager;
	
	/**
	 * Supplies the current user's id and is passed to Util.canEditRequirement for the permission
	 * check.
	 */
	@Autowired
	SecurityHelper security;
	
	private ApplicationContext ctx;

	/**
	 * Instantiates a new requirement field dao hibernate.
	 */
	public RequirementFieldDaoHibernate() {
		super(RequirementField.class);
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#getEntityTypeName()
	 */
	@Override
	public String getEntityTypeName() {
		// The same name is matched against the entity type in getEntityIdsBySearch.
		return "REQUIREMENT";
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#isFieldsAssociatedWithEntities(java.util.List)
	 */
	@Override
	public boolean isFieldsAssociatedWithEntities(List<Long> fieldIds) throws RMsisException {
		
		// Only values on requirements and projects that are not removed count, and a single match
		// is enough to return true.
		List<Long> ids = getSessionFactory().getCurrentSession()
			.createQuery("select rf.id from RequirementField rf inner join rf.requirement r inner join r.project p where rf.fieldId in (:fieldIds) and r.remove=false and p.remove=false")
			.setParameterList("fieldIds", fieldIds).list();

		return !ids.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#removeFieldValuesForDeletedEntities(java.util.List)
	 */
	@Override
	public void removeFieldValuesForDeletedEntities(List<Long> fieldIds) throws RMsisException {

		// Takes the opposite condition, values whose requirement or project is removed, and
		// deletes those rows outright.
		List<RequirementField> rfs = getSessionFactory().getCurrentSession()
			.createQuery("select rf from RequirementField rf inner join rf.requirement r inner join r.project p where rf.fieldId in (:fieldIds) and (r.remove=true or p.remove=true)")
			.setParameterList("fieldIds", fieldIds).list();
		
		if(!rfs.isEmpty()){
			getHibernateTemplate().deleteAll(rfs);
		}
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#getEntityIdsByCustomFieldFilterCriteria(java.lang.Long, java.util.Map, java.util.List)
	 */
	@Override
	public DetachedCriteria getEntityIdsByCustomFieldFilterCriteria(Long projectId, Map<Long, List<String>> customFieldFilter, List<Long> reqIds) throws RMsisException {
		// Returns null when customFieldFilter is null or empty. Each entry maps a field id to
		// accepted values, and each entry's subquery selects distinct requirement ids in the
		// project having that field with one of the values. Each subquery is also limited to the
		// ids of the previous one, which gives AND across fields and OR within the values of one
		// field. For example, {7: ["a", "b"], 9: ["x"]} yields requirements where field 7 is a or
		// b and field 9 is x.
		DetachedCriteria dc = null;
		
		if(customFieldFilter != null && !customFieldFilter.isEmpty()){
			
			Iterator<Map.Entry<Long, List<String>>> it = customFieldFilter.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Long, List<String>> pairs = it.next();
				Long fieldId = Util.getLong(pairs.getKey());
				List<String> values = pairs.getValue();
				
				DetachedCriteria subDc = DetachedCriteria.forClass(RequirementField.class)
					.add(Restrictions.eq("fieldId", fieldId))
					.add(Restrictions.in("value", values))
					.createAlias("requirement", "r")
					.add(Restrictions.eq("r.projectId", projectId))
					.setProjection(Projections.distinct(Projections.property("requirementId")));
				
				// reqIds restricts only the first subquery; later ones inherit that limit by
				// nesting inside it.
				if(dc == null && reqIds != null && !reqIds.isEmpty()){
					subDc.add(SQLRestrictions.in("requirementId", reqIds));
				}else if(dc != null){
					subDc.add(Property.forName("requirementId").in(dc));
				}
				
				dc = subDc;
			}
		}
		
		return dc;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#getEntityIdsBySearch(java.lang.Long, java.lang.String)
	 */
	@Override
	public DetachedCriteria getEntityIdsBySearch(Long projectId, String value) {
		// Returns null for a null or empty value. Trimming happens after that check, so a string
		// of spaces still builds criteria.
		DetachedCriteria detachedCriteria = null;
		
		if(value != null && !value.isEmpty()){
			value = value.trim();
			
			// Three alternatives, each limited to the REQUIREMENT entity type. They are a
			// case-insensitive substring match on value for text fields, a case-insensitive match
			// on plainTextValue for rich text areas, and an exact, case-sensitive match on value
			// for the special field type. The results are restricted to the project and projected
			// to distinct requirement ids.
			detachedCriteria = DetachedCriteria.forClass(RequirementField.class)
										.createAlias("field", "f")
										.createAlias("f.entityType", "et")
										.createAlias("f.fieldType", "ft")
										.add(Restrictions.disjunction()
												.add(Restrictions.conjunction().add(Restrictions.ilike("value", value, MatchMode.ANYWHERE)).add(Restrictions.eq("et.name","REQUIREMENT")).add(Restrictions.eq("ft.name", SimpleConstants.TEXT_FIELD)))
												.add(Restrictions.conjunction().add(Restrictions.ilike("plainTextValue", value, MatchMode.ANYWHERE)).add(Restrictions.eq("et.name","REQUIREMENT")).add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)))
												.add(Restrictions.conjunction().add(Restrictions.like("value", value, MatchMode.EXACT)).add(Restrictions.eq("et.name","REQUIREMENT")).add(Restrictions.eq("ft.name", SimpleConstants.JIRA_SPECIAL_FIELD)))//support only exact match
											)
										.createAlias("requirement", "r")
										.add(Restrictions.eq("r.projectId", projectId))
										.setProjection(Projections.distinct(Projections.property("requirementId")))
									;			
		}
		
		return detachedCriteria;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#checkEditPermissionOnEntity(java.lang.Long, java.lang.Long, com.bravevex.rmsis.model.CustomField)
	 */
	@Override
	public boolean checkEditPermissionOnEntity(Long projectId, Long entityId, CustomField cf) throws RMsisException {
		// The bean is fetched by name on each call, and Util.canEditRequirement decides whether
		// the current user may edit.
		RequirementManager requirementManager = (RequirementManager) ctx.getBean("requirementManager");
		Requirement req = requirementManager.get(entityId);
		Long userId = security.getUserId();
		
		// no permission to edit the requirement
		if(!Util.canEditRequirement(req, userId, security)){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		// requirement is locked and the field is not editable once committed
		if(req.getIsLocked() && (cf == null || !cf.getIsEditableForCommitted())){
			// A locked requirement also rejects a null cf, since only a field marked editable for
			// committed requirements may change.
			throw new RMsisException(ET.REQ_COMMITTED_NOT_MODIFIED, null);
		}
		
		// Never returns false: any failed check throws instead.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.EntityFieldDao#updateTimestampOnEntity(java.lang.Long)
	 */
	@Override
	public void updateTimestampOnEntity(Long entityId) {
		// Loads the requirement, sets updatedAt to the current time and saves it through the
		// manager.
		RequirementManager requirementManager = (RequirementManager) ctx.getBean("requirementManager");
		Requirement req = requirementManager.get(entityId);
		req.setUpdatedAt(new Date());
		
		requirementManager.save(req);
	}
}
