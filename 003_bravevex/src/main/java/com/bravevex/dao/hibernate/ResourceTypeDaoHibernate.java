/*
 * Looks up resource types by name and creates them, with createIfNotExists returning an existing
 * row of that name or saving a new one.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ResourceTypeDao;
import com.bravevex.rmsis.model.ResourceType;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("resourceTypeDao")
public class ResourceTypeDaoHibernate extends BaseDaoHibernate<ResourceType, Long> implements ResourceTypeDao {
	
	public ResourceTypeDaoHibernate() {
		super(ResourceType.class);
	}

	@Override
    public ResourceType getByName(String name) {
		// Uses a positional parameter and returns the first match, or null when no row has that
		// name.
		List rts = getHibernateTemplate().find("from ResourceType where name=?", name);
	    if(rts.isEmpty()) return null;
		return (ResourceType)rts.get(0);
    }

	public Long getIdByName(String name) {
		ResourceType resourceType = getByName(name);
		if(resourceType != null) return resourceType.getId();
		else return null;
	}
	
	public ResourceType create(String name) {
		ResourceType resourceType = new ResourceType();
		resourceType.setName(name);
		// Saves without checking for an existing name; createIfNotExists is the path that checks
		// first.
		return save(resourceType);
	}
	
	public ResourceType createIfNotExists(String name) {
		ResourceType resourceType = getByName(name);
		// An existing type is returned unchanged, so calling this again with the same name creates
		// no second row.
		if(resourceType != null) return resourceType;
		return create(name);
	}
	

}
