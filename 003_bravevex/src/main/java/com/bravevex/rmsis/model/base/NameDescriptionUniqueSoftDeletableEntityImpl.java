/*
 * Mapped superclass adding a long-text description to named, soft-deletable entities; unlike
 * NameDescriptionEntityImpl, it defines no toMap.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class NameDescriptionUniqueSoftDeletableEntityImpl extends NameUniqueSoftDeletableEntityImpl {

	private String description;

	/**
	 * Large text column, read and written as a plain String.
	 */
	@Lob
	@Column(name = "description", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
