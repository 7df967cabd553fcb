/*
 * Stateless repository for ProjectCustomField that links one project to a list of custom field ids
 * and may throw RMsisException.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ProjectCustomField;

import java.util.List;

public interface ProjectCustomFieldStatelessRepo extends BaseStatelessRepo<ProjectCustomField>{
	void create(Long projectId,List<Long> customFieldIds) throws RMsisException;
}
