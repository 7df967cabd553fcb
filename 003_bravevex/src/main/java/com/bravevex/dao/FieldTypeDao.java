/*
 * Data access for field types that reuses the name-keyed lookup and creation contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.FieldType;

public interface FieldTypeDao extends NameEntityDao<FieldType, Long> {
}
