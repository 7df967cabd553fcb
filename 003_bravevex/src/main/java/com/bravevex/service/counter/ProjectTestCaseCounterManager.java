/*
 * Declares a manager for per-project test case counters, offering creation with an initial count,
 * lookup by project and setting a new count.
 */
package com.bravevex.service.counter;

import com.bravevex.rmsis.model.ProjectTestCaseCounter;
import com.bravevex.service.GenericManager;

public interface ProjectTestCaseCounterManager extends GenericManager<ProjectTestCaseCounter, Long> {
	ProjectTestCaseCounter create(Long projectId, Long count);

	ProjectTestCaseCounter getByProject(Long projectId);

	ProjectTestCaseCounter update(ProjectTestCaseCounter counter, Long count);
}
