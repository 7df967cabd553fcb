/*
 * Binds NameEntityManagerImpl to FieldType with Long keys, handing FieldTypeDao to its superclass
 * and adding nothing else.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.FieldTypeDao;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.service.FieldTypeManager;

public class FieldTypeManagerImpl extends NameEntityManagerImpl<FieldType, Long> implements FieldTypeManager {

	public FieldTypeManagerImpl(FieldTypeDao fieldTypeDao) {
		super(fieldTypeDao);
	}
}
