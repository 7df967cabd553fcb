/*
 * Service for named filters. Saving, deleting and most lookups are passed to a NamedFilterDao,
 * while getNamedFilterByTableName runs its own Criteria query on the session of the current
 * context. That query joins each named filter to its filter row. It then uses the current user's
 * id, read from SecurityHelper, to decide which rows are visible.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.NamedFilterDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.service.NamedFilterManager;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class NamedFilterManagerImpl extends GenericManagerImpl<NamedFilter, Long> implements NamedFilterManager {

	private final NamedFilterDao namedFilterDao;

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private SecurityHelper security;

	public NamedFilterManagerImpl(NamedFilterDao namedFilterDao) {
		super(namedFilterDao);
		this.namedFilterDao = namedFilterDao;
	}

	public NamedFilter saveOrUpdateNamedFilter(Long namedFilterId, Long projectId, String name, String entityType, boolean isShared, Long userId, String query, List<String> selectedColumns, Map dynamicQueryMap) throws RMsisException {
		return namedFilterDao.saveOrUpdateNamedFilter(namedFilterId, projectId, name, entityType, isShared, userId, query, selectedColumns, dynamicQueryMap);
	}

	public void deleteNamedFilter(Long namedFilterId) throws RMsisException {
		namedFilterDao.deleteNamedFilter(namedFilterId);
	}

	public Map getNamedFilterMapByTableName(Long userId, List<String> tableNames) throws RMsisException {
		return namedFilterDao.getNamedFilterMapByTableName(userId, tableNames);
	}

	public NamedFilter getByProjectIdAndName(Long projectId, String namedFilterName, String tableName) throws RMsisException {
		return namedFilterDao.getByProjectIdAndName(projectId, namedFilterName, tableName);
	}

	/**
	 * Returns the named filters of one table that are public or owned by the current user, newest
	 * createdAt first. They come from one project, or from no project when projectId is null.
	 * Example: a private filter made by another user is left out, while a public one made by any
	 * user is kept.
	 */
	public List<NamedFilter> getNamedFilterByTableName(Long projectId, String tableName) {
		Criteria c = sessionFactory.getCurrentSession().createCriteria(NamedFilter.class).createAlias("filter", "f")
				.add(Restrictions.eq("f.tableName", tableName))
				.add(projectId == null ? Restrictions.isNull("f.projectId") : Restrictions.eq("f.projectId", projectId))
				.add(Restrictions.or(Restrictions.eq("isPublic", true), Restrictions.eq("f.userId", security.getUserId())));
		return c.addOrder(Order.desc("createdAt")).list();
	}
}
