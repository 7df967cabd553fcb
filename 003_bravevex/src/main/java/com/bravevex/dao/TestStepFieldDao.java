/*
 * Binds the generic EntityFieldDao to TestStepField with Long keys and adds nothing.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.TestStepField;

public interface TestStepFieldDao extends EntityFieldDao<TestStepField, Long> {
}
