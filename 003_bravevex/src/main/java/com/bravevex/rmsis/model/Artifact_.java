/*
 * Static JPA metamodel for Artifact, giving one typed attribute for each mapped property and one
 * string constant naming each. Criteria queries can refer to properties either through the typed
 * attributes, which the JPA provider fills at startup, or by the constant names. Both sets must
 * stay in step with the getters in Artifact.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalEntityImpl_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Artifact.class)
public abstract class Artifact_ extends ExternalEntityImpl_ {
	/**
	 * Each value equals a property name in Artifact, so the raw id and the entity of a reference
	 * are separate paths, such as OWNER_ID and OWNER.
	 */
	public static final String SUMMARY = "summary";
	public static final String OWNER = "owner";
	public static final String ARTIFACT_TYPE = "artifactType";
	public static final String ARTIFACT_PRIORITY = "artifactPriority";
	public static final String DUE_DATE = "dueDate";
	public static final String ARTIFACT_KEY = "artifactKey";
	public static final String REMAINING_EFFORT = "remainingEffort";
	public static final String OWNER_ID = "ownerId";
	public static final String ARTIFACT_PRIORITY_ID = "artifactPriorityId";
	public static final String ASSIGNEE_ID = "assigneeId";
	/**
	 * Refers to the deprecated priority_id column, not to the ArtifactPriority link.
	 */
	public static final String PRIORITY_ID = "priorityId";
	public static final String RELEASES = "releases";
	public static final String ARTIFACT_RELEASES = "artifactReleases";
	public static final String ACTUAL_EFFORT = "actualEffort";
	public static final String ARTIFACT_STATUS_ID = "artifactStatusId";
	public static final String ASSIGNEE = "assignee";
	public static final String ARTIFACT_TYPE_ID = "artifactTypeId";
	public static final String ARTIFACT_STATUS = "artifactStatus";
	public static final String ESTIMATED_EFFORT = "estimatedEffort";
	
	/**
	 * Null until the persistence unit has been built; volatile makes the values written then
	 * visible to all threads.
	 */
	public static volatile SingularAttribute<Artifact, String> summary;
	public static volatile SingularAttribute<Artifact, User> owner;
	public static volatile SingularAttribute<Artifact, ArtifactType> artifactType;
	public static volatile SingularAttribute<Artifact, ArtifactPriority> artifactPriority;
	public static volatile SingularAttribute<Artifact, Date> dueDate;
	public static volatile SingularAttribute<Artifact, String> artifactKey;
	public static volatile SingularAttribute<Artifact, Long> remainingEffort;
	public static volatile SingularAttribute<Artifact, Long> ownerId;
	public static volatile SingularAttribute<Artifact, Long> artifactPriorityId;
	public static volatile SingularAttribute<Artifact, Long> assigneeId;
	public static volatile SingularAttribute<Artifact, Long> priorityId;
	/**
	 * ListAttribute instead of SingularAttribute because these two properties are List
	 * collections, for use in joins.
	 */
	public static volatile ListAttribute<Artifact, ProjectRelease> releases;
	public static volatile ListAttribute<Artifact, ArtifactRelease> artifactReleases;
	public static volatile SingularAttribute<Artifact, Long> actualEffort;
	public static volatile SingularAttribute<Artifact, Long> artifactStatusId;
	public static volatile SingularAttribute<Artifact, User> assignee;
	public static volatile SingularAttribute<Artifact, Long> artifactTypeId;
	public static volatile SingularAttribute<Artifact, ArtifactStatus> artifactStatus;
	public static volatile SingularAttribute<Artifact, Long> estimatedEffort;
}
