/*
 * Service contract for AttachmentType that adds name-based create-if-absent and id lookup to
 * GenericManager.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.AttachmentType;

public interface AttachmentTypeManager extends GenericManager<AttachmentType, Long> {
	AttachmentType createIfNotExists(String name);

	Long getIdByName(String name);
}
