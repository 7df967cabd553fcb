/*
 * Stores one user's value for one preference as a string. Both sides are linked through writable
 * id columns and read-only lazy associations.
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
@Table(name = "user_preference", uniqueConstraints = { @UniqueConstraint(columnNames = { "user_id", "preference_id" }) })
public class UserPreference extends BaseEntityImpl {
	private Long userId;
	private User user;
	private Long preferenceId;
	private Preference preference;
	// Stored as text of up to 255 characters, whatever the preference.
	private String value;

	@Column(name = "user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	// Cascade PERSIST means persisting this row with a new, unsaved User also persists that User.
	// The stored link still comes from setUserId.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Column(name = "preference_id", insertable = true, updatable = true)
	public Long getPreferenceId() {
		return preferenceId;
	}

	public void setPreferenceId(Long preferenceId) {
		this.preferenceId = preferenceId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "preference_id", insertable = false, updatable = false)
	public Preference getPreference() {
		return preference;
	}

	public void setPreference(Preference preference) {
		this.preference = preference;
	}

	@Column(name = "value", length = 255)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
