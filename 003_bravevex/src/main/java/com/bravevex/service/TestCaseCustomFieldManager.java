/*
 * Service contract for TestCaseCustomField entities scoped by organization id. It offers a
 * filtered list with a matching count, enable, disable and batch delete. It also offers
 * save-or-update with a name, field type id and unit.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCustomField;

import java.util.List;
import java.util.Map;

public interface TestCaseCustomFieldManager extends GenericManager<TestCaseCustomField, Long> {
	void deleteCustomFields(List<Long> customFieldIds) throws RMsisException;

	void disableCustomField(Long customFieldId) throws RMsisException;

	void enableCustomField(Long customFieldId) throws RMsisException;

	List<TestCaseCustomField> getCustomFieldsByOrganizationId(Long orgId, Map filter) throws RMsisException;

	/**
	 * Takes the same organization id and filter as the list query.
	 */
	Integer getCustomFieldsCountByOrganizationId(Long orgId, Map filter) throws RMsisException;

	TestCaseCustomField saveOrUpdateCustomField(Long orgId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit) throws RMsisException;
}
