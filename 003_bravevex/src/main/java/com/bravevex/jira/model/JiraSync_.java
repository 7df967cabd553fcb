/*
 * Static JPA metamodel for JiraSync. The provider fills the volatile attributes at startup, so
 * Criteria queries get typed paths to timeConsumed, jiraId, jira and status.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JiraSync.class)
public abstract class JiraSync_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<JiraSync, Long> timeConsumed;
	public static volatile SingularAttribute<JiraSync, Long> jiraId;
	public static volatile SingularAttribute<JiraSync, Jira> jira;
	public static volatile SingularAttribute<JiraSync, String> status;
	
	/**
	 * Plain-string property names; they must match the JiraSync properties exactly.
	 */
	public static final String TIME_CONSUMED = "timeConsumed";
	public static final String JIRA_ID = "jiraId";
	public static final String JIRA = "jira";
	public static final String STATUS = "status";
}
