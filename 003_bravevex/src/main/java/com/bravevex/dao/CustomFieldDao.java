/*
 * Data access for custom fields per organization, optionally per project, and per entity type. It
 * covers create-or-update, enable, disable and delete. It also offers filtered listing with a
 * matching count query and returns the field ids enabled by default.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;

import java.util.List;
import java.util.Map;

public interface CustomFieldDao extends BaseDao<CustomField, Long> {
	/**
	 * Deletion takes the EntityFieldDao that holds the field values, plus a force flag, along with
	 * the field ids.
	 */
	void deleteCustomFields(Long orgId, Long projectId, List<Long> fieldIds, String entityType, EntityFieldDao entityFieldDao, boolean force) throws RMsisException;
	void disableCustomField(Long orgId, Long projectId, Long customFieldId) throws RMsisException;
	void enableCustomField(Long orgId, Long projectId, Long customFieldId) throws RMsisException;
	List<CustomField> getCustomFieldsByOrganizationId(Long orgId, Long projectId, String entityType, Map filter) throws RMsisException;
	Integer getCustomFieldsCountByOrganizationId(Long orgId, Long projectId, String entityType, Map filter) throws RMsisException;
	List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long orgId, String entityType) throws RMsisException;
	CustomField saveOrUpdateCustomField(Long orgId, Long projectId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit, Boolean isEditableForCommitted, String entityType) throws RMsisException;
}
