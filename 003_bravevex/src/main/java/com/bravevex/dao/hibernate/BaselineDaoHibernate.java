/*
 * Stores and queries project baselines through Hibernate, and logs creation, edits, deletion and
 * undeletion as change group entries via ChangeGroupManager. The acting user comes from the
 * securityHelper bean, looked up in the application context. Deletion is soft: the remove flag is
 * set, and listing queries filter on it. Names must be unique within a project among baselines
 * that are not removed; validateBaselineName enforces this on update and getByBaselineNames on
 * undelete. Counts and list queries share getBaselineListCriteria, so both apply the same search
 * and removal filters.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.BaselineDao;
import com.bravevex.dao.EntityTypeDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.service.ChangeGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;

@Repository("baselineDao")
public class BaselineDaoHibernate extends BaseDaoHibernate<Baseline, Long> implements BaselineDao {

	@Autowired
	ApplicationContext ctx;
	
	@Autowired
	ChangeGroupManager changeGroupManager;
	
	@Autowired
	EntityTypeDao entityTypeDao;
	
    public BaselineDaoHibernate() {
        super(Baseline.class);
    }

    /**
     * Rejects a blank name, a name over 255 characters (measured on the untrimmed string), and a
     * name already held by a non-removed baseline of the project. A found duplicate is allowed
     * only when baselineId is positive and equals that baseline's own id. Renaming baseline 7 to
     * its current name passes, while a null or zero id with a taken name throws
     * BASELINE_NAME_ALREADY_EXISTS. Returns true on success; every failure is an exception.
     */
    public boolean validateBaselineName(Long projectId, Long baselineId, String blName) throws RMsisException{
    	if(blName == null || blName.trim().equals("")){
    		throw new RMsisException(ET.ENTITY_REQUIRED, "Baseline name");
    	}
    	
    	if(blName.length() > 255){
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("entity", "Baseline name");
    		map.put("limit", 255);
    		throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
    	}
    	
    	Baseline baseline = getBaselineByName(projectId, blName);
		if(baseline != null){
			if(baselineId == null || baselineId <= 0L || !baselineId.equals(baseline.getId()))
			throw new RMsisException(ET.BASELINE_NAME_ALREADY_EXISTS, baseline.getName());
		}
    	
    	return true;
    	
    }
    /**
     * Saves first so the generated id exists, then logs a CREATE change with the name as the new
     * value. This method does not call validateBaselineName.
     */
    @Override
    public Baseline create(Long projectId, String name, String description) throws RMsisException{
    	Baseline baseline = new Baseline();
    	baseline.setName(name);
    	baseline.setProjectId(projectId);
    	baseline.setDescription(description);
    	
    	baseline = save(baseline);
    	
    	//create it here using changegroup/change etc.
    	SecurityHelper security = (SecurityHelper)ctx.getBean("securityHelper");
    	changeGroupManager.create(security.getUserId(), projectId, "BASELINE", baseline.getId(), "BASELINE", "BASELINE_NAME", "CREATE", null, null, null, baseline.getName(), null, null, null, null, null);
    	
    	return baseline;
    }
    /**
     * Requires both ids and the MANAGE_BASELINES permission, and the baseline must belong to the
     * given project, else ENTITY_NOT_FOUND. A null name or description leaves that field
     * untouched. Non-null values are trimmed before comparing, so " Q1 " against a stored "Q1" is
     * no change. A CHANGE entry is logged and the entity saved only when something differs;
     * otherwise the loaded baseline is returned as is.
     */
    @Override
    public Baseline updateBaseline(Long projectId, Long baselineId, String name, String description) throws RMsisException {
    	if(projectId == null || baselineId == null){
    		throw new RMsisException(ET.INVALID_ARGS, null);
    	}
    	
    	SecurityHelper security = (SecurityHelper)ctx.getBean("securityHelper");
    	if(!security.hasPermission(projectId, Permission.MANAGE_BASELINES)){
    		throw new RMsisException(ET.ACCESS_DENIED, null);
    	}
    	
    	Baseline bl = get(baselineId);
    	if(bl == null || !bl.getProjectId().equals(projectId)){
    		throw new RMsisException(ET.ENTITY_NOT_FOUND, "baseline");
    	}
    	
    	String fieldName = null;
    	String oldString = null;
    	String newString = null;
    	
    	boolean isModified = false;
    	
    	if(name != null){
    		name = name.trim();
    		if(!bl.getName().equals(name)){
	    		// Validation runs only on an actual rename, and passes baselineId so the
	    		// baseline's own name does not count as a clash.
	    		validateBaselineName(projectId, baselineId, name);
	    		
	    		fieldName = "BASELINE_NAME";
	    		oldString = bl.getName();
	    		newString = name;
	    		
	    		bl.setName(name);
	    		isModified = true;
    		}
    	}
    	
    	if(description != null){
	    	description = description.trim();
    		// Comparing from the new value means a stored null description counts as changed, even
    		// when the new text is empty.
    		if(!description.equals(bl.getDescription())){
	    		fieldName = "BASELINE_DESCRIPTION";
	    		oldString = bl.getDescription();
	    		newString = description;
	    		
	    		bl.setDescription(description);
	    		isModified = true;
	    	}
    	}
    	
    	if(isModified){
    		changeGroupManager.create(security.getUserId(), projectId, "BASELINE", bl.getId(), "BASELINE", fieldName, "CHANGE", null, null, oldString, newString, null, null, null, null, null);
    		return save(bl);
    	}else{
    		return bl;
    	}
    }
    
    /**
     * Counts with the same filters as the list but without paging, so the total spans all pages.
     */
    @Override
	public Integer getBaselinesCountByProjectId(Long projectId, Map filter) throws RMsisException{
		Criteria c = getBaselineListCriteria(projectId, filter, false);
		return Util.getCriteriaCount(c);
	}
    
    /**
     * Builds the shared criteria for one project. With no filter map, removed baselines are
     * excluded. With a map, "search" adds a case-insensitive substring match on name. A
     * "preference" of "deleted" keeps only removed baselines, "all" keeps both, and any other
     * value keeps only active ones; a missing preference adds no removal filter. Paging from the
     * filter applies only when addPaginator is true.
     */
    public Criteria getBaselineListCriteria(Long projectId, Map filter, boolean addPaginator) throws RMsisException{
    	Criteria c = getSessionFactory().getCurrentSession().createCriteria(Baseline.class).add(Restrictions.eq("projectId", projectId));
		
		if(filter != null){
			if(addPaginator){
				Util.setPaginatorFilter(c, filter);
			}
				
			if(filter.get("search")!=null){
				String search = Util.getString(filter.get("search"));
				if(search!=null && !search.equals("")){
					c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
				}
		    }
			
			String preference = Util.getString(filter.get("preference"));
			if(preference !=null){
				if(preference.equals("deleted")){
					c.add(Restrictions.eq("remove", true));
				}
				else if(!preference.equals("all")){
					c.add(Restrictions.eq("remove", false));
				}
			}
		}else{
			c.add(Restrictions.eq("remove", false));
		}
		return c;    	
    }
    
    /**
     * No filter is passed, so this returns only non-removed baselines, highest id first.
     */
    @Override
    public List<Baseline> getBaselinesByProjectId(Long projectId) throws RMsisException{    	
    	return getBaselinesByProjectId(projectId,null, false);
    }
    
    @Override
    public List<Baseline> getBaselinesByProjectId(Long projectId, Map filter, boolean addPaginator) throws RMsisException{    	
    	Criteria c = getBaselineListCriteria(projectId, filter, addPaginator);
    	
    	if(!addPaginator){
    		c.addOrder(Order.desc("id"));
    	}
    	
    	return c.list();
    }
    
	/**
	 * Exact name match among the project's non-removed baselines; returns the first row if several
	 * match, or null if none.
	 */
	@Override
	public Baseline getBaselineByName(Long projectId, String blName) {
		List<Baseline> baselines = (List<Baseline>) getHibernateTemplate().find("from Baseline b where b.projectId=? and b.name=? and b.remove=false", new Object[]{projectId, blName});
		if(baselines !=null && !baselines.isEmpty()){
			return baselines.get(0);
		}
		return null;
	}
	
	/**
	 * Non-removed baselines whose name is in blNames; unDeleteBaselines uses this to find name
	 * clashes.
	 */
	public List<Baseline> getByBaselineNames(Long projectId, List<String> blNames){
		return getSessionFactory().getCurrentSession().createQuery("from Baseline b where b.projectId=:projectId and b.remove=false and " + SQLRestrictions.inQuery("b.name", blNames)).setParameter("projectId", projectId).list();
	}
	
	/**
	 * Baselines reached through active EntityLink rows from the requirement (REQUIREMENT to
	 * BASELINE), excluding removed baselines. A null or non-positive id throws.
	 */
	@Override
	public List<Baseline> getByRequirementId(Long requirementId) throws RMsisException {
		if(requirementId != null && requirementId > 0L){
			Object[] values = new Object[] {requirementId, "REQUIREMENT", "BASELINE", false};
	    	return (List<Baseline>) getHibernateTemplate().find("from Baseline b where b.remove=false and b.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? " +
		"and el.linkedEntityType.name=? and el.remove=?)", values);
    	}else{
    		throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
    	}
	}

	
	/**
	 * Keyed by id over non-removed baselines; the HashMap does not keep the list's descending
	 * order.
	 */
	@Override
    public Map<Long, Baseline> getIdBaselineHashMap(Long projectId) throws RMsisException{
		List<Baseline> baselines = getBaselinesByProjectId(projectId);
    	
    	Map<Long, Baseline> baselineMap = new HashMap<Long, Baseline>();
    	for(Baseline baseline: baselines){
    		baselineMap.put(baseline.getId(), baseline);
    	}
    	return baselineMap;
	}
	
	@Override
    public Map<Long, String> getIdNameHashByProjectId(Long projectId) throws RMsisException{
    	
    	List<Baseline> baselines = getBaselinesByProjectId(projectId);
    	
    	Map<Long, String> baselineMap = new HashMap<Long, String>();
    	for(Baseline baseline: baselines){
    		baselineMap.put(baseline.getId(), baseline.getName());
    	}
    	return baselineMap;
    }
	
	/**
	 * Loads the baselines by id within the project, removed or not, and throws unless every id
	 * matched. The check compares counts, so a repeated id also fails. For example, ids [5, 5]
	 * return one row and raise the "Some baselines" message.
	 */
	private List<Baseline> getByProjectIdAndBaselineIds(Long projectId, List<Long> baselineIds) throws RMsisException{
		if(projectId == null || baselineIds == null || baselineIds.isEmpty()){
    		throw new RMsisException(ET.INVALID_ARGS, null);
    	}
		
		List<Baseline> bls = getSessionFactory().getCurrentSession().createQuery("from Baseline b where b.projectId=:projectId and " + SQLRestrictions.inQuery("b.id", baselineIds)).setParameter("projectId", projectId).list();
		
		if(bls.size() != baselineIds.size()){
			if(baselineIds.size() == 1){
				throw new RMsisException("Baseline not found in this project.");
			}else{
				throw new RMsisException("Some baselines not found in this project.");
			}
		}
    	
		return bls;
	}
	
	/**
	 * Soft-deletes each baseline by setting its remove flag and logs a DELETE change for each,
	 * looking up the BASELINE entity type id once. The baselines are then saved together. All ids
	 * are first checked to exist in the project.
	 */
	@Override
	public List<Baseline> deleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException {
		List<Baseline> bls = getByProjectIdAndBaselineIds(projectId, baselineIds);
		
		Long baselineEntityTypeId = entityTypeDao.getIdByName("BASELINE");
		
		SecurityHelper security = (SecurityHelper)ctx.getBean("securityHelper");
		
		if(!bls.isEmpty()){
			for(Baseline bl: bls){
				bl.setRemove(true);
				
		    	//create it here using changegroup/change etc.
		    	changeGroupManager.create(security.getUserId(), projectId, baselineEntityTypeId, bl.getId(), baselineEntityTypeId, null, "DELETE", null, null, null, null, null, null, null, null, null);
			}
			saveOrUpdateAll(bls);
			return bls;
		}else{
			return bls;
		}		
	}
	
	/**
	 * Sets the committed flag on the baseline and saves it; uncommitBaseline does the same with
	 * false.
	 */
	@Override
	public void commitBaseline(Long baselineId) {
		Baseline baseline = get(baselineId);
		baseline.setIsCommitted(true);
		save(baseline);
	}

	@Override
	public void uncommitBaseline(Long id) {
		Baseline baseline = get(id);
		baseline.setIsCommitted(false);
		save(baseline);
	}

	/**
	 * Restores removed baselines, refusing two in the batch whose names match when case is
	 * ignored. It also refuses any whose name is held by a non-removed baseline of the project,
	 * reporting the clashing names as BASELINE_NAMES_ALREADY_EXISTS. All checks run before any
	 * flag changes, so a failure leaves the batch unchanged.
	 */
	@Override
	public List<Baseline> unDeleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException {
		List<Baseline> bls = getByProjectIdAndBaselineIds(projectId, baselineIds);
		
		if(!bls.isEmpty()){
			Map<String, Boolean> baselineNameMap = new HashMap<String, Boolean>();
			
			List<String> blNames = new ArrayList<String>();
			
			for(Baseline bl: bls){
				// Lower-cased keys catch "Q1" and "q1" in the same request.
				if(baselineNameMap.get(bl.getName().toLowerCase()) != null){
					throw new RMsisException("Two or more baselines with same names cannot be un-deleted together.");
				}
				baselineNameMap.put(bl.getName().toLowerCase(), true);
				blNames.add(bl.getName());
			}
			
			List<Baseline> sameNameBLs = getByBaselineNames(projectId, blNames);
			
			if(!sameNameBLs.isEmpty()){
				blNames = new ArrayList<String>();
				for(Baseline sameNameBL: sameNameBLs){
					blNames.add(sameNameBL.getName());
				}
				
				throw new RMsisException(ET.BASELINE_NAMES_ALREADY_EXISTS, blNames);
			}
			
			// An UNDELETE change is logged for each baseline before the batch is saved.
			for(Baseline bl: bls){
				bl.setRemove(false);
				
		    	//create it here using changegroup/change etc.
		    	SecurityHelper security = (SecurityHelper)ctx.getBean("securityHelper");
		    	
		    	Long baselineEntityTypeId = entityTypeDao.getIdByName("BASELINE");
		    	
		    	changeGroupManager.create(security.getUserId(), projectId, baselineEntityTypeId, bl.getId(), baselineEntityTypeId, null, "UNDELETE", null, null, null, null, null, null, null, null, null);
			}
			saveOrUpdateAll(bls);
			return bls;
		}else{
			return bls;
		}
	}

}
