/*
 * Declares the field manager for RequirementField entities keyed by Long, adding nothing beyond
 * the inherited EntityFieldManager contract.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.RequirementField;

public interface RequirementFieldManager extends EntityFieldManager<RequirementField, Long> {}
