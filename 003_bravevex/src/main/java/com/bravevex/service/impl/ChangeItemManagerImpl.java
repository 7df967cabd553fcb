/*
 * Manages individual change items by delegating to the ChangeItemDao. It creates one item under a
 * change group with field name, operation, old and new values, strings, database values and
 * versions. It also deletes a given list, and selects items by entity type and field names or by
 * operation.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ChangeItemDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.service.ChangeItemManager;

import java.util.List;

public class ChangeItemManagerImpl extends GenericManagerImpl<ChangeItem, Long> implements ChangeItemManager {

	private final ChangeItemDao changeItemDao;

	public ChangeItemManagerImpl(ChangeItemDao changeItemDao) {
		super(changeItemDao);
		this.changeItemDao = changeItemDao;
	}

	/**
	 * Unlike the create overloads in ChangeGroupManagerImpl, this takes no user, project or entity
	 * id; the item is linked to its context only through changeGroupId.
	 */
	public ChangeItem create(Long entityTypeId, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		return changeItemDao.create(entityTypeId, fieldName, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}

	public void deleteChangeItems(List<ChangeItem> changeItems) {
		changeItemDao.deleteChangeItems(changeItems);
	}

	public List<ChangeItem> getByEntityTypeIdAndFieldNames(Long entityTypeId, List<String> fieldNames) {
		return changeItemDao.getByEntityTypeIdAndFieldNames(entityTypeId, fieldNames);
	}

	/**
	 * Takes a list of operation names, the same form that ChangeGroupManagerImpl uses when
	 * deleting groups and items by operation.
	 */
	public List<ChangeItem> getChangeItemsByOperations(List<String> operations) {
		return changeItemDao.getChangeItemsByOperations(operations);
	}
}
