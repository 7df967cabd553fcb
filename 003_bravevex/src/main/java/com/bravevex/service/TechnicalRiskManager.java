/*
 * Service contract for TechnicalRisk that adds nothing to WeightageEntityManager keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.TechnicalRisk;

public interface TechnicalRiskManager extends WeightageEntityManager<TechnicalRisk, Long> {
}
