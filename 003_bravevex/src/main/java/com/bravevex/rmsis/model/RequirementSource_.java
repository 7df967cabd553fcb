/*
 * JPA static metamodel for RequirementSource. It adds the project, as an id and as an entity, to
 * the NameDescriptionEntityImpl_ attributes for typed criteria queries.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RequirementSource.class)
public abstract class RequirementSource_ extends com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_ {

	public static volatile SingularAttribute<RequirementSource, Project> project;
	public static volatile SingularAttribute<RequirementSource, Long> projectId;

	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "projectId";

}
