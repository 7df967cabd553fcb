/*
 * JPA static metamodel for Filter, listing a stored filter query with its table name, latest flag,
 * and owning user and project, each both as an id and as an association. The provider fills the
 * volatile fields at startup for typed criteria queries.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Filter.class)
public abstract class Filter_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<Filter, Boolean> isLatest;
	public static volatile SingularAttribute<Filter, Project> project;
	public static volatile SingularAttribute<Filter, Long> userId;
	public static volatile SingularAttribute<Filter, User> user;
	public static volatile SingularAttribute<Filter, Long> projectId;
	public static volatile SingularAttribute<Filter, String> tableName;
	public static volatile SingularAttribute<Filter, String> filterQuery;

	/**
	 * The same names as strings for string-based attribute lookups.
	 */
	public static final String IS_LATEST = "isLatest";
	public static final String PROJECT = "project";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String PROJECT_ID = "projectId";
	public static final String TABLE_NAME = "tableName";
	public static final String FILTER_QUERY = "filterQuery";

}
