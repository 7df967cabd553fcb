/*
 * Static JPA metamodel for JiraProject. The provider fills the volatile attribute fields at
 * startup, giving Criteria queries typed paths to the Jira link, the Project link, their id
 * columns, jiraProjectId and both sync dates.
 */
package com.bravevex.jira.model;

import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JiraProject.class)
public abstract class JiraProject_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<JiraProject, Long> jiraProjectId;
	public static volatile SingularAttribute<JiraProject, Long> jiraId;
	public static volatile SingularAttribute<JiraProject, Date> syncDate;
	public static volatile SingularAttribute<JiraProject, Project> project;
	public static volatile SingularAttribute<JiraProject, Date> issuesSyncDate;
	public static volatile SingularAttribute<JiraProject, Long> projectId;
	public static volatile SingularAttribute<JiraProject, Jira> jira;
	
	/**
	 * Property names as plain strings, for string-based query paths. Each must equal the matching
	 * JiraProject property name, or lookups by these names fail.
	 */
	public static final String JIRA_PROJECT_ID = "jiraProjectId";
	public static final String JIRA_ID = "jiraId";
	public static final String SYNC_DATE = "syncDate";
	public static final String PROJECT = "project";
	public static final String ISSUES_SYNC_DATE = "issuesSyncDate";
	public static final String PROJECT_ID = "projectId";
	public static final String JIRA = "jira";
}
