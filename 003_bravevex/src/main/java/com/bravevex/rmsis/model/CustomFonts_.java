/*
 * Static metamodel for CustomFonts, with typed handles for its name, style and file name strings
 * and its default and active flags, on top of the unique soft-deletable base.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomFonts.class)
public abstract class CustomFonts_ extends UniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<CustomFonts, String> fileName;
	public static volatile SingularAttribute<CustomFonts, Boolean> isDefault;
	public static volatile SingularAttribute<CustomFonts, String> name;
	public static volatile SingularAttribute<CustomFonts, String> style;
	public static volatile SingularAttribute<CustomFonts, Boolean> isActive;
	/**
	 * Each constant equals its attribute's property name; for example, IS_DEFAULT is isDefault.
	 */
	public static final String FILE_NAME = "fileName";
	public static final String IS_DEFAULT = "isDefault";
	public static final String NAME = "name";
	public static final String STYLE = "style";
	public static final String IS_ACTIVE = "isActive";
	
}
