/*
 * JPA static metamodel for test steps, used in Criteria queries over step text, external id,
 * version and commit state. The provider assigns these fields when the persistence unit starts.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TestStep.class)
public abstract class TestStep_ extends BaseEntityImpl_ {

	/**
	 * origin is typed TestStep, so a step refers to another step; originId lets queries match that
	 * reference without a self-join.
	 */
	public static volatile SingularAttribute<TestStep, Long> originId;
	public static volatile SingularAttribute<TestStep, TestStep> origin;
	public static volatile SingularAttribute<TestStep, String> action;
	public static volatile SingularAttribute<TestStep, String> externalId;
	public static volatile SingularAttribute<TestStep, String> expectedResults;
	/**
	 * Integer version alongside Boolean isCommitted, so queries can pick particular versions or
	 * only committed ones.
	 */
	public static volatile SingularAttribute<TestStep, Integer> version;
	public static volatile SingularAttribute<TestStep, Boolean> isCommitted;

	public static final String ORIGIN_ID = "originId";
	public static final String ORIGIN = "origin";
	public static final String ACTION = "action";
	public static final String EXTERNAL_ID = "externalId";
	public static final String EXPECTED_RESULTS = "expectedResults";
	public static final String VERSION = "version";
	public static final String IS_COMMITTED = "isCommitted";

}
