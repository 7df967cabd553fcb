package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.ChangeItemDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.webapp.event.EventSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.LockMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao,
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
	private EntityTypeManager entityTypeManager;

	@Autowired
	private ChangeGroupManager changeGroupManager;

	@Autowired
	private ChangeItemDao changeItemDao;

	@Autowired
	private RequirementHierarchyManager requirementHierarchyManager;

	@Autowired
	private EntityLinkManager entityLinkManager;

	@Autowired
	private RequirementFieldManager requirementFieldManager;

	@Override
	public Map pasteRequirements(Long projectId, List<Long> reqIds, Long prevReqId, Integer level) throws RMsisException {
		Long userId = security.getUserId();

		Map result = new HashMap();
		Requirement prevReq = this.getByRequirementId(prevReqId, false);

		List<Requirement> reqs = get(reqIds);
		List orderedReqs = new ArrayList();
		int count = reqs.size();
		Map idReqMap = new HashMap();

		List<RMsisException> exs = new ArrayList();

		if (validatePasteRequirements(reqIds, reqs, prevReqId, prevReq, exs)) {
			for(Requirement requirement : reqs) {
				idReqMap.put(requirement.getId(), requirement);
			}

			Map map = makeSpaceForInsert(projectId, prevReq, level, count);
			Integer order = Util.getInteger(map.get("order"));
			Long parentId = Util.getLong(map.get("parentId"));

			List<RequirementHierarchy> rhs = new ArrayList();
			Double effort = 0d;
			for (int i = 0; i < count; i++) {
				RequirementHierarchy rh = requirementHierarchyManager.fill(parentId, order, level, true);
				Requirement req = (Requirement) idReqMap.get(reqIds.get(i));
				req.setRequirementHierarchy(rh);
				effort += req.getEffort();
				rh.setLevel(level);
				order++;
				rhs.add(rh);
			}

			saveOrUpdateAllAtOnce(rhs);

			Long openStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);

			for(Requirement r : reqs) {
				r.setRequirementHierarchyId(r.getRequirementHierarchy().getId());
				r.setIsPlanned(Boolean.TRUE);
				r.setRequirementStatusId(openStatusId);
			}

			saveOrUpdateAll(reqs);

			String newString = null;
			String newValue = null;
			Integer newVersion = null;
			Long newDBValue = null;
			String fieldName = null;
			if (parentId != null) {
				Requirement parentReq = get(parentId);
				fieldName = "PARENT_REQUIREMENT";
				newValue = parentReq.getRequirementKey();
				newString = parentReq.getText();
				newDBValue = parentReq.getId();
				newVersion = parentReq.getSequentialVersion();
				if (effort > 0) {
					result.put("updateEffort", updateParentsEffort());
				}
			}else{
				fieldName = "PREV_REQUIREMENT";
				if (prevReq != null) {
					newValue = prevReq.getRequirementKey();
					newString = prevReq.getText();
					newDBValue = prevReq.getId();
					newVersion = prevReq.getSequentialVersion();
				}
			}

			for (int i = 0; i < count; i++) {
				orderedReqs.add((Requirement) idReqMap.get(reqIds.get(i)));
				Requirement r = reqs.get(i);
				changeGroupManager.create(userId, projectId, "REQUIREMENT", r.getId(), "REQUIREMENT", fieldName,
						"PASTE", null, newValue, null, newString, null, newDBValue, null, Util.getString(newVersion), null);
			}

			result.put("updateRequirements", getRequirementsHashMap(null, projectId, userId, orderedReqs, false, true));
			return result;
		}

		throw new RMsisException(4, exs);
	}

	public boolean validateCreateVersions(List<Requirement> requirements, List<RMsisException> exs) {
		List notLeaf = new ArrayList();
		List notLocked = new ArrayList();

		for (Requirement requirement : requirements) {
			RequirementHierarchy rh = requirement.getRequirementHierarchy();
			if (!rh.getIsLeaf()) {
				notLeaf.add(requirement);
			}
			if (!requirement.getIsLocked()) {
				notLocked.add(requirement);
			}
		}

		if (!notLeaf.isEmpty()) {
			exs.add(new RMsisException(18, notLeaf));
		}
		if (!notLocked.isEmpty()) {
			exs.add(new RMsisException(19, notLocked));
		}

		return exs.isEmpty() ? true : false;
	}

	@Override
	public void createVersions(Long projectId, List<Long> reqIds, String operation, Boolean confirmForLeaf, Map result,
			Boolean copyDependency, Boolean copyDependents, Boolean copyTestCases, Boolean copyArtifacts,
			Boolean copySources, Boolean copyComments, Boolean removeLinks) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> reqs = getByRequirementIds(reqIds, false, true);

			if (!reqs.isEmpty()) {
				List<RMsisException> exs = new ArrayList();

				if (validateCreateVersions(reqs, exs)) {
					Map oldNewIdMap = new HashMap();
					Map effortMap = new HashMap();
					List newReqs = new ArrayList();

					Project project = (Project) getSessionFactory().getCurrentSession().get(Project.class,
							projectId, LockMode.UPGRADE);

					for (Requirement req : reqs) {
						Requirement newReq = createVersion(project, req, operation);
						oldNewIdMap.put(req.getId(), newReq.getId());
						newReqs.add(newReq);
					}

					if(operation.equals("copy")){
						projectManager.save(project, EventSource.RMT);
					}

					List linkedEntityTypes = new ArrayList();
					linkedEntityTypes.add("CATEGORY");
					linkedEntityTypes.add("ATTACHMENT");

					if (Boolean.TRUE.equals(copyArtifacts)) {
						linkedEntityTypes.add("ARTIFACT");
					}
					if (Boolean.TRUE.equals(copyTestCases)) {
						linkedEntityTypes.add("TESTCASE");
					}
					if (Boolean.TRUE.equals(copySources)) {
						linkedEntityTypes.add("REQUIREMENT_USER_SOURCE");
						linkedEntityTypes.add("REQUIREMENTSOURCE");
					}

					if (Boolean.TRUE.equals(copyComments)) {
						commentManager.copyComments(projectId, "REQUIREMENT", oldNewIdMap);
					}

					entityLinkManager.copyEntityLinks(reqIds, "REQUIREMENT", linkedEntityTypes, oldNewIdMap);

					if (Boolean.TRUE.equals(removeLinks)) {
						List linkedTypes = new ArrayList();
						linkedTypes.add("ARTIFACT");
						linkedTypes.add("TESTCASE");
						linkedTypes.add("REQUIREMENT_USER_SOURCE");
						linkedTypes.add("REQUIREMENTSOURCE");
						entityLinkManager.removeByEntityIdsAndLinkedTypes(reqIds, "REQUIREMENT", linkedTypes);
					}

					requirementDependencyManager.copyRequirementDependencies(reqIds, oldNewIdMap, copyDependency, copyDependents, removeLinks);

					requirementFieldManager.copyCustomAttributes(reqIds, oldNewIdMap);

					result.put("updateEffort", effortMap);
					result.put("oldNewIdMap", oldNewIdMap);

					List<Map> reqMapList = getRequirementsHashMap(null, projectId, security.getUserId(), newReqs, false, true);
					Map idReqMap = new HashMap();
					for (Map reqMap : reqMapList) {
						idReqMap.put((Long) reqMap.get("id"), reqMap);
					}

					Map versionMap = new HashMap();
					for (Map.Entry pairs : (Set<Map.Entry>) oldNewIdMap.entrySet()) {
						Long key = (Long) pairs.getKey();
						Long value = (Long) pairs.getValue();
						if (key != null && value != null) {
							versionMap.put(key, idReqMap.get(value));
						}
					}

					result.put("versionMap", versionMap);
					return;
				} else {
					throw new RMsisException(4, exs);
				}
			}
		}
	}

	public Requirement createVersion(Project project, Requirement req, String operation) throws RMsisException {
		RequirementHierarchy rh = req.getRequirementHierarchy();
		Long projectId = project.getId();

		Requirement newReq = req.clone();

		Util.setNextRequirementVersion(req, newReq, operation, this);

		if(operation.equals("copy")){
			this.setNextUniqueId(project, newReq);
		}else if(operation.equals("version")){
			if (req.getIsLatest()) {
				req.setIsLatest(false);
				this.save(req);
			} else {
				Requirement latest = this.getRequirementByUniqueId(req.getUniqueId(), projectId);
				latest.setIsLatest(false);
				this.save(latest);
			}
		}

		newReq.setRequirementStatusId(requirementStatusDao.getDefaultRequirementStatusId(true));
		newReq = save(newReq);

		newReq.setRequirementHierarchy(rh);
		return newReq;
	}

	@Override
	public void commitVersions(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> reqs = get(reqIds);

			List<Requirement> lockedReqs = new ArrayList();
			Long userId = security.getUserId();

			for (Requirement req : reqs) {
				if (!req.getIsLocked()) {
					lockedReqs.add(req);
					req.setIsLocked(true);
				}
			}

			if (!lockedReqs.isEmpty()) {
				saveOrUpdateAll(lockedReqs);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();
				for (Requirement req : lockedReqs) {
					cgs.add((ChangeGroup) EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}
				saveOrUpdateAll(cgs);

				int count = lockedReqs.size();
				for (int i = 0; i < count; i++) {
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "LOCK_REQUIREMENT", null, null, null,
							null, null, null, null, null, cgs.get(i).getId()));
				}

				changeItemDao.saveOrUpdateAll(cis);
			}

			result.put("commitRequirements", Util.getDomainIdList(lockedReqs));
			return;
		}
	}

        @Override
	public void uncommitVersions(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> requirements = get(reqIds);
			List<Requirement> unlockedRequirements = new ArrayList();
                        List<Requirement> baselinedRequirement = new ArrayList();
			Long userId = security.getUserId();

			for (Requirement requirement : requirements) {
                            if(1 == requirement.getBaselineStatus().intValue()){
                              baselinedRequirement.add(requirement);
                              continue;
                            }
                            
				if (requirement.getIsLocked()) {
					unlockedRequirements.add(requirement);
                                        requirement.setIsLocked(false);
				}
			}

                        if(!baselinedRequirement.isEmpty()){
                          Iterator<Requirement> iterator = baselinedRequirement.iterator();
                          StringBuffer keys = new StringBuffer();
                          if(iterator.hasNext()){
                            keys.append(Util.getFullRequirementKey(iterator.next()));
                            while (iterator.hasNext()) {
                              keys.append(", ").append(Util.getFullRequirementKey(iterator.next()));
                            }
                          }
                          
                          throw new RMsisException("Requirement(s) " + keys + " are baselined and cannot be uncommitted");
                        }
                        
			if (!unlockedRequirements.isEmpty()) {
				saveOrUpdateAll(unlockedRequirements);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();
				for (Requirement requirement : unlockedRequirements) {
					cgs.add((ChangeGroup) EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
				}
				saveOrUpdateAll(cgs);

				int count = unlockedRequirements.size();
				for (int i = 0; i < count; i++) {
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "UNLOCK_REQUIREMENT", null, null, null,
							null, null, null, null, null, cgs.get(i).getId()));
				}

				changeItemDao.saveOrUpdateAll(cis);
			}

			result.put("uncommitRequirements", Util.getDomainIdList(unlockedRequirements));
			return;
		}
	}

	@Override
	public Requirement moveRequirement(Long orgId, Project project, Long userId, String uniqueIdStr, Long prevRequirementId,
			Long nextRequirementId, Integer level, Map result) throws Exception {
		Requirement req = null;
		if (project != null) {
			Long projectId = project.getId();
			Long uniqueId = Util.getUniqueIdByUniqueIdString(project.getProjectKey(), uniqueIdStr);
			if(uniqueId != null && uniqueId > 0){
				req = getRequirementByUniqueId(uniqueId, project.getId());
			}

			if (req != null) {
				Boolean isPlanned = req.getIsPlanned();
				RequirementHierarchy rh = null;
				Requirement prevReq = this.getByRequirementId(prevRequirementId, false);
				Requirement nextReq = this.getByRequirementId(nextRequirementId, false);
				Long oldParentId = null;
				Long newParentId = null;
				Long oldDBValue = null;
				Long newDBValue = null;
				Requirement oldParent = null;
				Requirement newParent = null;
				String oldString = null;
				String newString = null;
				String oldValue = null;
				String newValue = null;
				String fieldName = null;
				Integer oldVersion = null;
				Integer newVersion = null;
				List oldParents = null;
				boolean updateOldParentsEffort = true;

				if (isPlanned) {
					rh = req.getRequirementHierarchy();
					if (prevReq != null && isAncestorOf(req, prevReq)) {
						throw new RMsisException(62, null);
					} else if ((prevReq != null && req.getId().equals(prevReq.getId()))
							|| (nextReq != null && req.getId().equals(nextReq.getId()))) {
						throw new RMsisException(63, null);
					} else {
						oldParents = getParents(req.getId());
						oldParentId = rh.getParentId();
						Integer oldOrder = rh.getOrder();

						boolean hasShifted = shiftOrder(projectId, oldParentId, oldOrder + 1, -1);
						if (oldParentId != null && oldOrder == 1 && !hasShifted) {
							oldParent = getByRequirementId(oldParentId, false);
							RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();
							oldParentRH.setIsLeaf(true);
							this.getHibernateTemplate().save(oldParentRH);
							result.put("removeParent", oldParentId);
							updateOldParentsEffort = false;
						}
					}
				}

				Map map = makeSpaceForInsert(projectId, prevReq, level, 1);
				Integer order = Util.getInteger(map.get("order"));
				Long parentId = Util.getLong(map.get("parentId"));
				List childIds = new ArrayList();

				Integer levelDiff = 0;

				if (!isPlanned) {
					levelDiff = level;
					rh = requirementHierarchyManager.create(parentId, order, level);
					req.setRequirementHierarchyId(rh.getId());
					req.setRequirementHierarchy(rh);
					req.setIsPlanned(true);
					req.setRequirementStatusId(requirementStatusDao.getDefaultRequirementStatusId(true));
					this.save(req);
				} else {
					rh.setOrder(order);
					rh.setParentId(parentId);
					if (!level.equals(rh.getLevel())) {
						levelDiff = level - rh.getLevel();

						List<Requirement> children = getChildren(req.getId());
						List<RequirementHierarchy> childrenRHs = new ArrayList();
						List childrenRHIds = new ArrayList();

						for (Requirement child : children) {
							RequirementHierarchy childRH = child.getRequirementHierarchy();
							if (!childrenRHIds.contains(childRH.getId())) {
								childRH.setLevel(childRH.getLevel() + levelDiff);
								childrenRHs.add(childRH);
								childrenRHIds.add(childRH.getId());
							}
							childIds.add(child.getId());
						}
						this.saveOrUpdateAll(childrenRHs);
					} else {
						childIds.addAll(getChildrenIds(req.getId()));
					}

					rh.setLevel(level);
				}

				this.getHibernateTemplate().save(rh);

				childIds.add(req.getId());

				result.put("movedRequirements", childIds);
				result.put("levelDiff", levelDiff);
				List parents = new ArrayList();

				if (level > 0) {
					List newParents = getParents(req.getId());
					if (!newParents.isEmpty()) {
						newParent = (Requirement) newParents.get(0);
						newParentId = newParent.getId();
					}

					List newParentIds = Util.getDomainIdList(newParents);

					if (oldParents != null && updateOldParentsEffort) {
						for (Requirement previousParent : (List<Requirement>) oldParents) {
							if (!newParentIds.contains(previousParent.getId())) {
								parents.add(previousParent);
							}
						}
					}

					parents.addAll(newParents);
				} else if (oldParents != null && updateOldParentsEffort) {
					parents.addAll(oldParents);
				}

				result.put("updateEffort", updateEffort());

				if (oldParentId == null && newParentId == null) {
					fieldName = "PREV_REQUIREMENT";
					if (prevReq != null) {
						newValue = prevReq.getRequirementKey();
						newString = prevReq.getText();
						newDBValue = prevReq.getId();
						newVersion = prevReq.getSequentialVersion();
					}
				} else {
					fieldName = "PARENT_REQUIREMENT";
					if (oldParent != null) {
						oldValue = oldParent.getRequirementKey();
						oldString = oldParent.getText();
						oldDBValue = oldParent.getId();
						oldVersion = oldParent.getSequentialVersion();
					}
					if (newParent != null) {
						newValue = newParent.getRequirementKey();
						newString = newParent.getText();
						newDBValue = newParent.getId();
						newVersion = newParent.getSequentialVersion();
					}
				}

				changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName,
						"MOVE", oldValue, newValue, oldString, newString, oldDBValue, newDBValue, Util.getString(oldVersion),
						Util.getString(newVersion), null);

				result.put("isPlanned", isPlanned);
				result.put("movedRequirement", getRequirementHashMap(orgId, req, security.getUserId()));


				List reqIds = new ArrayList();
				reqIds.add(req.getId());

				onParentChangeUpdateDependency(reqIds, result);

				return req;
			}else{
				Boolean invalidReq = true;

				if(invalidReq){
					String invalidReqMsg = "Invalid Requirement Id .. "+ uniqueIdStr +" !!\n" +
							"Please enter the existing requirement id (Either unplanned or planned) to move here.";

					Long randomUniqueId = getRandomUniqueId(projectId);

					if(randomUniqueId != null){
						invalidReqMsg += "\ne.g. If you want to move Requirement \"" +
								Util.getRequirementKey(project.getProjectKey(), randomUniqueId) +
								"\" here then enter either " + randomUniqueId +" or " +
								Util.getRequirementKey(project.getProjectKey(), randomUniqueId) + " here.";
					}

					invalidReqMsg += "\n\nNote: If you want to create new requirement then enter the requirement text in the requirement column in this row.";

					throw new RMsisException(invalidReqMsg);
				}

			}
		}

		return req;
	}

}
