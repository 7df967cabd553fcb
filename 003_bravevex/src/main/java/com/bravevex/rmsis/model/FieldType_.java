/*
 * Metamodel for FieldType with no attributes beyond NameEntityImpl_.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldType.class)
public abstract class FieldType_ extends NameEntityImpl_ {

}
