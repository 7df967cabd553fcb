/*
 * Contract joining external id and name with a readable and writable description.
 */
package com.bravevex.rmsis.model.base;

public interface ExternalNameDescriptionEntity extends ExternalEntity, NameEntity {
	public String getDescription();
	public void setDescription(String description);
}
