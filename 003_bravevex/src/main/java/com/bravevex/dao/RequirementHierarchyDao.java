/*
 * Data access for requirement tree nodes placed by parent id, order and level; fill also takes a
 * leaf flag.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.RequirementHierarchy;

public interface RequirementHierarchyDao extends BaseDao<RequirementHierarchy, Long> {
	RequirementHierarchy create(Long parentId, Integer order, Integer level);
	RequirementHierarchy fill(Long parentId, Integer order, Integer level, boolean isLeaf);
}
