/*
 * Declares the service operations on ProjectCustomField records, which are keyed by Long and join
 * a project to a custom field. It builds on GenericManager's operations. Callers name a link by a
 * project id and a custom field id rather than by the record's own key. Every method declared here
 * can throw RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectCustomField;

import java.util.List;

import com.bravevex.service.GenericManager;

public interface ProjectCustomFieldManager extends GenericManager<ProjectCustomField, Long> {
    /**
     * Takes an enableDefault flag along with the two ids and returns the ProjectCustomField for
     * that pair.
     */
    public ProjectCustomField addCustomFieldToProject(Long projectId, Long customFieldId, boolean enableDefault) throws RMsisException;
    public void removeCustomFieldFromProject(Long projectId, Long customFieldId) throws RMsisException;
    /**
     * Looks a link up by its project id and custom field id instead of by the record key.
     */
    public ProjectCustomField get(Long projectId, Long customFieldId) throws RMsisException;
    public List<ProjectCustomField> getByProjectIdsAndFieldId(List<Long> projectIds, Long customFieldId, boolean enabled) throws RMsisException;
    /**
     * Takes the same project id, type id and class type string as the next method, but returns
     * full CustomField objects instead of their Long ids.
     */
    public List<CustomField> getEnabledCustomFieldsByProjectId(Long projectId, Long typeId, String classType) throws RMsisException;
    public List<Long> getEnabledCustomFieldIdsByProjectId(Long projectId, Long typeId, String classType) throws RMsisException;
    /**
     * The CustomFieldManager is passed in by the caller rather than held by the manager. It comes
     * with the target project id and a list of Project objects.
     */
    public List<ProjectCustomField> addDefaultCustomFields(Long projectId, List<Project> defaultProjects, CustomFieldManager cfMngr) throws RMsisException;
    public ProjectCustomField disableCustomField(Long projectId, Long customFieldId) throws RMsisException;
}
