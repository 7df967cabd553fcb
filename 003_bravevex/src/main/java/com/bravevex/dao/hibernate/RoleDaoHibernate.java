/*
 * Hibernate data access for roles, plus the links between roles and operations. Roles are found by
 * name, resource type and organization, where a null organization selects the global roles, and
 * new roles are created through the same resource-type resolution. saveOrUpdateRole and deleteRole
 * each run a private validator before any write; the validator checks the MANAGE_ROLES
 * organization permission, the ownership of the role and the predefined role names. On deletion
 * the role's RoleOperation rows go first, then any default-role-for-new-users setting that points
 * at the role, and the role itself goes last.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RoleDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;
import com.bravevex.service.ResourceTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("roleDao")
public class RoleDaoHibernate extends BaseDaoHibernate<Role, Long> implements RoleDao, ApplicationContextAware {

	/**
	 * Turns resource type names into ids; getByName and create both depend on it.
	 */
	@Autowired ResourceTypeManager resourceTypeManager;
	
	
	public RoleDaoHibernate() {
		super(Role.class);
	}
	
	/**
	 * Set by Spring through ApplicationContextAware; deleteRole uses it to look up the "configDao"
	 * bean by name.
	 */
	private ApplicationContext ctx;
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns null when the resource type name is unknown or no role matches. A null
	 * organizationId uses "is null" instead of binding null to "=?", because an equality test
	 * against null matches no rows.
	 */
	public Role getByName(String rolename, String resourceTypeName, Long organizationId){
		Long resourceTypeId = resourceTypeManager.getIdByName(resourceTypeName);
		if(resourceTypeId != null){
			List roles = null;
			if(organizationId != null){
				Object values[] = {rolename, resourceTypeId, organizationId};
				roles = getHibernateTemplate().find("from Role r where r.name=? and  r.resourceTypeId=? and r.organizationId=?", values);
			} else {
				Object values[] = {rolename, resourceTypeId};
				roles = getHibernateTemplate().find("from Role r where r.organizationId is null and r.name=? and  r.resourceTypeId=?", values);
			}
			// When several roles match, the first row is returned; the query has no ordering.
			if(roles.isEmpty()) return null;
			else return (Role)roles.get(0);
		}
		return null;
	}
	
	public List getRoles(){
		return getHibernateTemplate().find("from Role");
	}
	
	/**
	 * Loads the full RoleOperation rows through the shared criteria and keeps only their operation
	 * ids.
	 */
	public List<Long> getOperationIdsByRoleId(Long roleId) {
		List<Long> op_ids = new ArrayList<Long>();
		List<RoleOperation> ros = (List<RoleOperation>) getHibernateTemplate().findByCriteria(getRoleOperationsByRoleIdCriteria(roleId));
		for(RoleOperation ro : ros){
			op_ids.add(ro.getOperationId());
		}
		return op_ids;
	}
	
	public List<RoleOperation> getRoleOperationsByRoleId(Long roleId){
		return (List<RoleOperation>) getHibernateTemplate().findByCriteria(getRoleOperationsByRoleIdCriteria(roleId));
	}
	
	/**
	 * Public so that callers can reuse the roleId filter; both lookups by role id above build
	 * their query from it.
	 */
	public DetachedCriteria getRoleOperationsByRoleIdCriteria(Long roleId){
		DetachedCriteria criteria = DetachedCriteria.forClass(RoleOperation.class);
		criteria.add(Restrictions.eq("roleId", roleId));
		return criteria;
	}
	
	public Long getIdByName(String roleName, String resourceTypeName, Long organizationId){
		Role role = getByName(roleName, resourceTypeName, organizationId);
		if(role != null)
			return role.getId();
		else
			return null;
	}
	
	/**
	 * Does not check for an existing role with the same name. Use createIfNotExists to avoid
	 * duplicates.
	 */
	public Role create(String name, String resourceTypeName, Long organizationId) throws RMsisException{
		Long resourceTypeId = resourceTypeManager.getIdByName(resourceTypeName);
		if(resourceTypeId != null){
			Role role = new Role();
			role.setName(name);
			role.setResourceTypeId(resourceTypeId);
			role.setOrganizationId(organizationId);
			return save(role);
		}else{
			throw new RMsisException(ET.ENTITY_NOT_FOUND,"Resource Type");
		}
	}
	
	public Role createIfNotExists(String name, String resourceTypeName, Long organizationId) throws RMsisException{
		Role role = getByName(name, resourceTypeName, organizationId);
		if(role != null)
			return role;
		else
			return create(name, resourceTypeName, organizationId);
	}
	
	/**
	 * Filters on the resourceType association's name in HQL. getByName instead resolves the name
	 * to an id first.
	 */
	public List<Role> getRolesByResourceType(String resourceTypeName, Long organizationId){
		List<Role> roles = null;
		if(organizationId != null){
			Object values[] = {resourceTypeName, organizationId};
			roles = (List<Role>) getHibernateTemplate().find("from Role r where r.resourceType.name=? and r.organizationId=?", values);
		}else{
			roles = (List<Role>) getHibernateTemplate().find("from Role r where r.resourceType.name=? and r.organizationId is null", resourceTypeName);
		}
		return roles;
	}

	public List<Operation> getOperationsByRoleId(Long roleId){
		return (List<Operation>) getHibernateTemplate().find("select r.operations from Role r where r.id=?", roleId);
	}
	
	/**
	 * Checks run in a fixed order: permission, non-blank name, length, then the required
	 * arguments. For example, a 51-character name fails with ENTITY_LENGTH_EXCEEDED, carrying
	 * entity "Role name" and limit 50. Returns true or throws.
	 */
	private boolean validateSaveOrUpdateRole(Long roleId, String roleName, String resourceTypeName, Long orgId, SecurityHelper security) throws RMsisException {
		if (! security.hasOrgPermission(orgId, "MANAGE_ROLES")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		if (roleName == null || roleName.trim().equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Role name");
		}
		if (roleName.length() > 50) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Role name");
			map.put("limit", 50);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		if (resourceTypeName == null || orgId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		// Only an update, meaning a positive roleId, is checked against the existing row. A role
		// of another organization is rejected, while a global role (null organization) passes this
		// test but is still blocked if its name is predefined.
		if (roleId != null && roleId > 0) {
			Role existingRole = get(roleId);
			if (existingRole.getOrganizationId() != null && !existingRole.getOrganizationId().equals(orgId)) {
				throw new RMsisException(ET.INVALID_ENTITY, "Role");
			}
			if (RoleConstants.getAllPredefinedRoles().contains(existingRole.getName())) {
				throw new RMsisException(ET.SYSTEM_DEFINED_ROLE_NON_EDITABLE, existingRole.getName());
			}
		}
		Role role = getByName(roleName, resourceTypeName, orgId);
		List<String> systemRoles = RoleConstants.getAllPredefinedRoles();
		// A same-name role in the same type and organization is allowed only when it is the role
		// being updated. For example, renaming role 7 to a name that role 9 holds fails, while
		// resaving role 7 under its own name passes.
		if (role != null && (roleId == null || roleId <= 0 || !role.getId().equals(roleId))) {
			throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, "Role \"" + roleName + "\"");
		}
		if (role != null && systemRoles.contains(role.getName())){
			throw new RMsisException(ET.SYSTEM_DEFINED_ROLE_NON_EDITABLE, role.getName());
		}
		return true;
	}

	/**
	 * The name is trimmed before validation, so the blank, length and duplicate checks all see the
	 * trimmed value. A positive roleId renames that role and leaves its type and organization
	 * unchanged; any other value creates a new role.
	 */
	public Role saveOrUpdateRole(Long roleId, String roleName, String resourceTypeName, Long orgId, SecurityHelper security) throws RMsisException{
		if(roleName != null){
			roleName = roleName.trim();
		}
		validateSaveOrUpdateRole(roleId, roleName, resourceTypeName, orgId, security);
		Role role;
		if(roleId != null && roleId > 0) {
			role = get(roleId);
			role.setName(roleName);
			role = save(role);
		} else {
			role = create(roleName, resourceTypeName, orgId);
		}
		return role;
	}
	
	/**
	 * Only roles that belong to orgId can be deleted, so global roles are always rejected here. A
	 * role still referenced by any ProjectUserRole row cannot be deleted.
	 */
	private boolean validateDeleteRole(Long roleId, Long orgId, SecurityHelper security) throws RMsisException {
		if (! security.hasOrgPermission(orgId, "MANAGE_ROLES")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		if (orgId == null) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Organization");
		}
		if (roleId == null || roleId <= 0 ) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Role");
		}
		Role role = get(roleId);
		if (role.getOrganizationId() == null || !role.getOrganizationId().equals(orgId)) {
			throw new RMsisException(ET.INVALID_ENTITY, "Role");
		}
		List<Long> records = getSessionFactory().getCurrentSession().createQuery("select pur.id from ProjectUserRole pur where pur.roleId=:roleId").setParameter("roleId", roleId).list();
		if(records != null && !records.isEmpty()){
			throw new RMsisException("Unable to delete this role. This role is assigned to some users.");
		}
		return true;
	}
	
	public void deleteRole(Long roleId, Long orgId, SecurityHelper security) throws RMsisException{
		validateDeleteRole(roleId, orgId, security);
		
		// The RoleOperation rows are deleted before the role, so no link row is left pointing at
		// the removed role id.
		Role role = get(roleId);
		if(role != null){
			//1. delete role operations
			getSessionFactory().getCurrentSession().createQuery("delete from RoleOperation ros where ros.roleId=:roleId").setParameter("roleId", roleId).executeUpdate();
			
			//2. if this role is default for new users, remove this default
			ConfigDao configDao = (ConfigDao)ctx.getBean("configDao");
			// The default role for new users is read per organization; the entry is removed only
			// when it holds this role's id.
			Long defaultUserRoleId = configDao.getDefaultRoleIdForNewUser(orgId);
			if(defaultUserRoleId != null && defaultUserRoleId.equals(role.getId())){
				configDao.removeByName("DEFAULT_ROLE_FOR_NEW_USER");
			}
			
			//3. remove role
			getHibernateTemplate().delete(role);
		}
	}
	
	/**
	 * Matches every role with oldName, whatever its organization or resource type, and runs no
	 * validation.
	 */
	public void renameRole(String oldName, String newName){
		List<Role> roles = getSessionFactory().getCurrentSession().createQuery("from Role r where r.name=:roleName").setParameter("roleName", oldName).list();
		// With no match, the method returns without calling saveOrUpdateAll.
		if(roles.isEmpty()) return;
		for(Role role : roles){
			role.setName(newName);
		}
		saveOrUpdateAll(roles);
	}
	
	/**
	 * Returns the organization's PROJECT roles except those named ADMIN or MANAGER.
	 */
	public List<Role> getDefaultAssignableRoles( Long orgId ){
		List<Role> roles = getRolesByResourceType("PROJECT", orgId);
		List<Role> assignableRoles = new ArrayList<Role>();
		for(Role role : roles){
			if(role.getName().equals(RoleConstants.ADMIN) || role.getName().equals(RoleConstants.MANAGER)){
				
			}else{
				assignableRoles.add(role);
			}
		}
		return assignableRoles;
	}

}
