/*
 * Static metamodel for Config, adding a single String value attribute to the inherited name and
 * description attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Config.class)
public abstract class Config_ extends NameDescriptionEntityImpl_ {

	public static volatile SingularAttribute<Config, String> value;
	public static final String VALUE = "value";
	
}
