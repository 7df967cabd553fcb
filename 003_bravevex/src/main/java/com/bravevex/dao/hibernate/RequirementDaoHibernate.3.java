package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import com.bravevex.webapp.event.EventSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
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
	private ProjectManager projectManager;
	@Autowired
	private AttachmentDao attachmentDao;
	@Autowired
	private CategoryManager categoryManager;
	@Autowired
	private BaselineManager baselineManager;
	@Autowired
	private EntityTypeManager entityTypeManager;
	@Autowired
	private ChangeGroupManager changeGroupManager;
	@Autowired
	private RequirementHierarchyManager requirementHierarchyManager;
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	@Autowired
	private ConfigDao configDao;
	@Autowired
	private RequirementUserVoteManager requirementUserVoteManager;
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	@Autowired
	private ProjectRequirementCounterManager requirementCounterManager;

	/**
	 * Get id, version and key fields of the requirements with the given unique id
	 */
	public List<Map> getIdVersionMapByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.setProjection(
					Projections.projectionList()
					.add(Projections.property("id"))
					.add(Projections.property("version"))
					.add(Projections.property("requirementKey"))
					.add(Projections.property("branchNumber"))
					.add(Projections.property("originId"))
					.add(Projections.property("sequentialVersion"))
		    	)
		    	.add(Restrictions.eq("uniqueId", uniqueId))
		    	.add(Restrictions.eq("projectId", projectId))
		    	.add(Restrictions.eq("remove", false))
		    	.addOrder(Property.forName("createdAt").asc());
			List requirements = c.list();

			if(requirements != null) {
				List tm = new ArrayList();
				
				for (Object requirement : requirements) {
			        Object[] r  = (Object[])requirement;
			        Map t = new HashMap();
			        t.put("id", r[0]);
			        t.put("version", r[1]);
			        t.put("requirementKey", r[2]);
			        t.put("branchNumber", r[3]);
			        t.put("originId", r[4]);
			        t.put("sequentialVersion", r[5]);
			        tm.add(t);
			    }
				
				return tm;
			} else {
				throw new RMsisException(58, null);
			}
	}
	
	/**
	 * Get the dependency ids of the specified requirement
	 */
	public List<Long> getDependencyIds(Long requirementId) {
		return getHibernateTemplate().find("select rd.dependencyId from RequirementDependency rd inner join rd.dependency r inner join r.project p where rd.requirementId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Get the dependencies of the specified requirement
	 */
	public List<Requirement> getDependencies(Long requirementId) {
		return getHibernateTemplate().find("select rd.dependency from RequirementDependency rd inner join rd.dependency r inner join r.project p where rd.requirementId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Get the dependent ids of the specified requirement
	 */
	public List<Long> getDependentIds(Long requirementId) {
		return getHibernateTemplate().find("select rd.requirementId from RequirementDependency rd inner join rd.requirement r inner join r.project p where rd.dependencyId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Link given requirements to baseline
	 * 
	 * @param projectId Id of requirement's project
	 * @param baseline Baseline to link requirements to
	 * @param requirementIds Ids of requirements to be linked to the baseline
	 * @throws RMsisException
	 */
	public void linkToBaseline(Long projectId, Baseline baseline, List<Long> requirementIds, Boolean confirmForLeaf, Map<String, Object> result) throws RMsisException {
		if(!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(92, "baseline requirement");
		}
		
		if (Boolean.TRUE.equals(baseline.getIsCommitted()))
			throw new RMsisException("Unable to link requirement in committed baseline");
		
		boolean isValid = validateLeafOnlyOperation(requirementIds, confirmForLeaf, result);
		if (!isValid) return;
		
		List ids = getRequirementsForBaseline(projectId, requirementIds, false, true);
		List<Requirement> requirements = get(ids);
		
		Long userId = security.getUserId();
		Long id;
		Map baselineStatusMap = new HashMap();
		
		List baselineRequirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(Collections.singletonList(baseline.getId()), "REQUIREMENT", "BASELINE");
		
		//This list is different from baselineRequirementIds as its elements hold requirements that can be baselined.
		List baselinableIds = new ArrayList();
		for(Requirement requirement : requirements) {
			id = requirement.getId();
			if (!baselineRequirementIds.contains(id)) {
				baselinableIds.add(id);
				requirement.setIsLocked(true);
				requirement.setBaselineStatus(1);
				baselineStatusMap.put(id, requirement.getBaselineStatus());
			}
		}
		
		if (!requirements.isEmpty()) {
			saveOrUpdateAll(requirements);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			List cgs = new ArrayList();
			List cis = new ArrayList();
			for(Requirement requirement : requirements) {
				cgs.add(EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
			}
			saveOrUpdateAll(cgs);
			
			int count = requirements.size();
			for (int i=0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, null, baseline.getName(), null, baseline.getId(), null, null, ((ChangeGroup) cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		entityLinkManager.create(projectId, baselinableIds, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);

		result.put("baseline", baseline.toMap());
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("commitRequirements", baselinableIds);
	}
	
	public void removeFromBaseline(Long projectId, Baseline baseline, List<Long> requirementIds, Boolean confirmForLeaf, Map<String, Object> result) throws RMsisException {
		if(!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(92, "baseline requirement");
		}

		if (Boolean.TRUE.equals(baseline.getIsCommitted()))
			throw new RMsisException("Unable to unlink requirement from committed baseline");
		
		boolean isValid = validateLeafOnlyOperation(requirementIds, confirmForLeaf, result);
		if (!isValid) return;
		
		List ids = getRequirementsForBaseline(projectId, requirementIds, false, true);
		List<Requirement> requirements = get(ids);
		
		Long userId = security.getUserId();
		Long id;
		Map baselineStatusMap = new HashMap();
		
		List baselineRequirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(Collections.singletonList(baseline.getId()), "REQUIREMENT", "BASELINE");
		
		List baselinableIds = new ArrayList();
		for(Requirement requirement : requirements) {
			id = requirement.getId();
			if (baselineRequirementIds.contains(id)) {
				List baselines = baselineManager.getByRequirementId(id);
				baselinableIds.add(id);
				if (baselines.size() == 1) {
					requirement.setBaselineStatus(0);
				}
				baselineStatusMap.put(id, requirement.getBaselineStatus());
			}
		}
		
		if (!requirements.isEmpty()) {
			saveOrUpdateAll(requirements);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			List cgs = new ArrayList();
			List cis = new ArrayList();
			for(Requirement requirement : requirements) {
				cgs.add(EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
			}
			saveOrUpdateAll(cgs);
			
			int count = requirements.size();
			for (int i=0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, baseline.getName(), null, baseline.getId(), null, null, null, ((ChangeGroup) cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		for(Long requirementId : (List<Long>) baselinableIds) {
			entityLinkManager.remove(projectId, requirementId, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);
		}

		result.put("baseline", baseline);
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("removeFromBaseline", baselinableIds);
	}
	
	public List<Requirement> getDependents(Long requirementId) {
		return getHibernateTemplate().find("select rd.requirement from RequirementDependency rd inner join rd.requirement r inner join r.project p where rd.dependencyId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	public Requirement save(Requirement requirement) {
		return save(requirement, null);
	}
	
	public Requirement save(Requirement requirement, Integer eventSourceId) {
		return super.save(requirement);
	}
	
	public Long getProjectIdByRequirementId(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0) return null;
		List projectId = getHibernateTemplate().find("select r.projectId from Requirement r where r.id=?", requirementId);
		if(projectId.isEmpty() || projectId.get(0) == null) throw new RMsisException(2, "Project");
		return (Long)projectId.get(0);
	}
	
	public Integer getArtifactCountByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	public List<Artifact> getArtifactsByRequirementId(Long requirementId, Map filter) throws RMsisException{
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, true);
			
		boolean hasSorted = Util.addArtifactSorting(c, filter);
		
		if(!hasSorted) {
			c.addOrder(Order.desc("id"));
		}
			
		return c.list();
	}
	
	/**
	 * Get artifact ids linked to a requirement (sorted in descending order of ids)
	 * 
	 */
	public List<Long> getArtifactIdsByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, true).addOrder(Order.desc("id")).setProjection(Projections.property("id"));
		return c.list();
	}
	
	private Criteria getArtifactsByRequirementIdCriteria(Long requirementId, Map filter, boolean addPaginator) throws RMsisException{
		if(requirementId == null) throw new RMsisException(64, "Requirement");

		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		
		if(filter != null){
			if(filter.get("artifactTypeIds") != null){
				List artifactTypeIds = Util.getListOfLongs(filter.get("artifactTypeIds"));
				if(artifactTypeIds != null && !artifactTypeIds.isEmpty()){
					c.add(Restrictions.in("artifactTypeId", artifactTypeIds));
				}
			}
			
			if(filter.get("artifactStatusIds") != null){
				List artifactStatusIds = Util.getListOfLongs(filter.get("artifactStatusIds"));
				if(artifactStatusIds != null && !artifactStatusIds.isEmpty()){
					c.add(Restrictions.in("artifactStatusId", artifactStatusIds));
				}
			}
			
			if(filter.get("artifactPriorityIds") != null){
				List artifactPriorityIds = Util.getListOfLongs(filter.get("artifactPriorityIds"));
				if(artifactPriorityIds != null && !artifactPriorityIds.isEmpty()){
					c.add(Restrictions.in("artifactPriorityId", artifactPriorityIds));
				}
			}
			
			if(filter.get("search") != null){
				String search = Util.getString(filter.get("search"));
				if(search != null && (!search.equals("0") && !search.equals(""))){
					c.add(Restrictions.or(Restrictions.ilike("summary", search, MatchMode.ANYWHERE), Restrictions.ilike("artifactKey", search, MatchMode.ANYWHERE)));
				}
			}
			
			if(addPaginator) {
				Util.setPaginatorFilter(c, filter);
			}
		}
		
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(requirementId, "REQUIREMENT", "ARTIFACT");
		c.add(Property.forName("id").in(dc));
		return c;
	}
	
	public Boolean hasAnyRequirement() {
		Query q = getSessionFactory().getCurrentSession().createQuery("select id from Requirement r");
		q.setMaxResults(1);
		List reqs = q.list();
		
		return (!reqs.isEmpty());
	}
	
	private Long setNextUniqueId(Project project, Requirement req) {
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfRequirements = projectRequirementCounter.getCount();
		noOfRequirements = noOfRequirements + 1;
		requirementCounterManager.update(projectRequirementCounter, noOfRequirements);
		req.setUniqueId(noOfRequirements);
		req.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), req.getUniqueId()));
		return noOfRequirements;
	}
	
	public Requirement getByRequirementId(Long requirementId, boolean throwException) throws RMsisException{
		if(requirementId == null || requirementId <= 0){
			if(throwException) throw new RMsisException(64, "Requirement");
			else return null;
		}
		List reqs = getHibernateTemplate().find("select r from Requirement r left join fetch r.requirementHierarchy rh where r.remove=false and r.id=?", requirementId);
		if(!reqs.isEmpty()){
			return (Requirement)reqs.get(0);
		}else{
			throw new RMsisException(59, requirementId);
		}
	}
	
	public Requirement createRequirement(Long projectId, String text, String description, Long prevRequirementId, Boolean isPlanned, Integer level) throws RMsisException{
		Long userId = security.getUserId();
		getSessionFactory().getCurrentSession();
		
		if(projectId == null || projectId <= 0) throw new RMsisException(64, "Project");
		
		Requirement requirement;
		
		if (!Util.canCreateRequirement(projectId, isPlanned, security)) 
			throw new RMsisException(25, null);
		requirement = new Requirement();
		
		Project project = projectManager.get(projectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfRequirements = projectRequirementCounter.getCount();
		noOfRequirements = noOfRequirements + 1;
		requirementCounterManager.update(projectRequirementCounter, noOfRequirements);
		requirement.setUniqueId(noOfRequirements);
		requirement.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), requirement.getUniqueId()));
		
		requirement.setCreatedAt(new Date());
		requirement.setUpdatedAt(new Date());

		if(isPlanned) {
			Requirement prevReq = getByRequirementId(prevRequirementId, false);
			Map map = makeSpaceForInsert(projectId, prevReq, level, 1);

			Long parentId = Util.getLong(map.get("parentId"));
			if(parentId != null){
				Requirement parent = getByRequirementId(parentId, true);
				RequirementHierarchy parentRH = parent.getRequirementHierarchy();
				if(parentRH.getIsLeaf()){
					throw new RMsisException(148, null);
				}
			}

			RequirementHierarchy rh = requirementHierarchyManager.create(parentId, Util.getInteger(map.get("order")), level);
			requirement.setRequirementHierarchy(rh);
			requirement.setRequirementHierarchyId(rh.getId());
		}

		if(description != null) {
			requirement.setDescription(description);
			requirement.setPlainDescription(Util.getHTMLToPlainText(description));
		}

		EventSource eventSource = EventSource.RMT;
		requirement = updateWithDefaultsIfNull(requirement, projectId, userId, text, null, null, null, null, null, isPlanned, eventSource);
		
		requirement = get(requirement.getId());

		changeGroupManager.create(userId, projectId, "REQUIREMENT", requirement.getId(), "REQUIREMENT", "REQ_TEXT", "CREATE", null, null, null, requirement.getText(), null, null, null, null, null);
		
		return requirement;
	}
	
	public List<Map> getUnplannedRequirementsHashMap(Long orgId, Long projectId, Long userId, List<Requirement> reqs, Boolean isExport) throws RMsisException{
		List reqsMap = new ArrayList();
		if(reqs == null || reqs.isEmpty()) return reqsMap;
		Set userIds = new HashSet();
		
		if(reqs != null) {
			for(Requirement req : reqs) {
				Long assigneeId = req.getAssigneeId();
				Long ownerId = req.getOwnerId();
				if(assigneeId != null) {
					userIds.add(assigneeId);
				}
				if(ownerId != null) {
					userIds.add(ownerId);
				}
			}
		}
		
		TimeTracking timeTracking = configDao.getTimeTracking();
		List reqIds = Util.getDomainIdList(reqs);
		Map categoryMap = null;
		Map externalSourceMap = null;
		if (isExport) {
			categoryMap = categoryManager.getIdCategoryHashMap(projectId);
			externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
		}
		Map rcMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "CATEGORY", null, null);
		Map esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
		Map isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", userIds, null);
		
		MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(reqIds);
		Map raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(reqIds, "REQUIREMENT");
		Map rCommentMap = getRequirementCommentsByRequirementIds(reqIds);
		
		Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
		Map idUserMap = userManager.getIdUserHashByIds(userIds);
		
		for(Requirement req : reqs) {
			reqsMap.add(getUnplannedRequirementHashMap(orgId, req, userId, rcMap, raMap, rCommentMap, categoryMap, isExport, true, voteMap, reqFieldMap, isMap, esMap, idUserMap, externalSourceMap, timeTracking));
		}
		
		return reqsMap;
	}
	
	public Map getUnplannedRequirementHashMap(Long orgId, Requirement req, Long userId) throws RMsisException {
		return getUnplannedRequirementHashMap(orgId, req, userId, null, null, null, null, false, true, null, null, null, null, null, null, null);
	}
	
}
