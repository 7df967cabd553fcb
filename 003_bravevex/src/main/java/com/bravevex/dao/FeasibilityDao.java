/*
 * Data access for Feasibility entities through the shared weightage-entity contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Feasibility;

public interface FeasibilityDao extends WeightageEntityDao<Feasibility, Long> {
}
