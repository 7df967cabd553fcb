/*
 * JPA static metamodel for NamedFilter, which extends the name and description metamodel with a
 * filter referenced both by id and by association, a visible-columns setting and a public flag;
 * the provider fills these fields at startup.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NamedFilter.class)
public abstract class NamedFilter_ extends NameDescriptionEntityImpl_ {

	public static volatile SingularAttribute<NamedFilter, Long> filterId;
	public static volatile SingularAttribute<NamedFilter, Filter> filter;
	public static volatile SingularAttribute<NamedFilter, String> visibleColumnsConf;
	public static volatile SingularAttribute<NamedFilter, Boolean> isPublic;
	
	public static final String FILTER_ID = "filterId";
	public static final String FILTER = "filter";
	public static final String VISIBLE_COLUMNS_CONF = "visibleColumnsConf";
	public static final String IS_PUBLIC = "isPublic";

}
