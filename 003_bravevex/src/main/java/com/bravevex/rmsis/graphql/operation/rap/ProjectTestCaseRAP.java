/*
 * Read-only link from a project to its test cases: isEditable is false, so every create or delete
 * throws before reaching the link store.
 */
package com.bravevex.rmsis.graphql.operation.rap;

public class ProjectTestCaseRAP extends EntityLinkRAP {

	@Override
	protected String getEntityName() {
		return "PROJECT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "TESTCASE";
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
