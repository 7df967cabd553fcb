/*
 * Read-only link from a project to its artifacts: isEditable is false, so create and delete fail
 * in the base validation before touching the link store.
 */
package com.bravevex.rmsis.graphql.operation.rap;

public class ProjectArtifactRAP extends EntityLinkRAP {

	@Override
	protected String getEntityName() {
		return "PROJECT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "ARTIFACT";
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
