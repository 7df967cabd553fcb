/*
 * Data access for the link between a project and a custom field, which carries an enabled flag. It
 * adds an organization's default fields to projects through a CustomFieldManager. It also disables
 * or removes a single link, creates one if absent, and lists links, or the enabled fields, per
 * project and entity type.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.service.CustomFieldManager;

import java.util.List;

public interface ProjectCustomFieldDao extends BaseDao<ProjectCustomField, Long> {
	List<ProjectCustomField> addDefaultCustomFields(Long orgId, List<Project> projects, CustomFieldManager customFieldManager) throws RMsisException;
	ProjectCustomField disableCustomField(Long projectId, Long fieldId) throws RMsisException;
	ProjectCustomField get(Long projectId, Long fieldId) throws RMsisException;
	List<ProjectCustomField> getByProjectIdsAndFieldId(List<Long> projectIds, Long fieldId, boolean isEnabled) throws RMsisException;
	List<Long> getEnabledCustomFieldIdsByProjectId(Long orgId, Long projectId, String entityType) throws RMsisException;
	List<CustomField> getEnabledCustomFieldsByProjectId(Long orgId, Long projectId, String entityType) throws RMsisException;
	ProjectCustomField createIfNotExists(Long projectId, Long fieldId, boolean enabled) throws RMsisException;
	void remove(Long projectId, Long fieldId) throws RMsisException;
}
