/*
 * Static metamodel for ChangeGroup, giving typed Criteria API handles for its entity type, project
 * and user references and its list of ChangeItem records.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeGroup.class)
public abstract class ChangeGroup_ extends BaseEntityImpl_ {

	/**
	 * Several references appear twice: as an association (entityType, project, user) and as its
	 * Long id (entityTypeId, projectId, userId). Filtering on the id attribute compares the key
	 * directly, without joining the referenced table.
	 */
	public static volatile SingularAttribute<ChangeGroup, EntityType> entityType;
	public static volatile SingularAttribute<ChangeGroup, Project> project;
	public static volatile SingularAttribute<ChangeGroup, Long> entityTypeId;
	public static volatile SingularAttribute<ChangeGroup, Long> entityId;
	public static volatile ListAttribute<ChangeGroup, ChangeItem> changeItems;
	public static volatile SingularAttribute<ChangeGroup, Long> userId;
	public static volatile SingularAttribute<ChangeGroup, User> user;
	public static volatile SingularAttribute<ChangeGroup, Long> projectId;
	public static final String ENTITY_TYPE = "entityType";
	public static final String PROJECT = "project";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String ENTITY_ID = "entityId";
	public static final String CHANGE_ITEMS = "changeItems";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String PROJECT_ID = "projectId";
	
}
