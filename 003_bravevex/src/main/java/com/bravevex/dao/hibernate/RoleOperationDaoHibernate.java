/*
 * Manages RoleOperation rows, each linking a role id, an operation id and an organization id,
 * where a null organization id means global. Single links are created or removed by first finding
 * the exact triple with get. The maps in Permission add an operation's required permission
 * alongside it, and remove dependent permissions along with it. The copy methods clone global
 * roles and their operations into an organization through roleManager. bulkCreateIfNotExists seeds
 * global links from a table of strings and skips pairs that already exist.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.OperationDao;
import com.bravevex.dao.RoleDao;
import com.bravevex.dao.RoleOperationDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;
import com.bravevex.service.OperationManager;
import com.bravevex.service.RoleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("roleOperationDao")
public class RoleOperationDaoHibernate extends BaseDaoHibernate<RoleOperation, Long> implements RoleOperationDao {
	
	@Autowired private RoleDao roleDao;
	@Autowired private OperationDao operationDao;
	@Autowired private RoleManager roleManager;
	@Autowired private OperationManager operationManager;
	
	public RoleOperationDaoHibernate() {
		super(RoleOperation.class);
	}
	
	/**
	 * Sets the three key fields; create and bulkCreateIfNotExists share it.
	 */
	private RoleOperation fill(RoleOperation ro, Long roleId, Long operationId, Long organizationId){
		ro.setRoleId(roleId);
		ro.setOperationId(operationId);
		ro.setOrganizationId(organizationId);
		return ro;
	}
	
	/**
	 * Saves a new link without checking for an existing one.
	 */
	public RoleOperation create(Long roleId, Long operationId, Long organizationId){
		RoleOperation ro = new RoleOperation();
		fill(ro, roleId, operationId, organizationId);
		getHibernateTemplate().saveOrUpdate(ro);
		return ro;
	}
	
	public RoleOperation createIfNotExists(Long roleId, Long operationId, Long organizationId){
		RoleOperation ro = get(roleId, operationId, organizationId);
		if(ro == null)
			return create(roleId, operationId, organizationId);
		return ro;
	}
	
	/**
	 * requiredPermissionMap maps an operation name to at most one required operation name,
	 * resolved as a PROJECT operation. The returned list holds the required link first, when there
	 * is one, and then the requested link; both are created only if they are missing.
	 */
	public List<RoleOperation> createWithRequiredPermissionsIfNotExists(Long roleId,
			Long operationId, Long organizationId) {
		List<RoleOperation> ros = new ArrayList<RoleOperation>();
		RoleOperation ro = createIfNotExists(roleId, operationId, organizationId);
		
		Operation permission = operationManager.get(operationId);
		String requiredPermission = Permission.requiredPermissionMap.get(permission.getName());
		if(requiredPermission != null){
			Long requiredPermissionId = operationManager.getIdByName(requiredPermission, "PROJECT");
			ros.add(createIfNotExists(roleId, requiredPermissionId, organizationId));
		}
		ros.add(ro);
		return ros;
	}
	
	/**
	 * Dependent names are read from the operation before it is removed. The result lists only the
	 * links that actually existed and were deleted, starting with the requested one.
	 */
	public List<RoleOperation> removeWithDependents(Long roleId, Long operationId, Long organizationId){
		List<RoleOperation> ros = new ArrayList<RoleOperation>();
		
		Operation permission = operationManager.get(operationId);
		List<String> dependentPermissions = Permission.getDependentPermissionsMap().get(permission.getName());
		RoleOperation ro = remove(roleId, operationId, organizationId);
		
		if(ro != null)
			ros.add(ro);
		
		if(dependentPermissions != null){
			for(String dependentPermission: dependentPermissions){
				Long dependentPermissionId = operationManager.getIdByName(dependentPermission, "PROJECT");
				RoleOperation dependentRO = remove(roleId, dependentPermissionId, organizationId);
				if(dependentRO != null)
					ros.add(dependentRO);
			}
		}
		return ros;
	}
	
	/**
	 * A null organizationId matches global rows through isNull. Zero matches, or more than one,
	 * return null.
	 */
	public RoleOperation get(Long roleId, Long operationId, Long organizationId){
		DetachedCriteria criteria = DetachedCriteria.forClass(RoleOperation.class);
		criteria.add(Restrictions.eq("roleId", roleId));
		criteria.add(Restrictions.eq("operationId", operationId));
		if(organizationId != null)
			criteria.add(Restrictions.eq("organizationId", organizationId));
		else
			criteria.add(Restrictions.isNull("organizationId"));
		List<RoleOperation> ros = (List<RoleOperation>) getHibernateTemplate().findByCriteria(criteria);
		if(ros.size() == 1) return ros.get(0);
		else return null;
	}
	
	public RoleOperation remove(Long roleId, Long operationId, Long organizationId){
		RoleOperation ro = get(roleId, operationId, organizationId);
		if(ro != null){
			getHibernateTemplate().delete(ro);
		}
		return ro;
	}
	
	/**
	 * Does nothing when either the role or the operation is not found. The operation lookup uses
	 * only its name and resource type.
	 */
	public void removeByName(String roleName, String operationName, String resourceTypeName, Long organizationId){
		Role role = roleDao.getByName(roleName, resourceTypeName, organizationId);
		Operation operation = operationDao.getByName(operationName, resourceTypeName);
		if(role != null && operation != null)
			remove(role.getId(), operation.getId(), organizationId);
	}
	
	@SuppressWarnings("rawtypes")
	public Map copyOrganizationLevelRolesAndOperations(Long organizationId) throws RMsisException{
		Map<Long, Long> roleMap = new HashMap<Long, Long>();
		
		//for each project level and org level role in global, create a copy for organizationId
		List<Role> prRoles = roleManager.getRolesByResourceType("PROJECT", null);
		List<Role> orgRoles = roleManager.getRolesByResourceType("ORGANIZATION", null);
		//create organization level roles
		for(Role role : orgRoles){
			Role newRole = roleManager.createIfNotExists(role.getName(), "ORGANIZATION", organizationId);
			roleMap.put(role.getId(), newRole.getId());
		}
		//create project level roles
		for(Role role : prRoles){
			Role newRole = roleManager.createIfNotExists(role.getName(), "PROJECT", organizationId);
			roleMap.put(role.getId(), newRole.getId());
		}
		//copy organization permissions and project permissions into organizations role operations
		Iterator it = roleMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry pairs = (Map.Entry)it.next();
			Long roleId = (Long)pairs.getKey();
			Long newRoleId = (Long)pairs.getValue();
			List<RoleOperation> ros = roleManager.getRoleOperationsByRoleId(roleId);
			for(RoleOperation ro : ros){
				createIfNotExists(newRoleId, ro.getOperationId(), organizationId);
			}
		}
		return roleMap;
	}
	
	public Role copyOrganizationLevelRoleAndOperations(String roleName, String resourceTypeName, Long organizationId) throws RMsisException{
		//copy the global role and its operations into the organization
		Role role = roleManager.getByName(roleName, resourceTypeName, null);
		if(role != null){
			Role newRole = roleManager.createIfNotExists(roleName, resourceTypeName, organizationId);
			List<RoleOperation> ros = roleManager.getRoleOperationsByRoleId(role.getId());
			for(RoleOperation ro : ros){
				createIfNotExists(newRole.getId(), ro.getOperationId(), organizationId);
			}
			return newRole;
		}else{
			throw new RMsisException("Role not found : " + roleName);
		}
	}
	
	/**
	 * Does nothing when either id is null or opIds is empty. Only rows scoped to this organization
	 * are deleted; global links are left alone.
	 */
	public void removeOperationsFromRole(Long organizationId, Long roleId, List<Long> opIds) {
		if(organizationId != null && roleId != null && !opIds.isEmpty()){
			List<RoleOperation> ros = getSessionFactory().getCurrentSession().createQuery("from RoleOperation ro where ro.roleId=:roleId and ro.organizationId=:organizationId and ro.operationId in (:operationIds)").setParameter("roleId", roleId).setParameter("organizationId", organizationId).setParameterList("operationIds", opIds).list();
			if(!ros.isEmpty()){
				getHibernateTemplate().deleteAll(ros);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private MultiKeyMap getRoleIdPermissionIdExistsMap(){
		List<RoleOperation> ros = getSessionFactory().getCurrentSession().createQuery("from RoleOperation ro where ro.organizationId is null").list();
		MultiKeyMap map = new MultiKeyMap();
		for(RoleOperation ro: ros){
			map.put(ro.getRoleId(), ro.getOperationId(), true);
		}
		return map;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void bulkCreateIfNotExists(String roleOperationList[][], MultiKeyMap roleMap, MultiKeyMap permissionMap, Map<String, Long> rtMap) {
		MultiKeyMap map = getRoleIdPermissionIdExistsMap();
		
		List<RoleOperation> ros = new ArrayList<RoleOperation>();
		for(String row[]: roleOperationList){
			Long roleId = Util.getLong(roleMap.get(row[0], row[2]));
			Long permissionId = Util.getLong(permissionMap.get(row[1], rtMap.get(row[2])));
			if(roleId == null || permissionId == null) continue;
			// The map is loaded before the loop and is not updated inside it, so only links
			// present in the database at the start count as existing.
			Boolean exists = (Boolean)map.get(roleId, permissionId);
			if(exists == null || exists.booleanValue() == false){
				RoleOperation ro = new RoleOperation();
				this.fill(ro, roleId, permissionId, null);
				ros.add(ro);
			}
		}
		if(!ros.isEmpty())
			this.saveOrUpdateAll(ros);
	}
}
