package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {

	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private RequirementStatusDao requirementStatusDao;
	@Autowired
	private RequirementDependencyManager requirementDependencyManager;
	@Autowired
	private CommentManager commentManager;
	@Autowired
	private CategoryManager categoryManager;
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	@Autowired
    private StatelessSessionFactory statelessSessionFactory;
	@Autowired
	private ProjectRequirementCounterManager requirementCounterManager;

	private Integer getNextVersionNumberStateless(Requirement requirement) throws RMsisException {
		List maxVersionNumber = statelessSessionFactory.getSession().createQuery("select max(r.version) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.branchNumber=:branchNumber")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.setParameter("branchNumber", requirement.getBranchNumber())
				.list();
		if (!maxVersionNumber.isEmpty()) {
			return (Integer)maxVersionNumber.get(0) + 1;
		} else {
			throw new RMsisException(1, null);
		}
	} 
	
	private Integer getNextSequentialVersionStateless(Requirement requirement) throws RMsisException {
		List maxVersionNumber = statelessSessionFactory.getSession().createQuery("select max(r.sequentialVersion) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.list();
		if (!maxVersionNumber.isEmpty()) {
			return (Integer)maxVersionNumber.get(0) + 1;
		} else {
			throw new RMsisException(1, null);
		}
	} 
	
	private Integer getMaxSequentialVersionNumberStateless(Requirement requirement) throws RMsisException {
		List maxSeqVersion = statelessSessionFactory.getSession().createQuery("select r.sequentialVersion from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false order by r.sequentialVersion desc")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.setMaxResults(1)
				.list();
		if (!maxSeqVersion.isEmpty()) {
			return (Integer)maxSeqVersion.get(0);
		} else {
			throw new RMsisException(1, null);
		}
	} 
	
	private Integer getNextBranchNumberStateless(Requirement requirement) throws RMsisException {
		List maxBranchNumber = statelessSessionFactory.getSession().createQuery("select max(r.branchNumber) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.list();
		if (!maxBranchNumber.isEmpty()) {
			return (Integer)maxBranchNumber.get(0) + 1;
		} else {
			throw new RMsisException(1, null);
		}
	}
	
	@Override
	@Transactional(readOnly=false)
	public List<Requirement> copyRequirementsToProject(Long projectId, List<Long> requirementIds, Long targetProjectId, Boolean copyDependency, Boolean copyDependents, Boolean copyArtifacts, Boolean copyComments) throws RMsisException {
		List<Long> newReqIds = selectRequirements(requirementIds);
		List<Requirement> reqs = getOrderedRequirementHierarchy(newReqIds);
		
		validateCopyRequirementsToProject(projectId, reqs, targetProjectId);
		
		List<Requirement> newReqs = new ArrayList<Requirement>();
		Project targetProject = projectManager.get(targetProjectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(targetProject.getId());
		Long noOfReqs = projectRequirementCounter.getCount();
		Map<Long, Long> reqMap = new HashMap<Long, Long>();
		Long lastUniqueId = null; 
		Requirement lastRequirement = null;
		Requirement lastOtherProjectReq = null;
		Integer zeroLevelOrder = getLastZeroLevelOrder(targetProjectId);
		Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);
		Map<Integer, Integer> orderMap = new HashMap<Integer, Integer>();
		int prevLevel = -1;
		for (Requirement req : reqs) {
			Requirement newReq = new Requirement();
		
			RequirementHierarchy newRH;
			if (lastUniqueId != null && req.getUniqueId().equals(lastUniqueId)) {
				// another version of the requirement just copied: share its hierarchy node
				newRH = lastRequirement.getRequirementHierarchy();
				int seqVersion = lastRequirement.getSequentialVersion();
				int version = lastRequirement.getVersion();
				int branchNumber = lastRequirement.getBranchNumber();
				seqVersion++;
				int versionDiff = req.getVersion() - lastOtherProjectReq.getVersion();
				int branchDiff = req.getBranchNumber() - lastOtherProjectReq.getBranchNumber();
				if (versionDiff > 0 && branchDiff == 0) {
					newReq.setVersion(version+1);
					newReq.setBranchNumber(branchNumber);
				} else if (branchDiff == 1) {
					newReq.setBranchNumber(branchNumber+1);
				} else {
					newReq.setVersion(version+1);
					newReq.setBranchNumber(branchNumber);
				}
				newReq.setSequentialVersion(seqVersion);
				Long originId = lastRequirement.getId();
				if (lastOtherProjectReq.getOriginId() != null && reqMap.get(req.getOriginId()) != null) {
					originId = reqMap.get(req.getOriginId());
				}
				newReq.setOriginId(originId);
				lastRequirement.setIsLatest(false);
			} else {
				noOfReqs++;
				RequirementHierarchy rh = req.getRequirementHierarchy();
				//This will help to sync orderMap at base level
				if (rh.getLevel() == 0) {
					orderMap = new HashMap<Integer, Integer>();
				}
				newRH = new RequirementHierarchy();
				
				if (rh.getParentId() != null) {
					newRH.setParentId(reqMap.get(rh.getParentId()));
				}
				newRH.setIsLeaf(rh.getIsLeaf());
				newRH.setLevel(rh.getLevel());

				int lvl = rh.getLevel();
				
				if (-1 != prevLevel && lvl < prevLevel) {
					orderMap.put(prevLevel, 0);
				}

				if (lvl == 0) {
					zeroLevelOrder++;
					newRH.setOrder(zeroLevelOrder);
					orderMap = new HashMap<Integer, Integer>();
				} else {
					Integer order = orderMap.get(rh.getLevel());
					if(order==null) {
						order = 0;
					}
					order++;
					newRH.setOrder(order);
					orderMap.put(rh.getLevel(), order);
				}
				
				prevLevel = lvl;

				getHibernateTemplate().saveOrUpdate(newRH);
			}
			
			newReq.setProjectId(targetProjectId);
			newReq.setUniqueId(noOfReqs);
			newReq.setRequirementKey(Util.getRequirementKey(targetProject.getProjectKey(), newReq.getUniqueId()));
			newReq.setSourceRequirementId(req.getId());
			newReq.setHtmlText(req.getHtmlText());
			newReq.setPlainText(req.getPlainText());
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
			newReq.setIsLocked(req.getIsLocked());
			newReq.setOwnerId(req.getOwnerId());
			newReq.setRequirementHierarchyId(newRH.getId());
			newReq.setRequirementHierarchy(newRH);
			
			getHibernateTemplate().saveOrUpdate(newReq);
			
			reqMap.put(req.getId(), newReq.getId());
			lastRequirement = newReq;
			lastOtherProjectReq = req;
			lastUniqueId = req.getUniqueId();

			newReqs.add(newReq);
		}
		
		if (!newReqs.isEmpty()) {
			saveOrUpdateAll(newReqs);
		}

		requirementCounterManager.update(projectRequirementCounter, noOfReqs);
		
		requirementDependencyManager.copyRequirementDependencies(newReqIds, reqMap, copyDependency, copyDependents, false);
		List<String> linkedEntityTypes = new ArrayList<String>();
		linkedEntityTypes.add("ATTACHMENT");
		if (Boolean.TRUE.equals(copyArtifacts)) {
			linkedEntityTypes.add("ARTIFACT");
		}
		entityLinkManager.copyEntityLinks(newReqIds, "REQUIREMENT", linkedEntityTypes, reqMap);
		requirementFieldManager.copyCustomAttributes(newReqIds, reqMap);

		if (Boolean.TRUE.equals(copyComments)) {
			commentManager.copyComments(targetProjectId, "REQUIREMENT", reqMap);
		}
		
		//Work on categories
		List<EntityLink> els = entityLinkManager.getByEntityIds(newReqIds, "REQUIREMENT", "CATEGORY", null);
		Set<Long> categoryIds = new HashSet<Long>();
		for (EntityLink el : els) {
			if (el.getLinkedEntityId() != null) {
				categoryIds.add(el.getLinkedEntityId());
			}
		}
		
		if (!categoryIds.isEmpty()) {
			//Get Category name
			Map<Long, Long> categoryMap = new HashMap<Long, Long>();
			@SuppressWarnings("unchecked")
			Map<Long, String> idNameMap = categoryManager.getIdNameHashByIds(new ArrayList<Long>(categoryIds));
			for (@SuppressWarnings("rawtypes") Map.Entry pairs : idNameMap.entrySet()) {
				Long key = (Long) pairs.getKey();
		        String value = (String) pairs.getValue();
		        if (key != null && value != null) {
					Category cat = categoryManager.createIfNotExists(targetProjectId, value);
					categoryMap.put(key, cat.getId());
		        }
			}
			
			entityLinkManager.copyEntityLinks(els, reqMap, categoryMap);
		}
		
		return newReqs;
	}

}
