/*
 * Records one user's vote on one requirement as a join row. Each side is mapped twice on the same
 * column: once as a raw id and once as a lazy association.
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

/**
 * The unique pair of requirement_id and user_id allows each user at most one vote per requirement.
 * A second insert for the same pair fails at the database.
 */
@Entity
@Table(name = "requirement_user_vote", uniqueConstraints = { @UniqueConstraint(columnNames = { "requirement_id", "user_id" }) })
public class RequirementUserVote extends BaseEntityImpl {
	private Long requirementId;
	private Requirement requirement;
	private Long userId;
	private User user;

	@Column(name = "requirement_id", insertable = true, updatable = true)
	public Long getRequirementId() {
		return requirementId;
	}

	public void setRequirementId(Long requirementId) {
		this.requirementId = requirementId;
	}

	// Read-only view of requirement_id. Because insertable and updatable are false, only
	// setRequirementId decides what is stored; setting just the association leaves the column
	// unchanged.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "requirement_id", insertable = false, updatable = false)
	public Requirement getRequirement() {
		return requirement;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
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
}
