/*
 * Empty metamodel: ResourceType adds no attributes beyond those of NameEntityImpl_.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResourceType.class)
public abstract class ResourceType_ extends com.bravevex.rmsis.model.base.NameEntityImpl_ {

}
