package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.webapp.event.EventSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Criteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {

	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private RequirementDependencyManager requirementDependencyManager;
	
	@Autowired
	private CommentDao commentDao;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private ChangeGroupManager changeGroupManager;
	
	@Autowired
	private EntityLinkDao entityLinkDao;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	
	@Override
	public void deleteRequirements(Long orgId, Long projectId, List<Long> allReqIds, boolean checkWarnings, Map result) throws RMsisException {
		
		List<Long> reqIds = this.getMultiSelectRequirementIds(allReqIds);
		List<Requirement> reqs = get(reqIds);
		
		List<RMsisException> exs = new ArrayList<RMsisException>();
		List<RMsisException> warnings = new ArrayList<RMsisException>();
				
		boolean isValid = validateDeleteRequirements(reqIds, reqs, exs, warnings, checkWarnings);
		
		if(isValid) {
			List<Long> removeParents = new ArrayList<Long>();
			List<Long> removeRequirements = new ArrayList<Long>();
			List<Requirement> updateEffortReqs = new ArrayList<Requirement>();
			Map versionMap = new HashMap();
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			for(Requirement req : reqs) {
				deleteRequirement(orgId, projectId, req, reqEntityTypeId, updateEffortReqs, removeRequirements, removeParents, versionMap);
			}
			
			result.put("removeRequirements", removeRequirements);
			result.put("updateEffort", updateEffort());
			result.put("removeParents", removeParents);
			result.put("versionMap", versionMap);
			postDeleteRequirement(result);
		}else {
			if(!exs.isEmpty()) {
				throw new RMsisException(4, exs);
			}
			
			if(!warnings.isEmpty()) {
				String msg = RMsisException.generateMessage(warnings);
				msg += "\n\nAre you sure about deleting requirement(s)?";
				
				result.put("confirm", msg);
			}
		}
	}

	
	private Requirement getMaxVersionRequirement(Requirement req) {
		List maxVersionReq = this.getSessionFactory()
				.getCurrentSession()
				.createQuery("select r from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false " +
						"order by r.sequentialVersion desc")
				.setParameter("uniqueId", req.getUniqueId())
				.setParameter("projectId", req.getProjectId())
				.setMaxResults(1)
				.list();
		if(!maxVersionReq.isEmpty()) {
			return (Requirement) maxVersionReq.get(0);
		}
		
		return null;
	}
	
	@Override
	public Integer getMaxSequentialVersionNumber(Requirement req) throws RMsisException {
		List maxSeqVersion = this.getSessionFactory()
				.getCurrentSession()
				.createQuery("select r.sequentialVersion from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false " +
						"order by r.sequentialVersion desc")
				.setParameter("uniqueId", req.getUniqueId())
				.setParameter("projectId", req.getProjectId())
				.setMaxResults(1)
				.list();
		if(!maxSeqVersion.isEmpty()) {
			return (Integer) maxSeqVersion.get(0);
		}
		
		throw new RMsisException(1, null);		
	}
	
	private void deleteRequirement(Long orgId, Long projectId, Requirement req, Long reqEntityTypeId, 
			List<Requirement> updateEffortReqs, List<Long> removeRequirements,
			List<Long> removeParents, Map versionMap) throws RMsisException {
		List<Requirement> children = new ArrayList<Requirement>();
		List<Requirement> parents = null;
		Long userId = security.getUserId();
		Requirement maxVersionReq = null;
		
		children.add(req);
		RequirementHierarchy rh = null;
		if(req.getIsPlanned()) {
			parents = this.getParents(req.getId());
			
			rh = req.getRequirementHierarchy();
			if(!rh.getIsLeaf()) {
				children.addAll(this.getChildren(req.getId()));
			}
		}
		
		for(Requirement aChildren : children) {
			removeRequirements.add(aChildren.getId());
			aChildren.setRemove(true);
		}
		
		this.saveOrUpdateAll(children);
		
		if(rh != null) {
			if(rh.getIsLeaf()) {
				maxVersionReq = getMaxVersionRequirement(req);
			}
			if(maxVersionReq == null) {
				//Shift order
				shiftOrder(projectId, rh.getParentId(), rh.getOrder(), -1);
			}else if(req.getIsLatest()) {
				//There is previous version, so update
				maxVersionReq.setIsLatest(true);
				this.save(maxVersionReq);
				
				versionMap.put(req.getId(), getRequirementHashMap(orgId, maxVersionReq, userId));
			}
			
			if(!parents.isEmpty()) {
			
				Requirement parent = parents.get(0);
				if((rh.getOrder().intValue() == 1) && (!this.hasChildren(parent.getId()))) {//remove parent
					
					RequirementHierarchy parentRH = parent.getRequirementHierarchy();
					removeParents.add(parent.getId());
					parentRH.setIsLeaf(true);
					this.getHibernateTemplate().save(parentRH);
				}else {
					updateEffortReqs.addAll(parents);
				}
			}
		}

		changeGroupManager.create(userId, projectId, reqEntityTypeId, req.getId(), reqEntityTypeId, null, "DELETE", null, null, null, null, null, null, null, null, null);
	}
	
	public void postDeleteRequirement(Map result) throws RMsisException {
		List<Long> removeRequirements = (List<Long>) result.get("removeRequirements");
		
		entityLinkManager.removeByEntityIds("REQUIREMENT", removeRequirements);
		
		List<Long> dependencyIds = requirementDependencyManager.getDependencyIdsByRequirementIds(removeRequirements);
		List<Long> dependentIds = requirementDependencyManager.getDependentIdsByDependencyIds(removeRequirements);
		
		requirementDependencyManager.removeAllByRequirementIds(removeRequirements);
		
		setDependenciesMap(dependentIds, dependencyIds, result);
		
		requirementFieldManager.removeByEntityIds(removeRequirements);
	}
	
	private List<Long> getMultiSelectRequirementIds(List<Long> allReqIds) throws RMsisException {
		
		List<Long> parentIds = this.selectParentIds(allReqIds);
		
		Set<Long> childrenIds = new HashSet(this.getChildrenIds(parentIds));
		
		Set<Long> ids = new HashSet(allReqIds);
		ids.removeAll(childrenIds);
		
		return new ArrayList(ids);
	}
	
	// Transitive closure of dependents, including the requirement itself
	private List<Long> getCannotCheckRequirements(Long requirementId) throws RMsisException {
		Set<Long> cannotCheck = new HashSet<Long>();
		cannotCheck.add(requirementId);
		
		Set<Long> newIds = new HashSet<Long>();
		newIds.add(requirementId);
		
		do {
			newIds.addAll(this.getDependentIdsByRequirementIds(newIds));
			newIds.removeAll(cannotCheck);
			cannotCheck.addAll(newIds);
		}while(!newIds.isEmpty());
		
		return new ArrayList(cannotCheck);
	}
	
	private List<Long> getCheckedRequirements(Long requirementId) {
		return this.getDependencyIds(requirementId);
	}
	
	@Override
	public Map<String, Collection> getRequirementDependencyCheck(Long requirementId, Set<Long> ids) throws RMsisException {
		
		Map<String, Collection> dependencyConf = new HashMap<String, Collection>();
		List<Long> cannotCheck = getCannotCheckRequirements(requirementId);
		List<Long> disabledChecked = new ArrayList<Long>();
		List<Long> checked = getCheckedRequirements(requirementId);
		
		dependencyConf.put("cannotCheck", cannotCheck);
		dependencyConf.put("disabledChecked", disabledChecked);
		dependencyConf.put("checked", checked);
		
		if(ids != null) {
			ids.addAll(cannotCheck);
			ids.addAll(disabledChecked);
			ids.addAll(checked);
		}
		
		return dependencyConf;
	}
	
	// Transitive closure of dependencies, including the requirement itself
	private List<Long> getCannotCheckDependents(Long requirementId) throws RMsisException {
		Set<Long> cannotCheck = new HashSet<Long>();
		cannotCheck.add(requirementId);
		
		Set<Long> newIds = new HashSet<Long>();
		newIds.add(requirementId);
		
		do {
			newIds.addAll(requirementDependencyManager.getDependencyIdsByRequirementIds(newIds));
			newIds.removeAll(cannotCheck);
			cannotCheck.addAll(newIds);
		}while(!newIds.isEmpty());
		
		return new ArrayList(cannotCheck);
	}
	
	private List<Long> getCheckedDependents(Long requirementId) {
		return this.getDependentIds(requirementId);
	}
	
	@Override
	public Map<String, Collection> getRequirementDependentCheck(Long requirementId, Set<Long> ids) throws RMsisException {
		Map<String, Collection> dependentConf = new HashMap<String, Collection>();
		List<Long> cannotCheck = getCannotCheckDependents(requirementId);
		List<Long> disabledChecked = new ArrayList<Long>();
		List<Long> checked = getCheckedDependents(requirementId);
		
		dependentConf.put("cannotCheck", cannotCheck);
		dependentConf.put("disabledChecked", disabledChecked);
		dependentConf.put("checked", checked);
		
		if(ids != null) {
			ids.addAll(cannotCheck);
			ids.addAll(disabledChecked);
			ids.addAll(checked);
		}
		
		return dependentConf;
	}
	
	@Override
	public Requirement addDependencyToRequirement(Long requirementId, Long dependencyId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = (Requirement)get(requirementId);
		Requirement dependency = (Requirement)get(dependencyId);
		
		if(security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(dependency.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			
			if(Boolean.TRUE.equals(dependency.getRemove())) {
				throw new RMsisException(2, "Requirement");
			}
			
			if(Boolean.TRUE.equals(requirement.getRemove())) {
				throw new RMsisException(2, "Requirement");
			}
			
			Set<Long> ids = new HashSet<Long>();
			Map<String, Collection> dependencyConf = getRequirementDependencyCheck(requirementId, ids);
			List<Long> disabledChecked = (List<Long>)dependencyConf.get("disabledChecked");
			
			if(!ids.contains(dependencyId)) {
				Long userId = security.getUserId();
				RequirementDependency requirementDependency = requirementDependencyManager.createIfNotExists(requirementId, dependencyId, EventSource.RMT);
				if(requirementDependency != null) {
					List newChecked = new ArrayList();
					newChecked.add(dependencyId);
					
					result.put("newChecked", newChecked);
					result.put("newDisabledChecked", new ArrayList());
					
					Map dependents = new HashMap();
					dependents.put(dependencyId, Util.getRequirementsLinkHashMap(getDependents(dependencyId)));
					result.put("dependents", dependents);
					
					Map dependencies = new HashMap();
					dependencies.put(requirementId, Util.getRequirementsLinkHashMap(getDependencies(requirementId)));
					result.put("dependsOn", dependencies);
					
					Util.fillBaselineStatus(requirement, null);
					requirement.setUpdatedAt(new Date());
					save(requirement);
					
					changeGroupManager.create(userId, requirement.getProjectId(),
							"REQUIREMENT", requirement.getId(),
							"REQUIREMENT", "REQ_DEPENDENCY",
							"DEPENDENCY_ADD",
							null, dependency.getRequirementKey(), null, dependency.getText(), null, dependency.getId(), null, Util.getString(dependency.getSequentialVersion()), null);
					
					return requirement;
				}else {
					throw new RMsisException(35, null);
				}
			}else {
				if(disabledChecked != null && disabledChecked.contains(dependencyId)) {
					throw new RMsisException(36, null);
				}
				
				List<Long> cannotCheck = (List<Long>)dependencyConf.get("cannotCheck");
				if(cannotCheck != null && cannotCheck.contains(dependencyId)) {
					throw new RMsisException(37, null);
				}
				
				throw new RMsisException(35, null);
			}
		}else {
			throw new RMsisException(31, null);
		}
	}
	
	@Override
	public Requirement addDependentToRequirement(Long requirementId, Long dependentId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = (Requirement)get(requirementId);
		Requirement dependent = (Requirement)get(dependentId);
		
		if(security.hasPermission(dependent.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(requirement.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			
			if(Boolean.TRUE.equals(dependent.getRemove())) {
				throw new RMsisException(2, "Requirement");
			}
			
			if(Boolean.TRUE.equals(requirement.getRemove())) {
				throw new RMsisException(2, "Requirement");
			}
			
			Set<Long> ids = new HashSet<Long>();
			Map<String, Collection> dependentConf = getRequirementDependentCheck(requirementId, ids);
			List<Long> disabledChecked = (List<Long>)dependentConf.get("disabledChecked");
			
			if(!ids.contains(dependentId)) {
				Long userId = security.getUserId();
				RequirementDependency requirementDependency = requirementDependencyManager.createIfNotExists(dependentId, requirementId, EventSource.RMT);
				if(requirementDependency != null) {
					List newChecked = new ArrayList();
					newChecked.add(dependentId);
					
					result.put("newChecked", newChecked);
					result.put("newDisabledChecked", new ArrayList());
					
					Map dependents = new HashMap();
					dependents.put(requirementId, Util.getRequirementsLinkHashMap(getDependents(requirementId)));
					result.put("dependents", dependents);
					
					Map dependencies = new HashMap();
					dependencies.put(dependentId, Util.getRequirementsLinkHashMap(getDependencies(dependentId)));
					result.put("dependsOn", dependencies);
					
					Util.fillBaselineStatus(requirement, null);
					requirement.setUpdatedAt(new Date());
					save(requirement);
					
					changeGroupManager.create(userId, requirement.getProjectId(),
							"REQUIREMENT", requirement.getId(),
							"REQUIREMENT", "REQ_DEPENDENT",
							"DEPENDENT_ADD",
							null, dependent.getRequirementKey(), null, dependent.getText(), null, dependent.getId(), null, Util.getString(dependent.getSequentialVersion()), null);
					
					return requirement;
				}else {
					throw new RMsisException(35, null);
				}
			}else {
				if(disabledChecked != null && disabledChecked.contains(dependentId)) {
					throw new RMsisException(94, null);
				}
				
				List<Long> cannotCheck = (List<Long>)dependentConf.get("cannotCheck");
				if(cannotCheck != null && cannotCheck.contains(dependentId)) {
					throw new RMsisException(37, null);
				}
				
				throw new RMsisException(35, null);
			}
		}else {
			throw new RMsisException(31, null);
		}
	}
	
	@Override
	public Requirement removeDependencyFromRequirement(Long requirementId, Long dependencyId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = (Requirement)get(requirementId);
		Requirement dependency = (Requirement)get(dependencyId);
		
		if(security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(dependency.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			Long userId = security.getUserId();
			
			Collection<Long> cannotCheck = getCannotCheckRequirements(requirementId);
			if(cannotCheck.contains(dependencyId)) {
				throw new RMsisException(37, null);
			}
			
			requirementDependencyManager.remove(requirementId, dependencyId);
			
			Util.fillBaselineStatus(requirement, null);
			requirement.setUpdatedAt(new Date());
			save(requirement);
			
			Map dependents = new HashMap();
			dependents.put(dependencyId, Util.getRequirementsLinkHashMap(getDependents(dependencyId)));
			result.put("dependents", dependents);
			
			Map dependencies = new HashMap();
			dependencies.put(requirementId, Util.getRequirementsLinkHashMap(getDependencies(requirementId)));
			result.put("dependsOn", dependencies);
			
			List newUnchecked = new ArrayList();
			newUnchecked.add(dependencyId);
			result.put("newUnchecked", newUnchecked);
			
			changeGroupManager.create(userId, requirement.getProjectId(),
					"REQUIREMENT", requirement.getId(),
					"REQUIREMENT", "REQ_DEPENDENCY",
					"DEPENDENCY_REMOVE",
					null, dependency.getRequirementKey(), null, dependency.getText(), null, dependency.getId(), null, Util.getString(dependency.getSequentialVersion()), null);
			
			return requirement;
		}else {
			throw new RMsisException(31, null);
		}
	}
	
	@Override
	public Requirement removeDependentFromRequirement(Long requirementId, Long dependentId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = (Requirement)get(requirementId);
		Requirement dependent = (Requirement)get(dependentId);
		
		if(security.hasPermission(dependent.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(requirement.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			Long userId = security.getUserId();
			
			Collection<Long> cannotCheck = getCannotCheckDependents(requirementId);
			if(cannotCheck.contains(dependentId)) {
				throw new RMsisException(37, null);
			}
			
			List newUnchecked = new ArrayList();
			requirementDependencyManager.remove(dependentId, requirementId);
			newUnchecked.add(dependentId);
			
			result.put("newUnchecked", newUnchecked);
			
			Util.fillBaselineStatus(requirement, null);
			requirement.setUpdatedAt(new Date());
			save(requirement);
			
			Map dependents = new HashMap();
			dependents.put(requirementId, Util.getRequirementsLinkHashMap(getDependents(requirementId)));
			result.put("dependents", dependents);
			
			Map dependencies = new HashMap();
			dependencies.put(dependentId, Util.getRequirementsLinkHashMap(getDependencies(dependentId)));
			result.put("dependsOn", dependencies);
			
			changeGroupManager.create(userId, requirement.getProjectId(),
					"REQUIREMENT", requirement.getId(),
					"REQUIREMENT", "REQ_DEPENDENT",
					"DEPENDENT_REMOVE",
					null, dependent.getRequirementKey(), null, dependent.getText(), null, dependent.getId(), null, Util.getString(dependent.getSequentialVersion()), null);
			
			return requirement;
		}else {
			throw new RMsisException(31, null);
		}
	}
	
	@Override
	public Integer getRequirementsCount() {
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
		return Util.getCriteriaCount(c);
	}
	
	@Override
	public Map<Long, List<Map>> getArtifactIdRequirementsMapByArtifactIds(List<Long> artifactIds) throws RMsisException {
		
		Map<Long, List<Map>> aIdReqMap = new HashMap<Long, List<Map>>();
		
		if(artifactIds != null && !artifactIds.isEmpty()) {
			Set<Long> allReqIds = new HashSet<Long>();
			Map<Long, List<Long>> map = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, allReqIds);
			
			List<Requirement> reqs = get(allReqIds);
			
			Map rMap = new HashMap();
			
			for (Requirement req : reqs) {
				rMap.put(req.getId(), Util.getRequirementLinkHashMap(req));
			}
			
			for (Long artifactId : artifactIds) {
				List<Long> reqIds = map.get(artifactId);
				List<Map> maplist = new ArrayList<Map>();
				if(reqIds != null) {
					for (Long reqId : reqIds) {
						maplist.add((Map)rMap.get(reqId));
					}
				}
				aIdReqMap.put(artifactId, maplist);
			}
			
			return aIdReqMap;
		}
		return aIdReqMap;
	}
	
	public Map<Long, List<Comment>> getRequirementCommentsByRequirementIds(List<Long> reqIds) throws RMsisException {
		return Util.getEntityIdCommentsMap("REQUIREMENT", reqIds, entityLinkDao, commentDao);
	}
	
	@Override
	public MultiValueMap<Long, Long> getRequirementDependenciesMapByRequirementIds(Collection<Long> reqIds, Set<Long> allDependencyIds) {
		MultiValueMap map = new MultiValueMap();
		
		if(reqIds != null && !reqIds.isEmpty()) {
			List<RequirementDependency> rds = requirementDependencyManager.getByRequirementIds(reqIds);
			for(RequirementDependency rd : rds) {
				allDependencyIds.add(rd.getDependencyId());
				map.put(rd.getRequirementId(), rd.getDependencyId());
			}
			return map;
		}
		
		return map;
	}
	
	@Override
	public MultiValueMap<Long, Long> getRequirementDependentsMapByRequirementIds(Collection<Long> reqIds, Set<Long> allDependentIds) {
		MultiValueMap map = new MultiValueMap();
		
		if(reqIds != null && !reqIds.isEmpty()) {
			List<RequirementDependency> rds = requirementDependencyManager.getByDependencyIds(reqIds);
			for(RequirementDependency rd : rds) {
				allDependentIds.add(rd.getRequirementId());
				map.put(rd.getDependencyId(), rd.getRequirementId());
			}
			return map;
		}
		
		return map;
	}
	
}
