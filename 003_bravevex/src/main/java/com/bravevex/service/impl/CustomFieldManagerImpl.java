/*
 * Manages custom field definitions for an organization, optionally narrowed by project and
 * resource type, by forwarding each call to the CustomFieldDao. That same DAO is also given to
 * GenericManagerImpl. Listing and counting take the same organization, project, resource type and
 * params arguments. Each method declares RMsisException and lets it pass through unchanged, since
 * nothing here catches or wraps it.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CustomFieldDao;
import com.bravevex.dao.EntityFieldDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.service.CustomFieldManager;

import java.util.List;
import java.util.Map;

public class CustomFieldManagerImpl extends GenericManagerImpl<CustomField, Long> implements CustomFieldManager {

	/**
	 * The same DAO passed to the generic base, kept with its CustomFieldDao type so the
	 * organization-scoped queries and the enable, disable and delete calls need no cast.
	 */
	private final CustomFieldDao customFieldDao;

	public CustomFieldManagerImpl(CustomFieldDao customFieldDao) {
		super(customFieldDao);
		this.customFieldDao = customFieldDao;
	}

	public List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long organizationId, String resourceType) throws RMsisException {
		return customFieldDao.getDefaultEnabledCustomFieldIdsByOrganizationId(organizationId, resourceType);
	}

	public List<CustomField> getCustomFieldsByOrganizationId(Long organizationId, Long projectId, String resourceType, Map params) throws RMsisException {
		return customFieldDao.getCustomFieldsByOrganizationId(organizationId, projectId, resourceType, params);
	}

	public Integer getCustomFieldsCountByOrganizationId(Long organizationId, Long projectId, String resourceType, Map params) throws RMsisException {
		return customFieldDao.getCustomFieldsCountByOrganizationId(organizationId, projectId, resourceType, params);
	}

	public CustomField saveOrUpdateCustomField(Long organizationId, Long customFieldId, Long projectId, String name, Long fieldTypeId, String defaultValue, Boolean enabled, String description) throws RMsisException {
		return customFieldDao.saveOrUpdateCustomField(organizationId, customFieldId, projectId, name, fieldTypeId, defaultValue, enabled, description);
	}

	/**
	 * The EntityFieldDao comes from the caller rather than a field, so the caller chooses which
	 * entity field store the delete works with, and this manager stays tied to its one DAO.
	 */
	public void deleteCustomFields(Long organizationId, Long projectId, List<Long> customFieldIds, String fieldSchema, EntityFieldDao entityFieldDao, boolean validate) throws RMsisException {
		customFieldDao.deleteCustomFields(organizationId, projectId, customFieldIds, fieldSchema, entityFieldDao, validate);
	}

	public void enableCustomField(Long organizationId, Long customFieldId, Long projectId) throws RMsisException {
		customFieldDao.enableCustomField(organizationId, customFieldId, projectId);
	}

	public void disableCustomField(Long organizationId, Long customFieldId, Long projectId) throws RMsisException {
		customFieldDao.disableCustomField(organizationId, customFieldId, projectId);
	}
}
