/*
 * String constants naming kinds of entity, each value spelled exactly as its constant's name.
 * Callers compare these strings directly, so a renamed value would no longer match data or code
 * using the old text.
 */
package com.bravevex.rmsis.constants;

public class EntityTypeName {
	public static final String PROJECT = "PROJECT";
	public static final String REQUIREMENT = "REQUIREMENT";
	public static final String CATEGORY = "CATEGORY";
	public static final String ATTACHMENT = "ATTACHMENT";
	public static final String ARTIFACT = "ARTIFACT";
	public static final String COMMENT = "COMMENT";
	public static final String RELEASE = "RELEASE";
	public static final String TESTCASE = "TESTCASE";
	public static final String TESTSTEP = "TESTSTEP";
	public static final String BASELINE = "BASELINE";
	public static final String TESTRUN = "TESTRUN";
	/**
	 * Some combined names join their parts with an underscore while REQUIREMENTSOURCE and
	 * TESTCASECATEGORY do not, so the exact spelling must be used.
	 */
	public static final String TESTRUN_TESTCASE = "TESTRUN_TESTCASE";
	public static final String TESTRUN_TESTSTEP = "TESTRUN_TESTSTEP";
	public static final String REQUIREMENTSOURCE = "REQUIREMENTSOURCE";
	public static final String REQUIREMENT_USER_SOURCE = "REQUIREMENT_USER_SOURCE";
	public static final String REPORTING = "REPORTING";
	public static final String CONFLUENCE_PAGE = "CONFLUENCE_PAGE";
	public static final String TESTCASECATEGORY = "TESTCASECATEGORY";
}
