/*
 * Binds Feasibility, keyed by Long, to the weightage-entity DAO and registers it as the Spring
 * repository bean feasibilityDao.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.FeasibilityDao;
import com.bravevex.rmsis.model.Feasibility;

import org.springframework.stereotype.Repository;

@Repository("feasibilityDao")
public class FeasibilityDaoHibernate extends WeightageEntityDaoHibernate<Feasibility, Long> implements FeasibilityDao {

	public FeasibilityDaoHibernate() {
		super(Feasibility.class);
	}

}
