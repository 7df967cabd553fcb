/*
 * JPA static metamodel for FieldOption; the persistence provider fills these volatile fields at
 * startup so criteria queries can name attributes with compile-time types.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldOption.class)
public abstract class FieldOption_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<FieldOption, Long> parentFieldOptionId;
	public static volatile SingularAttribute<FieldOption, CustomField> field;
	public static volatile SingularAttribute<FieldOption, Integer> sortNumber;
	/**
	 * Long here, unlike the Integer uniqueKey in EntityFieldImpl_, matching FieldOption's own
	 * getter.
	 */
	public static volatile SingularAttribute<FieldOption, Long> uniqueKey;
	public static volatile SingularAttribute<FieldOption, FieldOption> parentFieldOption;
	public static volatile SingularAttribute<FieldOption, Long> fieldId;
	public static volatile SingularAttribute<FieldOption, String> option;
	
	/**
	 * Attribute names as strings, one per field above, for APIs that take a property name.
	 */
	public static final String PARENT_FIELD_OPTION_ID = "parentFieldOptionId";
	public static final String FIELD = "field";
	public static final String SORT_NUMBER = "sortNumber";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String PARENT_FIELD_OPTION = "parentFieldOption";
	public static final String FIELD_ID = "fieldId";
	public static final String OPTION = "option";

}
