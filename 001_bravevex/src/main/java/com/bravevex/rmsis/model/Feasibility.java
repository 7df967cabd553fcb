package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * This is to map with feasibility table
 * */
@Entity
@Table(name = "feasibility")
public class Feasibility extends NameEntity {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances incompatible.
	 */
	private static final long serialVersionUID = 1L;
}
