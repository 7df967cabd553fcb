/*
 * Saves and deletes options of a test-case custom field. The DAO validates each request first, and
 * only then is the change written through the inherited generic save and remove.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseFieldOptionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.service.TestCaseFieldOptionManager;

public class TestCaseFieldOptionManagerImpl extends GenericManagerImpl<TestCaseFieldOption, Long> implements TestCaseFieldOptionManager {

	private final TestCaseFieldOptionDao testCaseFieldOptionDao;

	public TestCaseFieldOptionManagerImpl(TestCaseFieldOptionDao testCaseFieldOptionDao) {
		super(testCaseFieldOptionDao);
		this.testCaseFieldOptionDao = testCaseFieldOptionDao;
	}

	public TestCaseFieldOption saveOrUpdateFieldOption(Long customFieldId, Long fieldOptionId, String name) throws RMsisException {
		// Validation runs first, so a rejected request throws RMsisException before any option is
		// built or loaded.
		testCaseFieldOptionDao.validateSaveOrUpdateFieldOption(customFieldId, fieldOptionId, name);
		TestCaseFieldOption fieldOption;
		// A null or zero id means a new option. For example, fieldOptionId 0 creates an option
		// bound to customFieldId, while 7 loads option 7 and only changes its name, leaving its
		// field id as stored.
		if (fieldOptionId == null || fieldOptionId.equals(0L)) {
			fieldOption = new TestCaseFieldOption();
			fieldOption.setFieldId(customFieldId);
		} else {
			fieldOption = get(fieldOptionId);
		}
		fieldOption.setOption(name);
		return save(fieldOption);
	}

	public void deleteFieldOption(Long fieldOptionId) throws RMsisException {
		// Validation comes before removal, so a rejected delete leaves the option in place.
		testCaseFieldOptionDao.validateDeleteFieldOption(fieldOptionId);
		remove(fieldOptionId);
	}
}
