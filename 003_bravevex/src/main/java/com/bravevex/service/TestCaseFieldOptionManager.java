/*
 * Service contract for TestCaseFieldOption entities: save or update an option of a custom field by
 * name, and delete an option by id.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseFieldOption;

public interface TestCaseFieldOptionManager extends GenericManager<TestCaseFieldOption, Long> {
	void deleteFieldOption(Long fieldOptionId) throws RMsisException;

	TestCaseFieldOption saveOrUpdateFieldOption(Long customFieldId, Long fieldOptionId, String name) throws RMsisException;
}
