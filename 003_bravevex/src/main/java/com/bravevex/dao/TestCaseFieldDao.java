/*
 * Declares an EntityFieldDao for TestCaseField with Long keys and no added members.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.TestCaseField;

public interface TestCaseFieldDao extends EntityFieldDao<TestCaseField, Long> {
}
