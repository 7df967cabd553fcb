/*
 * Maps an organization row with a sync status and three lazy collections: its projects, its
 * OrganizationUser link rows and its users. The users list reads the organization_user join table
 * directly, the same table that OrganizationUser maps as an entity. toMap extends the base map
 * with only the sync status and creation time, so no collection is loaded.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;

import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "organization", uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "remove", "unique_key" }) })
public class Organization extends ExternalNameDescriptionEntityImpl implements EntityMap {
	private String syncStatus;
	private List<Project> projects;
	private List<OrganizationUser> organizationUsers;
	private List<User> users;

	@Column(name = "sync_status", length = 255)
	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	// This is the inverse side, keyed by Project's organizationId. The list writes no foreign key,
	// so set organizationId on each Project to change its organization.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "organizationId")
	public List<Project> getProjects() {
		return projects;
	}

	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "organizationId")
	public List<OrganizationUser> getOrganizationUsers() {
		return organizationUsers;
	}

	public void setOrganizationUsers(List<OrganizationUser> organizationUsers) {
		this.organizationUsers = organizationUsers;
	}

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "organization_user",
			joinColumns = @JoinColumn(name = "organization_id"),
			inverseJoinColumns = @JoinColumn(name = "user_id"))
	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("syncStatus", getSyncStatus());
		map.put("createdAt", getCreatedAt());
		return map;
	}
}
