/*
 * Static JPA metamodel for JiraArtifact. The provider populates the volatile attributes at
 * startup, so Criteria queries can refer to jira, jiraId, issueId, artifact and artifactId with
 * typed paths.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JiraArtifact.class)
public abstract class JiraArtifact_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<JiraArtifact, Artifact> artifact;
	public static volatile SingularAttribute<JiraArtifact, Long> issueId;
	public static volatile SingularAttribute<JiraArtifact, Long> jiraId;
	public static volatile SingularAttribute<JiraArtifact, Long> artifactId;
	public static volatile SingularAttribute<JiraArtifact, Jira> jira;
	
	/**
	 * Property names as plain strings. A rename in JiraArtifact must be repeated here, since
	 * nothing ties these strings to the entity.
	 */
	public static final String ARTIFACT = "artifact";
	public static final String ISSUE_ID = "issueId";
	public static final String JIRA_ID = "jiraId";
	public static final String ARTIFACT_ID = "artifactId";
	public static final String JIRA = "jira";
	
}
