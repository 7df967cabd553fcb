/*
 * Stores custom fields for an organization, either as global fields or as project-level fields
 * tied to projects through ProjectCustomField rows. The list and count methods share one private
 * id query, so a count is the number of matches before paging. Saving runs validation first:
 * permission, entity type, name length and uniqueness, and limits on changing the type. It then
 * creates or updates the field and reconciles project links. Deletion removes values, options,
 * project links and then the fields, and enable or disable sets either a project link or the
 * global isEnabled flag.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.CustomFieldDao;
import com.bravevex.dao.EntityFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("customFieldDao")
public class CustomFieldDaoHibernate extends BaseDaoHibernate<CustomField, Long> implements CustomFieldDao {
	 
	/**
	 * Passed to Util for the permission checks that come first in the validate, save, delete and
	 * disable paths.
	 */
	@Autowired
	SecurityHelper security;
	
	@Autowired
	FieldTypeManager fieldTypeManager;
	
	@Autowired
	EntityTypeManager entityTypeManager;
	
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;
    
	public CustomFieldDaoHibernate() {
		super(CustomField.class);
	}
	
	/**
	 * Returns ids of global, enabled fields of the organization, narrowed to one entity type when
	 * a type name is given; a null orgId throws INVALID_ARGS instead of querying.
	 */
	@Override
	public List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long orgId, String entityType) throws RMsisException {
		if(orgId != null){
			String query = "select cf.id from CustomField cf where cf.organizationId = :orgId and cf.isGlobal=:isGlobal and cf.isEnabled=:isEnabled";
			Long entityTypeId = null;
			if(entityType != null){
				entityTypeId = entityTypeManager.getIdByName(entityType);
				query += " and cf.entityTypeId = :entityTypeId";
			}
			Query q = this.getSessionFactory().getCurrentSession().createQuery(query)
				.setParameter("orgId", orgId)
				.setParameter("isGlobal", Boolean.TRUE)
				.setParameter("isEnabled", Boolean.TRUE);
			// Bound only when the entityTypeId clause was appended above, so the parameter always
			// matches the HQL text.
			if(entityType != null){
				q.setParameter("entityTypeId", entityTypeId);
			}
				
			return  q.list();
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}
	
	@SuppressWarnings({ "rawtypes"})
	@Override
	public List<CustomField> getCustomFieldsByOrganizationId(Long orgId, Long projectId, String entityType, Map filter) throws RMsisException {
		// Loads the matching ids first, then fetches the fields newest id first with the filter's
		// paging applied; when nothing matches it returns an empty list without a second query.
		List<Long> ids = getCustomFieldIdsByOrganizationId(orgId, projectId, entityType, filter);
		if(!ids.isEmpty()){
			Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(CustomField.class)
				.add(Restrictions.in("id", ids))
				.addOrder(Order.desc("id"));
				
			Util.setPaginatorFilter(c, filter);		
			return c.list();
		} else {
			return new ArrayList<CustomField>();
		}
	}
	
	@SuppressWarnings({"rawtypes"})
	@Override
	public Integer getCustomFieldsCountByOrganizationId(Long orgId, Long projectId, String entityType, Map filter) throws RMsisException {
		List<Long> ids = getCustomFieldIdsByOrganizationId(orgId, projectId, entityType, filter);
		return ids.size();
	}
	
	/**
	 * Keeps only the organization's fields; with a positive projectId it left-joins project links
	 * and accepts global fields or non-global fields linked to that project, otherwise only global
	 * fields. A projectId of 0 counts as none. The search filter is the only part of the filter
	 * used here, so paging never affects this list.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Long> getCustomFieldIdsByOrganizationId(Long orgId, Long projectId, String entityType, Map filter) throws RMsisException {
		
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(CustomField.class)
			.add(Restrictions.eq("organizationId", orgId))
			;
		if(projectId != null && projectId > 0){
			c.createAlias("projectCustomFields", "pcfs", CriteriaSpecification.LEFT_JOIN);
			c.add(Restrictions.or(Restrictions.eq("isGlobal", true), 
						Restrictions.and(Restrictions.eq("pcfs.projectId", projectId), Restrictions.eq("isGlobal", false))));
		} else {
			c.add(Restrictions.eq("isGlobal", Boolean.TRUE));
		}
		
		if(entityType != null){
			Long entityTypeId = entityTypeManager.getIdByName(entityType);
			c.add(Restrictions.eq("entityTypeId", entityTypeId));
		}
		
		// A blank search adds no restriction; otherwise the name must contain the text, ignoring
		// case.
		if(filter != null && filter.get("search") != null){
			String search = Util.getString(filter.get("search"));
			if(!search.equals("")){
				c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
			}
		}
		// Distinct is needed because the join yields one row per project link: a global field
		// linked to 3 projects would otherwise appear 3 times.
		c.setProjection(Projections.distinct(Projections.property("id")));
		
		return c.list();
	}
	
	/**
	 * Joins through the project link, so only fields linked to projectId can match; a null
	 * isEnabled ignores the link's enabled state.
	 */
	@SuppressWarnings("unchecked")
	private List<CustomField> getByNameAndProjectId(Long orgId, Long projectId, String name, Long entityTypeId, Boolean isEnabled, boolean isGlobal) {
		
		String query = "select cf from ProjectCustomField pcf inner join pcf.field cf where cf.organizationId = :orgId and cf.name = :name and cf.entityTypeId = :entityTypeId and pcf.projectId=:projectId and cf.isGlobal=:isGlobal";
		if(isEnabled != null) query += " and pcf.isEnabled=:isEnabled";
		
		Query q = this.getSessionFactory().getCurrentSession().createQuery(query)
			.setParameter("orgId", orgId)
			.setParameter("name", name)
			.setParameter("entityTypeId", entityTypeId)
			.setParameter("projectId", projectId)
			.setParameter("isGlobal", isGlobal);
		if(isEnabled != null) q.setParameter("isEnabled", isEnabled);
		
		return  q.list();
	}
	/**
	 * With a positive projectId, it looks for a non-global field of that name linked to the
	 * project; otherwise it looks for a global field. It returns the first match or null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private CustomField getByName(Long orgId, Long projectId, String name, Long entityTypeId) {
		List<CustomField> cfs = null;
		if(projectId != null && projectId > 0){
			cfs = this.getByNameAndProjectId(orgId, projectId, name, entityTypeId, null, false);
		} else {
			cfs = this.getSessionFactory().getCurrentSession().createQuery("from CustomField cf where cf.organizationId = :orgId and cf.name = :name and cf.entityTypeId = :entityTypeId and cf.isGlobal=:isGlobal")
				.setParameter("orgId", orgId)
				.setParameter("name", name)
				.setParameter("entityTypeId", entityTypeId)
				.setParameter("isGlobal", Boolean.TRUE)
				.list();
		}
		if(!cfs.isEmpty()) return cfs.get(0);
		else return null;
	}
	
	/**
	 * Throws on the first failed rule and returns true otherwise. The order is permission, then an
	 * entity type that is present and resolvable, then a trimmed name of at most 255 characters.
	 * An update checks uniqueness while excluding itself, organization ownership, a same-named
	 * global field already enabled in the project, type-change limits and unit length. A create
	 * requires a name that is not yet taken in its scope.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean validateSaveOrUpdateCustomField(Long orgId, Long projectId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit, Boolean isEditableForCommitted, String entityType) throws RMsisException{
		Util.hasPermissionToManageCustomFields(security, orgId, projectId);
		
		if(entityType == null || entityType.trim().equals("")) throw new RMsisException(ET.ENTITY_REQUIRED, "Entity Type");
		Long entityTypeId = entityTypeManager.getIdByName(entityType.trim());
		if(entityTypeId == null) throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity Type");
		
		if(name != null){
			name = name.trim();
			if(name.length() > 255){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Custom field");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
		}
		
		if(customFieldId != null && customFieldId > 0){
			CustomField nameCf = getByName(orgId, projectId, name, entityTypeId);
			if(nameCf != null && !nameCf.getId().equals(customFieldId)){
				throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, name);
			}
			
			CustomField cf = this.get(customFieldId);
			checkFieldOrganization(orgId, cf);
			
			// When a project is given and this field is enabled there, a global field with the
			// same name also enabled in that project blocks the name.
			if(projectId != null && projectId > 0){
				if(name != null){
					ProjectCustomField pcf = projectCustomFieldManager.get(projectId, cf.getId());
					if(pcf != null && pcf.getIsEnabled()){
						List<CustomField> cfs = getByNameAndProjectId(orgId, projectId, name, entityTypeId, true, true);
						if(!cfs.isEmpty()){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", name);
							map.put("isGlobal", Boolean.TRUE);
							throw new RMsisException(ET.SAME_NAME_CUSTOM_FIELD_ALREADY_ENABLED, map);
						}
					}
				}
			}
			
			// Applies only when an existing type is being changed to a different one: any stored
			// values in the entity-specific value class block the change.
			if(fieldTypeId != null && cf.getFieldTypeId() != null && !cf.getFieldTypeId().equals(fieldTypeId)){
				String className = Util.getEntityFieldClassName(entityType);
				List<Long> efIds = this.getSessionFactory().getCurrentSession().createQuery("select ef.id from "+className+" ef where ef.fieldId =:fieldId")
					.setParameter("fieldId", cf.getId())
					.list();
				if(!efIds.isEmpty()) throw new RMsisException(ET.CUSTOM_FIELD_ALREADY_ASSOCIATED, entityType.toLowerCase()+"(s)");
				
				FieldType ft = fieldTypeManager.get(fieldTypeId);
				String fType = ft.getName();
				List<String> textTypeFields = Util.getTextTypeFields();
				// Switching to one of the text types is refused while the field still has options.
				if(textTypeFields.contains(fType)){
					List<FieldOption> fos = cf.getFieldOptions();
					if(!fos.isEmpty()){
						throw new RMsisException(ET.CUSTOM_FIELD_ASSOCIATED_WITH_OPTIONS, null); 
					}
				}
			}
			
			if(fieldUnit != null){
				fieldUnit = fieldUnit.trim();
				if(fieldUnit.length() > 255){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("entity", "Field Unit");
					map.put("limit", 255);
					throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
				}
			}
		} else {
			if(name == null || name.equals("")) throw new RMsisException(ET.ENTITY_REQUIRED, "Custom field name");
			
			CustomField cf = getByName(orgId, projectId, name, entityTypeId);
			if(cf != null){
				throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, name);
			}
		}
		
		return true;
	}
	
	/**
	 * The internal field name is the current time in milliseconds as a string.
	 */
	private String generateFieldName(){
		return new Date().getTime()+"";
	}
	
	/**
	 * Trims the name before validating, so validation and storage see the same value. Scope comes
	 * from projectId: 5 gives a project-level field, while null or 0 gives a global one. The scope
	 * is set only when a field is created, so an update never moves a field between scopes. Only
	 * non-null arguments overwrite properties of an existing field.
	 */
	@Override
	public CustomField saveOrUpdateCustomField(Long orgId, Long projectId, Long customFieldId, String name, Long fieldTypeId, String fieldUnit, Boolean isEditableForCommitted, String entityType) throws RMsisException{
		if(name != null) name = name.trim();
		this.validateSaveOrUpdateCustomField(orgId, projectId, customFieldId, name, fieldTypeId, fieldUnit, isEditableForCommitted, entityType);
		
		boolean isGlobal = true;
		boolean isNew = false;
		
		if(projectId != null && projectId > 0) isGlobal = false;
		
		CustomField cf = null;
		if(customFieldId != null && customFieldId > 0){
			cf = this.get(customFieldId);
		} else {
			isNew = true;
			
			cf = new CustomField();
			
			cf.setOrganizationId(orgId);
			cf.setFieldName(generateFieldName()); //timestamp-based internal name
			Long entityTypeId = entityTypeManager.getIdByName(entityType.trim());
			cf.setEntityTypeId(entityTypeId);
			cf.setIsGlobal(isGlobal);
		}
		if(name != null) cf.setName(name);
		// When the old type is the hierarchical-view type and is being replaced, every option's
		// parent link is cleared first so the options become a flat list under the new type.
		if(fieldTypeId != null) {
			if(cf.getFieldTypeId() != null && !cf.getFieldTypeId().equals(fieldTypeId)){
				FieldType ft = fieldTypeManager.get(cf.getFieldTypeId());
				String fType = ft.getName();
				if(fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)){
					List<FieldOption> fos = cf.getFieldOptions();
					if(!fos.isEmpty()){
						for(FieldOption fo : fos){
							fo.setParentFieldOptionId(null);
						}
						this.saveOrUpdateAll(fos);
					}
				}
			}
			cf.setFieldTypeId(fieldTypeId);
		}
		if(fieldUnit != null) cf.setFieldUnit(fieldUnit.trim());
		if(isEditableForCommitted != null) cf.setIsEditableForCommitted(isEditableForCommitted);
		cf = this.save(cf);
		
		// Only a newly created project-level field is linked to its project here; updates leave
		// links unchanged.
		if(!isGlobal && isNew) projectCustomFieldManager.addCustomFieldToProject(projectId, cf.getId(), false);
		// This runs only for an update with a null projectId (0 does not qualify) and a name. It
		// finds projects holding an enabled project-level field with this name and entity type. It
		// then sets the matching enabled links of this global field to disabled.
		if(projectId == null && name != null && customFieldId != null && customFieldId > 0){
			//Projects that have an enabled project-level field with the same name get this global field disabled
			String query = "select distinct pcf.projectId from ProjectCustomField pcf inner join pcf.field cf where cf.organizationId = :orgId and cf.name = :name and cf.entityTypeId = :entityTypeId and cf.isGlobal=:isGlobal and pcf.isEnabled=:isEnabled";
			
			@SuppressWarnings("unchecked")
			List<Long> projectIds = this.getSessionFactory().getCurrentSession().createQuery(query)
				.setParameter("orgId", orgId)
				.setParameter("name", name)
				.setParameter("entityTypeId", cf.getEntityTypeId())
				.setParameter("isGlobal", false)
				.setParameter("isEnabled", true)
				.list();
			
			if(!projectIds.isEmpty()){
				List<ProjectCustomField> pcfs = projectCustomFieldManager.getByProjectIdsAndFieldId(projectIds, customFieldId, true);
				if(!pcfs.isEmpty()){
					for(ProjectCustomField pcf : pcfs){
						pcf.setIsEnabled(false);
					}
					this.saveOrUpdateAll(pcfs);
					return cf;
				}
			}
		}
		return cf;
	}
	
	/**
	 * Checks permission; unless force is set, it refuses when any of the fields has values on
	 * entities, naming the entity type in the message.
	 */
	@SuppressWarnings("rawtypes")
	public boolean validateDeleteCustomFields(Long orgId, Long projectId, List<Long> fieldIds, String entityType, EntityFieldDao entityFieldDao, boolean force) throws RMsisException{
		Util.hasPermissionToManageCustomFields(security, orgId, projectId);
		if(!force){
			boolean isAssociated = entityFieldDao.isFieldsAssociatedWithEntities(fieldIds);
			if(isAssociated) throw new RMsisException(ET.CUSTOM_FIELD_ALREADY_ASSOCIATED, entityType.toLowerCase()+"(s)");
		}
		
		return true;
	}
	
	/**
	 * Walks the tree depth first and places each child's descendants before the child, so deeper
	 * options always come earlier in the result.
	 */
	private List<FieldOption> getChildren(Map optionMap){
		List<FieldOption> fos = new ArrayList<FieldOption>();
		List<Map> children = (List<Map>)optionMap.get("children");
		for(Map child : children){
			fos.addAll(getChildren(child));
			fos.add((FieldOption)child.get("fo"));
		}
		return fos;
	}
	
	/**
	 * Rebuilds the option tree from parent ids and then flattens each root after its descendants.
	 * For example, A as root, B under A and C under B gives [C, B, A], so each child is deleted
	 * before its parent.
	 */
	private List<FieldOption> arrangeFOsForDeletion(List<FieldOption> fos){
		List<Map> newFOsMapList = new ArrayList<Map>();
		Map<Long, Map> idOptionMap = new HashMap<Long, Map>();
		
		for(FieldOption fo : fos){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("fo", fo);
			map.put("children", new ArrayList<Map>());
			idOptionMap.put(fo.getId(), map);
		}
		
		for(FieldOption fo : fos){
			Map optionMap = idOptionMap.get(fo.getId());
			if(fo.getParentFieldOptionId() == null){
				newFOsMapList.add(optionMap);
			} else {
				Map parentOptionMap = idOptionMap.get(fo.getParentFieldOptionId());
				if(parentOptionMap != null){
					List<Map> children = (List<Map>)parentOptionMap.get("children");
					children.add(optionMap);
				}
			}
		}
		
		List<FieldOption> newFOs = new ArrayList<FieldOption>();
		for(Map optionMap : newFOsMapList){
			newFOs.addAll(getChildren(optionMap));
			newFOs.add((FieldOption)optionMap.get("fo"));
		}
		return newFOs;
	}
	
	/**
	 * Does nothing for a null or empty id list. After validation it keeps only ids owned by the
	 * organization and returns if none remain. Rows carrying the field id are removed in order:
	 * values, options (children first), project links, entity associations when forced, and
	 * finally the fields themselves.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void deleteCustomFields(Long orgId, Long projectId, List<Long> fieldIds, String entityType, EntityFieldDao entityFieldDao, boolean force) throws RMsisException{
		if(fieldIds != null && !fieldIds.isEmpty()){
			this.validateDeleteCustomFields(orgId, projectId, fieldIds, entityType, entityFieldDao, force);
			fieldIds = this.getSessionFactory().getCurrentSession().createQuery("select cf.id from CustomField cf where cf.id in (:fieldIds) and cf.organizationId = :orgId")
				.setParameterList("fieldIds", fieldIds)
				.setParameter("orgId", orgId)
				.list();
			if(fieldIds.isEmpty()) return;
			entityFieldDao.removeFieldValuesForDeletedEntities(fieldIds);
			List<FieldOption> fos = this.getSessionFactory().getCurrentSession().createQuery("from FieldOption fo where fo.fieldId in (:fieldIds)")
				.setParameterList("fieldIds", fieldIds)
				.list();
			if(!fos.isEmpty()){
				List<FieldOption> newFOs = arrangeFOsForDeletion(fos);
				this.getHibernateTemplate().deleteAll(newFOs);
			}
			
			List<ProjectCustomField> pCFs = this.getSessionFactory().getCurrentSession().createQuery("from ProjectCustomField pcf where pcf.fieldId in (:fieldIds)")
				.setParameterList("fieldIds", fieldIds)
				.list();
			if(!pCFs.isEmpty()){
				this.getHibernateTemplate().deleteAll(pCFs);
			}
			
			if(force) entityFieldDao.removeByFieldIds(fieldIds);
			
			List<CustomField> fields = this.getSessionFactory().getCurrentSession().createQuery("from CustomField cf where cf.id in (:fieldIds)")
				.setParameterList("fieldIds", fieldIds)
				.list();
			if(!fields.isEmpty()) this.getHibernateTemplate().deleteAll(fields);
		}
	}
	
	/**
	 * Treats a missing field, one with no organization, or one from another organization alike, as
	 * "not found".
	 */
	private void checkFieldOrganization(Long orgId, CustomField cf) throws RMsisException{
		if(cf == null || cf.getOrganizationId() == null || !cf.getOrganizationId().equals(orgId)){
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Custom field");
		}
	}
	
	/**
	 * Requires a field type, then permission. Inside a project, it refuses when a field of the
	 * opposite scope with the same name is enabled there. For example, enabling a global
	 * "Priority" in project 7 fails if a project-level "Priority" is enabled in 7.
	 */
	private boolean validateEnableCustomField(Long orgId, Long projectId, CustomField cf) throws RMsisException{
		if(cf.getFieldTypeId() == null){
			throw new RMsisException(ET.ENTITY_REQUIRED, "Field type");
		}
		Util.hasPermissionToManageCustomFields(security, orgId, projectId);
		if(projectId != null && projectId > 0){
			List<CustomField> cfs = getByNameAndProjectId(orgId, projectId, cf.getName(), cf.getEntityTypeId(), true, !cf.getIsGlobal());
			if(!cfs.isEmpty()){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", cf.getName());
				map.put("isGlobal", !cf.getIsGlobal());
				throw new RMsisException(ET.SAME_NAME_CUSTOM_FIELD_ALREADY_ENABLED, map);
			}
		}
		return true;
	}
	
	/**
	 * Ownership and validation come before any change. With a project, only that project's link is
	 * updated; otherwise the field's own isEnabled flag is set.
	 */
	@Override
	public void enableCustomField(Long orgId, Long projectId, Long customFieldId) throws RMsisException{
		CustomField cf = this.get(customFieldId);
		
		checkFieldOrganization(orgId, cf);
		this.validateEnableCustomField(orgId, projectId, cf);
		if(projectId != null && projectId > 0){	
			projectCustomFieldManager.addCustomFieldToProject(projectId, customFieldId, true);
		} else {
			cf.setIsEnabled(Boolean.TRUE);
			this.save(cf);
		}
	}
	
	/**
	 * Permission is checked before loading the field. Within a project, a global field has its
	 * project link removed, while a project-level field keeps its link, which is disabled. Without
	 * a project, the field's global isEnabled flag is cleared.
	 */
	@Override
	public void disableCustomField(Long orgId, Long projectId, Long customFieldId) throws RMsisException{
		Util.hasPermissionToManageCustomFields(security, orgId, projectId);
		
		CustomField cf = this.get(customFieldId);
		if(projectId != null && projectId > 0){	
			checkFieldOrganization(orgId, cf);
			if(cf.getIsGlobal()){
				projectCustomFieldManager.removeCustomFieldFromProject(projectId, customFieldId);
			} else {
				projectCustomFieldManager.disableCustomField(projectId, customFieldId);
			}
		} else {
			checkFieldOrganization(orgId, cf);
			cf.setIsEnabled(false);
			this.save(cf);
		}
	}
}
