/*
 * Adds a remove flag column to every entity built on the base entity; new instances start with the
 * flag false rather than null.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class SoftDeletableEntityImpl extends BaseEntityImpl implements SoftDeletableEntity {
	
	private Boolean remove = false;
	
	@Column(name="remove")
	public Boolean getRemove() {
		return remove;
	}
	
	public void setRemove(Boolean pRemoveFlag) {
		this.remove = pRemoveFlag;
	}
}
