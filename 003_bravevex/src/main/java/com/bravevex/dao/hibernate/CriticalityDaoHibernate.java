/*
 * Hibernate DAO for Criticality. It takes all its behavior from WeightageEntityDaoHibernate and
 * passes the entity class to that constructor.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.CriticalityDao;
import com.bravevex.rmsis.model.Criticality;

import org.springframework.stereotype.Repository;

/**
 * @see com.bravevex.dao.CriticalityDao
 * 
 */

@Repository("criticalityDao")
public class CriticalityDaoHibernate extends WeightageEntityDaoHibernate<Criticality, Long> implements CriticalityDao {

	public CriticalityDaoHibernate() {
		super(Criticality.class);
	}
}
