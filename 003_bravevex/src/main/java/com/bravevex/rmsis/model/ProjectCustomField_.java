/*
 * JPA static metamodel for ProjectCustomField, used to build type-checked Criteria queries over
 * the field, project and enabled flag of a per-project custom field link. The typed handles and
 * the string constants name the same properties.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectCustomField.class)
public abstract class ProjectCustomField_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<ProjectCustomField, CustomField> field;
	public static volatile SingularAttribute<ProjectCustomField, Boolean> isEnabled;
	public static volatile SingularAttribute<ProjectCustomField, Project> project;
	/**
	 * The id attributes let a query filter on the foreign key value directly, without going
	 * through the field or project association.
	 */
	public static volatile SingularAttribute<ProjectCustomField, Long> projectId;
	public static volatile SingularAttribute<ProjectCustomField, Long> fieldId;
	public static final String FIELD = "field";
	public static final String IS_ENABLED = "isEnabled";
	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "projectId";
	public static final String FIELD_ID = "fieldId";
}
