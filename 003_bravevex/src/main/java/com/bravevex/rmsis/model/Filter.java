/*
 * Stores a saved filter query for one table name, tied to a user and a project by their ids, with
 * an isLatest flag. Each foreign key is mapped twice: as a writable Long id and as a lazy,
 * read-only association on the same column, so writes go through the ids. toMap exports only the
 * ids and column values, never the associated User or Project.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "filter")
public class Filter extends BaseEntityImpl implements EntityMap {
	private Long userId;
	private User user;
	private Long projectId;
	private Project project;
	private String tableName;
	private String filterQuery;
	/**
	 * Starts false for a new filter.
	 */
	private Boolean isLatest = false;

	@Column(name = "user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Read-only on user_id, so changing this object alone does not change the saved user. The
	 * PERSIST cascade saves a new User along with this filter.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Column(name = "project_id", insertable = true, updatable = true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "project_id", insertable = false, updatable = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	@Column(name = "table_name", length = 255)
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * The query text is kept as a LOB of up to 65535 characters and read back as a plain String.
	 */
	@Lob
	@Column(name = "filter_query", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}

	@Column(name = "is_latest")
	public Boolean getIsLatest() {
		return isLatest;
	}

	public void setIsLatest(Boolean isLatest) {
		this.isLatest = isLatest;
	}

	/**
	 * Touches no lazy association, so it runs without loading User or Project.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("userId", getUserId());
		map.put("projectId", getProjectId());
		map.put("tableName", getTableName());
		map.put("filterQuery", getFilterQuery());
		map.put("isLatest", getIsLatest());
		return map;
	}
}
