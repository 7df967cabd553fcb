/*
 * Static metamodel for Criticality; all its attributes come from the weightage base.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Criticality.class)
public abstract class Criticality_ extends WeightageEntity_ {

	
}
