/*
 * Static metamodel for Category; it adds no attributes beyond the name and description base.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Category.class)
public abstract class Category_ extends NameDescriptionEntityImpl_ {

	
}
