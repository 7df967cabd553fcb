/*
 * Metamodel for Feasibility, adding nothing to WeightageEntity_.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Feasibility.class)
public abstract class Feasibility_ extends WeightageEntity_ {

}
