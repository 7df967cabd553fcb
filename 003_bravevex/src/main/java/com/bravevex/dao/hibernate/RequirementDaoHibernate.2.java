package com.bravevex.dao.hibernate;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.UserManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {
    
    @Autowired
    private SecurityHelper security;
    
    @Autowired 
    private UserManager userManager;
    
    @Autowired
    private RequirementFieldManager requirementFieldManager;
    
    @Autowired
    private ConfigDao configDao;

    /**
     * {@inheritDoc}
     */
	@Override
	public List<Long> getPlannedIdListByProject(Project project,
			Map filter) throws RMsisException {
		if (project == null) {
			throw new RMsisException(2, "Project");
		}
		Long projectId = project.getId();
		
		Collection<Long> parentFilterReqIds = this.getRequirementIdsByParentFilter(project, "search", null, filter);
		if(parentFilterReqIds != null && parentFilterReqIds.isEmpty()){
			return new ArrayList<Long>();
		}
		Collection<Long> entityLinkReqIds = this.getRequirementIdsByEntityLinkCriteria(project.getId(), filter, parentFilterReqIds);
		if(entityLinkReqIds != null && entityLinkReqIds.isEmpty()){
			return new ArrayList<Long>();
		}
		if(entityLinkReqIds == null && parentFilterReqIds != null){
			entityLinkReqIds = parentFilterReqIds;
		}
        
		if (filter == null) {
			filter = new HashMap();
		}
		
		boolean hasPriorityFilter = false, hasCriticalityFilter = false, 
				hasFeasibilityFilter = false, hasStatusFilter = false, 
				hasBaselineTypesFilter = false, hasTechnicalRiskFilter = false;
		
        List priorityIds = new ArrayList(), criticalityIds = new ArrayList(), 
                feasibilityIds = new ArrayList(), statusIds = new ArrayList(), 
                technicalRiskIds = new ArrayList(), baselineTypes = null;
		
		String query = "select distinct r.id from Requirement r inner join r.requirementHierarchy rh where rh.isLeaf=true and r.isPlanned=true and r.remove=false and r.projectId=:projectId";
            
        Long baselineId = Util.getLong(filter.get("baselineId"));
        List baselineIds = Util.getListOfLongs(filter.get("baselineIds"));
        if(filter.get("inRequirementIds") == null  
                && (baselineIds == null || baselineIds.isEmpty())
                && (baselineId == null || baselineId.equals(0L))) {
            query += " and r.isLatest is true";
        }

        if (filter.get("priorityIds") != null) {
            priorityIds = Util.getListOfLongs(filter.get("priorityIds"));
            if (priorityIds != null && !priorityIds.isEmpty()) {
				hasPriorityFilter = true;
                query += " and r.priorityId in (:priorityIds)";
            }
        }

		if (filter.get("technicalRiskIds") != null) {
            technicalRiskIds = Util.getListOfLongs(filter.get("technicalRiskIds"));
            if (technicalRiskIds != null && !technicalRiskIds.isEmpty()) {
				hasTechnicalRiskFilter = true;
                query += " and r.technicalRiskId in (:technicalRiskIds)";
            }
        }

		if (filter.get("baselineTypes") != null) {
            baselineTypes = Util.getListOfIntegers(filter.get("baselineTypes"));
            if (baselineTypes != null && !baselineTypes.isEmpty()) {
				hasBaselineTypesFilter = true;
                query += " and r.baselineStatus in (:baselineTypes)";
            }
        }

        if (filter.get("criticalityIds") != null) {
            criticalityIds = Util.getListOfLongs(filter.get("criticalityIds"));
            if (criticalityIds != null && !criticalityIds.isEmpty()) {
				hasCriticalityFilter = true;
                query += " and r.criticalityId  in (:criticalityIds)";
            }
        }
        
        if (filter.get("feasibilityIds") != null) {
            feasibilityIds = Util.getListOfLongs(filter.get("feasibilityIds"));
            if (feasibilityIds != null && !feasibilityIds.isEmpty()) {
				hasFeasibilityFilter = true;
                query += " and r.feasibilityId in (:feasibilityIds)";
            }
        }
        
        if (filter.get("statusIds") != null) {
            statusIds = Util.getListOfLongs(filter.get("statusIds"));
            if (statusIds != null && !statusIds.isEmpty()) {
				hasStatusFilter = true;
                query += " and r.requirementStatusId in (:statusIds)";
            }
        }
        
        if (filter.get("assigneeIds") != null) {
            List assigneeIds = Util.getListOfLongs(filter.get("assigneeIds"));
            if (assigneeIds != null && !assigneeIds.isEmpty()) {
                boolean isUnassingedFilter = false;
				String assigneeQuery = "";
                if(assigneeIds.contains(0L)) {
					assigneeQuery +="r.assigneeId is null";
                    int index = assigneeIds.indexOf(0L);
                    assigneeIds.remove(index);
					isUnassingedFilter = true;
                }
                List moreIds = new ArrayList();
                if(assigneeIds.contains(-1L)) {
                    int index = assigneeIds.indexOf(-1L);
                    assigneeIds.remove(index);
                    List assigness = userManager.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT);
                    List exceptions = new ArrayList();
                    if(assigness != null && !assigness.isEmpty()) {
                        Iterator it = assigness.iterator();
                        while(it.hasNext()) {
                            User assignee = (User) it.next();
                            if(UserStatus.ACTIVE.equals(assignee.getStatus()))
                                exceptions.add(assignee.getId());
                        }
                    }
                    moreIds.addAll(userManager.getExceptIdsAndStatus(exceptions, UserStatus.DELETED));
                }
                if(assigneeIds.contains(-2L)) {
                    int index = assigneeIds.indexOf(-2L);
                    assigneeIds.remove(index);
                    moreIds.addAll(userManager.getIdsByStatus(UserStatus.DELETED));
                }
                assigneeIds.addAll(moreIds);
				if(isUnassingedFilter && !assigneeIds.isEmpty()) 
					assigneeQuery += " or";
				if(!assigneeIds.isEmpty())
					assigneeQuery += " " + SQLRestrictions.inQuery("r.assigneeId", assigneeIds);
				if(!assigneeQuery.isEmpty()) {
					query += " and (";
					query += assigneeQuery;
					query += ")";
				}
            }
        }
        
        if (filter.get("ownerIds") != null) {
            List ownerIds = Util.getListOfLongs(filter.get("ownerIds"));
            if (ownerIds != null && !ownerIds.isEmpty()) {
                List moreIds = new ArrayList();
                boolean unactive = false, deleted = false;
                if(ownerIds.contains(-1L)) {
                    int index = ownerIds.indexOf(-1L);
                    ownerIds.remove(index);
                    unactive = true;
                    List owners = userManager.getUsersByProjectWithRoles(projectId);
                    List exceptions = new ArrayList();
                    if(owners != null && !owners.isEmpty()) {
                        Iterator it = owners.iterator();
                        while(it.hasNext()) {
                            User owner = (User) it.next();
                            if(UserStatus.ACTIVE.equals(owner.getStatus()))
                                exceptions.add(owner.getId());
                        }
                    }
                    moreIds.addAll(userManager.getExceptIdsAndStatus(exceptions, UserStatus.DELETED));
                }
                if(ownerIds.contains(-2L)) {
                    int index = ownerIds.indexOf(-2L);
                    ownerIds.remove(index);
                    deleted = true;
                    moreIds.addAll(userManager.getIdsByStatus(UserStatus.DELETED));
                }
                ownerIds.addAll(moreIds);
                if(!ownerIds.isEmpty())
                    query += " and " + SQLRestrictions.inQuery("r.ownerId", ownerIds);
                else if(unactive || deleted)
                    return new ArrayList();
            }
        }
        
        if(filter.get("inRequirementIds") != null) {
            List inRequirementIds = Util.getListOfLongs(filter.get("inRequirementIds"));
            if(inRequirementIds != null) {
                if (inRequirementIds.isEmpty()) {
                    return new ArrayList();
                } else {
                    query += " and " + SQLRestrictions.inQuery("r.id", inRequirementIds);
                }
            }
        }
        
        if (entityLinkReqIds != null && !entityLinkReqIds.isEmpty()) {
            query += " and " + SQLRestrictions.inQuery("r.id", entityLinkReqIds);
        }
		
		Query q = getSessionFactory()
				.getCurrentSession()
				.createQuery(query)
				.setParameter("projectId", projectId);
		
		if (hasPriorityFilter) {
			q.setParameterList("priorityIds", priorityIds);
		}
		
		if (hasTechnicalRiskFilter) {
			q.setParameterList("technicalRiskIds", technicalRiskIds);
		}
		
		if (hasBaselineTypesFilter) {
			q.setParameterList("baselineTypes", baselineTypes);
		}
		
		if (hasCriticalityFilter) {
			q.setParameterList("criticalityIds", criticalityIds);
		}
		
		if (hasFeasibilityFilter) {
			q.setParameterList("feasibilityIds", feasibilityIds);
		}
		
		if (hasStatusFilter) {
			q.setParameterList("statusIds", statusIds);
		}
		
		List list = q.list();
        
        Collection<Long> parentIds = this.getParentIds(list);
        list.addAll(parentIds);
		return list;
	}
    
	@Override
	public Integer getUnPlannedRequirementsCountByProject(Project project, Map filter) throws RMsisException {
        Criteria c = getUnPlannedRequirementListByProjectCriteria(project, filter, false);
        return Util.getCriteriaCount(c);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Requirement> getUnPlannedRequirementListByProject(Project project, Map filter, Boolean fetchAll) throws RMsisException {
        Criteria c = null;
        c = getUnPlannedRequirementListByProjectCriteria(project, filter, true);
        boolean hasSorted = Util.addRequirementSorting(c, filter);
        if (!hasSorted) {
            c.addOrder(Order.desc("id"));
        }
        return c.list();
    }

    public List<Long> getDependentIdsByRequirementIds(Collection<Long> dependencyIds) throws RMsisException {
        if(dependencyIds != null && !dependencyIds.isEmpty()) {
            return getSessionFactory().getCurrentSession().createCriteria(RequirementDependency.class)
                    .add(SQLRestrictions.in("dependencyId", dependencyIds))
                    .add(Restrictions.eq("remove", false))
                    .setProjection(Projections.distinct(Projections.property("requirementId")))
                    .list();
        }
        else {
            return new ArrayList<Long>();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasAnyRequirementByReleaseId(Long releaseId) throws RMsisException {
        //Check if any requirements are associated with the release
        List count = getHibernateTemplate().find("select count(r.id) "
                + "from Requirement r inner join r.requirementHierarchy rh "
                + "where r.remove=false and rh.isLeaf=true and r.id in "
                + "(select el.entityId from EntityLink el "
                + "left join el.entityType et left join el.linkedEntityType let "
                + "where et.name=? and let.name=? and el.linkedEntityId=? and el.remove=false)", 
                new Object[]{"REQUIREMENT", "RELEASE", releaseId});
        if (count != null && (Long)count.get(0) > 0) {
            return true;
        }
        
        return false;
    }
    
    //Update requirement fields
    private Requirement update(Requirement req, Long projectId, Long ownerId,
            String text, Long technicalRiskId, Long priorityId,
            Long criticalityId, Long feasibilityId, Long statusId,
            Boolean isPlanned, Integer eventSourceId) throws RMsisException {
        
        if (text == null || text.trim().equals("")) {
            throw new RMsisException(26, "Requirement text");
        }
        
        req.setProjectId(projectId);
        req.setOwnerId(ownerId);
        req.setHtmlText(text);
        if(configDao.isRequirementSummaryRte()) {
            req.setPlainText(Util.getHTMLToPlainText(text));
        }
        else {
            req.setPlainText(text);
        }

        req.setTechnicalRiskId(technicalRiskId);
        req.setPriorityId(priorityId);
        req.setCriticalityId(criticalityId);
        req.setFeasibilityId(feasibilityId);
        req.setRequirementStatusId(statusId);
        req.setIsPlanned(isPlanned);
        
        return save(req, eventSourceId);
    }
    
    //Unplanned Requirement criteria helper 
    private Criteria getUnPlannedRequirementListByProjectCriteria(Project project, Map filter, boolean addPaginator) throws RMsisException {
        if (project == null) {
            throw new RMsisException(2, "Project");
        }
        Long projectId = project.getId();
        Criteria c = getSessionFactory()
                .getCurrentSession()
                .createCriteria(Requirement.class)
                .add(Restrictions.eq("projectId", projectId));

        if (filter != null) {
            if (addPaginator) {
                Util.setPaginatorFilter(c, filter);
            }
            
            if(filter.get("categoryIds") != null) {
                List categoryIds = Util.getListOfLongs(filter.get("categoryIds"));
                if(categoryIds != null && !categoryIds.isEmpty()) {
                    DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(categoryIds, "REQUIREMENT", "CATEGORY");
                    c.add(Property.forName("id").in(dc));
                }
            }

            if (filter.get("externalSourceIds") != null) {
                List externalSourceIds = Util.getListOfLongs(filter.get("externalSourceIds"));
                if (externalSourceIds != null && !externalSourceIds.isEmpty()) {
                    DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(externalSourceIds, "REQUIREMENT", "REQUIREMENTSOURCE"); 
                    c.add(Property.forName("id").in(dc));
                }
            }

            if (filter.get("internalSourceIds") != null) {
                List internalSourceIds = Util.getListOfLongs(filter.get("internalSourceIds"));
                int nonRMsisUsersIndex = internalSourceIds.indexOf(-2L);
                if(nonRMsisUsersIndex != -1) {
                    internalSourceIds.remove(nonRMsisUsersIndex);
                    List inactiveUserIds = userManager.getInactiveUserIds();
                    internalSourceIds.addAll(inactiveUserIds);
                    
                    if(!internalSourceIds.isEmpty()) {
                        DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(internalSourceIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                        c.add(Property.forName("id").in(dc));
                    }
                    else {
                        c.add(Restrictions.isNull("id"));
                    }
                }
                else {
                    if(!internalSourceIds.isEmpty()) {
                        DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(internalSourceIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE"); 
                        c.add(Property.forName("id").in(dc));
                    }
                }
            }
            
            Map customFieldFilter = (Map)filter.get("customFieldFilter");
            if (customFieldFilter != null && !customFieldFilter.isEmpty()) {
                DetachedCriteria dc = requirementFieldManager.getEntityIdsByCustomFieldFilterCriteria(project.getId(), customFieldFilter, null);
                if(dc != null)
                    c.add(Property.forName("id").in(dc));
            }
            
            if(filter.get("search") != null) {
                String search = Util.getString(filter.get("search"));
                if(search != null && !search.equals("")) {
                    Long uniqueIdSearch = Util.getUniqueIdByUniqueIdString(project.getProjectKey(), search);
                    DetachedCriteria customSearchCriteria = requirementFieldManager.getEntityIdsBySearch(project.getId(), search);

                    Disjunction searchDisjunction = Restrictions.disjunction();
                    searchDisjunction.add(Restrictions.ilike("text", search, MatchMode.ANYWHERE));
                    searchDisjunction.add(Restrictions.ilike("plainDescription", search, MatchMode.ANYWHERE));

                    if(uniqueIdSearch != null) {
                        searchDisjunction.add(Restrictions.eq("uniqueId", uniqueIdSearch));
                    }
                    if(customSearchCriteria != null) {
                        searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
                    }
                    
                    c.add(searchDisjunction);
                }
            }

            if (filter.get("statusIds") != null) {
                List statusIds = Util.getListOfLongs(filter.get("statusIds"));
                if (statusIds != null && !statusIds.isEmpty()) {
                    c.add(Restrictions.in("requirementStatusId", statusIds));
                }
            }

            if (filter.get("priorityIds") != null) {
                List priorityIds = Util.getListOfLongs(filter.get("priorityIds"));
                if (priorityIds != null && !priorityIds.isEmpty()) {
                    c.add(Restrictions.in("priorityId", priorityIds));
                }
            }

            if (filter.get("technicalRiskIds") != null) {
                List technicalRiskIds = Util.getListOfLongs(filter.get("technicalRiskIds"));
                if (technicalRiskIds != null && !technicalRiskIds.isEmpty()) {
                    c.add(Restrictions.in("technicalRiskId", technicalRiskIds));
                }
            }

            if (filter.get("criticalityIds") != null) {
                List criticalityIds = Util.getListOfLongs(filter.get("criticalityIds"));
                if (criticalityIds != null && !criticalityIds.isEmpty()) {
                    c.add(Restrictions.in("criticalityId", criticalityIds));
                }
            }

            if (filter.get("feasibilityIds") != null) {
                List feasibilityIds = Util.getListOfLongs(filter.get("feasibilityIds"));
                if (feasibilityIds != null && !feasibilityIds.isEmpty()) {
                    c.add(Restrictions.in("feasibilityId", feasibilityIds));
                }
            }
                    
            if (security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
                if (filter.get("ownerIds") != null) {
                    List ownerIds = Util.getListOfLongs(filter.get("ownerIds"));
                    int nonRMsisUsersIndex = ownerIds.indexOf(-2L);
                    if(nonRMsisUsersIndex != -1) {
                        ownerIds.remove(nonRMsisUsersIndex);
                        List activeUserIds = userManager.getActiveUserIds();
                        if(!ownerIds.isEmpty()) {
                            activeUserIds.removeAll(ownerIds);
                        }
                        activeUserIds.removeAll(ownerIds);
                        c.add(Restrictions.not(SQLRestrictions.in("ownerId", activeUserIds)));
                    }
                    else {
                        if(!ownerIds.isEmpty())
                            c.add(Restrictions.in("ownerId", ownerIds));
                    }
                }
            }
        }
        
        if (!security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
            Long userId = security.getUserId();
            if(userId == null){
                throw new RMsisException(2, "User");
            }
            c.add(Restrictions.eq("ownerId", userId));
        }
        
        c.add(Restrictions.eq("isPlanned", false));
        c.add(Restrictions.eq("remove", false));
        
        return c;
    }
}
