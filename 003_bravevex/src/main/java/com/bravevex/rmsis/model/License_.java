/*
 * JPA static metamodel for License, exposing its key and passcode attributes as typed handles and
 * as string names.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(License.class)
public abstract class License_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<License, String> key;
	public static volatile SingularAttribute<License, String> passcode;
	
	public static final String KEY = "key";
	public static final String PASSCODE = "passcode";

}
