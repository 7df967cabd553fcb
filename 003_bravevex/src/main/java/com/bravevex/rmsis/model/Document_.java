/*
 * Static metamodel for Document, whose only own attribute is the binary content, typed as a byte
 * array.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Document.class)
public abstract class Document_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<Document, byte[]> content;
	public static final String CONTENT = "content";
	
}
