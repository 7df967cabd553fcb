/*
 * Static metamodel adding name to the unique soft-deletable metamodel, both as a typed attribute
 * and as a string constant.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NameUniqueSoftDeletableEntityImpl.class)
public abstract class NameUniqueSoftDeletableEntityImpl_ extends UniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<NameUniqueSoftDeletableEntityImpl, String> name;

	public static final String NAME = "name";
}
