package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.annotation.ProjectAtomicExec;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public  class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao,
		ApplicationContextAware {

	@Autowired
	private SecurityHelper security; 

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private RequirementStatusDao requirementStatusDao;

	@Autowired
	private RequirementDependencyManager requirementDependencyManager;
	
	@Autowired
	private CommentManager commentManager;
	
	@Autowired
	private BaselineManager baselineManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	
	@Autowired
	private ProjectRequirementCounterManager requirementCounterManager;
	
	
	@Override
	public void unmarkFromBaseline(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result)
			throws RMsisException {
		if (!security.hasPermission(projectId, "UNMARK")) {
			throw new RMsisException(92, "unmark requirements");
		}
		
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);
		if (!isValid) {
			return;
		}
		
		Long userId = security.getUserId();
				
		List<Requirement> reqs = get(reqIds);
	
		List<Requirement> unmarkedReqs = new ArrayList<Requirement>();
		Map baselineStatusMap = new HashMap();
		
		for (Requirement req : reqs) {
			Integer status = req.getBaselineStatus();
			
			// 4 and 5 are the "marked" baseline statuses
			if (status == 4 || status == 5) {
				req.setBaselineStatus(req.getMarkedBaselineStatus());
				unmarkedReqs.add(req);
			}
			
			baselineStatusMap.put(req.getId(), req.getBaselineStatus());
		}
		
		if (!unmarkedReqs.isEmpty()) {
			saveOrUpdateAll(unmarkedReqs);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
					
			List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
			List cis = new ArrayList();

			for (Requirement req : unmarkedReqs) {
				cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
			}
			
			saveOrUpdateAll(cgs);
			
			int count = unmarkedReqs.size();
			for (int i=0; i<count; i++) {
				Requirement requirement = unmarkedReqs.get(i);
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "UNMARK", null, 
						null, null, null, null, null, null, null, cgs.get(i).getId()));
			}
			
			saveOrUpdateAll(cis);
		} else {
			result.put("info", "No Requirement(s) to be unmarked.");
		}
		
		result.put("baselineStatusMap", baselineStatusMap);

	}

	public boolean validateCreateBaseline(Long projectId, List<Requirement> reqs, String blName) 
				throws RMsisException {
	
		if (!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(92, "baseline requirements");
		}
		
		if (projectId == null || projectId <= 0) {
			throw new RMsisException(64, "Project");
		}
		
		if (blName == null || blName.trim().equals("")) {
			throw new RMsisException(26, "Baseline name");
		}
		
		if (blName.length() > 255) {
			Map map = new HashMap();
			map.put("entity", "Baseline name");
			map.put("limit", 255);
			throw new RMsisException(103, map);
		}
		
		if (reqs == null || reqs.isEmpty()) {
			throw new RMsisException(43, null);
		}
		
		Baseline baseline = baselineManager.getBaselineByName(projectId, blName);
		if (baseline != null) {
			throw new RMsisException(44, baseline.getName());
		}
		
		return true;
	}
	
	
	@Override
	public List<Long> selectRequirements(List<Long> reqIds) throws RMsisException {
		
		// Requirement selected must be of leaf level
		if (reqIds != null && !reqIds.isEmpty()) {
			List<Long> parentIds = selectParentIds(reqIds);
			if (!parentIds.isEmpty()) {
				throw new RMsisException(1, null);
			}
		}
		
		List<Long> allReqIds = new ArrayList<Long>();
		if (reqIds != null) {
			allReqIds = new ArrayList<Long>(new HashSet<Long>(reqIds));
		}
		
		List<Long> newParentIds = getParentIds(allReqIds);
		allReqIds.removeAll(newParentIds);
		allReqIds.addAll(newParentIds);
		
		return allReqIds;
	}
	
	private List<Long> getRequirementsForBaseline(Long projectId, List<Long> reqIds, boolean fetchParents, boolean addMarked)
            throws RMsisException {
        // Requirement selected must be of leaf level
        if (reqIds != null && !reqIds.isEmpty()) {
            List<Long> parentIds = selectParentIds(reqIds);
            if (!parentIds.isEmpty()) {
                throw new RMsisException(1, null);
            }
        }

        List<Long> markedReqIds = new ArrayList<Long>();
        if (addMarked) {
            // Leaf level requirements and marked for baseline will be included

            List<Integer> baselineTypes = new ArrayList<Integer>();
            baselineTypes.add(4);
            baselineTypes.add(5);

            Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
                    .add(Restrictions.eq("projectId", projectId))
                    .add(Restrictions.eq("remove", false))
                    .createAlias("requirementHierarchy", "rh")
                    .add(Restrictions.eq("rh.isLeaf", true))
                    .setProjection(Projections.property("id"))
                    .add(Restrictions.in("baselineStatus", baselineTypes));

            markedReqIds = (List<Long>) c.list();
        }

        if (reqIds != null && !reqIds.isEmpty()) {
            markedReqIds.addAll(reqIds);
        }
        
        List<Long> allReqIds = new ArrayList<Long>(new HashSet<Long>(markedReqIds));
        
        if (allReqIds.isEmpty()) {
        	throw new RMsisException("No leaf level requirement selected or marked for baseline");
        }

        // add all children
        List<Long> parentIds = selectParentIds(allReqIds);
        Collection<Long> childrenIds = getChildrenIds(parentIds);
        allReqIds.removeAll(childrenIds);
        allReqIds.addAll(childrenIds);

        if (fetchParents) {
            // add all parents
            List<Long> newParentIds = getParentIds(allReqIds);
            allReqIds.removeAll(newParentIds);
            allReqIds.addAll(newParentIds);
        } else {
        	allReqIds.removeAll(parentIds);
        }

		return allReqIds;
	}
	
	
	private List<Requirement> getAlreadyVersionsExportedRequirements(Long sourceProjectId, Long targetProjectId, List<Long> uniqueIds) {
		return (List<Requirement>) getSessionFactory().getCurrentSession().createQuery("select sr from Requirement r "
				+ "inner join r.sourceRequirement sr where r.projectId=:targetProjectId and "
				+ SQLRestrictions.inQuery("sr.uniqueId", uniqueIds) + " and sr.projectId=:sourceProjectId and r.remove=false")
					.setParameter("targetProjectId", targetProjectId)
					.setParameter("sourceProjectId", sourceProjectId)
					.list();
	}
	
	/**
	 * Check whether there is already version exported relation between the requirements with the given
	 * source and target project ids. Throw an appropriate RMsisException if there is already version
	 * exported relation between two or more requirement(s). 
	 * Returns true in any other case.
	 * 
	 * @param projectId
	 * @param reqs
	 * @param targetProjectId
	 * @return boolean
	 * @throws RMsisException
	 */
	private boolean validateCopyRequirementsToProject(Long projectId, List<Requirement> reqs,
			Long targetProjectId) throws RMsisException {
		if (projectId == null || reqs == null || reqs.isEmpty() || targetProjectId == null) {
			throw new RMsisException(32, null);
		}
		
		List<Long> uniqueIds = new ArrayList<Long>();
		
		for (Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			if (rh.getIsLeaf() != null && rh.getIsLeaf()) {
				uniqueIds.add(req.getUniqueId());
			}
		}
		
		List<Requirement> alreadyVersionExported = getAlreadyVersionsExportedRequirements(projectId, targetProjectId, uniqueIds);
		if (alreadyVersionExported != null && !alreadyVersionExported.isEmpty()) {
			List<Requirement> rs = new ArrayList<Requirement>();

			List<Long> rIds = new ArrayList<Long>();
			for (Requirement req : alreadyVersionExported) {
				if (!rIds.contains(req.getId())) {
					rIds.add(req.getId());
					rs.add(req);
				}
			}
			
			throw new RMsisException(95, rs);
		}
		
		return true;
	}
	
	private Integer getLastZeroLevelOrder(Long projectId) {
		Object[] values = {projectId, false, 0};
		
		List maxOrder = getHibernateTemplate().find("select max(rh.order) from Requirement r inner join "+
				"r.requirementHierarchy rh where r.projectId=? and r.remove=? and rh.level=?", values);
		
		if (maxOrder == null || maxOrder.isEmpty() || maxOrder.get(0) == null) {
			return 0;
		}
		return (Integer)maxOrder.get(0);
	}

    /**
     * Copy given requirements to target project.
     *
     * @param projectId
     * @param requirementIds
     * @param targetProjectId
     * @param copyDependency
     * @param copyDependents
     * @param copyArtifacts
     * @param copyComments
     * @return List<Requirement>
     * @throws RMsisException
     */
    @Override
    @ProjectAtomicExec(paramName = "targetProjectId")
	public List<Requirement> copyRequirementsToProject(Long projectId, List<Long> requirementIds,
			Long targetProjectId, Boolean copyDependency, Boolean copyDependents, 
			Boolean copyArtifacts, Boolean copyComments)
            throws RMsisException {
            List<Requirement> requirements;
            List<RequirementHierarchy> requirementHierarchies = new ArrayList<RequirementHierarchy>();

            // add the parents of the selected requirements
            requirementIds = selectRequirements(requirementIds);

            // Ordered list of requirements to be inserted
            requirements = getOrderedRequirementHierarchy(requirementIds);

            Map<Long, Long> newAndOldRequirementId = new HashMap<Long, Long>();

			Long userId = security.getUserId();
			projectId = (Long)(projectId == null ? targetProjectId : projectId);
            Project project = (Project) projectManager.get(projectId);


            ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
            Long oldRequirementId = projectRequirementCounter.getCount();

            for (Requirement requirement : requirements) {
                RequirementHierarchy rh = requirement.getRequirementHierarchy();
                if(requirementIds.contains(requirement.getId())) {
                    if (rh.getIsLeaf()) {
                        RequirementHierarchy newRequirementHierarchy = new RequirementHierarchy();
                        requirementHierarchies.add(newRequirementHierarchy);
                    }
                }
            }

            // Insert requirement hierarchy objects
            saveOrUpdateAll(requirementHierarchies);
            List<Requirement> requirementsToBeCopied = new ArrayList<Requirement>();

            for (Requirement requirement : requirements) {

                RequirementHierarchy rh = requirement.getRequirementHierarchy();
                if(requirementIds.contains(requirement.getId())){
                    if (rh.getIsLeaf()){

                        Requirement newRequirement = new Requirement();
                        oldRequirementId++;

                        newRequirement.setProjectId(targetProjectId);
                        newRequirement.setUniqueId(oldRequirementId);
                        newRequirement.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), newRequirement.getUniqueId()));
                        newRequirement.setSourceRequirementId(requirement.getId());

                        newRequirement.setPlainText(requirement.getPlainText());
                        newRequirement.setHtmlText(requirement.getHtmlText());
                        newRequirement.setEffort(requirement.getEffort());
                        newRequirement.setActualEffort(requirement.getActualEffort());
                        newRequirement.setRemainingEffort(requirement.getRemainingEffort());
                        newRequirement.setSize(requirement.getSize());
                        newRequirement.setDescription(requirement.getDescription());
                        newRequirement.setPlainDescription(requirement.getPlainDescription());
                        newRequirement.setTechnicalRiskId(requirement.getTechnicalRiskId());
                        newRequirement.setPriorityId(requirement.getPriorityId());
                        newRequirement.setCriticalityId(requirement.getCriticalityId());
                        newRequirement.setFeasibilityId(requirement.getFeasibilityId());

                        newRequirement.setRequirementHierarchyId(rh.getId());

                        newRequirement.setIsPlanned(requirement.getIsPlanned());

                        newRequirement.setOwnerId(userId);
                    	newRequirement.setSourceRequirementId(requirement.getId());

                        requirementsToBeCopied.add(newRequirement);
                    	newAndOldRequirementId.put(requirement.getId(), newRequirement.getId());
                    }
                }

            }

            saveOrUpdateAll(requirementsToBeCopied);
			requirementCounterManager.update(projectRequirementCounter, oldRequirementId);
			
			List<String> linkedEntityTypes = new ArrayList<String>();
			
			if (copyArtifacts) {
				linkedEntityTypes.add("ARTIFACT");
			}
			
			if (copyComments) {
				//copy discussions
				commentManager.copyComments(projectId, "REQUIREMENT", newAndOldRequirementId);
			}
			
			//copy linked entities of the selected types, if any
			entityLinkManager.copyEntityLinks(requirementIds, "REQUIREMENT", linkedEntityTypes, newAndOldRequirementId);
			
			requirementDependencyManager.copyRequirementDependencies(requirementIds, newAndOldRequirementId, copyDependency, copyDependents, false);

			return requirementsToBeCopied;    	
    }
    
    
	@Override
	public List<Requirement> duplicateRequirements(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result,
			Boolean copyDependency, Boolean copyDependents, Boolean copyTestCases, Boolean copyArtifacts,
			Boolean copySources, Boolean copyComments, Boolean removeLinks)
			throws 	RMsisException {
		
		List<Requirement> newReqs = new ArrayList<Requirement>();
		
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);
		if (!isValid) {
			return newReqs;
		}
		
		Long userId = security.getUserId();
		
		List<Requirement> reqs = get(reqIds);
		getSessionFactory().getCurrentSession();
	    
		Project project = (Project)projectManager.get(projectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfReqs = projectRequirementCounter.getCount();
		Integer zeroLevelOrder = getLastZeroLevelOrder(projectId);
		
		List<RequirementHierarchy> newRHs = new ArrayList<RequirementHierarchy>();
		
		if (!reqs.isEmpty()) {
			Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);
			
			Map<Long, Requirement> reqMap = new HashMap<Long, Requirement>();
			for (Requirement fetched : reqs) {
				reqMap.put(fetched.getId(), fetched);
			}
			
			for (Long reqId : reqIds) {
				Requirement req = reqMap.get(reqId);
				
				if (req != null) {
					Requirement newReq = new Requirement();
					noOfReqs++;
					
					RequirementHierarchy rh = req.getRequirementHierarchy();
					RequirementHierarchy newRH = new RequirementHierarchy();
					newRH.setIsLeaf(rh.getIsLeaf());
					
					newRH.setLevel(0);
					zeroLevelOrder += 1;
					newRH.setOrder(zeroLevelOrder);
					
					newReq.setProjectId(projectId);
					newReq.setUniqueId(noOfReqs);
					newReq.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), newReq.getUniqueId()));
					newReq.setSourceRequirementId(req.getId());
					
					newReq.setPlainText(req.getPlainText());
					newReq.setHtmlText(req.getHtmlText());
					newReq.setEffort(req.getEffort());
					newReq.setActualEffort(req.getActualEffort());
					newReq.setRemainingEffort(req.getRemainingEffort());
					newReq.setSize(req.getSize());
					newReq.setDescription(req.getDescription());
					newReq.setPlainDescription(req.getPlainDescription());
					newReq.setTechnicalRiskId(req.getTechnicalRiskId());
					newReq.setPriorityId(req.getPriorityId());
					newReq.setCriticalityId(req.getCriticalityId());
					newReq.setFeasibilityId(req.getFeasibilityId());
					newReq.setRequirementStatusId(defaultStatusId);
					newReq.setIsPlanned(req.getIsPlanned());
					newReq.setOwnerId(userId);
					
					newReq.setRequirementHierarchy(newRH);
					
					newReqs.add(newReq);
					newRHs.add(newRH);
				}
			}

			Map oldNewIdMap = new HashMap();

			//save associated hierarchy object
			saveOrUpdateAll(newRHs);
			
			int count = newRHs.size();
			for (int i=0; i<count; i++) {
				Requirement req = newReqs.get(i);
				req.setRequirementHierarchyId(newRHs.get(i).getId());
			}
			
			saveOrUpdateAll(newReqs);
			
			int newCount = newReqs.size();
			for (int i=0; i<newCount; i++) {
				oldNewIdMap.put(reqs.get(i).getId(), newReqs.get(i).getId());
			}
			
			requirementCounterManager.update(projectRequirementCounter, noOfReqs);
			requirementFieldManager.copyCustomAttributes(Util.getDomainIdList(reqs), oldNewIdMap);


			List<String> linkedEntityTypes = new ArrayList<String>();
			linkedEntityTypes.add("CATEGORY");
			
			if (Boolean.TRUE.equals(copyTestCases)) {
				linkedEntityTypes.add("TESTCASE");
			}
			
			if (Boolean.TRUE.equals(copyArtifacts)) {
				linkedEntityTypes.add("ARTIFACT");
			}
			
			if (Boolean.TRUE.equals(copySources)) {
				linkedEntityTypes.add("REQUIREMENT_USER_SOURCE");
				linkedEntityTypes.add("REQUIREMENTSOURCE");
			}
			
			if (Boolean.TRUE.equals(copyComments)) {
				//copy discussions
				commentManager.copyComments(projectId, "REQUIREMENT", oldNewIdMap);
			}
			
			//copy linked entities of the selected types, if any
			entityLinkManager.copyEntityLinks(reqIds, "REQUIREMENT", linkedEntityTypes, oldNewIdMap);
	
			if (Boolean.TRUE.equals(removeLinks)) {
				List<String> linkedTypes = new ArrayList<String>();
				linkedTypes.add("ARTIFACT");
				linkedTypes.add("TESTCASE");
				linkedTypes.add("REQUIREMENT_USER_SOURCE");
				linkedTypes.add("REQUIREMENTSOURCE");
				
				entityLinkManager.removeByEntityIdsAndLinkedTypes(reqIds, "REQUIREMENT", linkedTypes);
			}
			
			requirementDependencyManager.copyRequirementDependencies(reqIds, oldNewIdMap, copyDependency, copyDependents, removeLinks);
		}
		
		return newReqs;
	}

	@Override
	public List<Map> getCopyRequirementsPreview(Long projectId, List<Long> requirementIds, Map result) 
			throws RMsisException {
		
			
		if (requirementIds == null || requirementIds.isEmpty()) {
			throw new RMsisException("No leaf level requirement selected.");
		}
		List<Map> requirementList = new ArrayList<Map>();
		List<Long> allReqIds = selectRequirements(requirementIds);
		List<Requirement> reqs = getOrderedRequirementHierarchy(allReqIds);
		for(Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			Map map = new HashMap();
			Util.addRequirementIdMap(req, map);
			map.put("text", req.getText());
			map.put("isParent", !rh.getIsLeaf());
			map.put("level", rh.getLevel());
			requirementList.add(map);
		}
		result.put("requirementList", requirementList);
		return requirementList;
	}
	
	@Override
	public List<Map> getBaselinePreview(Long projectId, List<Long> reqIds, Map result) throws RMsisException {
		
		if (!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(92, "baseline requirements");
		}

		List<Long> list = getRequirementsForBaseline(projectId, reqIds, true, true);
		
		List<Requirement> reqs = getOrderedRequirementHierarchy(list);
		
		List<Map> requirementList = new ArrayList<Map>();
		List<Long> uniqueIdList = new ArrayList<Long>();
		List<Map> mapList = new ArrayList<Map>();
		boolean isHighlight = false;
		
		for(Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			Map map = new HashMap();
			Util.addRequirementIdMap(req, map);
			map.put("text", req.getText());
			map.put("isParent", !rh.getIsLeaf());
			map.put("level", rh.getLevel());
			map.put("baselineStatus", req.getBaselineStatus());
			
			requirementList.add(map);
			
			// requirements sharing a unique id are highlighted together
			int index = uniqueIdList.indexOf(req.getUniqueId());
			if (index != -1) {
				isHighlight = true;
				map.put("highlight", true);
				mapList.get(index).put("highlight", true);
				continue;
			} 
			
			uniqueIdList.add(req.getUniqueId());
			mapList.add(map);
		}
		result.put("requirementList", requirementList);
		
		if (isHighlight) {
			result.put("warning", true);
		}
		
		return requirementList;
	}
	
}
