/*
 * Declares a WeightageEntityDao for TechnicalRisk with Long keys and no added members.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.TechnicalRisk;

public interface TechnicalRiskDao extends WeightageEntityDao<TechnicalRisk, Long> {
}
