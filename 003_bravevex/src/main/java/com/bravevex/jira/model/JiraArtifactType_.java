/*
 * Static JPA metamodel for JiraArtifactType. The persistence provider fills the volatile attribute
 * fields when the persistence unit starts, so Criteria queries can name properties with type
 * checking. It extends BaseEntityImpl_ in the same way the entity extends BaseEntityImpl.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JiraArtifactType.class)
public abstract class JiraArtifactType_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<JiraArtifactType, Long> issueTypeId;
	public static volatile SingularAttribute<JiraArtifactType, ArtifactType> artifactType;
	public static volatile SingularAttribute<JiraArtifactType, Long> jiraId;
	public static volatile SingularAttribute<JiraArtifactType, Long> artifactTypeId;
	public static volatile SingularAttribute<JiraArtifactType, Jira> jira;
	
	/**
	 * String forms of the same property names, for string-based paths. Each must match a
	 * JiraArtifactType getter property exactly.
	 */
	public static final String ISSUE_TYPE_ID = "issueTypeId";
	public static final String ARTIFACT_TYPE = "artifactType";
	public static final String JIRA_ID = "jiraId";
	public static final String ARTIFACT_TYPE_ID = "artifactTypeId";
	public static final String JIRA = "jira";
	
}
