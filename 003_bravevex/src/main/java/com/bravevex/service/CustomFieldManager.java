/*
 * Declares the CustomField service contract, scoped by organization id, project id and a resource
 * type string. The list query and the count query take the same arguments, including the params
 * map, so the two can be kept consistent. Every method declared beyond GenericManager declares
 * RMsisException, so callers must handle it on each call.
 */
package com.bravevex.service;

import com.bravevex.dao.EntityFieldDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomField;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface CustomFieldManager extends GenericManager<CustomField, Long> {
    List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long organizationId, String resourceType) throws RMsisException;
    
    List<CustomField> getCustomFieldsByOrganizationId(Long organizationId, Long projectId, String resourceType, Map params) throws RMsisException;
    
    Integer getCustomFieldsCountByOrganizationId(Long organizationId, Long projectId, String resourceType, Map params) throws RMsisException;
    
    /**
     * Returns the saved CustomField and takes the organization, an optional existing field id, the
     * project, and the field's name, type id, default value, enabled flag and description.
     */
    CustomField saveOrUpdateCustomField(Long organizationId, Long customFieldId, Long projectId, String name, Long fieldTypeId, String defaultValue, Boolean enabled, String description) throws RMsisException;

    /**
     * The caller supplies the EntityFieldDao used for the deletion together with a validate flag
     * and a fieldSchema string, and ids arrive as one List for batch removal.
     */
    void deleteCustomFields(Long organizationId, Long projectId, List<Long> customFieldIds, String fieldSchema, EntityFieldDao entityFieldDao, boolean validate) throws RMsisException;

    void enableCustomField(Long organizationId, Long customFieldId, Long projectId) throws RMsisException;

    void disableCustomField(Long organizationId, Long customFieldId, Long projectId) throws RMsisException;
}
