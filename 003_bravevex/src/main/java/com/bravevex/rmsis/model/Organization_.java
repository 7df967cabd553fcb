/*
 * JPA static metamodel for Organization, adding to the external name and description metamodel
 * three list attributes, for projects, organization users and users, and a sync status string. The
 * provider fills these fields at startup; the constants repeat their names.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Organization.class)
public abstract class Organization_ extends ExternalNameDescriptionEntityImpl_ {

	public static volatile ListAttribute<Organization, Project> projects;
	public static volatile ListAttribute<Organization, OrganizationUser> organizationUsers;
	public static volatile ListAttribute<Organization, User> users;
	public static volatile SingularAttribute<Organization, String> syncStatus;
	
	public static final String PROJECTS = "projects";
	public static final String ORGANIZATION_USERS = "organizationUsers";
	public static final String USERS = "users";
	public static final String SYNC_STATUS = "syncStatus";

}
