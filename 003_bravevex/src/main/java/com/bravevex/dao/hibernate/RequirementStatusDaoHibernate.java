/*
 * Reads and maintains requirement statuses, which form two separate sets selected by the isPlanned
 * flag, with names looked up inside one set. getRequirementStatusList returns only active statuses
 * in sortNumber order, and both hash builders read from that list, so inactive statuses are
 * missing from them while getByName still finds them. Every create path goes through the private
 * update, which sets all fields and saves. createIfNotExists leaves an existing row untouched,
 * while updateIfNotExists overwrites its flags and order.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("requirementStatusDao")
public class RequirementStatusDaoHibernate extends BaseDaoHibernate<RequirementStatus, Long> implements RequirementStatusDao {
	
	public RequirementStatusDaoHibernate() {
		super(RequirementStatus.class);
	}
	
	public List<RequirementStatus> getRequirementStatusList(boolean isPlanned){
		// Returns only active statuses of the chosen set, in ascending sortNumber; the order of
		// statuses with equal sortNumber is not fixed.
		return getSessionFactory().getCurrentSession().createQuery("from RequirementStatus rs where rs.isPlanned=:isPlanned and rs.isActive=:isActive order by rs.sortNumber asc")
				.setParameter("isPlanned", isPlanned)
				.setParameter("isActive", true).list();
	}
	
	public Long getDefaultRequirementStatusId(boolean isPlanned){
		// The default is the status named "Open" in the planned set or "New" in the unplanned set,
		// and null if that row does not exist.
		if(isPlanned) return getIdByName("Open", true);
		return getIdByName("New", false);
	}
	
	public Long getIdByName(String name, boolean isPlanned) {
		RequirementStatus requirementStatus = getByName(name, isPlanned);
		if(requirementStatus != null) return requirementStatus.getId();
		else return null;
	}
	
	public RequirementStatus getByName(String name, boolean isPlanned){
		// A null name returns null without a query; otherwise the first status with that name in
		// the set is returned, active or not.
		if(name!=null) {
			List<RequirementStatus> objects = getSessionFactory().getCurrentSession().createQuery("from RequirementStatus rs where rs.isPlanned=:isPlanned and rs.name=:name")
					.setParameter("isPlanned", isPlanned)
					.setParameter("name", name).list();
			if(!objects.isEmpty()) {
				return objects.get(0);
			}
		}
		return null;
	}
	
	public RequirementStatus create(String name, boolean isPlanned, boolean isActive, int order) {
		RequirementStatus requirementStatus = new RequirementStatus();
		return update(requirementStatus, name, isPlanned, isActive, order);
	}
	
	/**
	 * Sets every field, including the name the row was found by, and saves; create and both upsert
	 * methods rely on this.
	 */
	private RequirementStatus update(RequirementStatus rs, String name, boolean isPlanned, boolean isActive, int order) {
		rs.setName(name);
		rs.setIsPlanned(isPlanned);
		rs.setSortNumber(order);
		rs.setIsActive(isActive);
		return save(rs);
	}
	
	public RequirementStatus createIfNotExists(String name, boolean isPlanned, boolean isActive, int order) {
		RequirementStatus rs = getByName(name, isPlanned);
		// An existing status is returned unchanged, so a different isActive or order passed in is
		// ignored; a stored sortNumber of 1 stays 1 even if 5 is passed.
		if(rs!=null) return rs;
		return create(name, isPlanned, isActive, order);
	}
	
	public RequirementStatus updateIfNotExists(String name, boolean isPlanned, boolean isActive, int order) {
		RequirementStatus rs = getByName(name, isPlanned);
		// An existing status gets its isActive and sortNumber overwritten; name and isPlanned are
		// set to the values it was found by.
		if(rs!=null) return update(rs, name, isPlanned, isActive, order);
		return create(name, isPlanned, isActive, order);
	}
	
	public Map getNameIdHash(boolean isPlanned) { //Returns a Map<String, Long> i.e. Map with name as key and id as value
		List<RequirementStatus> statusList = getRequirementStatusList(isPlanned);
		Map<String, Long> hash = new HashMap<String, Long>();
		
		for(RequirementStatus status : statusList) {
			// If two active statuses share a name, the one later in sortNumber order is put last
			// and keeps the key.
			hash.put(status.getName(), status.getId());
		}
		return hash;
	}
	
	public Map<Long, String> getIdNameHash(boolean isPlanned) { //Returns a Map<Long, String> i.e. Map with id as key and name as value
		List<RequirementStatus> statusList = getRequirementStatusList(isPlanned);
		Map<Long, String> hash = new HashMap<Long, String>();
		
		for(RequirementStatus status : statusList) {
			hash.put(status.getId(), status.getName());
		}
		return hash;
		
	}

	@Override
    public String getNameById(Long id) {
	    // A null id returns null without loading anything.
	    if(id == null) return null;
	    RequirementStatus rs = get(id);
	    return rs.getName();
    }

	@SuppressWarnings("unchecked")
    @Override
    public List<Long> getIdsByNames(List<String> names, boolean isPlanned) throws RMsisException {
		
	    // Null or empty names are rejected, so the IN list is never empty. Names with no match add
	    // nothing, so the result can be shorter than the input, and its order follows the query
	    // rather than the input.
	    if(names==null||names.isEmpty()) throw new RMsisException(ET.INVALID_ARGS, null);
	     
	    return getSessionFactory().getCurrentSession().createQuery("select rs.id from RequirementStatus rs where rs.isPlanned=:isPlanned and rs.name in (:names)")
	    		.setParameter("isPlanned", isPlanned).setParameterList("names", names).list();
    }

	public List<RequirementStatus> getByNames(List<String> names, boolean isPlanned) throws RMsisException {
	    // Same rules as getIdsByNames, but returns the whole status objects.
	    if(names==null||names.isEmpty()) throw new RMsisException(ET.INVALID_ARGS, null);
	    return getSessionFactory().getCurrentSession().createQuery("from RequirementStatus rs where rs.isPlanned=:isPlanned and rs.name in (:names)")
	    		.setParameter("isPlanned", isPlanned).setParameterList("names", names).list();
    }


}
