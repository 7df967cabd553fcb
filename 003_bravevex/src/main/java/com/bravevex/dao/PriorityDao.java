/*
 * Data access for Priority entities through the shared weightage-entity contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Priority;

public interface PriorityDao extends WeightageEntityDao<Priority, Long> {
}
