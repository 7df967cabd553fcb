/*
 * Stores one configuration string per row in custom_id_config, linked to a project by id. The
 * plain projectId column is the writable one, while the Project association reads the same column
 * and loads lazily.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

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
@Table(name = "custom_id_config")
public class CustomIdConfig extends BaseEntityImpl {
	private Long projectId;
	private Project project;
	private String config;

	@Column(name = "project_id", insertable = true, updatable = true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	/**
	 * This association is a read-only view of project_id: setting only this object leaves the
	 * column unchanged, so set projectId as well. The PERSIST cascade saves a new Project when
	 * this row is persisted.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "project_id", insertable = false, updatable = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Held as a LOB column of up to 65535 characters but mapped with Hibernate's StringType, so
	 * Java code sees a plain String.
	 */
	@Lob
	@Column(name = "config", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
