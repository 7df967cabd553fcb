/*
 * Binds the technical-risk DAO to the shared weightage manager base; every operation here is
 * inherited from that base class.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TechnicalRiskDao;
import com.bravevex.rmsis.model.TechnicalRisk;
import com.bravevex.service.TechnicalRiskManager;

public class TechnicalRiskManagerImpl extends WeightageEntityManagerImpl<TechnicalRisk, Long> implements TechnicalRiskManager {

	public TechnicalRiskManagerImpl(TechnicalRiskDao technicalRiskDao) {
		super(technicalRiskDao);
	}
}
