/*
 * Binds EntityFieldManager to TestCaseField with Long keys, adding no methods.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.TestCaseField;

public interface TestCaseFieldManager extends EntityFieldManager<TestCaseField, Long> {
}
