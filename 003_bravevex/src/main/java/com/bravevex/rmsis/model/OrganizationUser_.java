/*
 * JPA static metamodel for OrganizationUser, the pairing of a user and an organization with an
 * admin flag; both sides appear as an id attribute and as an association attribute. The provider
 * fills the volatile fields at startup, and the constants give the same names as strings.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OrganizationUser.class)
public abstract class OrganizationUser_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<OrganizationUser, Long> organizationId;
	public static volatile SingularAttribute<OrganizationUser, Organization> organization;
	public static volatile SingularAttribute<OrganizationUser, Boolean> isAdmin;
	public static volatile SingularAttribute<OrganizationUser, Long> userId;
	public static volatile SingularAttribute<OrganizationUser, User> user;
	
	public static final String ORGANIZATION_ID = "organizationId";
	public static final String ORGANIZATION = "organization";
	public static final String IS_ADMIN = "isAdmin";
	public static final String USER_ID = "userId";
	public static final String USER = "user";

}
