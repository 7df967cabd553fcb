/*
 * Manages operations, each keyed by a name and a resource type, and checks project permissions
 * through the role tables. Creating, updating and bulkUpdate all end in fill, which sets the
 * fields and saves through the DAO. create and update look up the resource type id by name through
 * ResourceTypeManager, while bulkUpdate takes ids from a map the caller supplies. Queries use the
 * Hibernate session of the current context, so callers need one open.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.OperationDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.service.OperationManager;
import com.bravevex.service.ResourceTypeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class OperationManagerImpl extends GenericManagerImpl<Operation, Long> implements OperationManager {

	private final OperationDao operationDao;

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private ResourceTypeManager resourceTypeManager;

	public OperationManagerImpl(OperationDao operationDao) {
		super(operationDao);
		this.operationDao = operationDao;
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Shared by create, update and bulkUpdate. It stores the isActive flag as display and the
	 * description as displayName, and returns the entity the DAO's save gives back.
	 */
	private Operation fill(Operation operation, String name, Long resourceTypeId, Boolean isActive, String description) {
		operation.setName(name);
		operation.setResourceTypeId(resourceTypeId);
		operation.setDisplay(isActive);
		operation.setDisplayName(description);
		return operationDao.save(operation);
	}

	public Operation create(String name, String resourceType, Boolean isActive, String description) {
		return fill(new Operation(), name, resourceTypeManager.getIdByName(resourceType), isActive, description);
	}

	/**
	 * Returns an existing operation untouched; unlike updateIfNotExists, it never changes that
	 * operation's fields.
	 */
	public Operation createIfNotExists(String name, String resourceType, Boolean isActive, String description) {
		Operation operation = getByName(name, resourceType);
		return operation != null ? operation : create(name, resourceType, isActive, description);
	}

	public Operation update(Operation operation, String name, String resourceType, Boolean isActive, String description) {
		return fill(operation, name, resourceTypeManager.getIdByName(resourceType), isActive, description);
	}

	/**
	 * A match on name and resource type is overwritten with the given values; with no match, a new
	 * operation is created.
	 */
	public Operation updateIfNotExists(String name, String resourceType, Boolean isActive, String description) {
		Operation operation = getByName(name, resourceType);
		return operation != null ? update(operation, name, resourceType, isActive, description) : create(name, resourceType, isActive, description);
	}

	public Long getIdByName(String name, String resourceType) {
		Operation operation = getByName(name, resourceType);
		return operation != null ? operation.getId() : null;
	}

	public Operation getByName(String name, String resourceType) {
		return operationDao.getByName(name, resourceType);
	}

	public List<Operation> getOperationsByResourceType(String resourceType) {
		return getOperationsByResourceType(resourceType, null);
	}

	/**
	 * A null active returns every operation of the type whatever its display flag; true or false
	 * keeps only those with that display value. Results are ordered by id.
	 */
	public List<Operation> getOperationsByResourceType(String resourceType, Boolean active) {
		Criteria c = session().createCriteria(Operation.class).createAlias("resourceType", "rt")
				.add(Restrictions.eq("rt.name", resourceType));
		if (active != null) {
			c.add(Restrictions.eq("display", active));
		}
		return c.addOrder(Order.asc("id")).list();
	}

	public boolean hasPermission(Long projectId, Long userId, String operationName) throws RMsisException {
		if (projectId == null || userId == null || operationName == null) {
			return false;
		}
		// Counts the user's role assignments in the project whose role grants an operation with
		// this name on the PROJECT resource type, and one such row is enough. Example: a user
		// holding two roles that both grant the operation gives a count of 2, which still returns
		// true.
		Long count = (Long) session().createQuery("select count(pur.id) from ProjectUserRole pur, RoleOperation ro, Operation o "
				+ "where pur.projectUser.projectId = :projectId and pur.projectUser.userId = :userId and ro.roleId = pur.roleId "
				+ "and ro.operationId = o.id and o.name = :name and o.resourceType.name = 'PROJECT'")
				.setParameter("projectId", projectId).setParameter("userId", userId).setParameter("name", operationName).uniqueResult();
		return count != null && count > 0;
	}

	public Map<Long, String> getIdNameHash() {
		return toIdNameHash(getAll());
	}

	public Map<Long, String> getIdNameHash(Collection<Long> ids) {
		// Null or empty ids return an empty map without a query, so no IN restriction is built
		// from an empty collection.
		if (ids == null || ids.isEmpty()) {
			return new HashMap<Long, String>();
		}
		return toIdNameHash(session().createCriteria(Operation.class).add(SQLRestrictions.in("id", ids)).list());
	}

	private Map<Long, String> toIdNameHash(List<Operation> operations) {
		Map<Long, String> hash = new HashMap<Long, String>();
		for (Operation operation : operations) {
			hash.put(operation.getId(), operation.getName());
		}
		return hash;
	}

	/**
	 * Each row is read as name, display name, active flag and resource type name in columns 0 to
	 * 3, so shorter rows throw ArrayIndexOutOfBoundsException. Boolean.valueOf makes any text
	 * other than true, case ignored, false, and a type missing from resourceTypeIds gives a null
	 * id. Example: a row of edit, Edit, TRUE, PROJECT with PROJECT mapped to 1 saves an active
	 * operation and stores the key (edit, 1).
	 */
	public MultiKeyMap bulkUpdate(String[][] data, Map<String, Long> resourceTypeIds) {
		MultiKeyMap map = new MultiKeyMap();
		for (String[] row : data) {
			Long resourceTypeId = resourceTypeIds.get(row[3]);
			Operation operation = getByName(row[0], row[3]);
			operation = fill(operation != null ? operation : new Operation(), row[0], resourceTypeId, Boolean.valueOf(row[2]), row[1]);
			map.put(row[0], resourceTypeId, operation.getId());
		}
		return map;
	}

	/**
	 * Deletes the RoleOperation rows pointing at the operation first, so no role keeps a link to
	 * the removed id. A name with no match does nothing.
	 */
	public void remove(String oldName, String resourceType) {
		Operation operation = getByName(oldName, resourceType);
		if (operation != null) {
			session().createQuery("delete from RoleOperation ro where ro.operationId = :id").setParameter("id", operation.getId()).executeUpdate();
			operationDao.remove(operation.getId());
		}
	}
}
