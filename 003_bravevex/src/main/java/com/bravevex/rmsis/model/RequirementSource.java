/*
 * Maps a named source of requirements that belongs to one project, with name and description taken
 * from NameDescriptionEntityImpl. The unique constraint on name and project_id lets two projects
 * use the same source name but stops one project from holding it twice. toMap gives a flat view
 * with the project only as an id. The ChangeLogActivity methods describe the source to the change
 * log by its name alone.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "requirement_source", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "project_id" }) })
public class RequirementSource extends NameDescriptionEntityImpl implements
		EntityMap, ChangeLogActivity {

	// Writable copy of project_id; the Project association shares this column but is read-only.
	private Long projectId;
	private Project project;

	@Column(name = "project_id", insertable = true, updatable = true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	// Loaded lazily; a new Project set here is persisted along with this source, but the stored
	// key comes from projectId.
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "project_id", insertable = false, updatable = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	@Override
	public Map toMap() {
		Map<String, Object> requirementSourceMap = new HashMap<String, Object>();

		requirementSourceMap.put("id", this.getId());
		requirementSourceMap.put("name", this.getName());
		requirementSourceMap.put("description", this.getDescription());
		requirementSourceMap.put("projectId", this.getProjectId());
		return requirementSourceMap;
	}

	@Transient
	public String getEntityStringValue() {
		return this.getName();
	}

	@Transient
	public String getEntityValue() {
		return null;
	}

	@Transient
	public String getEntityVersion() {
		return null;
	}
}
