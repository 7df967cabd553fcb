/*
 * Binds the weightage-entity contract to Feasibility entities with Long ids and adds no methods.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Feasibility;

public interface FeasibilityManager extends WeightageEntityManager<Feasibility, Long>{}
