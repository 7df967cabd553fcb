/*
 * JPA static metamodel for ProjectTestCaseCounter, exposing the Long count and the project it
 * belongs to, both as entity and as id.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectTestCaseCounter.class)
public abstract class ProjectTestCaseCounter_ extends BaseEntityImpl_ {
	/**
	 * The constants below give the same names as strings for string-based paths.
	 */
	public static volatile SingularAttribute<ProjectTestCaseCounter, Long> count;
	public static volatile SingularAttribute<ProjectTestCaseCounter, Project> project;
	public static volatile SingularAttribute<ProjectTestCaseCounter, Long> projectId;
	public static final String COUNT = "count";
	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "projectId";
}
