/*
 * Binds the weightage-entity contract to Priority entities with Long ids and adds no methods.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Priority;

public interface PriorityManager extends WeightageEntityManager<Priority, Long>{}
