/*
 * Static metamodel adding the name attribute and its string constant to the id metamodel; the
 * provider fills the attribute.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NameEntityImpl.class)
public abstract class NameEntityImpl_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<NameEntityImpl, String> name;

	public static final String NAME = "name";
}
