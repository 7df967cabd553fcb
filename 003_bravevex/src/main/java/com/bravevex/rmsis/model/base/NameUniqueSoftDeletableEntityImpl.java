/*
 * Mapped superclass adding a name column of up to 255 characters to unique soft-deletable
 * entities, without a toMap of its own.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class NameUniqueSoftDeletableEntityImpl extends UniqueSoftDeletableEntityImpl implements NameEntity {

	private String name;

	@Column(name = "name", length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
