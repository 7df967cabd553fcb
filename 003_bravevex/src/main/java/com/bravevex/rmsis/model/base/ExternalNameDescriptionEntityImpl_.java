package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodel for ExternalNameDescriptionEntityImpl. NAME and DESCRIPTION must match the property
 * names.
 */
@StaticMetamodel(ExternalNameDescriptionEntityImpl.class)
public abstract class ExternalNameDescriptionEntityImpl_ extends ExternalEntityImpl_ {

	public static volatile SingularAttribute<ExternalNameDescriptionEntityImpl, String> name;
	public static volatile SingularAttribute<ExternalNameDescriptionEntityImpl, String> description;

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
}
