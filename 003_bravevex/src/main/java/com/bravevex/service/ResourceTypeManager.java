/*
 * Declares name-based lookup and creation of resource types over the generic persistence
 * operations.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ResourceType;

public interface ResourceTypeManager extends GenericManager<ResourceType, Long>{
	public ResourceType getByName(String name);
	public Long getIdByName(String name);
	public ResourceType create(String name);
	public ResourceType createIfNotExists(String name);
}
