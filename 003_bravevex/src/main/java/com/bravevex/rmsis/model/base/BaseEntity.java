/*
 * Common contract for entities exposing a Long database id.
 */
package com.bravevex.rmsis.model.base;

public interface BaseEntity {
	public Long getId();
}
