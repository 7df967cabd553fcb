/*
 * Service contract for TestStepField that adds nothing to EntityFieldManager keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.TestStepField;

public interface TestStepFieldManager extends EntityFieldManager<TestStepField, Long> {
}
