/*
 * Entity for a named resource type in resource_type, where the unique constraint allows each name
 * only once.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "resource_type", uniqueConstraints = {
		@UniqueConstraint(columnNames = {"name"})
})
public class ResourceType extends NameEntityImpl {

	// JPA providers need a no-argument constructor to instantiate entities.
	public ResourceType(){ }
}
