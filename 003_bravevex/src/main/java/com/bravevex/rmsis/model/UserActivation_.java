/*
 * JPA static metamodel for user activations, exposing the activation code and the owning user as a
 * raw id and as an association.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserActivation.class)
public abstract class UserActivation_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<UserActivation, String> activationCode;
	public static volatile SingularAttribute<UserActivation, User> user;
	public static volatile SingularAttribute<UserActivation, Long> userId;

	/**
	 * String forms of the same property names for text-based query building.
	 */
	public static final String ACTIVATION_CODE = "activationCode";
	public static final String USER = "user";
	public static final String USER_ID = "userId";

}
