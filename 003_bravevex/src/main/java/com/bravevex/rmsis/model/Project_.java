/*
 * JPA static metamodel for Project, listing the properties Criteria queries can use: parent and
 * organization links, key, flags, sync timestamps, stored counts and collections of requirements,
 * baselines, users and project users. Each typed handle has a matching string name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=Project.class) 
public abstract class Project_ extends ExternalNameDescriptionEntityImpl_ {

	/**
	 * parent and parentId describe the same hierarchy, one as an entity to join and one as a plain
	 * id to compare.
	 */
	public static volatile SingularAttribute<Project, Project> parent;
	/**
	 * Collections are ListAttribute handles, so queries join through them rather than reading them
	 * as values.
	 */
	public static volatile ListAttribute<Project, Requirement> requirements;
	public static volatile ListAttribute<Project, Baseline> baselines;
	/**
	 * These counts are stored Long attributes of Project, so queries can filter or sort on them
	 * directly without counting child rows.
	 */
	public static volatile SingularAttribute<Project, Long> noOfTestSteps;
	public static volatile SingularAttribute<Project, Long> noOfTestCases;
	/**
	 * syncDate and issuesSyncDate are separate Date attributes and may be used in separate
	 * queries.
	 */
	public static volatile SingularAttribute<Project, Date> syncDate;
	public static volatile SingularAttribute<Project, Boolean> hasSubProjects;
	public static volatile SingularAttribute<Project, Integer> version;
	public static volatile ListAttribute<Project, User> users;
	public static volatile SingularAttribute<Project, Long> parentId;
	/**
	 * organizationId and organization follow the same id plus association pairing as parentId and
	 * parent.
	 */
	public static volatile SingularAttribute<Project, Long> organizationId;
	public static volatile SingularAttribute<Project, String> projectKey;
	public static volatile SingularAttribute<Project, Organization> organization;
	public static volatile SingularAttribute<Project, Boolean> isEnabled;
	public static volatile SingularAttribute<Project, Date> issuesSyncDate;
	public static volatile ListAttribute<Project, ProjectUser> projectUsers;
	public static volatile SingularAttribute<Project, Long> noOfRequirements;
	
	/**
	 * The string constants below mirror the typed handles one for one.
	 */
	public static final String PARENT = "parent";
	public static final String REQUIREMENTS = "requirements";
	public static final String BASELINES = "baselines";
	public static final String NO_OF_TEST_STEPS = "noOfTestSteps";
	public static final String NO_OF_TEST_CASES = "noOfTestCases";
	public static final String SYNC_DATE = "syncDate";
	public static final String HAS_SUB_PROJECTS = "hasSubProjects";
	public static final String VERSION = "version";
	public static final String USERS = "users";
	public static final String PARENT_ID = "parentId";
	public static final String ORGANIZATION_ID = "organizationId";
	public static final String PROJECT_KEY = "projectKey";
	public static final String ORGANIZATION = "organization";
	public static final String IS_ENABLED = "isEnabled";
	public static final String ISSUES_SYNC_DATE = "issuesSyncDate";
	public static final String PROJECT_USERS = "projectUsers";
	public static final String NO_OF_REQUIREMENTS = "noOfRequirements";
	
}
