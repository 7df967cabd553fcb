/*
 * Holds one test step's action and expected results as long text, along with a version counter, a
 * committed flag and an optional link to another TestStep through origin_id.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "test_step")
public class TestStep extends BaseEntityImpl {
	private String action;
	private String expectedResults;
	private String externalId;
	/**
	 * New steps start at version 1 and uncommitted.
	 */
	private Integer version = 1;
	private Boolean isCommitted = false;
	private Long originId;
	private TestStep origin;

	@Lob
	@Column(name = "action", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Lob
	@Column(name = "expected_results", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getExpectedResults() {
		return expectedResults;
	}

	public void setExpectedResults(String expectedResults) {
		this.expectedResults = expectedResults;
	}

	@Column(name = "external_id", length = 255)
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Column(name = "version")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Column(name = "is_committed")
	public Boolean getIsCommitted() {
		return isCommitted;
	}

	public void setIsCommitted(Boolean isCommitted) {
		this.isCommitted = isCommitted;
	}

	/**
	 * Null when the step has no origin. This is the column actually written, since getOrigin is
	 * read-only.
	 */
	@Column(name = "origin_id", insertable = true, updatable = true)
	public Long getOriginId() {
		return originId;
	}

	public void setOriginId(Long originId) {
		this.originId = originId;
	}

	/**
	 * Self-reference on origin_id with no cascade, so the origin step is never persisted through
	 * this one.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "origin_id", insertable = false, updatable = false)
	public TestStep getOrigin() {
		return origin;
	}

	public void setOrigin(TestStep origin) {
		this.origin = origin;
	}
}
