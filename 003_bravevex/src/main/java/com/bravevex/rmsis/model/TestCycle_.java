/*
 * JPA static metamodel for test cycles, adding to the name and description attributes inherited
 * from its parent metamodel. Criteria queries use these typed attributes to filter by release,
 * environment, version and build, editability and date range. The persistence provider fills the
 * fields when the persistence unit starts.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TestCycle.class)
public abstract class TestCycle_ extends NameDescriptionEntityImpl_ {

	/**
	 * Both the release id and the release object are listed, so a query can compare the raw id
	 * without joining the release.
	 */
	public static volatile SingularAttribute<TestCycle, Long> projectReleaseId;
	public static volatile SingularAttribute<TestCycle, String> versionAndBuild;
	public static volatile SingularAttribute<TestCycle, String> environment;
	public static volatile SingularAttribute<TestCycle, ProjectRelease> projectRelease;
	public static volatile SingularAttribute<TestCycle, Boolean> isEditable;
	public static volatile SingularAttribute<TestCycle, Date> endDate;
	public static volatile SingularAttribute<TestCycle, Date> startDate;

	/**
	 * String names of the same properties, for code that builds paths or sort keys from text.
	 */
	public static final String PROJECT_RELEASE_ID = "projectReleaseId";
	public static final String VERSION_AND_BUILD = "versionAndBuild";
	public static final String ENVIRONMENT = "environment";
	public static final String PROJECT_RELEASE = "projectRelease";
	public static final String IS_EDITABLE = "isEditable";
	public static final String END_DATE = "endDate";
	public static final String START_DATE = "startDate";

}
