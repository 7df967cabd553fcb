/*
 * Service for the links between projects and custom fields. Every method passes its arguments to a
 * ProjectCustomFieldDao, the same object the constructor hands to GenericManagerImpl for the
 * inherited calls. Some names differ from the DAO's: adding a field goes to createIfNotExists, and
 * removing one goes to remove(projectId, customFieldId).
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ProjectCustomFieldDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.ProjectCustomFieldManager;

import java.util.List;

public class ProjectCustomFieldManagerImpl extends GenericManagerImpl<ProjectCustomField, Long> implements ProjectCustomFieldManager {

	private final ProjectCustomFieldDao projectCustomFieldDao;

	public ProjectCustomFieldManagerImpl(ProjectCustomFieldDao projectCustomFieldDao) {
		super(projectCustomFieldDao);
		this.projectCustomFieldDao = projectCustomFieldDao;
	}

	/**
	 * Goes to the DAO's createIfNotExists rather than a plain create; enableDefault is passed
	 * through unchanged.
	 */
	public ProjectCustomField addCustomFieldToProject(Long projectId, Long customFieldId, boolean enableDefault) throws RMsisException {
		return projectCustomFieldDao.createIfNotExists(projectId, customFieldId, enableDefault);
	}

	public void removeCustomFieldFromProject(Long projectId, Long customFieldId) throws RMsisException {
		projectCustomFieldDao.remove(projectId, customFieldId);
	}

	/**
	 * Overload keyed by project and field rather than by the link's own id, beside the inherited
	 * get(Long).
	 */
	public ProjectCustomField get(Long projectId, Long customFieldId) throws RMsisException {
		return projectCustomFieldDao.get(projectId, customFieldId);
	}

	public List<ProjectCustomField> getByProjectIdsAndFieldId(List<Long> projectIds, Long customFieldId, boolean enabled) throws RMsisException {
		return projectCustomFieldDao.getByProjectIdsAndFieldId(projectIds, customFieldId, enabled);
	}

	public List<CustomField> getEnabledCustomFieldsByProjectId(Long projectId, Long typeId, String classType) throws RMsisException {
		return projectCustomFieldDao.getEnabledCustomFieldsByProjectId(projectId, typeId, classType);
	}

	public List<Long> getEnabledCustomFieldIdsByProjectId(Long projectId, Long typeId, String classType) throws RMsisException {
		return projectCustomFieldDao.getEnabledCustomFieldIdsByProjectId(projectId, typeId, classType);
	}

	/**
	 * The CustomFieldManager passed in is handed to the DAO as is, so the caller decides which
	 * manager the DAO uses.
	 */
	public List<ProjectCustomField> addDefaultCustomFields(Long projectId, List<Project> defaultProjects, CustomFieldManager cfMngr) throws RMsisException {
		return projectCustomFieldDao.addDefaultCustomFields(projectId, defaultProjects, cfMngr);
	}

	public ProjectCustomField disableCustomField(Long projectId, Long customFieldId) throws RMsisException {
		return projectCustomFieldDao.disableCustomField(projectId, customFieldId);
	}
}
