/*
 * JPA static metamodel adding the owning test step, as an object and as a raw id, to the inherited
 * field attributes.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TestStepField.class)
public abstract class TestStepField_ extends EntityFieldImpl_ {

	public static volatile SingularAttribute<TestStepField, TestStep> testStep;
	public static volatile SingularAttribute<TestStepField, Long> testStepId;

	public static final String TEST_STEP = "testStep";
	public static final String TEST_STEP_ID = "testStepId";

}
