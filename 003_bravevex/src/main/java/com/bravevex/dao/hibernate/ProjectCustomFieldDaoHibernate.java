/*
 * Stores the per-project rows that switch an organisation's custom field on or off, and reads
 * which fields are switched on for a project and entity type. Lookups by project and field go
 * through get, which createIfNotExists, remove and disableCustomField all call first, so each of
 * them resolves the existing row before it writes. The two enabled-field queries first turn the
 * entity type name into an id through entityTypeManager. addDefaultCustomFields builds one enabled
 * row per project and default field, then saves the whole batch in one call.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ProjectCustomFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityTypeManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("projectCustomFieldDao")
public class ProjectCustomFieldDaoHibernate extends BaseDaoHibernate<ProjectCustomField, Long> implements ProjectCustomFieldDao {

	/**
	 * Resolves an entity type name to its id for the two enabled-field queries below.
	 */
	@Autowired
	EntityTypeManager entityTypeManager;
	
	@Autowired
	SecurityHelper security;
	
	public ProjectCustomFieldDaoHibernate() {
		super(ProjectCustomField.class);
	}
	
	public ProjectCustomField create(Long projectId, Long fieldId, boolean enabled) throws RMsisException {
		ProjectCustomField pf = EntityFiller.fillProjectCustomField(null, projectId, fieldId, enabled);
		return save(pf);
	}
	
	/**
	 * Returns the existing row when there is one, and saves it only if its enabled flag differs
	 * from the requested one; otherwise a new row is inserted. Example: an existing row with
	 * isEnabled true and enabled=false is flipped and saved, while enabled=true returns it as it
	 * is.
	 */
	public ProjectCustomField createIfNotExists(Long projectId, Long fieldId, boolean enabled) throws RMsisException {
		ProjectCustomField pf = get(projectId, fieldId);
		if(pf!=null) {
			if(!pf.getIsEnabled().equals(enabled)) {
				pf.setIsEnabled(enabled);
				pf = save(pf); 
			}
			return pf;
		}
		return create(projectId, fieldId, enabled);
	}
	
	/**
	 * Null ids are rejected before any query runs. If several rows match the pair, only the first
	 * one the query returns is used, and null means no row exists.
	 */
	public ProjectCustomField get(Long projectId, Long fieldId) throws RMsisException {
		if(projectId==null || fieldId==null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		List<ProjectCustomField> pfs = (List<ProjectCustomField>) getHibernateTemplate().find("from ProjectCustomField pf where pf.projectId=? and pf.fieldId=?", new Object[]{projectId, fieldId});
		if(!pfs.isEmpty()) {
			return pfs.get(0);
		}
		return null;
	}
	
	/**
	 * A null or empty id list is rejected along with a null field id. The result holds only rows
	 * whose enabled flag equals isEnabled, so the method serves both enabled and disabled lookups.
	 */
	public List<ProjectCustomField> getByProjectIdsAndFieldId(List<Long> projectIds, Long fieldId, boolean isEnabled) throws RMsisException{
		if(projectIds==null || projectIds.isEmpty() || fieldId==null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		return getSessionFactory().getCurrentSession().createQuery("from ProjectCustomField pf where pf.projectId in (:projectIds) and pf.fieldId=:fieldId and pf.isEnabled=:isEnabled")
				.setParameterList("projectIds",projectIds)
				.setParameter("fieldId", fieldId)
				.setParameter("isEnabled",isEnabled)
				.list();
	}
	
	/**
	 * The row is looked up first so it can be deleted by its own id. A pair with no row raises
	 * ENTITY_NOT_FOUND instead of being skipped quietly.
	 */
	public void remove(Long projectId, Long fieldId) throws RMsisException {
		ProjectCustomField pcf = get(projectId, fieldId);
		if(pcf!=null) {
			remove(pcf.getId());
		} else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project Custom Field");
		}
	}
	
	/**
	 * Keeps the organisation's fields of the given entity type whose id is among the project's
	 * enabled link rows. An entity type name that resolves to no id is reported as INVALID_ARGS,
	 * the same error as null arguments.
	 */
	public List<CustomField> getEnabledCustomFieldsByProjectId(Long orgId, Long projectId, String entityType) throws RMsisException {
		if(orgId ==null || projectId ==null || entityType ==null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		Long entityTypeId = entityTypeManager.getIdByName(entityType);
		if(entityTypeId!=null) {
			return (List<CustomField>) getHibernateTemplate().find("from CustomField cf where cf.id in (select fieldId from ProjectCustomField pcf where pcf.projectId=? and pcf.isEnabled=?) and cf.organizationId=? and cf.entityTypeId=?", new Object[]{projectId, true, orgId, entityTypeId});
		}
		throw new RMsisException(ET.INVALID_ARGS, null);
	}
	
	/**
	 * Applies the same filter as getEnabledCustomFieldsByProjectId but returns only the distinct
	 * field ids.
	 */
	public List<Long> getEnabledCustomFieldIdsByProjectId(Long orgId, Long projectId, String entityType) throws RMsisException {
		if(orgId ==null || projectId ==null || entityType ==null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		Long entityTypeId = entityTypeManager.getIdByName(entityType);
		if(entityTypeId!=null) {
			return (List<Long>) getHibernateTemplate().find("select distinct cf.id from CustomField cf where cf.id in (select fieldId from ProjectCustomField pcf where pcf.projectId=? and pcf.isEnabled=?) and cf.organizationId=? and cf.entityTypeId=?", new Object[]{projectId, true, orgId, entityTypeId});
		}
		throw new RMsisException(ET.INVALID_ARGS, null);
	}
	
	/**
	 * Each project gets one enabled row for each of the organisation's default-enabled field ids,
	 * so 2 projects and 3 default fields give 6 rows, saved together. A null orgId or a null or
	 * empty project list returns an empty list and writes nothing.
	 */
	public List<ProjectCustomField> addDefaultCustomFields(Long orgId, List<Project> projects, CustomFieldManager customFieldManager) throws RMsisException {
		List<ProjectCustomField> pcfs = new ArrayList<ProjectCustomField>();
		if(orgId!=null && projects!=null && !projects.isEmpty()) {
			List<Long> fieldIds = customFieldManager.getDefaultEnabledCustomFieldIdsByOrganizationId(orgId, null);
			for(Project project : projects) {
				for(Long fieldId : fieldIds) {
					pcfs.add(EntityFiller.fillProjectCustomField(null, project.getId(), fieldId, true));
				}
			}
			saveOrUpdateAll(pcfs);
			return pcfs;
		}
		return pcfs;
	}
	
	/**
	 * Sets the flag to false and saves the row; a pair with no row raises ENTITY_NOT_FOUND.
	 */
	@Override
	public ProjectCustomField disableCustomField(Long projectId, Long fieldId) throws RMsisException {
			ProjectCustomField pcf = get(projectId, fieldId);
			if(pcf!=null) {
				pcf.setIsEnabled(false);
				save(pcf);
				return pcf;
			}
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project Custom Field");
	}

}
