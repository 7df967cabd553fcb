/*
 * Registers a Spring repository bean named priorityDao for Priority; all of its behaviour comes
 * from WeightageEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.PriorityDao;
import com.bravevex.rmsis.model.Priority;

import org.springframework.stereotype.Repository;

@Repository("priorityDao")
public class PriorityDaoHibernate extends WeightageEntityDaoHibernate<Priority, Long> implements PriorityDao {

	public PriorityDaoHibernate() {
		super(Priority.class);
	}
}
