/*
 * Read-only link from a project to its test runs, stored as TESTRUN links; create and delete throw
 * because isEditable is false.
 */
package com.bravevex.rmsis.graphql.operation.rap;

public class ProjectTestRunRAP extends EntityLinkRAP {

	@Override
	protected String getEntityName() {
		return "PROJECT";
	}
	
	@Override
	protected String getLinkedEntityName() {
		return "TESTRUN";
	}

	@Override
	protected boolean isInvert() {
		return false;
	}

	@Override
	protected boolean isEditable() {
		return false;
	}
	
}
