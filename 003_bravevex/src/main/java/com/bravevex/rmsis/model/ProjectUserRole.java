/*
 * Join entity linking a project user to a role, one row per pair.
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
@Table(name="project_user_role", uniqueConstraints={@UniqueConstraint(columnNames={"project_user_id","role_id"})})
public class ProjectUserRole extends BaseEntityImpl {
	private Long projectUserId;
	private Long roleId;
	// Both associations are mapped read-only over the id columns; only projectUserId and roleId
	// are written, so those must be set before persisting.
	private ProjectUser projectUser;
	private Role role;
	
	public ProjectUserRole(){
		super();
	}

	public void setProjectUserId(Long projectUserId) {
		this.projectUserId = projectUserId;
	}

	@Column(name="project_user_id")
	public Long getProjectUserId() {
		return projectUserId;
	}
	
	// Lazy loading means the ProjectUser is fetched only when first accessed. PERSIST cascades
	// saving of a new, unsaved ProjectUser with this row.
	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="project_user_id", insertable=false,updatable=false)
	public ProjectUser getProjectUser() {
		return projectUser;
	}

	public void setProjectUser(ProjectUser projectUser) {
		this.projectUser = projectUser;
	}
	
	// Same pattern as projectUser: lazy, read-only over role_id, with persist cascading.
	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="role_id", insertable=false,updatable=false)
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	@Column(name="role_id")
	public Long getRoleId() {
		return roleId;
	}

}
