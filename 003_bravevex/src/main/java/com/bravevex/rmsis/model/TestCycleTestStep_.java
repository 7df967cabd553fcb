/*
 * JPA static metamodel for the test cycle step entity, used to build type-checked Criteria
 * queries. The persistence provider assigns each attribute field when the persistence unit starts,
 * so the fields are null before then. Both id properties and their object associations are listed,
 * matching the double mappings in the entity.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TestCycleTestStep.class)
public abstract class TestCycleTestStep_ extends BaseEntityImpl_ {

	/**
	 * Volatile because the provider writes these static fields once at startup, and query code on
	 * other threads must see the assigned values.
	 */
	public static volatile SingularAttribute<TestCycleTestStep, String> actualResults;
	public static volatile SingularAttribute<TestCycleTestStep, TestCycle> testCycle;
	public static volatile SingularAttribute<TestCycleTestStep, Long> statusId;
	public static volatile SingularAttribute<TestCycleTestStep, Long> testCaseTestStepId;
	public static volatile SingularAttribute<TestCycleTestStep, Long> testCycleId;
	public static volatile SingularAttribute<TestCycleTestStep, TestCaseTestStep> testCaseTestStep;
	public static volatile SingularAttribute<TestCycleTestStep, TestCaseStatus> status;

	/**
	 * The constants carry the same property names as strings, for APIs that take attribute names
	 * instead of metamodel objects.
	 */
	public static final String ACTUAL_RESULTS = "actualResults";
	public static final String TEST_CYCLE = "testCycle";
	public static final String STATUS_ID = "statusId";
	public static final String TEST_CASE_TEST_STEP_ID = "testCaseTestStepId";
	public static final String TEST_CYCLE_ID = "testCycleId";
	public static final String TEST_CASE_TEST_STEP = "testCaseTestStep";
	public static final String STATUS = "status";

}
