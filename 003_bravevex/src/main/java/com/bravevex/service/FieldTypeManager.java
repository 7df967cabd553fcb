/*
 * Binds the name-entity contract to FieldType entities with Long ids and adds no methods.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.FieldType;

public interface FieldTypeManager extends NameEntityManager<FieldType, Long>{}
