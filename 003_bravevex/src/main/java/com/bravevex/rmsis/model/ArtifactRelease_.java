/*
 * Static JPA metamodel for ArtifactRelease, giving typed attributes and matching name constants
 * for criteria queries.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ArtifactRelease.class)
public abstract class ArtifactRelease_ extends BaseEntityImpl_ {
    /**
     * Each constant spells the property name of the attribute of the same name below, for APIs
     * that take property names as strings.
     */
    public static final String ARTIFACT = "artifact";
    public static final String RELEASE_ID = "releaseId";
    public static final String RELEASE = "release";
    public static final String ARTIFACT_ID = "artifactId";
    public static final String IS_AFFECTED = "isAffected";

	/**
	 * The JPA provider fills these static fields when the persistence unit starts; before that
	 * they are null.
	 */
	public static volatile SingularAttribute<ArtifactRelease, Artifact> artifact;
	public static volatile SingularAttribute<ArtifactRelease, Long> releaseId;
	public static volatile SingularAttribute<ArtifactRelease, ProjectRelease> release;
	public static volatile SingularAttribute<ArtifactRelease, Long> artifactId;
	public static volatile SingularAttribute<ArtifactRelease, Boolean> isAffected;
}
