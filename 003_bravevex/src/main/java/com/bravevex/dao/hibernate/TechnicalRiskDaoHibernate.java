/*
 * Hibernate repository for TechnicalRisk, taking all its behaviour from
 * WeightageEntityDaoHibernate, bound to the entity class in the constructor.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TechnicalRiskDao;
import com.bravevex.rmsis.model.TechnicalRisk;

import org.springframework.stereotype.Repository;

@Repository("technicalRiskDao")
public class TechnicalRiskDaoHibernate  extends WeightageEntityDaoHibernate<TechnicalRisk,Long> implements TechnicalRiskDao {
	
    public TechnicalRiskDaoHibernate() {
        super(TechnicalRisk.class);
    } 
}
