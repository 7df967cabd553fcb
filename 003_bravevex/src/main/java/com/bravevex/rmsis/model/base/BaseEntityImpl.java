/*
 * Mapped superclass that gives every subclass a generated Long primary key, on top of
 * TimestampableEntityImpl.
 */
package com.bravevex.rmsis.model.base;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class BaseEntityImpl extends TimestampableEntityImpl implements BaseEntity, Serializable {

	private Long id;

	/**
	 * IDENTITY leaves id null until the database assigns it on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
