/*
 * JPA static metamodel that adds RequirementField's requirement, as an id and as an entity, to the
 * attributes inherited from EntityFieldImpl_. The provider fills the volatile fields at startup,
 * and the constants give the same names as strings.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RequirementField.class)
public abstract class RequirementField_ extends com.bravevex.rmsis.model.EntityFieldImpl_ {

	public static volatile SingularAttribute<RequirementField, Requirement> requirement;
	public static volatile SingularAttribute<RequirementField, Long> requirementId;

	public static final String REQUIREMENT = "requirement";
	public static final String REQUIREMENT_ID = "requirementId";

}
