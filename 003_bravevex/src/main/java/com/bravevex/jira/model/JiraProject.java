/*
 * Persists a jira_project row that ties a jiraProjectId value under one Jira record to a local
 * Project, with two sync timestamps, and flattens it through toMap. The jira_id column is written
 * from jiraId. project_id works the other way round: it is written through the project relation.
 * The projectId field maps that column read-only, so setting projectId alone stores nothing and
 * the Project object must be assigned.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.Date;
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
 * The persistent class for the jira_project database table.
 *
 */
@Entity
@Table(name="jira_project")
@Deprecated
public class JiraProject extends BaseEntityImpl implements EntityMap {
	private Long jiraId;
	private Jira jira;
	private Long jiraProjectId;
	private Long projectId;
	private Project project;
	private Date syncDate;
	private Date issuesSyncDate;

	public JiraProject() {
	}

	@Column(name="jira_id", insertable = true, updatable = true)
	public Long getJiraId() {
		return jiraId;
	}

	public void setJiraId(Long jiraId) {
		this.jiraId = jiraId;
	}
	
	/**
	 * A new Jira set here is persisted with this row. The generated foreign key deletes this row
	 * when its Jira row is deleted.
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

	/**
	 * Returns projectId when it is set, otherwise the id of the assigned Project, otherwise null.
	 * For example, with projectId null and a Project whose id is 7, it returns 7, so callers see
	 * the key even when only the Project was assigned.
	 */
	@Column(name="project_id", insertable = false, updatable=false)
	public Long getProjectId() {
		if(projectId != null)
			return projectId;
		else if(project != null)
			return project.getId();
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	
	/**
	 * This join column is the one written for project_id. Save and update cascade to the Project,
	 * and deleting the project row deletes this row through the generated key.
	 */
	@ManyToOne
	@org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	@JoinColumn(name="project_id", insertable = true, updatable=true)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}	
	
	@Column(name="jiraProjectId")
	public Long getJiraProjectId() {
		return this.jiraProjectId;
	}

	public void setJiraProjectId(Long jiraProjectId) {
		this.jiraProjectId = jiraProjectId;
	}

	@Column(name="issues_sync_date", updatable=true, insertable=true)
	public Date getIssuesSyncDate() {
		return issuesSyncDate;
	}

	public void setIssuesSyncDate(Date issuesSyncDate) {
		this.issuesSyncDate = issuesSyncDate;
	}

	@Column(name="sync_date", updatable=true, insertable=true)
	public Date getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}

	/**
	 * The projectId entry goes through getProjectId, so it falls back to the assigned Project's id
	 * when the field is null.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraProjectMap = new HashMap<String, Object>();
		jiraProjectMap.put("id", getId());
		jiraProjectMap.put("jiraId", getJiraId());
		jiraProjectMap.put("jiraProjectId", getJiraProjectId());
		jiraProjectMap.put("projectId", getProjectId());
		jiraProjectMap.put("issuesSyncDate", getIssuesSyncDate());
		jiraProjectMap.put("syncDate", getSyncDate());
		return jiraProjectMap;
	}
}
