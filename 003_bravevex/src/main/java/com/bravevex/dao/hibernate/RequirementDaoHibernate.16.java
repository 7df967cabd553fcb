package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ChangeGroupManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long>
 implements RequirementDao, ApplicationContextAware {

    @Autowired
    private SecurityHelper security;
    @Autowired
    private ChangeGroupManager changeGroupManager;
    @Autowired
    private StatelessSessionFactory statelessSessionFactory;

    @Override
    public void indentRequirementsStateless(Long projectId, List<Long> requirementIds, Map<String, Object> result) throws RMsisException
    {
    	statelessSessionFactory.getSession().beginTransaction();
    	try {
	        List<Long> ids = getMultiSelectRequirementIdsStateless(requirementIds);
	        List<RMsisException> exceptions = new ArrayList<>();
	        List<Requirement> requirements = getTreeOrderedRequirementsByIdsStateless(ids);
	        boolean isValid = validateIndentRequirementsStateless(projectId, requirements, exceptions);
	        if(!isValid){
	            throw new RMsisException(4, exceptions);
	        }
	        Set<Long> makeParents = new HashSet<>();
	        List<Long> incrementLevel = new ArrayList<>();
	        Map<Long, Date> updateTimestamp = new HashMap<Long, Date>();
	        for (Requirement requirement : requirements) {
	        	Map<String, Object> reqResult = new HashMap<>();
	        	Requirement updatedRequirement = indentRequirementStateless(projectId, getByIdStateless(requirement.getId()), incrementLevel, reqResult);
	        	if(reqResult.get("makeParent") != null)
	        		makeParents.add((Long)reqResult.get("makeParent"));
	        	updateTimestamp.put(updatedRequirement.getId(), updatedRequirement.getUpdatedAt());
	        }
            result.put("updateEffort", updateEffort());
	        result.put("incrementLevel", incrementLevel);
	        result.put("makeParents", makeParents);
	        result.put("updateTimestamp", updateTimestamp);
    	} catch (Exception e) {
    		statelessSessionFactory.getSession().getTransaction().rollback();
    		statelessSessionFactory.closeSession();
    		throw new RMsisException(e.getMessage(), e);
    	}
    	statelessSessionFactory.getSession().getTransaction().commit();
    	statelessSessionFactory.closeSession();
    }

    @Override
    public void outdentRequirementsStateless(Long projectId, List<Long> requirementIds, Map<String, Object> result) throws RMsisException
    {
    	statelessSessionFactory.getSession().beginTransaction();
    	try {
	        List<Long> ids = getMultiSelectRequirementIdsStateless(requirementIds);
	        List<Requirement> requirements = getTreeOrderedRequirementsByIdsStateless(ids);
	        List<RMsisException> exceptions = new ArrayList<>();
	        boolean isValid = validateOutdentRequirementsStateless(requirements, exceptions);
	        if(!isValid){
	            throw new RMsisException(4, exceptions);
	        }
	        Set<Long> makeParents = new HashSet<>();
	        Set<Long> removeParents = new HashSet<>();
	        List<Long> decrementLevel = new ArrayList<>();
	        Map<Long, Date> updateTimestamp = new HashMap<Long, Date>();
	        for (Requirement requirement : requirements) {
	        	Map<String, Object> reqResult = new HashMap<>();
	        	Requirement updatedRequirement = outdentRequirementStateless(projectId, getByIdStateless(requirement.getId()), decrementLevel, reqResult);
	            updateTimestamp.put(updatedRequirement.getId(), updatedRequirement.getUpdatedAt());
	        	Long makeParent = Util.getLong(reqResult.get("makeParent"));
	        	Long removeParent = Util.getLong(reqResult.get("removeParent"));

	        	if(makeParent != null){
	        		if(removeParents.contains(makeParent))
	        			removeParents.remove(makeParent);
	        		makeParents.add(makeParent);
	        	}
	        	if(removeParent != null){
	        		if(makeParents.contains(removeParent))
	        			makeParents.remove(removeParent);
	        		removeParents.add(removeParent);
	        	}
	        }
            result.put("updateEffort", updateEffort());
	        result.put("decrementLevel", decrementLevel);
	        result.put("makeParents", makeParents);
	        result.put("removeParents", removeParents);
	        result.put("updateTimestamp", updateTimestamp);
    	} catch (Exception e) {
    		statelessSessionFactory.getSession().getTransaction().rollback();
    		statelessSessionFactory.closeSession();
    		throw new RMsisException(e.getMessage(), e);
    	}
    	statelessSessionFactory.getSession().getTransaction().commit();
    	statelessSessionFactory.closeSession();
    }

    private List<Long> getMultiSelectRequirementIdsStateless(List<Long> allReqIds) throws RMsisException {
        List<Long> parentIds = selectParentIdsStateless(allReqIds);
        Set<Long> childrenIds = new HashSet<>(getChildrenIdsStateless(parentIds));
        Set<Long> ids = new HashSet<>(allReqIds);
        ids.removeAll(childrenIds);
        return new ArrayList<>(ids);
    }

    @SuppressWarnings("unchecked")
    private List<Long> selectParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy","rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("rh.isLeaf", Boolean.FALSE)).add(SQLRestrictions.in("id", requirementIds))
                .setProjection(Projections.distinct(Projections.property("id"))).list();
    }

    private List<Long> getChildrenIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        List<Long> children = new ArrayList<>();
        List<Long> immediateChildrenIds = getImmediateChildrenIdsStateless(requirementIds);
        children.addAll(immediateChildrenIds);
        while(!immediateChildrenIds.isEmpty()) {
            immediateChildrenIds = getImmediateChildrenIdsStateless(immediateChildrenIds);
            children.addAll(immediateChildrenIds);
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getImmediateChildrenIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy", "rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("remove", false))
                .add(SQLRestrictions.in("rh.parentId", requirementIds))
                .setProjection(Projections.distinct(Projections.property("id"))).list();
    }

    private List<Requirement> getTreeOrderedRequirementsByIdsStateless(List<Long> ids) throws RMsisException {
        Set<Long> idSet = new HashSet<>(ids);
        ids.addAll(getParentIdsStateless(ids));
        List<Requirement> requirements = new ArrayList<>();
        List<Requirement> orderedRequirementHierarchy = getOrderedRequirementHierarchyStateless(ids);
        for (Requirement requirement : orderedRequirementHierarchy) {
            if(idSet.contains(requirement.getId())){
                requirements.add(requirement);
            }
        }
        return requirements;
    }

    private List<Long> getParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        List<Long> parents = new ArrayList<>();
        List<Long> immediateParents = getImmediateParentIdsStateless(requirementIds);
        parents.addAll(immediateParents);
        while(!immediateParents.isEmpty()) {
            immediateParents = getImmediateParentIdsStateless(immediateParents);
            parents.addAll(immediateParents);
        }
        return parents;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getImmediateParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy", "rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("remove", false))
                .add(SQLRestrictions.in("id", requirementIds))
                .add(Restrictions.isNotNull("rh.parentId"))
                .setProjection(Projections.distinct(Projections.property("rh.parentId"))).list();
    }

    private List<Requirement> getOrderedRequirementHierarchyStateless(List<Long> ids) {
        if(ids == null || ids.isEmpty()){
            return new ArrayList<>();
        }
        List<Requirement> requirements = getByRequirementIdsStateless(ids, false, true);
        if(requirements == null || requirements.isEmpty()) {
            return new ArrayList<>();
        }
        MultiValueMap<Long,Requirement> childMap = new MultiValueMap<>();
        for (Requirement req : requirements){
            RequirementHierarchy rh = req.getRequirementHierarchy();
            Long parentId = rh.getParentId();
            if(parentId == null){
                parentId = -1L;
            }
            childMap.put(parentId, req);
        }
        List<Requirement> roots = childMap.get(-1L);
        List<Requirement> sorted = new ArrayList<>();
        makeOrder(roots, childMap, sorted);
        return sorted;
    }


    @SuppressWarnings("unchecked")
    private List<Requirement> getByRequirementIdsStateless(List<Long> reqIds, boolean retainOrder, boolean isPlanned) {
        if(reqIds == null || reqIds.isEmpty())
            return new ArrayList<>();
        Criteria c = statelessSessionFactory.getSession().createCriteria(Requirement.class);
        if(isPlanned)
            c.setFetchMode("requirementHierarchy", FetchMode.JOIN);
        c.add(SQLRestrictions.in("id", reqIds)).add(Restrictions.eq("remove", false));
        if(!retainOrder)
            c.addOrder(Order.asc("id"));
        List<Requirement> requirements = (List<Requirement>)c.list();
        if(retainOrder)
            return Util.getOrderedEntitiesAsInputIds(reqIds, requirements);
        return requirements;
    }

    private boolean validateIndentRequirementsStateless(Long projectId, List<Requirement> requirements,
                                               List<RMsisException> exceptions) throws RMsisException {
        Long userId = security.getUserId();
        List<Requirement> alreadyIndented = new ArrayList<>();
        List<Requirement> accessDenied = new ArrayList<>();
        List<Requirement> notPlanned = new ArrayList<>();
        List<Requirement> cannotMakeParent = new ArrayList<>();
        Map<Long, Requirement> idParentMap = new HashMap<>();
        for (Requirement requirement : requirements) {
            Requirement prevRequirement = getPreviousSiblingStateless(projectId, requirement);
            if(!requirement.getIsPlanned())
                notPlanned.add(requirement);
            else if(!Util.canEditRequirement(requirement, userId, security))
                accessDenied.add(requirement);
            else if(prevRequirement == null)
                alreadyIndented.add(requirement);
            if(prevRequirement != null){
                if(idParentMap.get(prevRequirement.getId()) == null) {
                    idParentMap.put(requirement.getId(), prevRequirement);
                    if (!canMakeParentStateless(prevRequirement)) {
                        cannotMakeParent.add(prevRequirement);
                    }
                } else {
                    idParentMap.put(requirement.getId(), idParentMap.get(prevRequirement.getId()));
                }
            }
        }
        if(!alreadyIndented.isEmpty()){
            exceptions.add(new RMsisException(10, alreadyIndented));
        }
        if(!notPlanned.isEmpty()){
            exceptions.add(new RMsisException(8, notPlanned));
        }
        if(!accessDenied.isEmpty()){
            exceptions.add(new RMsisException(9, accessDenied));
        }
        if(!cannotMakeParent.isEmpty()){
            exceptions.add(new RMsisException(11, cannotMakeParent));
        }
        return exceptions.isEmpty();
    }

    private Requirement indentRequirementStateless(Long projectId, Requirement requirement,
                                          List<Long> incrementLevel, Map<String, Object> result) throws RMsisException {
        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);
        if (previousRequirement == null) {
            throw new RMsisException(34, requirement);
        } else {
            RequirementHierarchy rh = requirement.getRequirementHierarchy();
            RequirementHierarchy prh = previousRequirement.getRequirementHierarchy();
            Requirement oldParent = getImmediateParentStateless(requirement.getId());
            Long oldParentId = rh.getParentId();
            Integer order = 1;
            if (prh.getIsLeaf()) {
                prh.setIsLeaf(false);
                result.put("makeParent", previousRequirement.getId());
                statelessSessionFactory.getSession().update(prh);
            } else {
                order = getMaxImmediateChildrenOrderStateless(previousRequirement.getId()) + 1;
            }
            shiftOrderStateless(projectId, oldParentId, rh.getOrder(), -1);
            rh.setOrder(order);
            rh.setParentId(previousRequirement.getId());
            List<Requirement> children = getChildrenStatelss(requirement.getId());
            children.add(requirement);
            List<RequirementHierarchy> childrenRHs = new ArrayList<>();
            List<Long> childrenRHIds = new ArrayList<>();
            for (Requirement child : children) {
            	RequirementHierarchy childRH = child.getRequirementHierarchy();
                if(!childrenRHIds.contains(childRH.getId())) {
                    childRH.setLevel(childRH.getLevel() + 1);
                    childrenRHIds.add(childRH.getId());
                    childrenRHs.add(childRH);
                }
            	incrementLevel.add(child.getId());
            }
            updateAll(childrenRHs);
            requirement.setUpdatedAt(new Date());
            statelessSessionFactory.getSession().update(requirement);
            String oldValue = null;
            String oldString = null;
            Integer oldVersion = null;
            if(oldParent != null){
                oldValue = oldParent.getRequirementKey();
                oldString = oldParent.getText();
                oldVersion = oldParent.getSequentialVersion();
            }
            Long userId = security.getUserId();
            changeGroupManager.create(userId, projectId, "REQUIREMENT",
                    requirement.getId(), "REQUIREMENT", "PARENT_REQUIREMENT",
                    "INDENT", oldValue, previousRequirement.getRequirementKey(),
                    oldString, previousRequirement.getText(), oldParentId, previousRequirement.getId(),
                    Util.getString(oldVersion), Util.getString(previousRequirement.getSequentialVersion()), null);
            return requirement;
        }
    }

    private boolean validateOutdentRequirementsStateless(List<Requirement> requirements,
                                                List<RMsisException> exceptions) throws RMsisException {
        Long userId = security.getUserId();
        List<Requirement> alreadyOutdented = new ArrayList<>();
        List<Requirement> accessDenied = new ArrayList<>();
        List<Requirement> notPlanned = new ArrayList<>();
        List<Requirement> cannotMakeParent = new ArrayList<>();
        List<Requirement> cannotUnlinkParent = new ArrayList<>();
        Collections.reverse(requirements);
        List<Long> ids = Util.getDomainIdList(requirements);
        for (Requirement requirement : requirements) {
        	RequirementHierarchy rh = requirement.getRequirementHierarchy();
            if(!requirement.getIsPlanned())
                notPlanned.add(requirement);
            else if(!Util.canEditRequirement(requirement, userId, security))
                accessDenied.add(requirement);
            else if(rh.getLevel() <= 0)
                alreadyOutdented.add(requirement);
            else {
                Requirement prevParent = getImmediateParentStateless(requirement.getId());
                if(prevParent != null && !Util.canEditRequirement(prevParent, userId, security)) {
                    if(!cannotUnlinkParent.contains(requirement))
                        cannotUnlinkParent.add(requirement);
                }
                Requirement nextSib = getNextSiblingStateless(requirement.getProjectId(), requirement);
                if(nextSib != null && !ids.contains(nextSib.getId())){
                    if(!canMakeParentStateless(requirement))
                        cannotMakeParent.add(requirement);
                }
            }
        }
        if(!alreadyOutdented.isEmpty())
            exceptions.add(new RMsisException(14, alreadyOutdented));
        if(!notPlanned.isEmpty())
            exceptions.add(new RMsisException(12, notPlanned));
        if(!accessDenied.isEmpty())
            exceptions.add(new RMsisException(13, accessDenied));
        if(!cannotMakeParent.isEmpty())
            exceptions.add(new RMsisException(15, cannotMakeParent));
        if(!cannotUnlinkParent.isEmpty())
            exceptions.add(new RMsisException(111, cannotUnlinkParent));
        return exceptions.isEmpty();
    }

    private Requirement outdentRequirementStateless(Long projectId, Requirement requirement,
                                           List<Long> decrementLevel, Map<String, Object> result) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();
        Requirement oldParent = getByIdStateless(oldParentId);
        if(oldParent == null){
            throw new RMsisException(14, requirement);
        }
        RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();
        List<RequirementHierarchy> childRHsAO = getImmediateChildrenHierarchyAfterOrderStateless(projectId, rh.getParentId(), rh.getOrder());
        Long newParentId = oldParentRH.getParentId();
        Integer delta = getMaxImmediateChildrenOrderStateless(requirement.getId()) - rh.getOrder();
        List<Requirement> children = getChildrenStatelss(requirement.getId());
        List<RequirementHierarchy> childrenRHs = new ArrayList<>();
        children.add(requirement);
        List<Long> childrenRHIds = new ArrayList<>();
        for (Requirement child : children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            if(!childrenRHIds.contains(childRH.getId())) {
                childrenRHs.add(childRH);
                childRH.setLevel(childRH.getLevel() - 1);
                childrenRHIds.add(childRH.getId());
            }
            decrementLevel.add(child.getId());
        }
        for (RequirementHierarchy childRH : childRHsAO) {
        	childRH.setParentId(requirement.getId());
        	childRH.setOrder(childRH.getOrder() + delta);
            childrenRHs.add(childRH);
        }
        if(rh.getIsLeaf() && !childRHsAO.isEmpty()) {
            rh.setIsLeaf(false);
            result.put("makeParent", requirement.getId());
        }
        if(rh.getOrder() == 1) {
            oldParentRH.setIsLeaf(true);
            childrenRHs.add(oldParentRH);
            result.put("removeParent", oldParent.getId());
        }
        List<RequirementHierarchy> newChildRHs = getImmediateChildrenHierarchyAfterOrderStateless(projectId, newParentId, oldParentRH.getOrder());
        for (RequirementHierarchy childRH : newChildRHs) {
            childRH.setOrder(childRH.getOrder() + 1);
            childrenRHs.add(childRH);
        }
        rh.setParentId(newParentId);
        rh.setOrder(oldParentRH.getOrder() + 1);
        updateAll(childrenRHs);
        requirement.setUpdatedAt(new Date());
        statelessSessionFactory.getSession().update(requirement);
        String newValue = null;
        String newString = null;
        Integer newVersion = null;
        if(newParentId != null){
            Requirement newParent = get(newParentId);
            newValue = newParent.getRequirementKey();
            newString = newParent.getText();
            newVersion = newParent.getSequentialVersion();
        }
        Long userId = security.getUserId();
        changeGroupManager.create(userId, projectId, "REQUIREMENT",
                requirement.getId(), "REQUIREMENT", "PARENT_REQUIREMENT",
                "OUTDENT", oldParent.getRequirementKey(), newValue, oldParent.getText(),
                newString, oldParent.getId(), newParentId, Util.getString(oldParent.getSequentialVersion()),
                Util.getString(newVersion), null);
        return requirement;
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<String> getKeysLike(String query, Integer maxResult){
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("remove", false));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(Restrictions.like("requirementKey", new StringBuilder(String.valueOf(query)).append("%").toString()));
		criteria.setProjection(Projections.distinct(Projections.property("requirementKey")));
		criteria.addOrder(Property.forName("uniqueId").asc());
		if(maxResult != null)
			criteria.setMaxResults(maxResult);
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Requirement> getAllVersionsByUniqueId(Long projectId, Long uniqueId){
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
		criteria.add(Restrictions.eq("uniqueId", uniqueId));
		criteria.add(Restrictions.eq("projectId", projectId));
		criteria.add(Restrictions.eq("remove", false));
		criteria.add(Restrictions.eq("isPlanned", true));
		criteria.addOrder(Property.forName("sequentialVersion").asc());
		return criteria.list();
	}

    @SuppressWarnings("unchecked")
    @Override
    public List<Requirement> getByKeyAliasesForProjects(Collection<Long> projectIds, Collection<String> keyAliases){
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.in("keyAlias", keyAliases));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(SQLRestrictions.in("projectId", projectIds));
        return criteria.list();
    }

}
