/*
 * Adds an external_id string column of up to 255 characters to entities built on the unique
 * soft-deletable base.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class ExternalEntityImpl extends UniqueSoftDeletableEntityImpl implements ExternalEntity {
	
	private String externalId;
	
	@Column(name="external_id", length=255)
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String pExternalId) {
		this.externalId = pExternalId;
	}
}
