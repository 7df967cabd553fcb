/*
 * Declares a manager for per-project requirement counters with create, lookup and update
 * operations. The lookup and update each also come in a variant named Stateless, paired as
 * getByProjectStateless and updateStateless.
 */
package com.bravevex.service.counter;

import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.service.GenericManager;

public interface ProjectRequirementCounterManager extends GenericManager<ProjectRequirementCounter, Long> {
	ProjectRequirementCounter create(Long projectId, Long count);

	ProjectRequirementCounter getByProject(Long projectId);

	ProjectRequirementCounter getByProjectStateless(Long projectId);

	ProjectRequirementCounter update(ProjectRequirementCounter counter, Long count);

	void updateStateless(ProjectRequirementCounter counter, Long count);
}
