/*
 * JPA static metamodel for ProjectUserRole, letting Criteria queries filter or join on the role
 * and the project user, either through the associations or through their raw id values.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectUserRole.class)
public abstract class ProjectUserRole_ extends BaseEntityImpl_ {
	/**
	 * As with other metamodel fields, the provider populates these at startup.
	 */
	public static volatile SingularAttribute<ProjectUserRole, Role> role;
	public static volatile SingularAttribute<ProjectUserRole, Long> roleId;
	public static volatile SingularAttribute<ProjectUserRole, Long> projectUserId;
	public static volatile SingularAttribute<ProjectUserRole, ProjectUser> projectUser;
	public static final String ROLE = "role";
	public static final String ROLE_ID = "roleId";
	public static final String PROJECT_USER_ID = "projectUserId";
	public static final String PROJECT_USER = "projectUser";
}
