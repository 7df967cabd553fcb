/*
 * Links a project to an artifact type in project_artifact_type, and the unique constraint allows
 * each artifact type only once per project. Both links are stored as writable id columns, with
 * lazy associations on the same columns that Hibernate never writes, so callers set projectId and
 * artifactTypeId to save a link.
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
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "project_artifact_type", uniqueConstraints = { @UniqueConstraint(columnNames = { "project_id", "artifact_type_id" }) })
public class ProjectArtifactType extends BaseEntityImpl {
	private Long projectId;
	private Project project;
	private Long artifactTypeId;
	private ArtifactType artifactType;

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

	@Column(name = "artifact_type_id", insertable = true, updatable = true)
	public Long getArtifactTypeId() {
		return artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}

	// The PERSIST cascade saves an unsaved ArtifactType set here, but the link column still comes
	// only from artifactTypeId.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "artifact_type_id", insertable = false, updatable = false)
	public ArtifactType getArtifactType() {
		return artifactType;
	}

	public void setArtifactType(ArtifactType artifactType) {
		this.artifactType = artifactType;
	}
}
