/*
 * Soft-deletable unique entity contract that adds a readable and writable external id.
 */
package com.bravevex.rmsis.model.base;

public interface ExternalEntity extends UniqueSoftDeletableEntity {
	public String getExternalId();
	public void setExternalId(String externalId);
}
