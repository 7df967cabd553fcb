/*
 * Static metamodel adding the description attribute and its string name to the named-entity
 * metamodel.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NameDescriptionEntityImpl.class)
public abstract class NameDescriptionEntityImpl_ extends NameEntityImpl_ {

	public static volatile SingularAttribute<NameDescriptionEntityImpl, String> description;

	public static final String DESCRIPTION = "description";
}
