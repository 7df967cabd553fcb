package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.RequirementHierarchyManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {
	
	private static int INS_AT_TOP;
	private static int INS_AS_NXT_SIB_OF_PREV;
	private static int INS_AS_I_CHLD_OF_PREV;
	private static int INS_AS_NXT_SIB_OF_PARENT;
	
	@Autowired
	HttpSession session;
	
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private CategoryManager categoryManager;
	
	@Autowired
	private BaselineManager baselineManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private RequirementHierarchyManager requirementHierarchyManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;

	@Override
	public Baseline createBaseline(Long projectId, List<Long> pReqIds, String blName, String blDesc, Map result) throws RMsisException {
		List<Long> reqIds = getRequirementsForBaseline(projectId, pReqIds, false, true);
		List<Requirement> reqs = get(reqIds);
		validateCreateBaseline(projectId, reqs, blName);

		Long uId = security.getUserId();
		
		Baseline baseline = baselineManager.create(projectId, blName, blDesc);
		
		Map baselineStatusMap = new HashMap();
		Requirement requirement;
		List allReqIds = new ArrayList();
		
		for (int i =0; i < reqs.size(); i++) {
			requirement = (Requirement) reqs.get(i);
			allReqIds.add(requirement.getId());
			requirement.setIsLocked(true);
			requirement.setBaselineStatus(1);
			baselineStatusMap.put(requirement.getId(), requirement.getBaselineStatus());
		}
		
		if (!reqs.isEmpty()) {
			saveOrUpdateAll(reqs);
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			ChangeGroup changeGroup;
			List cgs = new ArrayList();
			for (Requirement req: reqs) {
				changeGroup = EntityFiller.fillChangeGroup(uId, req.getProjectId(), reqEntityTypeId, req.getId());
				cgs.add(changeGroup);
			}
			saveOrUpdateAll(cgs);
		
			List cis = new ArrayList();
			int count = reqs.size();		
			for (int i =0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, null, baseline.getName(), null, baseline.getId(), null, null, ((ChangeGroup)cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		entityLinkManager.create(projectId, allReqIds, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);
		result.put("baseline", baseline.toMap());
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("commitRequirements", allReqIds);
		return baseline;
	}
	
	private Long getRandomUniqueId(Long projectId) {
		try {
			List count = getHibernateTemplate().find("select count(r.id) from Requirement r where r.remove=false and r.projectId=?", projectId);
			if(count.isEmpty() || ((Long)count.get(0)).intValue() == 0){
				return null;
			}
			int random = Util.getRandomNumber(0, ((Long)count.get(0)).intValue());
			Query q = getSessionFactory().getCurrentSession().createQuery("select r.uniqueId from Requirement r where r.remove=false and r.projectId=:projectId");
			q.setParameter("projectId", projectId);
			q.setFirstResult(random);
			q.setMaxResults(1);
			List uniqueIds = q.list();
			if(uniqueIds == null || uniqueIds.isEmpty()){
				return null;
			}
			return (Long)uniqueIds.get(0);
		}catch(Exception e){
			return null;
		}
		
	}
	
	
	public boolean validateSaveCategoryAndUpdateRequirement(Long projectId, Requirement req, String categoryName) throws RMsisException {
		if(projectId == null || req == null || categoryName == null) {
			throw new RMsisException(32, null);
		}
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(92, "update this requirement");
		
		if(categoryName.isEmpty())
			throw new RMsisException(26, "Category");
		
		if(categoryName.length() > 255) {
			Map map= new HashMap();
			map.put("entity", "Category");
			map.put("limit", 255);
			throw new RMsisException(103, map);
		}
		
		return true;
	}

	@Override
	public Requirement saveCategoryAndUpdateRequirement(Long projectId, Long reqId, String categoryName, Map result) throws RMsisException {
		
		Requirement req = get(reqId);
		if(Boolean.TRUE.equals(req.getRemove())) {
			throw new RMsisException(2, "Requirement");
		}
		
		if (categoryName != null) categoryName = categoryName.trim();
		
		validateSaveCategoryAndUpdateRequirement(projectId, req, categoryName);
		
		Category category = categoryManager.saveOrUpdateCategory(null, categoryName, projectId);
		
		entityLinkManager.create(projectId, req.getId(), "REQUIREMENT", category.getId(), "CATEGORY", true, null);
		result.put("category", category.toMap());
		
		return req;
	}

	@Override
	public Requirement updateRequirementTimestamp(Long orgId, Requirement req, Map result) throws RMsisException{
		req.setUpdatedAt(new Date());
		save(req);
		
		if(result!=null){
			result.put("requirement", getRequirementHashMap(orgId, req, security.getUserId()));
		}
		
		return req;
	}

	@Override
	public Requirement addCategoryToRequirement(Long projectId, Long reqId, Long categoryId, Map result) throws RMsisException {
		
		Requirement req = get(reqId);
		
		Long orgId = (Long)session.getAttribute("organizationId");
		
		if(categoryId == null || categoryId <= 0){
			throw new RMsisException(73, "category id");
		}
		if(Boolean.TRUE.equals(req.getRemove())) {
			throw new RMsisException(2, "Requirement");
		}
		Category category = categoryManager.get(categoryId);
		EntityLink link = entityLinkManager.get(projectId, "PROJECT", categoryId, "CATEGORY");
		if (category == null || link == null) {
			throw new RMsisException(2, "Category");
		}
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(92, "update this requirement");

		entityLinkManager.createIfNotExists(req.getProjectId(), req.getId(), "REQUIREMENT", categoryId, "CATEGORY", true, null);
		
		updateRequirementTimestamp(orgId, req, null);
		return req;
		
	}

	@Override
	public Requirement removeCategoryFromRequirement(Long projectId, Long reqId, Long categoryId, Map result) throws RMsisException {
		Requirement req = get(reqId);
		
		Long orgId = (Long)session.getAttribute("organizationId");
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(92, "update this requirement");

		entityLinkManager.remove(projectId, req.getId(), "REQUIREMENT", categoryId, "CATEGORY", true, null);
		
		updateRequirementTimestamp(orgId, req, null);
		return req;
		
	}
	
	@Override
	public Integer getNextVersionNumber(Requirement req) throws RMsisException {
		if(req != null){			
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.version) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.branchNumber=:branchNumber");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			q.setParameter("branchNumber", req.getBranchNumber());
			List maxVersionNumber = q.list();
			if(!maxVersionNumber.isEmpty()){
				return (((Integer)maxVersionNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(1, null);
			}
		} else {
			throw new RMsisException(2, "Requirement");
		}
	}
	
	@Override
	public Integer getNextSequentialVersion(Requirement req) throws RMsisException {
		if(req != null){			
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.sequentialVersion) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			List maxVersionNumber = q.list();
			if(!maxVersionNumber.isEmpty()){
				return (((Integer)maxVersionNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(1, null);
			}
		} else {
			throw new RMsisException(2, "Requirement");
		}
	}
	
	@Override
	public Integer getNextBranchNumber(Requirement req) throws RMsisException {
		if(req != null){			
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.branchNumber) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			List maxBranchNumber = q.list();
			if(!maxBranchNumber.isEmpty()){
				return (((Integer)maxBranchNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(1, null);
			}
		} else {
			throw new RMsisException(2, "Requirement");
		}
	}
	
	@Override
	public Requirement getRequirementByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
		if(uniqueId == null || uniqueId <= 0 || projectId == null || projectId<=0)
			throw new RMsisException(32, null);
			
		List<Requirement> reqs = getHibernateTemplate().find("from Requirement r where r.uniqueId=? and r.projectId=? and r.remove=? and r.isLatest=?", new Object[]{uniqueId, projectId, false, true});
		
	    if(reqs == null || reqs.isEmpty())
	    	throw new RMsisException(2, "Requirement");
	    else
	    	return reqs.get(0);
	}
	
	private int getOperationType(RequirementHierarchy prh, Integer levelObj) throws RMsisException{
		int level = levelObj.intValue();
		int prhLevel = 0;
		if(prh != null) {
			prhLevel = prh.getLevel().intValue();
		}
		
		
		if(levelObj.intValue() < 0) {
			throw new RMsisException(51, null);
		}
		else if(prh == null && level == 0) {
			return INS_AT_TOP;
		} 
		else if(prh == null &&  level > 0) {
			throw new RMsisException(52, null);
		}
		else if(prh != null && level == prhLevel) {
			return INS_AS_NXT_SIB_OF_PREV;
		} 
		else if(prh != null && level == prhLevel + 1) {
			return INS_AS_I_CHLD_OF_PREV;
		} 
		else if(prh != null && level < prhLevel) {
			// we insert after the parent of previous req
			return INS_AS_NXT_SIB_OF_PARENT;
		}
		else if(prh != null && level > prhLevel) {
			// we can not have a gap
			throw new RMsisException(53, Integer.valueOf(level));
		}
		
		// we don't know what to do if none of the above scenario applies
		throw new RMsisException(54, null);
	}
	
	/**
	 * A helper method to allow you insert a requirement at any desired level 
	 * of the tree relative to the previous requirement. Note that previous
	 * requirement can be null if you are inserting at the top level.
	 */
	private Map<String, Object> makeSpaceForInsert(Long projectId, Requirement prevReq, Integer level, Integer delta) throws RMsisException {
		Map map = new HashMap();
		RequirementHierarchy prh = null;
		if(prevReq != null) {
			prh = prevReq.getRequirementHierarchy();
			if(prh == null) {
				// this is illegal
				throw new RMsisException(2, "Previous requirement hierarchy");
			}
		}
		//get operation Type.
		Integer order = null;
		Long parentId = null;
		int opType = getOperationType(prh, level);
		
		if(opType == INS_AT_TOP) {
			// Add it as the first requirement 
			order = 1;
		}
		else if(opType == INS_AS_NXT_SIB_OF_PREV) {
			// Add at the same level right after previous req
			if(prh != null) {
				order = prh.getOrder() + 1;
				parentId = prh.getParentId();
			}
		}
		else if(opType == INS_AS_I_CHLD_OF_PREV) {
			// add as the first child of previous requirement
			order = 1;
			if(prevReq != null) {
				parentId = prevReq.getId();
			}
		}
		else if(opType == INS_AS_NXT_SIB_OF_PARENT) {
			// add it as the next sibling of parent at the given level. 
			Requirement parent = getParentByLevel(prevReq, level);
			if(parent == null) {
				throw new RMsisException(2, "Parent Requirement");
			}
			RequirementHierarchy parentRH = parent.getRequirementHierarchy();
			order = parentRH.getOrder() + 1;
			parentId = parentRH.getParentId();
		}
		if(order != null) {
			// Shift all items having Order >= order by delta to make space
			shiftOrder(projectId, parentId, order, delta);
			map.put("parentId", parentId);
			map.put("order", order);
			return map;
		} else {
			throw new RMsisException(54, null);
		}
	}
	
	private Requirement getParentByLevel(Requirement req, Integer level) throws RMsisException {
		Requirement parent = getImmediateParent(req.getId());
		if(parent!= null) {
			RequirementHierarchy parentRH = parent.getRequirementHierarchy();
			while(parentRH.getLevel().intValue() > level.intValue()) {
				parent = getImmediateParent(parent.getId());
				if(parent != null) {
					parentRH = parent.getRequirementHierarchy();
				} else {
					return null;
				}
			}
			// we might have accidentally passed over the required parent
			if(parentRH.getLevel().intValue() == level.intValue()) {
				// we found it
				return parent;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private boolean shiftOrder(Long projectId, Long parentId, Integer order, Integer delta) {
		
		String query = "SELECT DISTINCT rh.id FROM Requirement r INNER JOIN r.requirementHierarchy rh "
			+ " WHERE rh.parentId";	
		if (parentId == null) query += " is null";
		else query += "=:parentId";
		query += " AND r.projectId=:projectId AND r.remove=false AND rh.order >= :order";
		Query q = getSessionFactory().getCurrentSession().createQuery(query);
		q.setParameter("projectId", projectId);
		q.setParameter("order", order);
		
		if(parentId!=null)
			q.setParameter("parentId", parentId);
		List ids = q.list();
		if (!ids.isEmpty()){
			query = "UPDATE RequirementHierarchy rh SET rh.order = rh.order + "
				+ ":delta WHERE " + SQLRestrictions.inQuery("rh.id", ids);
			q = getSessionFactory().getCurrentSession().createQuery(query);
			q.setParameter("delta", delta);
			int result = requirementHierarchyManager.runUpdateQuery(q, ids);
			if(result > 0) {
				return true;
			}
		}
		return false;
	}
	
	public Map<Long, Double> updateParentsEffort() throws RMsisException{
		return new HashMap();
	}
	
	public Map<Long, Double> updateEffort() throws RMsisException{
		return new HashMap();
	}
	
	private boolean isAncestorOf(Requirement parentReq, Requirement childReq) throws RMsisException {
		List parentIds = getParentIds(childReq.getId());
		if(parentIds != null && parentIds.contains(parentReq.getId())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get the requirements that are children of given requirement at any level.
	 * 
	 * @param requirementId
	 */
	@Override
	public List<Requirement> getChildren(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(64, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		List children = new ArrayList (getChildren(ids));
		return children;
	}
	
	public boolean hasChildren(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(64, "Requirement");
		}
		Query q = getSessionFactory().getCurrentSession().createQuery("select count(r.id) from Requirement r where r.requirementHierarchy.parentId=:parentId and r.remove=false");
		q.setParameter("parentId", requirementId);
		List count = q.list();
		if(count != null && !count.isEmpty() && ((Long)count.get(0)).longValue() > 0) {
			return true;
		} else{
			return false;
		}
	}
	
	@Override
	public List<Long> getChildrenIds(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(64, "Requirement");
		}
		
		List ids = new ArrayList();
		ids.add(requirementId);
		List childrenIds = new ArrayList(getChildrenIds(ids));
		return childrenIds;
	}
	
	/**
	 * Get the children of given requirements at any level
	 * 
	 * @param requirementIds
	 */
	public List<Requirement> getChildren(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList();
		}
		
		List children = new ArrayList();
		// get the direct children of the given requirements
		List immediateChildren = getImmediateChildren(requirementIds);
		children.addAll(immediateChildren);
		
		// get the children of those immediate children
		while(!immediateChildren.isEmpty()){
			immediateChildren = getImmediateChildrenByRequirements(immediateChildren);
			children.addAll(immediateChildren);
		}
		return children;
	}
	
	@Override
	public List<Long> getChildrenIds(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList();
		}
		
		List children = new ArrayList();
		// get the direct children of the given requirements
		List immediateChildren = getImmediateChildrenIds(requirementIds);
		children.addAll(immediateChildren);
		
		// get the children of those immediate children
		while(!immediateChildren.isEmpty()){
			immediateChildren = getImmediateChildrenIds(immediateChildren);
			children.addAll(immediateChildren);
		}
		return children;
	}
	
	private List<Requirement> getImmediateChildrenByRequirements(List<Requirement> requirements) {
		List immediateChildren = getImmediateChildren(Util.getDomainIdList(requirements));
		return immediateChildren;
	}
	
	/**
	 * Get the children only at level just below the given requirements.  
	 * 
	 * @param requirementIds
	 */
	@Override
	public List<Requirement> getImmediateChildren(List<Long> requirementIds){
		if(requirementIds == null || requirementIds.isEmpty())
			return new ArrayList();
		return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.createAlias("requirementHierarchy", "rh", 0)
				.add(Restrictions.eq("remove", false))
				.add(SQLRestrictions.in("rh.parentId", requirementIds))				
				.list();
	}
	
	public List<Long> getImmediateChildrenIds(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty())
			return new ArrayList();
		return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.createAlias("requirementHierarchy", "rh", 0)
				.add(Restrictions.eq("remove", false))
				.add(SQLRestrictions.in("rh.parentId", requirementIds))				
				.setProjection(Projections.distinct(Projections.property("id")))
				.list();
	}
	
	@Override
	public boolean isParent(Long requirementId) throws RMsisException  {
		Requirement req = getByRequirementId(requirementId, true);
		RequirementHierarchy rh = req.getRequirementHierarchy();
		if(rh != null) {
			return (!rh.getIsLeaf());
		} 
		return false;
	}
	
	/**
	 * This method gets the full parent tree of a given requirement. The given
	 * requirement itself is not returned in the list.
	 * 
	 * @param requirementId
	 */
	@Override
	public List<Requirement> getParents(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(64, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		List parents = new ArrayList(getParents(ids));
		return parents;
	}
	
	@Override
	public List<Long> getParentIds(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(64, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		List parentIds = new ArrayList(getParentIds(ids));
		return parentIds;
	}
	
}
