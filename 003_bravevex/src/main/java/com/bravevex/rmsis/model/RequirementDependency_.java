/*
 * JPA static metamodel for RequirementDependency. The persistence provider fills the volatile
 * SingularAttribute fields when the persistence unit starts, so criteria queries can name these
 * attributes with their types checked, and the String constants hold the same names for
 * string-based paths. Attributes inherited from the entity's base come from the
 * UniqueSoftDeletableEntityImpl_ metamodel this class extends.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The annotation binds this metamodel to the entity, and the fields stay null until the provider
 * has initialised the persistence unit.
 */
@StaticMetamodel(RequirementDependency.class)
public abstract class RequirementDependency_ extends com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<RequirementDependency, Long> dependencyId;
	public static volatile SingularAttribute<RequirementDependency, Requirement> dependency;
	public static volatile SingularAttribute<RequirementDependency, Requirement> requirement;
	public static volatile SingularAttribute<RequirementDependency, Long> requirementId;
	public static volatile SingularAttribute<RequirementDependency, Long> baselineId;

	public static final String DEPENDENCY_ID = "dependencyId";
	public static final String DEPENDENCY = "dependency";
	public static final String REQUIREMENT = "requirement";
	public static final String REQUIREMENT_ID = "requirementId";
	public static final String BASELINE_ID = "baselineId";

}
