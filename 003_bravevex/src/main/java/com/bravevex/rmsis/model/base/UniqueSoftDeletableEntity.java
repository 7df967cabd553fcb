/*
 * Adds a Long uniqueKey getter and setter to SoftDeletableEntity.
 */
package com.bravevex.rmsis.model.base;

public interface UniqueSoftDeletableEntity extends SoftDeletableEntity {
	public Long getUniqueKey();
	public void setUniqueKey(Long uniqueKey);
}
