/*
 * Data access for Criticality entities through the shared weightage-entity contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Criticality;

public interface CriticalityDao extends WeightageEntityDao<Criticality, Long> {
}
