/*
 * Persists a jira_sync row that records, for one Jira record, a timeConsumed number and a status
 * string, and flattens them through toMap. The jira_id column is written from jiraId. The Jira
 * relation reads that column without inserting or updating it, so the link is set through the id.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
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
 * The persistent class for the jira_sync database table.
 *
 */
@Entity
@Table(name="jira_sync")
@Deprecated
public class JiraSync extends BaseEntityImpl implements EntityMap {
	private Long jiraId;
	private Jira jira;
	private Long timeConsumed;
	private String status;

	public JiraSync() {
	}

	@Column(name="jira_id", insertable = true, updatable = true)
	public Long getJiraId() {
		return jiraId;
	}

	public void setJiraId(Long jiraId) {
		this.jiraId = jiraId;
	}
	
	/**
	 * Persisting this row also persists a new Jira set here. The generated foreign key removes
	 * this row when its Jira row is deleted.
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

	@Column(name="time_consumed", insertable = true, updatable = true)
	public Long getTimeConsumed() {
		return timeConsumed;
	}

	public void setTimeConsumed(Long timeConsumed) {
		this.timeConsumed = timeConsumed;
	}

	@Column(name="status")
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Returns a new HashMap of id, jiraId, timeConsumed and status.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraSyncMap = new HashMap<String, Object>();
		jiraSyncMap.put("id", getId());
		jiraSyncMap.put("jiraId", getJiraId());
		jiraSyncMap.put("timeConsumed", getTimeConsumed());
		jiraSyncMap.put("status", getStatus());
		return jiraSyncMap;
	}
}
