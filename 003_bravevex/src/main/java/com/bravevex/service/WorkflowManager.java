/*
 * Declares a manager for workflows, extending the generic manager with create-if-absent by name
 * and a migration step that may throw RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Workflow;

public interface WorkflowManager extends GenericManager<Workflow, Long> {
	Workflow createIfNotExists(String name, String description);

	void migrateWorkflow(Boolean basicWorkflow) throws RMsisException;
}
