package com.bravevex.dao.hibernate;

import com.bravevex.dao.RequirementHierarchyDao;
import com.bravevex.rmsis.model.RequirementHierarchy;

import org.springframework.stereotype.Repository;

/**
 * A high level repository to manage the requirement hierarchy data. 
 */

@Repository("requirementHierarchyDao")
public class RequirementHierarchyDaoHibernate extends BaseDaoHibernate<RequirementHierarchy, Long> implements RequirementHierarchyDao {
	/**
	 * Instantiates a new requirement hierarchy dao hibernate.
	 */
	public RequirementHierarchyDaoHibernate() {
		super(RequirementHierarchy.class);

	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementHierarchyDao#create(java.lang.Long, java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public RequirementHierarchy create(Long parentId, Integer order, Integer level){
		// New nodes are always created as leaves.
		RequirementHierarchy rh = fill(parentId, order, level, true);
		
		return save(rh);
	}
	
	/* (non-Javadoc)
	 * @see com.bravevex.dao.RequirementHierarchyDao#fill(java.lang.Long, java.lang.Integer, java.lang.Integer, boolean)
	 */
	@Override
	public RequirementHierarchy fill(Long parentId, Integer order, Integer level, boolean isLeaf){
		// Only builds the object; callers must save it themselves. isLeaf is stored as given.
		RequirementHierarchy rh = new RequirementHierarchy();
		rh.setParentId(parentId);
		rh.setOrder(order);
		rh.setLevel(level);
		rh.setIsLeaf(isLeaf);
		
		return rh;
	}
}
