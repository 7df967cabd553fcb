/*
 * Static metamodel adding the Boolean remove attribute and its string name to the id metamodel.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SoftDeletableEntityImpl.class)
public abstract class SoftDeletableEntityImpl_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<SoftDeletableEntityImpl, Boolean> remove;

	public static final String REMOVE = "remove";
}
