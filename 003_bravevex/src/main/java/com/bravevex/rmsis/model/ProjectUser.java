/*
 * Records that a user belongs to a project, with one row per project and user pair as the unique
 * constraint requires. Project and user are each kept as a writable id plus a lazy, read-only
 * association on the same column. The membership's roles are reachable two ways: as Role entities
 * through the project_user_role join table, and as ProjectUserRole rows keyed by their
 * projectUserId. toMap exports only the three ids.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "project_user", uniqueConstraints = { @UniqueConstraint(columnNames = { "project_id", "user_id" }) })
public class ProjectUser extends BaseEntityImpl implements EntityMap {
	private Long projectId;
	private Project project;
	private Long userId;
	private User user;
	private List<Role> roles;
	private List<ProjectUserRole> projectUserRoles;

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

	@Column(name = "user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	// Joins through project_user_role on project_user_id and role_id. This side owns the join, so
	// adding or removing Role objects here changes rows in that table when the membership is
	// flushed.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "project_user_role",
			joinColumns = @JoinColumn(name = "project_user_id"),
			inverseJoinColumns = @JoinColumn(name = "role_id"))
	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	// This is the inverse side; the list is only read and writes nothing to the database.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "projectUserId")
	public List<ProjectUserRole> getProjectUserRoles() {
		return projectUserRoles;
	}

	public void setProjectUserRoles(List<ProjectUserRole> projectUserRoles) {
		this.projectUserRoles = projectUserRoles;
	}

	// Reads only id fields, so no association is loaded.
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("projectId", getProjectId());
		map.put("userId", getUserId());
		return map;
	}
}
