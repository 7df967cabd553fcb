/*
 * JPA static metamodel for ProjectRequirementCounter, exposing its Long count and its project,
 * reachable both as an association and as a raw id.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectRequirementCounter.class)
public abstract class ProjectRequirementCounter_ extends BaseEntityImpl_ {
	/**
	 * Typed handle for the stored count, usable in Criteria selects and comparisons.
	 */
	public static volatile SingularAttribute<ProjectRequirementCounter, Long> count;
	public static volatile SingularAttribute<ProjectRequirementCounter, Project> project;
	public static volatile SingularAttribute<ProjectRequirementCounter, Long> projectId;
	public static final String COUNT = "count";
	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "projectId";
}
