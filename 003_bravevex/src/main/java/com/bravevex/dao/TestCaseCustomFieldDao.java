/*
 * Declares a BaseDao contract for TestCaseCustomField records, with boolean checks to run before
 * saving or deleting fields.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCustomField;

import java.util.List;

public interface TestCaseCustomFieldDao extends BaseDao<TestCaseCustomField, Long> {
	void disableCustomField(Long customFieldId) throws RMsisException;
	boolean validateSaveOrUpdateCustomField(Long orgId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit) throws RMsisException;
	boolean validateDeleteCustomFields(List<Long> fieldIds) throws RMsisException;
}
