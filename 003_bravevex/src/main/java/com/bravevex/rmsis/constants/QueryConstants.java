/*
 * Holds reusable JPQL select prefixes for test case and requirement dependencies, each ending at
 * its last join so that callers can append their own where clause.
 */
package com.bravevex.rmsis.constants;

public class QueryConstants {
	public final static String tcdJoinTcd = "select tcd from TestCaseDependency as tcd join tcd.dependency as tc";
	public final static String tcdJoinTc = "select tcd from TestCaseDependency as tcd join tcd.testCase as tc";
	public final static String rdJoinDependency = "select reqd from RequirementDependency as reqd "
			+ "join reqd.dependency as req";
	public final static String rdJoinRequirement = "select reqd from RequirementDependency as reqd "
			+ "join reqd.requirement as req";
	public final static String reqJoinProject = "select req from Requirement as req join req.project p";
	public final static String requirementJoinProject = "select reqd from RequirementDependency as reqd "
			+ "join reqd.requirement as req join req.project p";
	public final static String dependencyJoinProject = "select reqd from RequirementDependency as reqd "
			+ "join reqd.dependency as req join req.project p";
	/**
	 * Refers to the aliases reqd, req and p together, so it fits only after requirementJoinProject
	 * or dependencyJoinProject, and it carries no leading where.
	 */
	public final static String setRemoveFalse = "reqd.remove = false and req.remove = false and p.remove = false";
}
