/*
 * JPA static metamodel for EntityFieldImpl. The persistence provider fills the volatile
 * SingularAttribute fields when it starts, giving typed attribute handles for criteria queries;
 * before that they are null.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EntityFieldImpl.class)
public abstract class EntityFieldImpl_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<EntityFieldImpl, CustomField> field;
	public static volatile SingularAttribute<EntityFieldImpl, String> textValue;
	public static volatile SingularAttribute<EntityFieldImpl, String> plainTextValue;
	public static volatile SingularAttribute<EntityFieldImpl, Integer> uniqueKey;
	public static volatile SingularAttribute<EntityFieldImpl, String> value;
	public static volatile SingularAttribute<EntityFieldImpl, Long> fieldId;
	
	/**
	 * The same attribute names as plain strings, usable where an API takes a property name.
	 */
	public static final String FIELD = "field";
	public static final String TEXT_VALUE = "textValue";
	public static final String PLAIN_TEXT_VALUE = "plainTextValue";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String VALUE = "value";
	public static final String FIELD_ID = "fieldId";

}
