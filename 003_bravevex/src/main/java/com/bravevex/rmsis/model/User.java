/*
 * Maps an application user and adapts it to Spring Security's UserDetails. Login state depends
 * only on the inherited remove flag and the status code declared here; authorities are always
 * empty and the expiry and lock checks always pass. Identity is by database id, with a
 * per-instance fallback before the row exists.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.UserStatus;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Entity
@Table(name = "rmsis_user", uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "status", "remove", "unique_key" }) })
public class User extends ExternalEntityImpl implements EntityMap, UserDetails {
	private String username;
	private String password;
	private String email;
	private String firstName;
	// New users start as ACTIVE and non-root.
	private Integer status = UserStatus.ACTIVE;
	private Boolean isRoot = false;
	private Date lastActivity;
	private List<OrganizationUser> organizationUsers;

	@Column(name = "username", length = 255)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "password", length = 255)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Column(name = "email", length = 255)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "first_name", length = 255)
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Column(name = "status")
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Column(name = "is_root")
	public Boolean getIsRoot() {
		return isRoot;
	}

	public void setIsRoot(Boolean isRoot) {
		this.isRoot = isRoot;
	}

	@Column(name = "last_activity")
	public Date getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Date lastActivity) {
		this.lastActivity = lastActivity;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
	public List<OrganizationUser> getOrganizationUsers() {
		return organizationUsers;
	}

	public void setOrganizationUsers(List<OrganizationUser> organizationUsers) {
		this.organizationUsers = organizationUsers;
	}

	// @Transient stops these UserDetails getters from being mapped as columns, since this entity's
	// mapping is read from getters. An empty list means no authority is granted here.
	@Transient
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return Collections.emptyList();
	}

	@Transient
	public boolean isAccountNonExpired() {
		return true;
	}

	@Transient
	public boolean isAccountNonLocked() {
		return true;
	}

	@Transient
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Transient
	public boolean isEnabled() {
		// A null remove counts as not removed. The user is enabled only when not removed and the
		// status is ACTIVE or INACTIVE; any other status, including null, makes this false.
		return !Boolean.TRUE.equals(getRemove()) && (UserStatus.ACTIVE.equals(status) || UserStatus.INACTIVE.equals(status));
	}

	// Leaves out the password and the remove flag.
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("username", getUsername());
		map.put("email", getEmail());
		map.put("firstName", getFirstName());
		map.put("status", getStatus());
		map.put("isRoot", getIsRoot());
		map.put("externalId", getExternalId());
		map.put("lastActivity", getLastActivity());
		return map;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof User && getId() != null && getId().equals(((User) o).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals: the id's hash once an id is assigned, and the identity hash before that.
		// The value therefore changes when an unsaved user receives its id.
		return getId() != null ? getId().hashCode() : System.identityHashCode(this);
	}
}
