/*
 * JPA static metamodel of UniqueSoftDeletableEntityImpl, exposing the uniqueKey attribute, which
 * the persistence provider fills in at startup, and that attribute's name as a String constant.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UniqueSoftDeletableEntityImpl.class)
public abstract class UniqueSoftDeletableEntityImpl_ extends SoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<UniqueSoftDeletableEntityImpl, Long> uniqueKey;

	public static final String UNIQUE_KEY = "uniqueKey";
}
