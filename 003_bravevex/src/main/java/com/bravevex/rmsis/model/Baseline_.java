/*
 * Static metamodel for Baseline, adding its project id, latest and committed flags and its list of
 * BaselineEntity rows to the attributes inherited from the name, description, unique and
 * soft-delete base metamodel.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionUniqueSoftDeletableEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Baseline.class)
public abstract class Baseline_ extends NameDescriptionUniqueSoftDeletableEntityImpl_ {

	/**
	 * Spelled baselineEntitys to match the property name on Baseline; any other spelling would not
	 * resolve.
	 */
	public static volatile ListAttribute<Baseline, BaselineEntity> baselineEntitys;
	public static volatile SingularAttribute<Baseline, Boolean> isLatest;
	public static volatile SingularAttribute<Baseline, Long> projectId;
	public static volatile SingularAttribute<Baseline, Boolean> isCommitted;
	public static final String BASELINE_ENTITYS = "baselineEntitys";
	public static final String IS_LATEST = "isLatest";
	public static final String PROJECT_ID = "projectId";
	public static final String IS_COMMITTED = "isCommitted";
	
}
