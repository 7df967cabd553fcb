/*
 * Contract for entities that return a copy through clone().
 */
package com.bravevex;

public interface CloneableEntity {
	public CloneableEntity clone();
}
