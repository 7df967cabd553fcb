/*
 * Holds a running count for one project in project_requirement_counter. The project is linked by a
 * writable project id and a lazy, read-only Project association on the same column.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "project_requirement_counter")
public class ProjectRequirementCounter extends BaseEntityImpl {
	private Long projectId;
	private Project project;
	/**
	 * Starts at 0L for a new row. The class only stores the number; it does not increment it.
	 */
	private Long count = 0L;

	@Column(name = "project_id", insertable = true, updatable = true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	/**
	 * Set projectId, not just this object, for the link to be saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "project_id", insertable = false, updatable = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	@Column(name = "count")
	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}
}
