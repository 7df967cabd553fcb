/*
 * JPA static metamodel for the id attribute, filled in by the provider at startup, plus the
 * attribute name as a string constant.
 */
package com.bravevex.rmsis.model.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEntityImpl.class)
public abstract class BaseEntityImpl_ {

	public static volatile SingularAttribute<BaseEntityImpl, Long> id;

	public static final String ID = "id";
}
