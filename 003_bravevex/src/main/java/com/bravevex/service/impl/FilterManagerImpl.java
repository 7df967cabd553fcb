/*
 * Keeps one filter row per user, project and table name, flagged as latest, that holds the current
 * filter query, and can snapshot such a row as a copy that is not latest. latestFilters builds the
 * shared criteria from the current user's id, and getLatestFilter, getFilterId, saveFilter and
 * getFilters narrow it further. saveFilter updates the latest row it finds rather than adding
 * another. Reads and writes use the Hibernate session of the current context, so calls need one
 * open.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.service.FilterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class FilterManagerImpl extends GenericManagerImpl<Filter, Long> implements FilterManager {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private SecurityHelper security;

	public FilterManagerImpl(GenericDao<Filter, Long> filterDao) {
		super(filterDao);
	}

	/**
	 * A null projectId matches rows with no project rather than rows of any project, so global and
	 * per-project filters stay apart.
	 */
	private Criteria latestFilters(Long projectId) {
		Criteria c = sessionFactory.getCurrentSession().createCriteria(Filter.class)
				.add(Restrictions.eq("userId", security.getUserId()))
				.add(Restrictions.eq("isLatest", true));
		return c.add(projectId == null ? Restrictions.isNull("projectId") : Restrictions.eq("projectId", projectId));
	}

	private Filter getLatestFilter(Long projectId, String tableName) {
		List<Filter> filters = latestFilters(projectId).add(Restrictions.eq("tableName", tableName)).list();
		// If more than one row matches, the first one the query returns is used; no order is set.
		return filters.isEmpty() ? null : filters.get(0);
	}

	/**
	 * Serializes the parameter map to JSON with Jackson and stores that text as the query through
	 * the String overload.
	 */
	public Filter saveFilter(Long projectId, String entityType, Map params) throws Exception {
		return saveFilter(projectId, entityType, new ObjectMapper().writeValueAsString(params));
	}

	public Filter saveFilter(Long projectId, String entityType, String namedFilterType) throws RMsisException {
		Filter filter = getLatestFilter(projectId, entityType);
		// With no latest row yet, a new one is created for the current user and marked latest. An
		// existing row keeps its owner and only has its query replaced.
		if (filter == null) {
			filter = new Filter();
			filter.setUserId(security.getUserId());
			filter.setProjectId(projectId);
			filter.setTableName(entityType);
			filter.setIsLatest(true);
		}
		filter.setFilterQuery(namedFilterType);
		return save(filter);
	}

	public Long getFilterId(Long projectId, String entityType) throws RMsisException {
		Filter filter = getLatestFilter(projectId, entityType);
		return filter != null ? filter.getId() : null;
	}

	public List<Filter> getFilters(Long projectId, List<String> entityTypes) throws RMsisException {
		// Null or empty types return an empty list without running a query, so no IN restriction
		// is built from an empty list.
		if (entityTypes == null || entityTypes.isEmpty()) {
			return new ArrayList<Filter>();
		}
		return latestFilters(projectId).add(SQLRestrictions.in("tableName", entityTypes)).list();
	}

	/**
	 * Only a latest filter is copied; a filter that is already not latest is returned as is. The
	 * copy keeps owner, project, table and query but is flagged not latest, so latestFilters never
	 * picks it up and later saveFilter calls leave it alone.
	 */
	public Filter copyFilterIfNotLatest(Long filterId) throws RMsisException {
		Filter filter = get(filterId);
		if (!Boolean.TRUE.equals(filter.getIsLatest())) {
			return filter;
		}
		Filter copy = new Filter();
		copy.setUserId(filter.getUserId());
		copy.setProjectId(filter.getProjectId());
		copy.setTableName(filter.getTableName());
		copy.setFilterQuery(filter.getFilterQuery());
		copy.setIsLatest(false);
		return save(copy);
	}
}
