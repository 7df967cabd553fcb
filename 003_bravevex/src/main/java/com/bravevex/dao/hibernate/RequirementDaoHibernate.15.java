package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.RequirementUserVoteManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {
    @Autowired
    HttpSession session;

    @Autowired
    private SecurityHelper security;

    @Autowired
    private RequirementUserVoteManager requirementUserVoteManager;

    @Autowired
    private StatelessSessionFactory statelessSessionFactory;

    @Override
    public Requirement addVote(Long projectId, Long reqId) throws RMsisException {
        Long userId = security.getUserId();
        Long orgId = (Long)session.getAttribute("organizationId");
        Requirement req = this.get(reqId);

        if (!req.getProjectId().equals(projectId)) {
            throw new RMsisException("Requirement doesn't extsts in this project");
        }

        if (Util.canViewRequirement(req, userId, security)) {
            requirementUserVoteManager.addVote(projectId, reqId, userId);
            updateRequirementTimestamp(orgId, req, null);
        } else {
            throw new RMsisException(92, "vote on this requirement");
        }
        return req;
    }

    @Override
    public Requirement removeVote(Long projectId, Long reqId) throws RMsisException {
        Long userId = security.getUserId();
        Long orgId = (Long)session.getAttribute("organizationId");
        Requirement req = this.get(reqId);

        if (!req.getProjectId().equals(projectId)) {
            throw new RMsisException("Requirement doesn't extsts in this project");
        }

        if (Util.canViewRequirement(req, userId, security)) {
            requirementUserVoteManager.removeVote(projectId, reqId, userId);
            updateRequirementTimestamp(orgId, req, null);
        } else {
            throw new RMsisException(92, "vote on this requirement");
        }
        return req;
    }

    @Override
    public void hasAttachPermission(Long projectId, Long entityId, String entityType, Long userId, String operationType) throws RMsisException {
        Requirement req = this.get(entityId);
        if (!Util.canEditRequirement(req, userId, security)) {
            if (operationType.equals("LINK")) {
                throw new RMsisException(92, "update this requirement");
            } else if (operationType.equals("UNLINK")) {
                throw new RMsisException(92, "delete this document");
            } else {
                throw new RMsisException(20, operationType);
            }
        } else if (req.getIsLocked()) {
            if (operationType.equals("LINK")) {
                throw new RMsisException(47, null);
            } else if (operationType.equals("UNLINK")) {
                throw new RMsisException(48, null);
            } else {
                throw new RMsisException(20, operationType);
            }
        }
    }

    @Override
    public void postDocumentAttach(Long projectId, Long entityId, String entityType, Long userId, String operationType, Map result) throws RMsisException {
        if (result != null) {
            Requirement req = this.get(entityId);
            req.setUpdatedAt(new Date());
            save(req);
            result.put("updatedAt", req.getUpdatedAt());
            result.put("baselineStatusMap", Util.fillBaselineStatus(req, null));
        }
    }

    @Override
    public void postCommentInsert(Long orgId, Long reqId, Map result) throws RMsisException {
        Requirement req= this.get(reqId);
        updateRequirementTimestamp(orgId, req, result);
    }

    @Override
    public boolean canEditEntity(Long projectId, Long reqId) throws RMsisException {
        Requirement req = this.get(reqId);

        Long userId = security.getUserId();
        return Util.canEditRequirement(req, userId, security);
    }

    @Override
    public void postCommentRemove(Long orgId, Long reqId, Map result) throws RMsisException {
        Requirement req= this.get(reqId);
        updateRequirementTimestamp(orgId, req, result);
    }

    /*** Requirements with a null feasibility, criticality, technical risk or priority ***/
    @Override
    public List<Requirement> getRequirementWithNullWeitageEntities() {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.disjunction()
                .add(Restrictions.isNull("feasibilityId"))
                .add(Restrictions.isNull("criticalityId"))
                .add(Restrictions.isNull("technicalRiskId"))
                .add(Restrictions.isNull("priorityId")));
        return criteria.list();
    }

    @Override
    public Requirement getByKeyAndVersion(String key, Integer version) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("requirementKey", key));
        criteria.add(Restrictions.eq("sequentialVersion", version));

        List list = criteria.list();
        if (!list.isEmpty()) {
            return (Requirement)list.get(0);
        }
        return null;
    }

    @Override
    public Requirement getByKeyAlias(Long projectId, String keyAlias) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("keyAlias", keyAlias));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(Restrictions.eq("projectId", projectId));
        List list = criteria.list();
        if (!list.isEmpty()) {
            return (Requirement)list.get(0);
        }
        return null;
    }

    @Override
    public List<Requirement> getByKeyAliases(Long projectId, Collection<String> keyAliases) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.in("keyAlias", keyAliases));
        criteria.add(Restrictions.eq("isPlanned", true));
        if (projectId != null) {
            criteria.add(Restrictions.eq("projectId", projectId));
        }
        return criteria.list();
    }

    @Override
    public List<Requirement> getByUniqueIdsStateless(Long projectId, Set<Long> uniqueIds) {
        String query = new StringBuilder("from Requirement r left join fetch r.requirementHierarchy rh")
                .append(" where r.projectId=:projectId and ").append(SQLRestrictions.inQuery("r.uniqueId", uniqueIds))
                .append(" and r.remove=false").toString();
        return (List<Requirement>)statelessSessionFactory.getSession().createQuery(query)
                .setParameter("projectId", projectId).list();
    }

    private Requirement indentRequirementStateless(Long projectId, Long id) throws RMsisException {
        Requirement requirement = getByIdStateless(id);
        validateIndentRequirementStateless(projectId, requirement);

        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);
        if (previousRequirement == null) {
            throw new RMsisException(34, requirement);
        }
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        RequirementHierarchy prh = previousRequirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();

        Integer order = 1;
        if (prh.getIsLeaf()) {
            prh.setIsLeaf(false);
            statelessSessionFactory.getSession().update(prh);
        } else {
            order = getMaxImmediateChildrenOrderStateless(previousRequirement.getId()) + 1;
        }
        shiftOrderStateless(projectId, oldParentId, rh.getOrder(), -1);

        rh.setOrder(order);
        rh.setParentId(previousRequirement.getId());

        //Update children level
        List children = getChildrenStatelss(requirement.getId());
        children.add(requirement);
        List childrenRHs = new ArrayList();
        List childrenRHIds = new ArrayList();
        for (Requirement child: (List<Requirement>)children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            if(!childrenRHIds.contains(childRH.getId())){
                childRH.setLevel(childRH.getLevel()+1);
                childrenRHIds.add(childRH.getId());
                childrenRHs.add(childRH);
            }
        }
        updateAll(childrenRHs);
        statelessSessionFactory.getSession().update(requirement);
        return requirement;
    }

    private Requirement outdentRequirementStateless(Long projectId, Long id) throws RMsisException {
        Requirement requirement = getByIdStateless(id);
        validateOutdentRequirementStateless(projectId, requirement);

        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();
        Requirement oldParent = getByIdStateless(oldParentId);
        if (null == oldParent) {
            throw new RMsisException(14, requirement);
        }
        RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();

        List childRHsAO = getImmediateChildrenHierarchyAfterOrderStateless(projectId, rh.getParentId(),
                rh.getOrder());

        Long newParentId = oldParentRH.getParentId();

        Integer delta = getMaxImmediateChildrenOrderStateless(requirement.getId())- rh.getOrder();

        List children = getChildrenStatelss(requirement.getId());
        List childrenRHs = new ArrayList();
        children.add(requirement);
        List childrenRHIds = new ArrayList();
        //Update children level
        for (Requirement child: (List<Requirement>)children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            if(!childrenRHIds.contains(childRH.getId())){
                childrenRHs.add(childRH);
                childRH.setLevel(childRH.getLevel()-1);
                childrenRHIds.add(childRH.getId());
            }
        }

        // Following siblings become children of the outdented requirement
        for (RequirementHierarchy childRH: (List<RequirementHierarchy>)childRHsAO) {
            childRH.setParentId(requirement.getId());
            childRH.setOrder(childRH.getOrder() + delta);
            childrenRHs.add(childRH);
        }

        if (rh.getIsLeaf() && !childRHsAO.isEmpty()) {
            rh.setIsLeaf(false);
        }
        if (rh.getOrder() == 1) {
            oldParentRH.setIsLeaf(true);
            childrenRHs.add(oldParentRH);
        }

        List newChildRHs = getImmediateChildrenHierarchyAfterOrderStateless(projectId, newParentId,
                oldParentRH.getOrder());
        for (RequirementHierarchy childRH: (List<RequirementHierarchy>)newChildRHs) {
             childRH.setOrder(childRH.getOrder() + 1);
            childrenRHs.add(childRH);
        }

        rh.setParentId(newParentId);
        rh.setOrder(oldParentRH.getOrder()+1);
        updateAll(childrenRHs);
        statelessSessionFactory.getSession().update(requirement);
        return requirement;
    }

    private List<RequirementHierarchy> getImmediateChildrenHierarchyAfterOrderStateless(Long projectId, Long parentId, Integer order) throws RMsisException {
        if (null != projectId && null != order) {
            String query = getImmediateChildrenHierarchyAfterOrderQuery(parentId);
            Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("projectId", projectId)
                    .setParameter("order", order);
            if (null != parentId) {
                q.setParameter("parentId", parentId);
            }
            return (List<RequirementHierarchy>)q.list();
        } else {
            throw new RMsisException(32, null);
        }
    }

    private Requirement getByIdStateless(Long id) {
        String str = "select r from Requirement r left join fetch r.requirementHierarchy rh where r.remove=false and " +
                "r.id=:id";
        Query query = statelessSessionFactory.getSession().createQuery(str).setParameter("id", id);
        List requirements = query.list();
        if (!requirements.isEmpty()) {
            return (Requirement)requirements.get(0);
        }
        return null;
    }

    //#Validation
    private void validateOutdentRequirementStateless(Long projectId, Requirement requirement) throws RMsisException {
        Long userId = security.getUserId();

        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long id = requirement.getId();
        if (!requirement.getIsPlanned()) {
            throw new RMsisException("Requirement " + id + " is not planned", null);
        }

        if (!Util.canEditRequirement(requirement, userId, security)) {
            throw new RMsisException("You do not have edit permission on Requirement " + id, null);
        }

        if (rh.getLevel() <= 0) {
            throw new RMsisException("Requirement " + id + " is already outdented", null);
        }

        Requirement previousParent = getImmediateParentStateless(id);
        if (null != previousParent && !Util.canEditRequirement(previousParent, userId, security)) {
            throw new RMsisException("Previous parent of Requirement " + id + " cannot be edited", null);
        }

        Requirement nextSibling = getNextSiblingStateless(projectId, requirement);
        if (null != nextSibling && !canMakeParentStateless(requirement)) {
            throw new RMsisException("Requirement " + id + " cannot be converted to parent", null);
        }
    }

    private Requirement getNextSiblingStateless(Long projectId, Requirement requirement) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        String query = getSiblingQueryString(rh);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("order", rh.getOrder() + 1)
                .setParameter("projectId", projectId);
        if (null != rh.getParentId()) {
            q.setParameter("parentId", rh.getParentId());
        }
        List reqs = q.list();
        if (!reqs.isEmpty()) {
            return (Requirement)reqs.get(0);
        }
        return null;
    }

    private List<Requirement> getChildrenStatelss(Long id) throws RMsisException {
        if (null != id && id > 0) {
            List ids = new ArrayList();
            ids.add(id);
            List children = new ArrayList();
            List immediateChildren = getImmediateChildrenStateless(ids);
            children.addAll(immediateChildren);

            while (!immediateChildren.isEmpty()) {
                immediateChildren = getImmediateChildrenByRequirementsStateless(immediateChildren);
                children.addAll(immediateChildren);
            }
            return children;
        } else {
            throw new RMsisException(64, "Requirement");
        }
    }

    private List<Requirement> getImmediateChildrenByRequirementsStateless(List<Requirement> requirements) {
        return getImmediateChildrenStateless(Util.getDomainIdList(requirements));
    }

    private List<Requirement> getImmediateChildrenStateless(List<Long> ids) {
        if (null != ids && !ids.isEmpty()) {
            return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                    .createAlias("requirementHierarchy", "rh", Criteria.INNER_JOIN)
                    .add(Restrictions.eq("remove", false))
                    .add(SQLRestrictions.in("rh.parentId", ids)).list();
        } else {
            return new ArrayList<Requirement>();
        }
    }

    private boolean shiftOrderStateless(Long projectId, Long parentId, Integer order, Integer delta) {
        String query = getShiftOrderQuery(parentId);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("projectId", projectId)
                .setParameter("order", order);
        if (null != parentId) {
            q.setParameter("parentId", parentId);
        }
        List rhs = q.list();
        if (!rhs.isEmpty()) {
            for(RequirementHierarchy rh: (List<RequirementHierarchy>)rhs){
                rh.setOrder(rh.getOrder() + delta);
                statelessSessionFactory.getSession().update(rh);
            }
            return true;
        }
        return false;
    }

    private int getMaxImmediateChildrenOrderStateless(Long id) throws RMsisException {
        if (null != id && id > 0) {
            String q = "select max(rh.order) from Requirement r inner join r.requirementHierarchy rh where " +
                    "r.remove=false and rh.parentId=:id";
            Query query = statelessSessionFactory.getSession().createQuery(q).setParameter("id", id);
            List count = query.list();
            if (!count.isEmpty() && count.get(0) != null) {
                return Integer.valueOf(count.get(0).toString());
            }
            return 0;
        } else {
            throw new RMsisException(64, "Requirement");
        }
    }

    private Requirement getImmediateParentStateless(Long id) throws RMsisException {
        if (null != id && id > 0) {
            String q = "select rh.parent from Requirement r inner join r.requirementHierarchy rh where " +
                    "r.remove=false and r.id=:id";
            Query query = statelessSessionFactory.getSession().createQuery(q).setParameter("id", id);
            List parents = query.list();
            if (!parents.isEmpty()) {
                return (Requirement)parents.get(0);
            }
            return null;
        } else {
            throw new RMsisException(64, "Requirement");
        }
    }

    //#Validation
    private void validateIndentRequirementStateless(Long projectId, Requirement requirement) throws RMsisException {
        Long id = requirement.getId();

        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);

        if (!requirement.getIsPlanned()) {
            throw new RMsisException("Requirement " + id + " is not planned", null);
        }

        if (!Util.canEditRequirement(requirement, security.getUserId(), security)) {
            throw new RMsisException("You do not have edit permission on Requirement " + id, null);
        }

        if (null == previousRequirement) {
            throw new RMsisException("Requirement " + id + " is already indented", null);
        }

        if (!canMakeParentStateless(previousRequirement)) {
            throw new RMsisException("Top Requirement " + id + " cannot be converted to parent", null);
        }
    }

    private boolean canMakeParentStateless(Requirement requirement) {
        boolean hasMultiple = hasMultipleRequirementsWithUniqueIdStateless(requirement);
        if (hasMultiple) {
            return false;
        }
        if (!Util.canEditRequirement(requirement, security.getUserId(), security)) {
            return false;
        }
        if (!requirement.getIsLocked() && requirement.getSequentialVersion() == 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasMultipleRequirementsWithUniqueIdStateless(Requirement requirement) {
        String str = "select count(*) from Requirement r where r.projectId=:projectId and r.uniqueId=:uniqueId";
        Query query = statelessSessionFactory.getSession().createQuery(str).setParameter("projectId",
                requirement.getProjectId()).setParameter("uniqueId", requirement.getUniqueId());
        List count = query.list();
        if (!count.isEmpty() && (Long)count.get(0) > 1) {
            return true;
        }
        return false;
    }

    private Requirement getPreviousSiblingStateless(Long projectId, Requirement requirement) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        String query = getSiblingQueryString(rh);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("order", rh.getOrder() -1)
                .setParameter("projectId", projectId);
        if(null != rh.getParentId()) {
            q.setParameter("parentId", rh.getParentId());
        }
        List reqs = q.list();
        if (!reqs.isEmpty()) {
            return (Requirement)reqs.get(0);
        }
        return null;
    }

    private String getSiblingQueryString(RequirementHierarchy rh) throws RMsisException {
        if (rh == null) {
            throw new RMsisException(2, "Requirement hierarchy");
        }
        String query  = "select r from Requirement r inner join fetch r.requirementHierarchy rh" +
                " where rh.parentId";
        if (null != rh.getParentId()) {
            query += "=:parentId";
        } else {
            query += " is null";
        }

        query += " and rh.order=:order and r.remove=false and r.projectId=:projectId " +
                "and r.isLatest=true";
        return query;
    }

    private String getShiftOrderQuery(Long parentId) {
        String query = "from RequirementHierarchy rh1 where rh1.id in (select distinct rh.id from Requirement r " +
                "inner join r.requirementHierarchy rh  where rh.parentId";
        if (null == parentId) {
            query += " is null";
        } else {
            query += "=:parentId";
        }
        query += " and r.projectId=:projectId and r.remove=false and rh.order >= :order)";

        return query;
    }

    private String getImmediateChildrenHierarchyAfterOrderQuery(Long parentId) {
        String query = "from RequirementHierarchy rh1 where rh1.id in (select distinct rh.id from Requirement r " +
                "inner join r.requirementHierarchy rh where";
        if (null == parentId) {
            query += " rh.parentId is null";
        } else {
            query += " rh.parentId=:parentId";
        }
        query += " and r.projectId=:projectId and r.remove=false and rh.order > :order)";

        return query;
    }
}
