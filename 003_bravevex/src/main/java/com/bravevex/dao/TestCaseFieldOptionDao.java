/*
 * Declares a BaseDao contract for TestCaseFieldOption records, with option lookup tables and
 * boolean checks on save and delete.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseFieldOption;

import java.util.List;
import java.util.Map;

public interface TestCaseFieldOptionDao extends BaseDao<TestCaseFieldOption, Long> {
	/**
	 * The values are lists of raw Maps, so their entry keys are fixed only by the implementation.
	 */
	Map<Long,List<Map>> getFieldIdOptionsHash();
	Map<String,String> getIdStringOptionHash();
	boolean validateSaveOrUpdateFieldOption(Long customFieldId, Long fieldOptionId, String optionName) throws RMsisException;
	boolean validateDeleteFieldOption(Long fieldOptionId) throws RMsisException;
}
