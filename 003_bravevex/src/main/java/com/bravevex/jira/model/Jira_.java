/*
 * Static JPA metamodel for Jira. The provider fills the volatile attributes at startup for typed
 * Criteria paths.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Jira.class)
public abstract class Jira_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<Jira, Long> organizationId;
	public static volatile SingularAttribute<Jira, Organization> organization;
	public static volatile SingularAttribute<Jira, String> serverId;
	
	/**
	 * Plain-string names of the same properties, which must match the Jira getters.
	 */
	public static final String ORGANIZATION_ID = "organizationId";
	public static final String ORGANIZATION = "organization";
	public static final String SERVER_ID = "serverId";
}
