/*
 * Maps a generic row in temporary_store that pairs a numeric uuid with one Long value and one
 * String value, with no associations.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "temporary_store")
public class TemporaryStore extends BaseEntityImpl {
	/**
	 * Held as a Long, not a java.util.UUID, and not declared unique, so several rows may share it.
	 */
	private Long uuid;
	private Long longValue;
	private String stringValue;

	@Column(name = "uuid")
	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	@Column(name = "long_value")
	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	@Column(name = "string_value", length = 255)
	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
