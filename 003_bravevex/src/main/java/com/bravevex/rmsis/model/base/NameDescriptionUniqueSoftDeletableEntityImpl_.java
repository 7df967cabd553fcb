/*
 * Static metamodel adding description to the named soft-deletable metamodel, both as a
 * provider-filled typed attribute and as a string constant.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NameDescriptionUniqueSoftDeletableEntityImpl.class)
public abstract class NameDescriptionUniqueSoftDeletableEntityImpl_ extends NameUniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<NameDescriptionUniqueSoftDeletableEntityImpl, String> description;

	public static final String DESCRIPTION = "description";
}
