/*
 * Persists a jira_artifact row that ties an issue id under one Jira record to an Artifact, and
 * flattens its ids through toMap. Both foreign keys are written from the plain id fields, jiraId
 * and artifactId. The Jira and Artifact relations read the same columns without inserting or
 * updating them. Changing a link therefore means setting the id; assigning only the object leaves
 * the stored key as it was.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.Artifact;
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
 * The persistent class for the jira_artifact database table.
 *
 */
@Entity
@Table(name="jira_artifact")
@Deprecated
public class JiraArtifact extends BaseEntityImpl implements EntityMap {
	private Long jiraId;
	private Jira jira;
	private Long issueId;
	private Long artifactId;
	private Artifact artifact;

	public JiraArtifact() {
	}

	@Column(name="jira_id", insertable = true, updatable = true)
	public Long getJiraId() {
		return jiraId;
	}

	public void setJiraId(Long jiraId) {
		this.jiraId = jiraId;
	}
	
	/**
	 * A new Jira set here is persisted along with this row. The generated foreign key cascades
	 * deletes, so removing the Jira row removes this row at the database level.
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

	@Column(name="artifact_id", insertable = true, updatable = true)
	public Long getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(Long artifactId) {
		this.artifactId = artifactId;
	}
	
	/**
	 * Hibernate save and update operations on this row also save or update the Artifact. Deleting
	 * the artifact row deletes this row through the generated key.
	 */
	@ManyToOne
	@org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	@JoinColumn(name="artifact_id", insertable = false, updatable=false)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Artifact getArtifact() {
		return artifact;
	}

	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}	
	
	@Column(name="issue_id")
	public Long getIssueId() {
		return this.issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}
	
	/**
	 * Returns a new HashMap of scalar ids only; the related Jira and Artifact objects are not put
	 * in it.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraArtifactMap = new HashMap<String, Object>();
		jiraArtifactMap.put("id", getId());
		jiraArtifactMap.put("jiraId", getJiraId());
		jiraArtifactMap.put("issueId", getIssueId());
		jiraArtifactMap.put("artifactId", getArtifactId());
		return jiraArtifactMap;
	}
}
