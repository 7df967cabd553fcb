/*
 * JPA static metamodel for ProjectRelease, giving type-checked Criteria handles for its effort,
 * date, status and external-flag properties and for its artifact release list, each with a
 * matching string name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ProjectRelease.class)
public abstract class ProjectRelease_ extends ExternalNameDescriptionEntityImpl_ {
	/**
	 * A ListAttribute rather than a SingularAttribute because artifactReleases is a collection, so
	 * queries join on it instead of reading it as a value.
	 */
	public static volatile ListAttribute<ProjectRelease, ArtifactRelease> artifactReleases;  
	public static volatile SingularAttribute<ProjectRelease, Date> plannedDate;  
	public static volatile SingularAttribute<ProjectRelease, Double> plannedEffort;  
	public static volatile SingularAttribute<ProjectRelease, Double> actualEffort;  
	public static volatile SingularAttribute<ProjectRelease, Date> actualDate;
	/**
	 * releaseStatusId and releaseStatus cover the same column, so a filter can compare the raw id
	 * or join to the status entity.
	 */
	public static volatile SingularAttribute<ProjectRelease, Long> releaseStatusId;  
	public static volatile SingularAttribute<ProjectRelease, ReleaseStatus> releaseStatus;
	public static volatile SingularAttribute<ProjectRelease, Boolean> isExternalEntity; 
	
	public static final String ARTIFACT_RELEASES = "artifactReleases";
	public static final String PLANNED_DATE = "plannedDate";
	public static final String PLANNED_EFFORT = "plannedEffort";
	public static final String ACTUAL_EFFORT = "actualEffort";
	public static final String ACTUAL_DATE = "actualDate";
	public static final String RELEASE_STATUS_ID = "releaseStatusId";
	public static final String RELEASE_STATUS = "releaseStatus";
	public static final String IS_EXTERNAL_ENTITY = "isExternalEntity";
}
