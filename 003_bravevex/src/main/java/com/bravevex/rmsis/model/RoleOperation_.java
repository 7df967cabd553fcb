/*
 * JPA static metamodel for RoleOperation, whose attributes point to a role, an operation id and an
 * organization, plus a uniqueKey. The role and the organization each appear both as a Long id and
 * as an entity attribute. The provider fills the volatile fields at startup, and the string
 * constants carry the same names for string-based criteria paths.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleOperation.class)
public abstract class RoleOperation_ extends com.bravevex.rmsis.model.base.BaseEntityImpl_ {

	public static volatile SingularAttribute<RoleOperation, Long> organizationId;
	public static volatile SingularAttribute<RoleOperation, Role> role;
	public static volatile SingularAttribute<RoleOperation, Long> roleId;
	public static volatile SingularAttribute<RoleOperation, Organization> organization;
	public static volatile SingularAttribute<RoleOperation, Long> uniqueKey;
	public static volatile SingularAttribute<RoleOperation, Long> operationId;

	public static final String ORGANIZATION_ID = "organizationId";
	public static final String ROLE = "role";
	public static final String ROLE_ID = "roleId";
	public static final String ORGANIZATION = "organization";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String OPERATION_ID = "operationId";

}
