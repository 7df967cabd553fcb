/*
 * Static JPA metamodel for AttachmentType, with only inherited attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AttachmentType.class)
public abstract class AttachmentType_ extends NameEntityImpl_ {

}
