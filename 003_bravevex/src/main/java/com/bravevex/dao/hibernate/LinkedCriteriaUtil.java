/*
 * Builds Hibernate DetachedCriteria over EntityLink rows that select the distinct linked entity
 * ids for a pair of entity type names. getEntityLinkDC joins both type associations under the
 * aliases et and let and filters on their names; getLinkedEntityIdProjection and
 * getEntityLinkDCRemove then add the distinct id projection and the remove = false filter to the
 * criteria passed in and return that same object. The public variants layer on a single source
 * entity id, a list of source ids, or an include or exclude list of linked ids.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.EntityLink;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class LinkedCriteriaUtil {

	
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityId(Long entityId, String entityType, String linkedEntityType) {
		return getLinkedEntityIdCriteriaByEntityId(entityId, entityType, linkedEntityType, false);
	}
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityId(Long entityId, String entityType, String linkedEntityType, Boolean remove) {
		// The three-argument overload passes false, so its result also filters out removed links.
		DetachedCriteria dc = getLinkedEntityIdProjection(getEntityLinkDC(entityType, linkedEntityType)).add(Restrictions.eq("entityId", entityId));
		// Any non-null flag, true or false, adds the remove = false filter; only null skips it, so
		// passing true still excludes removed links.
		if(remove != null) dc.add(Restrictions.eq("remove", false));
		return dc;
	}
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIds(List<Long> entityIds, String entityType, String linkedEntityType) {
		return getLinkedEntityIdProjection(getEntityLinkDCRemove(getEntityLinkDC(entityType, linkedEntityType)).add(SQLRestrictions.in("entityId", entityIds)));
	}
	public static DetachedCriteria getLinkedEntityIdCriteria(String entityType, String linkedEntityType) {
		return getLinkedEntityIdProjection(getEntityLinkDCRemove(getEntityLinkDC(entityType, linkedEntityType)));
	}
	

	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIdIN(Long entityId, String entityType, String linkedEntityType, List<Long> in) {
		if(in != null) {
			// An empty include list gets 0 added so the IN clause always has a value; this changes
			// the caller's list, which must therefore be modifiable.
			if(in.isEmpty()) {
				in.add(0L);
			}
			
			return DetachedCriteria.forClass(EntityLink.class).createAlias("entityType", "et").createAlias("linkedEntityType", "let").add(Restrictions.eq("entityId", entityId)).add(
				Restrictions.eq("et.name", entityType)).add(Restrictions.eq("let.name", linkedEntityType)).add(Restrictions.eq("remove", false)).add(SQLRestrictions.in("linkedEntityId", in)).setProjection(Projections.distinct(Projections.property("linkedEntityId")));
		}
		else {
			// A null include list applies no restriction on linked ids and falls back to the plain
			// query for that entity id, which still filters on remove = false.
			return getLinkedEntityIdCriteriaByEntityId(entityId, entityType, linkedEntityType);
		}
	}
	
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIdNOTIN(Long entityId, String entityType, String linkedEntityType, List<Long> notIn) {
		// With a null or empty exclusion list nothing is excluded, and the plain per-entity query
		// is returned.
		if(notIn != null && !notIn.isEmpty()) {
			return DetachedCriteria.forClass(EntityLink.class).add(Restrictions.eq("entityId", entityId)).createAlias("entityType", "et").createAlias("linkedEntityType", "let").add(Restrictions.eq("et.name", entityType)).add(Restrictions.eq("let.name", linkedEntityType)).add(Restrictions.eq("remove", false)).add(Restrictions.not(SQLRestrictions.in("linkedEntityId", notIn))).setProjection(Projections.distinct(Projections.property("linkedEntityId")));

		}
		else {
			return getLinkedEntityIdCriteriaByEntityId(entityId, entityType, linkedEntityType);
		}
	}
	
	public static DetachedCriteria getEntityLinkDC(String entityType, String linkedEntityType) {
		return DetachedCriteria.forClass(EntityLink.class).createAlias("entityType", "et").createAlias("linkedEntityType", "let").add(Restrictions.eq("et.name", entityType)).add(Restrictions.eq("let.name", linkedEntityType));
	}
	
	public static DetachedCriteria getEntityLinkDCProjection(DetachedCriteria dc, String column) {
		// Replaces any earlier projection with the distinct values of the named property.
		return dc.setProjection(Projections.distinct(Projections.property(column)));
	}
	
	public static DetachedCriteria getLinkedEntityIdProjection(DetachedCriteria dc) {
		return getEntityLinkDCProjection(dc, "linkedEntityId");
	}
	
	public static DetachedCriteria getEntityLinkDCRemove(DetachedCriteria dc) {
		return dc.add(Restrictions.eq("remove", false));
	}
}
