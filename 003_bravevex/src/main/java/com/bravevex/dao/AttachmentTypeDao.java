/*
 * Data access for attachment types, which are looked up by name or created, including a variant
 * that creates only if absent.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.AttachmentType;

public interface AttachmentTypeDao extends BaseDao<AttachmentType, Long> {
	AttachmentType create(String name);
	AttachmentType createIfNotExists(String name);
	AttachmentType getByName(String name);
	Long getIdByName(String name);
}
