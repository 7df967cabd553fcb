/*
 * JPA static metamodel for workflows; it adds nothing, since every attribute is inherited from the
 * name and description metamodel.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Workflow.class)
public abstract class Workflow_ extends NameDescriptionEntityImpl_ {

}
