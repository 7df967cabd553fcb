/*
 * Static JPA metamodel for JiraUser. The provider fills the volatile attributes at startup, so
 * Criteria queries can use typed paths for principal, jiraId, userId, user and jira.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JiraUser.class)
public abstract class JiraUser_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<JiraUser, String> principal;
	public static volatile SingularAttribute<JiraUser, Long> jiraId;
	public static volatile SingularAttribute<JiraUser, Long> userId;
	public static volatile SingularAttribute<JiraUser, User> user;
	public static volatile SingularAttribute<JiraUser, Jira> jira;
	
	/**
	 * Property names as plain strings; each must stay equal to its JiraUser property name.
	 */
	public static final String PRINCIPAL = "principal";
	public static final String JIRA_ID = "jiraId";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String JIRA = "jira";

}
