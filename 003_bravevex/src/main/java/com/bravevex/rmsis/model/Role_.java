/*
 * JPA static metamodel for Role. Besides the NameEntityImpl_ attributes, it lists the organization
 * and the resource type, each as an id and an entity, a uniqueKey, and three list associations:
 * operations, role-operation rows and project-user-role rows. The provider fills the volatile
 * fields at startup.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Role.class)
public abstract class Role_ extends com.bravevex.rmsis.model.base.NameEntityImpl_ {

	public static volatile SingularAttribute<Role, Long> organizationId;
	/**
	 * ListAttribute entries describe collection associations, which criteria queries join through
	 * rather than compare directly.
	 */
	public static volatile ListAttribute<Role, Operation> operations;
	public static volatile ListAttribute<Role, RoleOperation> roleOperations;
	public static volatile SingularAttribute<Role, Long> resourceTypeId;
	public static volatile SingularAttribute<Role, Organization> organization;
	public static volatile SingularAttribute<Role, Long> uniqueKey;
	public static volatile ListAttribute<Role, ProjectUserRole> projectUserRoles;
	public static volatile SingularAttribute<Role, ResourceType> resourceType;

	public static final String ORGANIZATION_ID = "organizationId";
	public static final String OPERATIONS = "operations";
	public static final String ROLE_OPERATIONS = "roleOperations";
	public static final String RESOURCE_TYPE_ID = "resourceTypeId";
	public static final String ORGANIZATION = "organization";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String PROJECT_USER_ROLES = "projectUserRoles";
	public static final String RESOURCE_TYPE = "resourceType";
	
}
