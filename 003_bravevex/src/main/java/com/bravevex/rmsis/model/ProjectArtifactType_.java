/*
 * Typed attribute handles and matching string names for JPA Criteria queries on
 * ProjectArtifactType. Queries can reach the linked artifact type and project either through the
 * association attributes or through their plain Long id attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectArtifactType.class)
public abstract class ProjectArtifactType_ extends BaseEntityImpl_ {
	/**
	 * The JPA provider assigns these static fields when the persistence unit starts, so they are
	 * null until then and must not be read earlier.
	 */
	public static volatile SingularAttribute<ProjectArtifactType, ArtifactType> artifactType;
	public static volatile SingularAttribute<ProjectArtifactType, Project> project;
	public static volatile SingularAttribute<ProjectArtifactType, Long> artifactTypeId;
	public static volatile SingularAttribute<ProjectArtifactType, Long> projectId;
	/**
	 * Each constant spells the name of the attribute declared above it, so a string path and the
	 * typed handle refer to the same property.
	 */
	public static final String ARTIFACT_TYPE = "artifactType";
	public static final String PROJECT = "project";
	public static final String ARTIFACT_TYPE_ID = "artifactTypeId";
	public static final String PROJECT_ID = "projectId";
}
