/*
 * Metamodel for EntityType; it declares no attributes beyond NameEntityImpl_.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EntityType.class)
public abstract class EntityType_ extends NameEntityImpl_ {

}
