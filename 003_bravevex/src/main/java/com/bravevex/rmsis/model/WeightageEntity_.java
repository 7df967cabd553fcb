/*
 * JPA static metamodel adding a default flag and an Integer weight to the attributes of its
 * unique-name, soft-deletable parent metamodel.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameUniqueSoftDeletableEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WeightageEntity.class)
public abstract class WeightageEntity_ extends NameUniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<WeightageEntity, Boolean> isDefault;
	public static volatile SingularAttribute<WeightageEntity, Integer> weight;

	public static final String IS_DEFAULT = "isDefault";
	public static final String WEIGHT = "weight";

}
