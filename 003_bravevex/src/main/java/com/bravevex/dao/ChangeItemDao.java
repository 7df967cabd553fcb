/*
 * Data access for change-history items. Each item records one field change on an entity type, with
 * old and new values in several forms (value, display string, database id and version), tied to a
 * change group.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ChangeItem;

import java.util.List;

public interface ChangeItemDao extends BaseDao<ChangeItem, Long> {
	/**
	 * The two create overloads differ only in how they identify the entity type: by its numeric id
	 * or by its name.
	 */
	ChangeItem create(Long entityTypeId, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException;
	ChangeItem create(String entityType, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException;
	void deleteChangeItems(List<ChangeItem> changeItems);
	List<ChangeItem> getByEntityTypeIdAndFieldNames(Long entityTypeId, List<String> fieldNames);
	List<ChangeItem> getChangeItemsByOperations(List<String> operations);
	void saveOrUpdateAll(List<ChangeItem> cis);
}
