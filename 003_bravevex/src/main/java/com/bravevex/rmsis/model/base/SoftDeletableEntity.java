/*
 * Base entity contract adding a readable and writable Boolean remove flag.
 */
package com.bravevex.rmsis.model.base;

public interface SoftDeletableEntity extends BaseEntity {
	public Boolean getRemove();
	public void setRemove(Boolean remove);
}
