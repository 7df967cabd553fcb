/*
 * Creates project custom field rows, inserting one per field id. Each row is built by
 * EntityFiller.fillProjectCustomField with a null first argument and true as its last. fieldIds
 * must not be null, because the loop dereferences it.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.stateless.repo.ProjectCustomFieldStatelessRepo;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.model.ProjectCustomField;

import java.util.List;

public class ProjectCustomFieldStatelessRepoImpl extends BaseStatelessRepoImpl<ProjectCustomField> implements ProjectCustomFieldStatelessRepo {
    @Override
    public void create(Long projectId, List<Long> fieldIds) throws RMsisException {
        for (Long fieldId : fieldIds) {
            insert(EntityFiller.fillProjectCustomField(null, projectId, fieldId, true));
        }
    }
}
