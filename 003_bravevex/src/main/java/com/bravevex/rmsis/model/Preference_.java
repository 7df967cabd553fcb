/*
 * Metamodel for Preference, adding nothing to NameDescriptionEntityImpl_.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Preference.class)
public abstract class Preference_ extends NameDescriptionEntityImpl_ {

}
