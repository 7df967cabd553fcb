/*
 * Static metamodel adding externalId to the soft-deletable unique attributes, both as a
 * provider-filled typed attribute and as a string name.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalEntityImpl.class)
public abstract class ExternalEntityImpl_ extends UniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<ExternalEntityImpl, String> externalId;

	public static final String EXTERNAL_ID = "externalId";
}
