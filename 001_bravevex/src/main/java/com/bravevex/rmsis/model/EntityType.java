/*
 * JPA entity for the entity_type table, with every column inherited.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="entity_type")
public class EntityType extends NameEntity{
	
}
