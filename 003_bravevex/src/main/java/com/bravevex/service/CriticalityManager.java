/*
 * Binds the weightage-entity contract to Criticality entities with Long ids and adds no methods.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Criticality;

public interface CriticalityManager extends WeightageEntityManager<Criticality, Long>{}
