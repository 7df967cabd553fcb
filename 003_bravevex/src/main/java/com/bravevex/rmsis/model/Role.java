/*
 * Maps a named role tied to a resource type and, optionally, an organization, together with the
 * operations it grants and the project memberships that use it. The organization id is mirrored
 * into uniqueKey so that the table's unique constraint always compares a non-null value. toMap
 * adds the two scalar ids to the id and name that NameEntityImpl already puts in.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.NameEntityImpl;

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
@Table(name = "role", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "resource_type_id", "unique_key" }) })
public class Role extends NameEntityImpl implements EntityMap {
	private Long resourceTypeId;
	private ResourceType resourceType;
	private Long organizationId;
	private Organization organization;
	// Starts at 0, matching what setOrganizationId stores for a role with no organization.
	private Long uniqueKey = 0L;
	private List<Operation> operations;
	private List<RoleOperation> roleOperations;
	private List<ProjectUserRole> projectUserRoles;

	@Column(name = "resource_type_id", insertable = true, updatable = true)
	public Long getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(Long resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "resource_type_id", insertable = false, updatable = false)
	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	@Column(name = "organization_id", insertable = true, updatable = true)
	public Long getOrganizationId() {
		return organizationId;
	}

	// Keeps uniqueKey in step with the organization: organizationId 7 gives uniqueKey 7, and null
	// gives 0. All roles without an organization therefore share key 0 and collide on name plus
	// resource type. A later direct setUniqueKey call overrides this mirrored value.
	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
		setUniqueKey(organizationId != null ? organizationId : 0L);
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "organization_id", insertable = false, updatable = false)
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Column(name = "unique_key")
	public Long getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(Long uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	// Many-to-many through the role_operation table, keyed by role_id and operation_id. No cascade
	// is set, so operations are not persisted through a role.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "role_operation",
			joinColumns = @JoinColumn(name = "role_id"),
			inverseJoinColumns = @JoinColumn(name = "operation_id"))
	public List<Operation> getOperations() {
		return operations;
	}

	public void setOperations(List<Operation> operations) {
		this.operations = operations;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "roleId")
	public List<RoleOperation> getRoleOperations() {
		return roleOperations;
	}

	public void setRoleOperations(List<RoleOperation> roleOperations) {
		this.roleOperations = roleOperations;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "roleId")
	public List<ProjectUserRole> getProjectUserRoles() {
		return projectUserRoles;
	}

	public void setProjectUserRoles(List<ProjectUserRole> projectUserRoles) {
		this.projectUserRoles = projectUserRoles;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("resourceTypeId", getResourceTypeId());
		map.put("organizationId", getOrganizationId());
		return map;
	}
}
