/*
 * Registers the operationDao repository bean and adds a lookup of an Operation by its name and its
 * resource type's name.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.OperationDao;
import com.bravevex.rmsis.model.Operation;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("operationDao")
public class OperationDaoHibernate extends BaseDaoHibernate<Operation, Long> implements OperationDao {

	public OperationDaoHibernate() {
		super(Operation.class);
	}

	public Operation getByName(String name, String resourceType) {
		List<Operation> operations = getSessionFactory().getCurrentSession()
				.createQuery("from Operation o where o.name=:name and o.resourceType.name=:resourceType", Operation.class)
				.setParameter("name", name).setParameter("resourceType", resourceType).list();
		// Returns null when nothing matches; when several rows match, the query has no ORDER BY,
		// so which one comes first is up to the database.
		return operations.isEmpty() ? null : operations.get(0);
	}
}
