/*
 * Stateless repository for Requirement that adds a key update applied to one whole Project.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;

public interface RequirementStatelessRepo extends BaseStatelessRepo<Requirement>{
	void updateRequirementKeyByProject(Project project);
}
