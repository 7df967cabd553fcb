package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.event.EventSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao,
        ApplicationContextAware {
    @Autowired private SecurityHelper security;
    @Autowired private UserManager userManager;
    @Autowired private PriorityManager priorityManager;
    @Autowired private TechnicalRiskManager technicalRiskManager;
    @Autowired private CriticalityManager criticalityManager;
    @Autowired private FeasibilityManager feasibilityManager;
    @Autowired private RequirementStatusDao requirementStatusDao;
    @Autowired private RequirementDependencyManager requirementDependencyManager;
    @Autowired private ChangeGroupManager changeGroupManager;
    @Autowired private EntityLinkManager entityLinkManager;
    @Autowired private WorkflowTransitionDao workflowTransitionDao;
    @Autowired private ConfigDao configDao;

    // Drops dependencies between the requirements (with their children) and their parents
    // or the parents' dependencies, then reports the affected dependency maps.
    private void onParentChangeUpdateDependency(List<Long> requirementIds, Map result) throws RMsisException {
        Collection selfChildren = getChildrenIds(requirementIds);
        selfChildren.addAll(requirementIds);

        Collection parents = getParentIds(requirementIds);

        List rds1 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(selfChildren, parents);
        requirementDependencyManager.deleteAll(rds1);

        List rds2 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(parents, selfChildren);
        requirementDependencyManager.deleteAll(rds2);

        List parentsDependencies = requirementDependencyManager.getDependencyIdsByRequirementIds(parents);

        Collection parentsDependenciesChildren = getChildrenIds(parentsDependencies);
        parentsDependenciesChildren.addAll(parentsDependencies);

        List rds3 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(selfChildren, parentsDependenciesChildren);
        requirementDependencyManager.deleteAll(rds3);

        rds1.addAll(rds2);
        rds1.addAll(rds3);
        Set reqIds = new HashSet();
        Set dependencyIds = new HashSet();

        for(RequirementDependency aRds1 : (List<RequirementDependency>) rds1) {
            reqIds.add(aRds1.getRequirementId());
            dependencyIds.add(aRds1.getDependencyId());
        }

        setDependenciesMap(reqIds, dependencyIds, result);
    }

    private void setDependenciesMap(Collection<Long> reqIds, Collection<Long> dependencyIds, Map result) {
        Map updatedDependencyReqs = new HashMap();
        Map updatedDependentReqs = new HashMap();

        Set allDependencyIds = new HashSet();
        List reqs = new ArrayList();
        Map rdMap = getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds).getMap();
        Map drMap = getRequirementDependentsMapByRequirementIds(dependencyIds, allDependencyIds).getMap();

        if(!allDependencyIds.isEmpty()) {
             reqs = get(allDependencyIds);
        }

        Map idReqMap = new HashMap();

        for(Requirement req: (List<Requirement>) reqs) {
            idReqMap.put(req.getId(), req);
        }

        Long reqId;
        for(Iterator it = reqIds.iterator(); it.hasNext();) {
            reqId = (Long) it.next();
            List dIds = (List) rdMap.get(reqId);
            List dependencies = new ArrayList();

            if(dIds != null) {
                for(Long dId: (List<Long>) dIds) {
                    dependencies.add(idReqMap.get(dId));
                }
            }

            updatedDependencyReqs.put(reqId, Util.getRequirementsLinkHashMap(dependencies));
        }

        for(Iterator it = dependencyIds.iterator(); it.hasNext();) {
            reqId = (Long) it.next();
            List dependentIds = (List) drMap.get(reqId);
            List dependents = new ArrayList();

            if(dependentIds != null) {
                for(Long dependentId: (List<Long>) dependentIds) {
                    dependents.add(idReqMap.get(dependentId));
                }
            }

            updatedDependentReqs.put(reqId, Util.getRequirementsLinkHashMap(dependents));
        }

        result.put("updatedDependencies", updatedDependencyReqs);
        result.put("updatedDependents", updatedDependentReqs);
    }

    @Override
    public Requirement updateRequirementAttributeIfNotNull(Long reqId, String text, String description, Long technicalRiskId, 
                    Long priorityId, Long criticalityId, Long feasibilityId, Long requirementStatusId, Long projectReleaseId, boolean forceSameRelease, 
                    Long assigneeId, Map result) throws RMsisException {
        boolean hasReqSpecModified = false;

        Requirement req = get(reqId);
        Long userId = security.getUserId();
        Long oldValue = null;
        Long newValue = null;

        String fieldName = null;
        String oldString = null;
        String newString = null;
        String operation = "CHANGE";

        if(Boolean.TRUE.equals(req.getRemove())) {
            throw new RMsisException(2, "Requirement");
        }

        if(Util.canEditRequirement(req, userId, security)) {
            if(text != null) {
                if(text.trim().equals("")) {
                    throw new RMsisException(26, "Requirement text");
                }

                if(!text.equals(req.getText())) {
                    fieldName = "REQ_TEXT";
                    oldString = req.getText();
                    newString = text;

                    hasReqSpecModified = true;
                }

                req.setHtmlText(text);

                if(configDao.isRequirementSummaryRte()) {
                    req.setPlainText(Util.getHTMLToPlainText(text));
                } else {
                    req.setPlainText(text);
                }
            }
            if(description != null) {
                if(!description.equals(req.getDescription())) {
                    fieldName = "REQ_DESCRIPTION";
                    oldString = req.getDescription();
                    newString = description;

                    hasReqSpecModified = true;
                }

                req.setDescription(description);
                req.setPlainDescription(Util.getHTMLToPlainText(description));
            }
            if(projectReleaseId != null) {
                if(req.getIsPlanned() == null || !req.getIsPlanned()) {
                    throw new RMsisException(27, null);
                }

                if(isParent(req.getId())) {
                    throw new RMsisException(28, null);
                }
            }

            if(technicalRiskId != null) {
                if(!technicalRiskId.equals(req.getTechnicalRiskId())) {
                    fieldName = "REQ_TECHNICAL_RISK";
                    oldValue = req.getTechnicalRiskId();
                    newValue = technicalRiskId;

                    oldString = (oldValue != null) ? technicalRiskManager.getNameById(oldValue): "---";
                    newString = technicalRiskManager.getNameById(newValue);
                }

                req.setTechnicalRiskId(technicalRiskId);
            }
            if(priorityId != null) {
                if(!priorityId.equals(req.getPriorityId())) {
                    fieldName = "REQ_PRIORITY";
                    oldValue = req.getPriorityId();
                    newValue = priorityId;

                    oldString = (oldValue != null) ? priorityManager.getNameById(oldValue): "---";
                    newString = priorityManager.getNameById(newValue);
                }

                req.setPriorityId(priorityId);
            }
            if(criticalityId != null) {
                if(!criticalityId.equals(req.getCriticalityId())) {
                    fieldName = "REQ_CRITICALITY";
                    oldValue = req.getCriticalityId();
                    newValue = criticalityId;

                    oldString = (oldValue != null) ? criticalityManager.getNameById(oldValue): "---";
                    newString = criticalityManager.getNameById(newValue);
                }

                req.setCriticalityId(criticalityId);
            }
            if(feasibilityId != null) {
                if(!feasibilityId.equals(req.getFeasibilityId())) {
                    fieldName = "REQ_FEASIBILITY";
                    oldValue = req.getFeasibilityId();
                    newValue = feasibilityId;

                    oldString = (oldValue != null) ? feasibilityManager.getNameById(oldValue): "---";
                    newString = feasibilityManager.getNameById(newValue);
                }

                req.setFeasibilityId(feasibilityId);
            }

            if(requirementStatusId != null) {
                if(!requirementStatusId.equals(req.getRequirementStatusId())) {
                    fieldName = "REQ_STATUS";
                    oldValue = req.getRequirementStatusId();
                    newValue = requirementStatusId;

                    oldString = requirementStatusDao.getNameById(oldValue);
                    newString = requirementStatusDao.getNameById(newValue);

                    Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
                    if(!workflowTransitionDao.canDoTransition(req, wfId, oldValue, newValue, null, true)) {
                        throw new RMsisException(109, null);
                    }

                    req.setRequirementStatusId(requirementStatusId);
                }
            } else if(assigneeId != null) {
                if (!assigneeId.equals(req.getAssigneeId())) {
                    fieldName = "REQ_ASSIGNEE";
                    oldValue = req.getAssigneeId();
                    newValue = assigneeId;
                    if (oldValue != null) {
                        oldString = userManager.getUsernameById(oldValue);
                    }
                    newString = userManager.getUsernameById(newValue);

                    Long assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, req.getIsPlanned());
                    Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
                    if(!workflowTransitionDao.canDoTransition(req, wfId, req.getRequirementStatusId(), assignedStatusId, assigneeId, false)) {
                        String status = requirementStatusDao.getNameById(req.getRequirementStatusId());
                        if(status.equals(SC.RPT_APPROVED) || status.equals(SC.RPT_COMPLETED) || status.equals(SC.RPT_CLOSED)) {
                            throw new RMsisException(112, status);
                        }

                        throw new RMsisException(109, null);
                    }

                    req.setRequirementStatusId(assignedStatusId);
                    req.setAssigneeId(assigneeId);
                    req.setAssignee((User) userManager.get(assigneeId));
                }
            }

            if(projectReleaseId != null) {
                boolean update = false;
                if(forceSameRelease || projectReleaseId.equals(0L)) {
                    update = true;
                } else {
                    List sameReleaseReqs = getRequirementsByUniqueIdAndReleaseId(req.getProjectId(), req.getUniqueId(), projectReleaseId, req.getId());

                    if(sameReleaseReqs != null && !sameReleaseReqs.isEmpty()) {
                        result.put("confirm", RMsisException.generateMessage(29, sameReleaseReqs));
                    } else {
                        update = true;
                    }
                }

                if(update) {
                    if(projectReleaseId.equals(0L)) {
                        Long oldReleaseId = entityLinkManager.getLinkedEntityIdByEntityId(req.getId(), "REQUIREMENT", "RELEASE");
                        if(oldReleaseId != null) {
                            entityLinkManager.remove(req.getProjectId(), req.getId(), "REQUIREMENT", oldReleaseId, "RELEASE", true, null);
                            req.setUpdatedAt(new Date());
                        }
                    } else {
                        EntityLink entityLink = entityLinkManager.get(req.getProjectId(), "PROJECT", projectReleaseId, "RELEASE");
                        if(entityLink == null) {
                            throw new RMsisException(2, "Release");
                        }

                        entityLinkManager.updateLinkedEntityIdIfNotExists(req.getProjectId(), req.getId(), "REQUIREMENT", projectReleaseId, "RELEASE", true, null);
                        req.setUpdatedAt(new Date());
                    }
                }
            }

            if(hasReqSpecModified) {
                if(req.getIsLocked()) {
                    throw new RMsisException(30, null);
                }

                Map reqUpdateMap = Util.fillBaselineStatus(req, null);
                result.put("baselineStatusMap", reqUpdateMap);
            }

            save(req, EventSource.RMT);

            if(fieldName != null) {
                changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName, operation, 
                        null, null, oldString, newString, oldValue, newValue, null, null, null);
            }

            return req;
        } else {
            throw new RMsisException(31, null);
        }
    }

    private List<Long> getRequirementIdsByUniqueId(Long projectId, Long uniqueId) throws RMsisException {
        if(projectId == null || uniqueId == null) {
            throw new RMsisException(32, null);
        }

        return getSessionFactory().getCurrentSession().createQuery("select r.id from Requirement r where r.projectId=:projectId and r.uniqueId=:uniqueId and r.remove=false")
                    .setParameter("projectId", projectId).setParameter("uniqueId", uniqueId)
                .list();
    }

    private List<Requirement> getRequirementsByUniqueIdAndReleaseId(Long projectId, Long uniqueId, Long releaseId, Long excludeReqId) throws RMsisException {
        Map filter = new HashMap();
        List releaseIds = new ArrayList();
        releaseIds.add(releaseId);
        filter.put("releaseIds", releaseIds);
        List reqIds = getRequirementIdsByUniqueId(projectId, uniqueId);
        
        Set ids =  new HashSet((Collection) getRequirementIdsByEntityLinkCriteria(projectId, filter, reqIds));
        if(excludeReqId != null) {
            ids.remove(excludeReqId);
        }

        if(!ids.isEmpty()) {
            return get(ids);
        }

        return null;
    }

    @Override
    public Requirement updateRequirementEffort(Long orgId, Long projectId, Long reqId, Double plannedEffort, 
                Double actualEffort, Double remainingEffort, Double size, Map result, Long changeGroupId) throws RMsisException {
        Long userId = security.getUserId();

        if(plannedEffort != null && plannedEffort < 0) {
            throw new RMsisException(33, null);
        }

        if(actualEffort != null && actualEffort < 0) {
            throw new RMsisException(33, null);
        }

        if(remainingEffort != null && remainingEffort < 0) {
            throw new RMsisException(33, null);
        }

        if(size != null && size < 0) {
            throw new RMsisException(124, null);
        }

        Requirement req = get(reqId);

        if(Util.canEditRequirement(req, userId, security)) {
            Double oldPlannedEffort = req.getEffort();
            Double oldActualEffort = req.getActualEffort();
            Double oldRemainingEffort = req.getRemainingEffort();
            Double oldSize = req.getSize();


            String fieldName = null;
            String oldEffortStr = null;
            String effortStr = null;

            if(plannedEffort != null && (oldPlannedEffort == null || !plannedEffort.equals(oldPlannedEffort))) {
                req.setEffort(plannedEffort);
                fieldName = "REQ_EFFORT";
                oldEffortStr = (oldPlannedEffort != null) ? oldPlannedEffort + "" : null;
                effortStr = plannedEffort +"";
            } else if(actualEffort != null && (oldActualEffort == null || !actualEffort.equals(oldActualEffort))) {
                req.setActualEffort(actualEffort);
                fieldName = "REQ_ACTUAL_EFFORT";
                oldEffortStr = (oldActualEffort != null) ? oldActualEffort + "" : null;
                effortStr = actualEffort + "";
            } else if(remainingEffort != null && (oldRemainingEffort == null || !remainingEffort.equals(oldRemainingEffort))) {
                req.setRemainingEffort(remainingEffort);
                fieldName = "REQ_REMAINING_EFFORT";
                oldEffortStr = (oldRemainingEffort != null) ? oldRemainingEffort + "" : null;
                effortStr = remainingEffort + "";
            } else if(size != null && (oldSize == null || !size.equals(oldSize))) {
                req.setSize(size);
                fieldName = "REQ_SIZE";
                oldEffortStr = (oldSize != null) ? oldSize + "" : null;
                effortStr = size + "";
            }

            if(fieldName != null) {
                save(req);
                Map effortMap = updateParentsEffort();

                changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName, "CHANGE", 
                    null, null, oldEffortStr, effortStr, null, null, null, null, changeGroupId);
                result.put("updateEffort", effortMap);
                result.put("requirement", getRequirementHashMap(orgId, req, userId));
            }

            return req;
        } else {
            throw new RMsisException(31, null);
        }
    }

    private boolean hasLinkedIssues(Long reqId) throws RMsisException {
        return entityLinkManager.hasLinkedEntityIds(reqId, "REQUIREMENT", "ARTIFACT");
    }

    private boolean hasDependentRequirements(Long requirementId) {
        List count = getHibernateTemplate().find(
                "select count(rd.requirementId) from RequirementDependency rd where rd.dependencyId = ? and rd.remove=false"
                , new Object [] {requirementId});

        if((!count.isEmpty()) && ((Long) count.get(0)) > 0) {
            return true;
        }

        return false;
    }

    private boolean isDependsOnOtherRequirements(Long requirementId) {
        List count = getHibernateTemplate().find(
                "select count(rd.dependencyId) from RequirementDependency rd where rd.requirementId = ? and rd.remove=false"
                , new Object [] {requirementId});

        if((!count.isEmpty()) && ((Long) count.get(0)) > 0) {
            return true;
        }

        return false;
    }

    private boolean validateDeleteRequirements(List<Long> reqIds, List<Requirement> reqs, List<RMsisException> exs, List<RMsisException> warnings, boolean checkWarnings) throws RMsisException {
        if(validateHasAllRequirements(reqIds, reqs)) {
            List cannotDeleteReqs = new ArrayList();
            List lockedReqs = new ArrayList();
            List hasLockedChildren = new ArrayList();
            Long userId = security.getUserId();

            for(Requirement req: reqs) {
                if(!req.getIsLocked()) {
                    List<Requirement> children = getChildren(req.getId());
                    for(Requirement child: children){
                        if(child.getIsLocked()) {
                            hasLockedChildren.add(req);
                            break;
                        }
                    }
                } else {
                    lockedReqs.add(req);
                }

                if(!Util.canDeleteRequirement(req, userId, security)) {
                    cannotDeleteReqs.add(req);
                }
            }

            if(!cannotDeleteReqs.isEmpty()) {
                exs.add(new RMsisException(5, cannotDeleteReqs));
            }

            if(!lockedReqs.isEmpty()) {
                exs.add(new RMsisException(6, lockedReqs));
            }

            if(!hasLockedChildren.isEmpty()) {
                exs.add(new RMsisException(7, hasLockedChildren));
            }

            if(exs.isEmpty() && checkWarnings) {
                List hasLinkedIssues = new ArrayList();
                List hasDependentRequirements = new ArrayList();
                List hasDependsOnRequirements = new ArrayList();

                for(Requirement req: reqs) {
                    if(hasLinkedIssues(req.getId())) {
                        hasLinkedIssues.add(req);
                    }

                    if(hasDependentRequirements(req.getId())) {
                        hasDependentRequirements.add(req);
                    }

                    if(isDependsOnOtherRequirements(req.getId())) {
                        hasDependsOnRequirements.add(req);
                    }
                }

                if(!hasLinkedIssues.isEmpty() || !hasDependentRequirements.isEmpty() 
                        || !hasDependsOnRequirements.isEmpty()) {
                    if(!hasLinkedIssues.isEmpty()) {
                        warnings.add(new RMsisException(105, hasLinkedIssues));
                    }

                    if(!hasDependentRequirements.isEmpty()) {
                        warnings.add(new RMsisException(106, hasDependentRequirements));
                    }

                    if(!hasDependsOnRequirements.isEmpty()) {
                        warnings.add(new RMsisException(107, hasDependsOnRequirements));
                    }
                }

                List ids = reqIds;
                ids.addAll(getChildrenIds(reqIds));

                Set deletable = new HashSet(ids);
                warnings.add(new RMsisException("Total number of requirement(s) to be deleted: " + deletable.size()));
            }
        }

        return exs.isEmpty() && warnings.isEmpty();
    }

}
