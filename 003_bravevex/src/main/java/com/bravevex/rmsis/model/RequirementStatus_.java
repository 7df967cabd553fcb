/*
 * JPA static metamodel for RequirementStatus, adding a color, a sort number and planned/active
 * flags to the NameEntityImpl_ attributes. The constants repeat the attribute names as strings.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.enums.Color;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RequirementStatus.class)
public abstract class RequirementStatus_ extends com.bravevex.rmsis.model.base.NameEntityImpl_ {

	/**
	 * The attribute is typed by the Color enum, so criteria comparisons on it take Color values,
	 * not strings.
	 */
	public static volatile SingularAttribute<RequirementStatus, Color> color;
	public static volatile SingularAttribute<RequirementStatus, Integer> sortNumber;
	public static volatile SingularAttribute<RequirementStatus, Boolean> isPlanned;
	public static volatile SingularAttribute<RequirementStatus, Boolean> isActive;

	public static final String COLOR = "color";
	public static final String SORT_NUMBER = "sortNumber";
	public static final String IS_PLANNED = "isPlanned";
	public static final String IS_ACTIVE = "isActive";

}
