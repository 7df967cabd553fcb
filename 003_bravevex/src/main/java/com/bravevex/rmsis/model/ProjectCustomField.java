/*
 * Enables or disables one custom field for one project in project_custom_field, and the unique
 * constraint allows one row per project and field. Project and field are each stored as a writable
 * id plus a lazy association on the same column that Hibernate does not write.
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
@Table(name = "project_custom_field", uniqueConstraints = { @UniqueConstraint(columnNames = { "project_id", "field_id" }) })
public class ProjectCustomField extends BaseEntityImpl {
	private Long projectId;
	private Project project;
	private Long fieldId;
	private CustomField field;
	// A new row starts disabled, so a field linked to a project stays off until isEnabled is set
	// to true.
	private Boolean isEnabled = false;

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

	@Column(name = "field_id", insertable = true, updatable = true)
	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	// Read-only on field_id, so set fieldId to change which field is linked.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "field_id", insertable = false, updatable = false)
	public CustomField getField() {
		return field;
	}

	public void setField(CustomField field) {
		this.field = field;
	}

	@Column(name = "is_enabled")
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
}
