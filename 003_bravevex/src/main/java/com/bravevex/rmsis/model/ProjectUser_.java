/*
 * JPA static metamodel for ProjectUser, covering its links to a project and a user plus two list
 * attributes over its roles. Each typed handle has a string constant with the same name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectUser.class)
public abstract class ProjectUser_ extends BaseEntityImpl_ {
	/**
	 * Two collections exist: roles reaches Role entities, while projectUserRoles reaches the
	 * ProjectUserRole join rows.
	 */
	public static volatile ListAttribute<ProjectUser, Role> roles;
	public static volatile SingularAttribute<ProjectUser, Project> project;
	public static volatile ListAttribute<ProjectUser, ProjectUserRole> projectUserRoles;
	/**
	 * The id attributes allow filtering by project or user id without a join.
	 */
	public static volatile SingularAttribute<ProjectUser, Long> projectId;
	public static volatile SingularAttribute<ProjectUser, Long> userId;
	public static volatile SingularAttribute<ProjectUser, User> user;
	public static final String ROLES = "roles";
	public static final String PROJECT = "project";
	public static final String PROJECT_USER_ROLES = "projectUserRoles";
	public static final String PROJECT_ID = "projectId";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
}
