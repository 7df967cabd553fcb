/*
 * Stores and queries links between a requirement and a requirement it depends on, hiding links
 * through a remove flag that most reads filter out. Single creates go through create or
 * createIfNotExists to save(rd, eventSourceId), which publishes a pre event, persists through the
 * base class save, then publishes a post event on the application context set by
 * setApplicationContext. Bulk removal and copying set the remove flag and write with
 * saveOrUpdateAll, while remove(Long, Long) and deleteAll delete rows outright. Most list queries
 * join the linked requirement and its project so that links touching a removed requirement or
 * project are skipped.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.RequirementDependencyDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.event.RequirementDependencyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * A high level repository to manage information related to link between the requirements and dependent requirements. 
 */

@Repository("requirementDependencyDao")
public class RequirementDependencyDaoHibernate extends BaseDaoHibernate<RequirementDependency, Long> implements RequirementDependencyDao, ApplicationContextAware{
	/**
	 * Set by Spring through setApplicationContext and used only by save(rd, eventSourceId) to
	 * publish events, so saving before it is set fails with a NullPointerException.
	 */
	private ApplicationContext ctx;

	/**
	 * Instantiates a new requirement dependency dao hibernate.
	 */
	public RequirementDependencyDaoHibernate() {
		super(RequirementDependency.class);
	}

	/**
	 * Reads filter["sorting"] as a map with "sortOn" and "sortOrder" and passes them to
	 * Util.addSortingOrder, returning its result. It returns false when filter, the sorting map,
	 * sortOn or sortOrder is missing, which lets callers fall back to their default order. For
	 * example, {"sorting": {"sortOn": "createdAt", "sortOrder": "asc"}} calls
	 * Util.addSortingOrder(c, "createdAt", "asc").
	 */
	private static boolean addSorting(Criteria c, Map filter){
		if(filter != null){
			Map sorting = (Map)filter.get("sorting");

			if(sorting != null){
				String sortOn = (String)sorting.get("sortOn");
				String sortOrder = (String)sorting.get("sortOrder");
				String sortColumn = null;
				
				if(sortOn != null && sortOrder != null){
					if(sortOn.equals("createdAt"))
						sortColumn = "createdAt";
	
					// Only "createdAt" maps to a column; any other sortOn reaches
					// Util.addSortingOrder with a null column, and what it returns then decides
					// whether the caller's default order applies.
					return Util.addSortingOrder(c, sortColumn, sortOrder);
				}
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Builds an unsaved link with a null id, so save(rd, eventSourceId) takes the create branch
	 * and publishes create events.
	 */
	private RequirementDependency fill(Long requirementId, Long dependencyId){
		RequirementDependency rd = new RequirementDependency();
		rd.setRequirementId(requirementId);
		rd.setDependencyId(dependencyId);
		
		return rd;
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#create(java.lang.Long, java.lang.Long, java.lang.Integer)
	 */
	@Override
	public RequirementDependency create(Long requirementId, Long dependencyId, Integer eventSourceId) throws RMsisException {
		RequirementDependency rd = fill(requirementId, dependencyId);
		
		return save(rd, eventSourceId);
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#createIfNotExists(java.lang.Long, java.lang.Long, java.lang.Integer)
	 */
	@Override
	public RequirementDependency createIfNotExists(Long requirementId, Long dependencyId, Integer eventSourceId) throws RMsisException {
		// Only an active link with the same pair counts as existing; when one is found it is
		// returned as is, without saving or publishing any event.
		RequirementDependency rd = get(requirementId, dependencyId);
		
		if(rd == null){
			return create(requirementId, dependencyId, eventSourceId);
		}
		
		return rd;
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#get(java.lang.Long, java.lang.Long)
	 */
	@Override
	public RequirementDependency get(Long requirementId, Long dependencyId) throws RMsisException {
		// Soft-deleted links (remove = true) are excluded. If several active rows share the pair,
		// the first one returned is used, and the criteria sets no order.
		DetachedCriteria criteria = DetachedCriteria.forClass(RequirementDependency.class).add(Restrictions.eq("requirementId", requirementId)).add(Restrictions.eq("dependencyId", dependencyId)).add(Restrictions.eq("remove", false));
		
		List<RequirementDependency> rds = (List<RequirementDependency>) getHibernateTemplate().findByCriteria(criteria);
		
		if(!rds.isEmpty()){
			return rds.get(0);
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#remove(java.lang.Long, java.lang.Long)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void remove(Long requirementId, Long dependencyId) throws RMsisException {
		RequirementDependency rd = get(requirementId, dependencyId);
		
		if(rd != null){
			// Deletes the row itself rather than setting the remove flag as the bulk removal
			// methods do, and does nothing when no active link exists.
			getHibernateTemplate().delete(rd);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#getByRequirementId(java.lang.Long)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RequirementDependency> getByRequirementId(Long requirementId) throws RMsisException {
		// The positional parameter is bound from the array, and links flagged as removed are left
		// out.
		return (List<RequirementDependency>) getHibernateTemplate().find("from RequirementDependency rd where rd.requirementId=? and rd.remove=false", new Object[] {requirementId});
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.hibernate.BaseDaoHibernate#save(java.lang.Object)
	 */
	@Override
	public RequirementDependency save(RequirementDependency rd) {	
		// Passes a null event source so that the pre and post events are still published for plain
		// saves.
		return save(rd, null);
	}	
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#save(com.bravevex.rmsis.model.RequirementDependency, java.lang.Integer)
	 */
	@Override
	public RequirementDependency save(RequirementDependency rd, Integer eventSourceId) {
		Long preEventType, postEventType;
		String preDesc, postDesc;
		
		// A null id marks an entity not yet persisted and selects the create event types; any
		// existing id selects the update types.
		if(rd.getId() == null){
			preEventType = EventType.REQUIREMENT_DEPENDENCY_PRE_CREATE;
			preDesc = "requirement dependency before creation";
			postEventType = EventType.REQUIREMENT_DEPENDENCY_POST_CREATE;
			postDesc = "requirement dependency created";
		}else{
			preEventType = EventType.REQUIREMENT_DEPENDENCY_PRE_UPDATE;
			preDesc = "requirement dependency before updation";
			postEventType = EventType.REQUIREMENT_DEPENDENCY_POST_UPDATE;
			postDesc = "requirement dependency updated";
		}
		
		RequirementDependencyEvent preEvent = new RequirementDependencyEvent(rd, preEventType, eventSourceId, preDesc);
		// The pre event goes out before persisting, so for a create its listeners see the entity
		// while its id is still null.
		ctx.publishEvent(preEvent);
		
		// The instance returned by the base save replaces rd, and the post event and the return
		// value both use that instance.
		rd = super.save(rd);

		RequirementDependencyEvent postEvent = new RequirementDependencyEvent(rd, postEventType, eventSourceId, postDesc);
		ctx.publishEvent(postEvent);
		
		return rd;
	}

	/**
	 * Fetches a list of all {@link RequirementDependency} requested by passed requirementIds and dependencyIds along with associated requirements. 
	 *
	 * @param requirementIds the requirement ids
	 * @param dependencyIds the dependency ids
	 * @return the by requirement ids and dependency ids
	 * @throws RMsisException the r msis exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RequirementDependency> getByRequirementIdsAndDependencyIds(
			Collection<Long> requirementIds, Collection<Long> dependencyIds) throws RMsisException {
		// Both collections must be non-null, or isEmpty throws; if either is empty, a new empty
		// list is returned without querying.
		if(!requirementIds.isEmpty() && !dependencyIds.isEmpty()){
			// Joins only the dependency side: the dependency requirement as r and its project as
			// p. A link is kept only if the link, r and p all have remove = false, and both id
			// lists match.
			DetachedCriteria criteria = DetachedCriteria.forClass(RequirementDependency.class).createAlias("dependency","r").createAlias("r.project", "p").add(SQLRestrictions.in("requirementId", requirementIds)).add(SQLRestrictions.in("dependencyId", dependencyIds)).add(Restrictions.eq("remove",false)).add(Restrictions.eq("r.remove", false)).add(Restrictions.eq("p.remove", false));
			return (List<RequirementDependency>) getHibernateTemplate().findByCriteria(criteria);
		}else{
			return new ArrayList<RequirementDependency>();
		}
	}

	@Override
	public void deleteAll(Collection<RequirementDependency> rds){
		// Deletes the given rows outright instead of flagging them as removed.
		getHibernateTemplate().deleteAll(rds);
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#removeAllByRequirementIds(java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void removeAllByRequirementIds(Collection<Long> requirementIds)
			throws RMsisException {
		if (requirementIds == null || requirementIds.isEmpty()) {
			return;
		}
		// Matches links where a given id is on either side, so removing a requirement hides both
		// its own dependencies and the links of requirements that depend on it.
		Criteria c = getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.add(Restrictions.or(
						SQLRestrictions.in("requirementId", requirementIds), 
						SQLRestrictions.in("dependencyId", requirementIds)))
				.add(Restrictions.eq("remove", false));

		List<RequirementDependency> rds = c.list();
		int count = rds.size();
		for(RequirementDependency rd : rds){
			// Rows are only flagged, not deleted; the write happens through saveOrUpdateAll below.
			rd.setRemove(true);
		}
		// Skips the write when no active link matched.
		if (count > 0) {
			saveOrUpdateAll(rds);
		}

	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#getByRequirementIds(java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RequirementDependency> getByRequirementIds(Collection<Long> reqIds) {
		if (reqIds == null || reqIds.isEmpty()) {
			return new ArrayList<RequirementDependency>();
		}
		// Outgoing links of the given requirements, kept only when the dependency requirement and
		// its project are not removed.
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("dependency","r").createAlias("r.project", "p")
				.add(	SQLRestrictions.in("requirementId", reqIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false)).add(Restrictions.eq("p.remove", false))
				.list();
	}

	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#getDependencyIdsByRequirementIds(java.util.Collection)
	 */
	@Override
	public List<Long> getDependencyIdsByRequirementIds(Collection<Long> reqIds) {
		if (reqIds == null || reqIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		// Projects dependencyId without distinct, so shared dependencies repeat. For example,
		// requirements 1 and 2 both depending on 5 yield [5, 5].
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("dependency", "r").createAlias("r.project", "p")
				.add(SQLRestrictions.in("requirementId", reqIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false)).add(Restrictions.eq("p.remove", false))
				.setProjection(Projections.property("dependencyId"))
				.list();
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementDependencyDao#getDependentIdsByDependencyIds(java.util.Collection)
	 */
	@Override
	public List<Long> getDependentIdsByDependencyIds(Collection<Long> dependencyIds){
		if (dependencyIds == null || dependencyIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		
		// The reverse direction: it joins the requirement side and returns the ids of requirements
		// that depend on the given ones, kept only when those requirements and their projects are
		// not removed.
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("requirement", "r").createAlias("r.project", "p")
				.add(SQLRestrictions.in("dependencyId", dependencyIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false))
				.add(Restrictions.eq("p.remove", false))
				.setProjection(Projections.property("requirementId"))
				.list();
	}

	@Override
	public List<Long> filterRequirementIdsHavingDependencies(
			Collection<Long> requirementIds) {
		if (requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		// Returns one requirementId per active outgoing link, so a requirement with two
		// dependencies appears twice, and ids with none are absent. Callers needing a set must
		// remove the duplicates.
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("dependency", "r").createAlias("r.project", "p")
				.add(SQLRestrictions.in("requirementId", requirementIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false))
				.add(Restrictions.eq("p.remove", false))
				.setProjection(Projections.property("requirementId"))
				.list();
	}
	
	@Override
	public List<Long> filterRequirementIdsHavingDependents(
			Collection<Long> dependencyIds) {
		if (dependencyIds == null || dependencyIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		// Returns one dependencyId per active incoming link whose dependent requirement and
		// project are not removed. Ids that nothing depends on are absent.
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("requirement", "r").createAlias("r.project", "p")
				.add(SQLRestrictions.in("dependencyId", dependencyIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false))
				.add(Restrictions.eq("p.remove", false))
				.setProjection(Projections.property("dependencyId"))
				.list();
	}

	@Override
	public List<RequirementDependency> getByDependencyIds(
			Collection<Long> dependencyIds) {
		if (dependencyIds == null || dependencyIds.isEmpty()) {
			return new ArrayList<RequirementDependency>();
		}
		// Incoming links of the given requirements, filtered on the dependent requirement and its
		// project rather than on the dependency side.
		return getSessionFactory().getCurrentSession()
				.createCriteria(RequirementDependency.class)
				.createAlias("requirement", "r").createAlias("r.project", "p")
				.add(SQLRestrictions.in("dependencyId", dependencyIds))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("r.remove", false))
				.add(Restrictions.eq("p.remove", false))
				.list();
	}

	@Override
	public void copyRequirementDependencies(List<Long> reqIds,
			Map<Long, Long> oldNewIdMap, Boolean copyDependency,
			Boolean copyDependents, Boolean removeLinks) {
		
		// oldNewIdMap maps each source requirement id to the id of its copy. Null flags count as
		// false through Boolean.TRUE.equals.
		List<RequirementDependency> newRDs = new ArrayList<RequirementDependency>();
		
		// Copies outgoing links: link 10→20 with map {10: 110} yields a new link 110→20. Links
		// whose requirementId has no mapping are skipped.
		if(Boolean.TRUE.equals(copyDependency)){
			List<RequirementDependency> rds = getByRequirementIds(reqIds);
			for(RequirementDependency rd : rds){
				Long newReqId = oldNewIdMap.get(rd.getRequirementId());
				if(newReqId != null){
					newRDs.add(fill(newReqId, rd.getDependencyId()));
				}
			}
		}
		
		// Copies incoming links: link 30→10 with map {10: 110} yields a new link 30→110.
		if(Boolean.TRUE.equals(copyDependents)){
			List<RequirementDependency> rds = getByDependencyIds(reqIds);
			for(RequirementDependency rd : rds){
				Long newReqId = oldNewIdMap.get(rd.getDependencyId());
				if(newReqId != null){
					newRDs.add(fill(rd.getRequirementId(), newReqId));
				}
			}
		}
		
		// Flags the original links on both sides as removed. The copies were already built in
		// memory, so they are unaffected by this step.
		if(Boolean.TRUE.equals(removeLinks)){
			List<RequirementDependency> dependencies = getByRequirementIds(reqIds);
			List<RequirementDependency> dependents = getByDependencyIds(reqIds);
			for(RequirementDependency dependency : dependencies){
				dependency.setRemove(true);
			}
			for(RequirementDependency dependent : dependents){
				dependent.setRemove(true);
			}
			
			if(!dependencies.isEmpty()){
				saveOrUpdateAll(dependencies);
			}
			
			if(!dependents.isEmpty()){
				saveOrUpdateAll(dependents);
			}
		}
		
		// New links are written last with saveOrUpdateAll, so they bypass save(rd, eventSourceId).
		if(!newRDs.isEmpty()){
			saveOrUpdateAll(newRDs);
		}
		
	}

	@Override
	public Integer getDependencyByFilterCount(Long projectId,
			Map<String, Object> filter) {
		
		// The filter is not applied to the criteria. The count covers every active link whose
		// requirement is in the project and whose requirement and dependency are both active.
		Criteria c = getDependencyFilterCriteria(projectId);
		
		return Util.getCriteriaCount(c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RequirementDependency> getDependencyByFilter(Long projectId,
			Map<String, Object> filter) throws RMsisException {
		Criteria c = getDependencyFilterCriteria(projectId);
		// Paging and sorting apply only to a non-null, non-empty filter. Otherwise the full list
		// is returned with no explicit order.
		if(filter != null && !filter.isEmpty()){
			Util.setPaginatorFilter(c, filter);
			if(!addSorting(c, filter)){
				//By default sorting on creation date
				c.addOrder(Order.desc("createdAt"));
			}
		}
		
		return c.list();
	}
	
	@Override
	public Integer getDependentByFilterCount(Long projectId,
			Map<String, Object> filter) {
		// Counts by the dependency requirement's project, again without using the filter.
		Criteria c = getDependentFilterCriteria(projectId);
		
		return Util.getCriteriaCount(c);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<RequirementDependency> getDependentByFilter(Long projectId,
			Map<String, Object> filter) throws RMsisException {
		Criteria c = getDependentFilterCriteria(projectId);
		// Same paging and default newest-first order as getDependencyByFilter, but over
		// getDependentFilterCriteria.
		if(filter != null && !filter.isEmpty()){
			Util.setPaginatorFilter(c, filter);
			if(!addSorting(c, filter)){
				//By default sorting on creation date
				c.addOrder(Order.desc("createdAt"));
			}
		}
		
		return c.list();
	}

	@Override
	public void remove(List<Long> ids) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(RequirementDependency.class);
		// Selects by id with no remove check, so links already flagged are flagged again and
		// written back.
		criteria.add(SQLRestrictions.in("id", ids));
		
		List<RequirementDependency> dependencies = criteria.list();
		for(RequirementDependency dependency : dependencies){
			dependency.setRemove(true);
		}
		
		saveOrUpdateAll(dependencies);
	}
	
	/**
	 * Keeps active links whose dependency requirement is in the project, that is, links pointing
	 * into the project's requirements. Both endpoint requirements must not be removed.
	 */
	private Criteria getDependentFilterCriteria(Long projectId){
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(RequirementDependency.class);
		criteria.createAlias("requirement", "r");
		criteria.createAlias("dependency", "d");
		criteria.add(Restrictions.eq("remove", false));
		criteria.add(Restrictions.eq("r.remove", false));
		criteria.add(Restrictions.eq("d.remove", false));
		criteria.add(Restrictions.eq("d.projectId", projectId));
		
		return criteria;
	}
	
	/**
	 * Keeps active links whose requirement is in the project, that is, dependencies held by the
	 * project's requirements. Both endpoint requirements must not be removed.
	 */
	private Criteria getDependencyFilterCriteria(Long projectId){
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(RequirementDependency.class);
		criteria.createAlias("requirement", "r");
		criteria.createAlias("dependency", "d");
		criteria.add(Restrictions.eq("remove", false));
		criteria.add(Restrictions.eq("r.remove", false));
		criteria.add(Restrictions.eq("d.remove", false));
		criteria.add(Restrictions.eq("r.projectId", projectId));
		
		return criteria;
	}
}
