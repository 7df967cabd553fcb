/*
 * Base entity contract adding a readable and writable name.
 */
package com.bravevex.rmsis.model.base;

public interface NameEntity extends BaseEntity {
	public String getName();
	public void setName(String name);
}
