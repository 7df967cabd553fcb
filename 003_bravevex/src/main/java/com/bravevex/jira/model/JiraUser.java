/*
 * Persists a jira_user row that links a principal string under one Jira record to a local User,
 * and flattens it through toMap. jira_id is written from jiraId, but user_id is written through
 * the user relation. The userId field maps user_id read-only, so the User object must be assigned
 * for the link to be stored.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.User;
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
 * The persistent class for the jira_user database table.
 *
 */
@Entity
@Table(name="jira_user")
@Deprecated
public class JiraUser  extends BaseEntityImpl implements EntityMap {
	private Long jiraId;
	private Jira jira;
	private String principal;
	private Long userId;
	private User user;

	public JiraUser() {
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
	 * when its Jira row goes.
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
	 * Returns userId when set, otherwise the assigned User's id, otherwise null. For example, with
	 * userId null and a User whose id is 12, it returns 12.
	 */
	@Column(name="user_id", insertable = false, updatable=false)
	public Long getUserId() {
		if(userId != null)
			return userId;
		else if(user != null)
			return user.getId();
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	/**
	 * This join column is the one written for user_id. Save and update cascade to the User, and
	 * deleting the user row deletes this row.
	 */
	@ManyToOne
	@org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	@JoinColumn(name="user_id", insertable = true, updatable=true)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}	
	
	@Column(name="principal")
	public String getPrincipal() {
		return this.principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	
	/**
	 * The userId entry comes from getUserId, so it falls back to the assigned User's id.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraUserMap = new HashMap<String, Object>();
		jiraUserMap.put("id", getId());
		jiraUserMap.put("jiraId", getJiraId());
		jiraUserMap.put("principal", getPrincipal());
		jiraUserMap.put("userId", getUserId());
		return jiraUserMap;
	}
}
