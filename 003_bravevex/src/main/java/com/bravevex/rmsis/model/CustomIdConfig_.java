/*
 * Static metamodel for CustomIdConfig, with a String config attribute and a project reference held
 * both as the Project association and as its Long projectId. The projectId attribute can be used
 * in filters without joining the project.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomIdConfig.class)
public abstract class CustomIdConfig_ extends BaseEntityImpl_ {

	public static volatile SingularAttribute<CustomIdConfig, Project> project;
	public static volatile SingularAttribute<CustomIdConfig, Long> projectId;
	public static volatile SingularAttribute<CustomIdConfig, String> config;
	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "projectId";
	public static final String CONFIG = "config";
	
}
