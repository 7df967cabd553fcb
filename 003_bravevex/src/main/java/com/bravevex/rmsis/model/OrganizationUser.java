/*
 * Links one user to one organization in organization_user, with an admin flag. The unique
 * constraint allows one row per organization and user pair, so adding the same pair twice fails at
 * the database. Each link is held both as a writable id and as a lazy, read-only association on
 * the same column.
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
@Table(name = "organization_user", uniqueConstraints = { @UniqueConstraint(columnNames = { "organization_id", "user_id" }) })
public class OrganizationUser extends BaseEntityImpl implements EntityMap {
	private Long organizationId;
	private Organization organization;
	private Long userId;
	private User user;
	// New links start as non-admin.
	private Boolean isAdmin = false;

	@Column(name = "organization_id", insertable = true, updatable = true)
	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	// Hibernate never writes this association because insertable and updatable are false, so only
	// organizationId decides the saved value; the same holds for user and userId.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "organization_id", insertable = false, updatable = false)
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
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

	@Column(name = "is_admin")
	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	// Exports only the ids and the admin flag, so neither lazy association is loaded.
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("organizationId", getOrganizationId());
		map.put("userId", getUserId());
		map.put("isAdmin", getIsAdmin());
		return map;
	}
}
