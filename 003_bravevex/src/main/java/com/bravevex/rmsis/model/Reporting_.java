/*
 * JPA static metamodel for Reporting, describing a saved report: its owner, visibility, document
 * flag, domain and its columns, filters and sorts kept as strings. Owner is available both as a
 * User association and as a raw id.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=Reporting.class)
public abstract class Reporting_ extends NameEntityImpl_ {
	public static volatile SingularAttribute<Reporting, User> owner;
	/**
	 * columns, filters and sorts are single String attributes, so a query can only compare them as
	 * whole text, not as separate parts.
	 */
	public static volatile SingularAttribute<Reporting, String> columns;
	public static volatile SingularAttribute<Reporting, String> domain;
	public static volatile SingularAttribute<Reporting, Boolean> isDocumentReport;
	public static volatile SingularAttribute<Reporting, String> filters;
	/**
	 * With isPrivate and ownerId, a query can restrict reports to those a given user owns or those
	 * not marked private.
	 */
	public static volatile SingularAttribute<Reporting, Boolean> isPrivate;
	public static volatile SingularAttribute<Reporting, Long> ownerId;
	public static volatile SingularAttribute<Reporting, String> sorts;
	/**
	 * String forms of the handles, for building paths by name.
	 */
	public static final String OWNER = "owner";
	public static final String COLUMNS = "columns";
	public static final String DOMAIN = "domain";
	public static final String IS_DOCUMENT_REPORT = "isDocumentReport";
	public static final String FILTERS = "filters";
	public static final String IS_PRIVATE = "isPrivate";
	public static final String OWNER_ID = "ownerId";
	public static final String SORTS = "sorts";
}
