/*
 * Stateless repository for Project on the external-id contract, adding removal by external ids,
 * sub-project id lookup, creation from raw fields and lookup by internal id.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Project;

import java.util.List;

public interface ProjectStatelessRepo extends ExternalStatelessRepo<Project>{

	void removeByExternalIds(List<String> externalIds);

	List<Long> getSubProjectsIds(List<Long> projectIds);
	
	List<String> getAllExternalIdsExceptDeletedIgnoreSubProject();

	Project create(String name, String externalId, String key, Long organziationId, String projectDescription, boolean isPublic);
	
	Project get(Long id);
}
