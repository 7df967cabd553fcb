/*
 * Maps a grant of one operation to one role, which can be limited to an organization. Within each
 * organization the role and operation pair must be unique. setOrganizationId keeps uniqueKey in
 * step with the organization so that the unique constraint on role, operation and unique_key takes
 * it into account. The organization has a lazy, read-only association, while roleId and
 * operationId are plain columns with no association.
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="role_operation", uniqueConstraints={@UniqueConstraint(columnNames={"role_id","operation_id", "unique_key"})})
public class RoleOperation extends BaseEntityImpl implements EntityMap {

	private Long roleId;
	private Long operationId;
	private Long organizationId;
	private Organization organization;
	// Defaults to 0 so that a new grant with no organization still has a non-null key in the
	// unique constraint.
	private Long uniqueKey = 0L;

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	@Column(name = "role_id")
	public Long getRoleId() {
		return roleId;
	}

	public void setOperationId(Long operationId) {
		this.operationId = operationId;
	}

	@Column(name = "operation_id")
	public Long getOperationId() {
		return operationId;
	}
	
	// Mirrors the organization into uniqueKey, with 0 standing for no organization. For example,
	// setOrganizationId(7L) gives key 7 and setOrganizationId(null) gives key 0. Because SQL
	// treats nulls as distinct, a null key would let duplicate grants with no organization
	// through; 0 makes them collide.
	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
		if(organizationId!=null)
			this.setUniqueKey(organizationId);
		else
			this.setUniqueKey(0L);
	}
	
	@Column(name = "organization_id", insertable=true, updatable=true)
	public Long getOrganizationId() {
		return organizationId;
	}

	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="organization_id", insertable=false, updatable=false)
	public Organization getOrganization() {
		return organization;
	}

	// Does not change organizationId or uniqueKey; only setOrganizationId decides what is stored.
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Column(name ="unique_key")
	public Long getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(Long uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	// Has no id entry, unlike the maps of the other entities; it shows only the role, operation
	// and organization ids.
	public Map toMap() {
		Map map = new HashMap();
		map.put("roleId", roleId);
		map.put("operationId", operationId);
		map.put("organizationId", organizationId);
		return map;
	}
	
}
