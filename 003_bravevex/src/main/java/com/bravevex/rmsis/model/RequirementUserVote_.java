/*
 * JPA static metamodel for RequirementUserVote. It exposes the requirement and the user both as
 * Long ids and as entity associations, on top of the BaseEntityImpl_ attributes. The provider
 * fills the volatile fields at startup, and the constants give the names as strings.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RequirementUserVote.class)
public abstract class RequirementUserVote_ extends com.bravevex.rmsis.model.base.BaseEntityImpl_ {

	public static volatile SingularAttribute<RequirementUserVote, Requirement> requirement;
	public static volatile SingularAttribute<RequirementUserVote, Long> requirementId;
	public static volatile SingularAttribute<RequirementUserVote, Long> userId;
	public static volatile SingularAttribute<RequirementUserVote, User> user;

	public static final String REQUIREMENT = "requirement";
	public static final String REQUIREMENT_ID = "requirementId";
	public static final String USER_ID = "userId";
	public static final String USER = "user";

}
