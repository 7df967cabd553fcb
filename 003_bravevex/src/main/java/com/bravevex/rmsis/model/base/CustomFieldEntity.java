/*
 * Marker combining a named entity with map conversion; it declares no members of its own.
 */
package com.bravevex.rmsis.model.base;

import com.bravevex.EntityMap;

public interface CustomFieldEntity extends NameEntity, EntityMap {
}
