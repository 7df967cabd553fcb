/*
 * JPA static metamodel for per-user preference values. Each row links a user and a preference
 * definition, listed both as raw ids and as associations, and holds a String value. Queries can
 * filter by either id without joining.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserPreference.class)
public abstract class UserPreference_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<UserPreference, Long> preferenceId;
	public static volatile SingularAttribute<UserPreference, Preference> preference;
	public static volatile SingularAttribute<UserPreference, Long> userId;
	public static volatile SingularAttribute<UserPreference, User> user;
	/**
	 * The value is typed String, so any conversion to another type happens outside this metamodel.
	 */
	public static volatile SingularAttribute<UserPreference, String> value;

	public static final String PREFERENCE_ID = "preferenceId";
	public static final String PREFERENCE = "preference";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String VALUE = "value";

}
