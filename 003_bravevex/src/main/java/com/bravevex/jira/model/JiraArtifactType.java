/*
 * Persists a jira_artifact_type row that maps an issueTypeId under one Jira record to an
 * ArtifactType, and flattens the ids through toMap. The jira_id and artifact_type_id columns are
 * written from the plain id fields. The Jira and ArtifactType relations map the same columns as
 * read-only, so a link changes only when the matching id setter is called.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * The persistent class for the jira_artifact_type database table.
 *
 */
@Entity
@Table(name="jira_artifact_type")
@Deprecated
public class JiraArtifactType extends BaseEntityImpl implements EntityMap {
	private Long jiraId;
	private Jira jira;
	private Long issueTypeId;
	private Long artifactTypeId;
	private ArtifactType artifactType;

	public JiraArtifactType() {
	}

	@Column(name="jira_id", insertable = true, updatable = true)
	public Long getJiraId() {
		return jiraId;
	}

	public void setJiraId(Long jiraId) {
		this.jiraId = jiraId;
	}
	
	/**
	 * A new Jira set here is persisted with this row. Hibernate's OnDelete makes the generated
	 * foreign key delete this row when its Jira row is deleted.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="jira_id", insertable=false, updatable= false)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Jira getJira() {
		return jira;
	}

	public void setJira(Jira jira) {
		this.jira = jira;
	}	

	@Column(name="issue_type_id", insertable = true, updatable = true)
	public Long getIssueTypeId() {
		return issueTypeId;
	}

	public void setIssueTypeId(Long issueTypeId) {
		this.issueTypeId = issueTypeId;
	}
	
	/**
	 * Save and update cascade from this row to the ArtifactType. Because the join column is not
	 * insertable or updatable, assigning a different ArtifactType does not change
	 * artifact_type_id.
	 */
	@ManyToOne
	@org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	@JoinColumn(name="artifact_type_id", insertable = false, updatable=false)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public ArtifactType getArtifactType() {
		return artifactType;
	}

	public void setArtifactType(ArtifactType artifactType) {
		this.artifactType = artifactType;
	}	
	
	/**
	 * This column keeps the default insertable and updatable settings, making it the mapping that
	 * writes artifact_type_id.
	 */
	@Column(name="artifact_type_id")
	public Long getArtifactTypeId() {
		return this.artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}
	
	/**
	 * Returns a new HashMap of the four ids, without the related objects.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraArtifactTypeMap = new HashMap<String, Object>();
		jiraArtifactTypeMap.put("id", getId());
		jiraArtifactTypeMap.put("jiraId", getJiraId());
		jiraArtifactTypeMap.put("issueTypeId", getIssueTypeId());
		jiraArtifactTypeMap.put("artifactTypeId", getArtifactTypeId());
		return jiraArtifactTypeMap;
	}
}
