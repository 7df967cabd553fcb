/*
 * JPA static metamodel for Priority, adding nothing beyond the attributes inherited from
 * WeightageEntity_.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=Priority.class) 
public abstract class Priority_ extends WeightageEntity_ {
	
}
