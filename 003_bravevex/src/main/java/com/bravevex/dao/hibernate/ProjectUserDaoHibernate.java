/*
 * Stores and queries project memberships, each a ProjectUser row pairing a project id with a user
 * id, and the role grants held on them as ProjectUserRole rows. Single-pair operations go through
 * get(projectId, userId), which createIfNotExists and remove reuse. Role changes map a role name
 * to an id through RoleManager and pass the row work to ProjectUserRoleManager. Listing by project
 * builds one shared Criteria for both the count and the page, then reloads the page by id with
 * roles fetched. Bulk methods save memberships before building role rows, because those rows need
 * the membership ids.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.dao.ProjectUserDao;
import com.bravevex.exception.InvalidArgumentsException;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.RoleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("projectUserDao")
public class ProjectUserDaoHibernate extends BaseDaoHibernate<ProjectUser, Long> implements ProjectUserDao{
	/**
	 * Maps role names to ids, always within the "PROJECT" roles of one organization.
	 */
	@Autowired
	RoleManager roleManager;
	@Autowired
	ProjectUserRoleManager projectUserRoleManager;
	
	public ProjectUserDaoHibernate() {
        super(ProjectUser.class);
    }
	
	/**
	 * Builds an unsaved membership with only its two foreign ids set; callers must persist it.
	 */
	private ProjectUser fillNewProjectUser(Long projectId, Long userId){
		ProjectUser pu = new ProjectUser();
		pu.setProjectId(projectId);
		pu.setUserId(userId);
		return pu;
	}
	
	/**
	 * No existence check is made, so calling this twice for one pair saves two rows, and get()
	 * then returns null for that pair.
	 */
	@Override
	public ProjectUser create(Long projectId, Long userId) throws InvalidArgumentsException{
		
		if(projectId == null || userId == null){
			throw new InvalidArgumentsException("Error in creating ProjectUser. UserId or projectId cannot be null.");
		}
		
		ProjectUser pu = fillNewProjectUser(projectId, userId);
		return save(pu);
	}
	
	@Override
	public ProjectUser createIfNotExists(Long projectId, Long userId) throws InvalidArgumentsException {
		if(projectId == null || userId == null){
			throw new InvalidArgumentsException("UserId or projectId cannot be null.");
		}
		
		ProjectUser pu = this.get(projectId, userId);
		if(pu == null){
			return create(projectId, userId);
		}
		
		return pu;
	}
	
	@Override
	public ProjectUser get(Long projectId, Long userId) throws InvalidArgumentsException {
		if(projectId == null || userId == null){
			throw new InvalidArgumentsException("Error in retrieving ProjectUser. UserId or projectId cannot be null.");
		}
		
		DetachedCriteria criteria = DetachedCriteria.forClass(ProjectUser.class);
		criteria.add(Restrictions.eq("projectId", projectId));
		criteria.add(Restrictions.eq("userId", userId));
		
		@SuppressWarnings("unchecked")
		List<ProjectUser> pus = (List<ProjectUser>) getHibernateTemplate().findByCriteria(criteria);
		// Zero matches and several matches both give null.
		if(pus.size() == 1){
			return pus.get(0);
		}
		
		return null;
		
	}
	
	@Override
	public void remove(Long projectId, Long userId) throws InvalidArgumentsException {
		
		if(projectId == null || userId == null){
			throw new InvalidArgumentsException("Error in deleting ProjectUser. UserId or projectId cannot be null.");
		}
		
		ProjectUser pu = this.get(projectId, userId);
		
		if(pu != null){
			this.getHibernateTemplate().delete(pu);
		}
	}
	
	@Override
	public Integer getProjectUsersCountByProjectId(Long projectId, Map filter) throws RMsisException {
		// Uses the same filters as getByProjectId but without paging, so the count covers every
		// filtered row, not one page.
		Criteria c = getByProjectIdCriteria(projectId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<ProjectUser> getByProjectId(Long projectId, Map filter) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, filter, true);
		// The roleIds filter joins projectUserRoles, which repeats a membership once per matching
		// role, so only distinct membership ids are taken.
		c.setProjection(Projections.distinct(Projections.property("id")));
		List<Long> projectUserIds = c.list();
		
		if(projectUserIds != null && !projectUserIds.isEmpty()){
			// The full entities are loaded by id with roles fetched in the same query.
			// DISTINCT_ROOT_ENTITY merges the repeated root rows that the eager collection join
			// returns.
			Criteria criteria1 = getSessionFactory().getCurrentSession().createCriteria(ProjectUser.class);
			criteria1 = criteria1.add(SQLRestrictions.in("id", projectUserIds))
				.setFetchMode("roles", FetchMode.EAGER)
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
			return criteria1.list();
		}else{
			// An empty page returns early, so no IN clause with an empty list is ever built.
			return new ArrayList<ProjectUser>();
		}
		
	}
	
	/**
	 * Base query: memberships of the project whose user is ACTIVE and not removed. The optional
	 * filter keys are "search" and "roleIds". Paging is added only when addPaginator is true,
	 * which keeps the count query over all rows.
	 */
	private Criteria getByProjectIdCriteria(Long projectId, Map filter, boolean addPaginator) throws RMsisException {
		if(projectId == null) throw new InvalidArgumentsException("ProjectId cannot be null.");
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(ProjectUser.class)
			.add(Restrictions.eq("projectId", projectId))
			.createAlias("user", "u")
			.add(Restrictions.eq("u.status", UserStatus.ACTIVE))
			.add(Restrictions.eq("u.remove", false));
		if(filter != null){
			if(addPaginator){
				c = Util.setPaginatorFilter(c, filter);
			}
			
			if(filter.get("search") != null){
				String search = Util.getString(filter.get("search"));
				// An empty search string adds no restriction. Any other value matches as a
				// case-insensitive substring of the username.
				if(!search.equals("")){
					c.add(Restrictions.ilike("u.username", search, MatchMode.ANYWHERE));
				}
			}
			
			if(filter.get("roleIds") != null){
				@SuppressWarnings("unchecked")
				List<Long> roleIds = Util.getListOfLongs(filter.get("roleIds"));
				if(roleIds != null && !roleIds.isEmpty()){
					// The alias is an inner join, so it is created only when a role filter is
					// present. Otherwise members with no roles would drop out of every listing.
					c.createAlias("projectUserRoles", "pur");
					c.add(Restrictions.in("pur.roleId", roleIds));
				}					
			}
		}
		
		return c;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getProjectIdsByUserId(Long userId) {
		// Returns every project the user belongs to, including removed projects, because this
		// query has no remove check.
		return (List<Long>) getHibernateTemplate().find("select pu.projectId from ProjectUser pu where pu.userId=?", userId);
	}
	
	/**
	 * Returns the criteria without running it, so callers can add conditions or projections first.
	 */
	public DetachedCriteria getByUserIdCriteria(Long userId){
		DetachedCriteria criteria = DetachedCriteria.forClass(ProjectUser.class);
		criteria.add(Restrictions.eq("userId", userId));
		
		return criteria;
	}
	
	@Override
	public ProjectUserRole assignRoleByName(Long projectUserId, String roleName, Long organizationId) throws RMsisException {
		Long roleId = this.roleManager.getIdByName(roleName, "PROJECT", organizationId);
		
		if(roleId != null){
			return assignRole(projectUserId, roleId);
		}else{
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "role "+roleName);
		}
	}
	
	private ProjectUserRole assignRole(Long projectUserId, Long roleId) {
		return this.projectUserRoleManager.createIfNotExists(projectUserId, roleId);		
	}
	
	@Override 
	public void removeRoleByName(Long projectUserId, String roleName, Long organizationId) throws RMsisException {
		Long roleId = this.roleManager.getIdByName(roleName, "PROJECT", organizationId);
		
		if(roleId != null){
			removeRole(projectUserId, roleId);
		}else{
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "role "+roleName);
		}	
	}
	
	private void removeRole(Long projectUserId, Long roleId) {
		this.projectUserRoleManager.remove(projectUserId, roleId);		
	}
	
	/**
	 * Builds one grant of roleId per membership and reads pu.getId(), so every membership must
	 * already be saved. An empty list skips the save call.
	 */
	private List<ProjectUserRole> assignRoles(List<ProjectUser> pus, Long roleId) throws RMsisException {
		List<ProjectUserRole> purs = new ArrayList<ProjectUserRole>();
		if(!pus.isEmpty()){
			for(ProjectUser pu : pus){
				ProjectUserRole pur = new ProjectUserRole();
				pur.setProjectUserId(pu.getId());
				pur.setRoleId(roleId);
				purs.add(pur);
			}
			this.projectUserRoleManager.saveOrUpdateAll(purs);
		}
		
		return purs;
	}
	
	@Override 
	public List<ProjectUser> createAndAssignRoles(Long userId, List<Long> projectIds, Long roleId, Long orgId) throws RMsisException{
		List<ProjectUser> pus = new ArrayList<ProjectUser>();
		for(Long projectId : projectIds){
			pus.add(fillNewProjectUser(projectId, userId));
		}
		
		this.saveOrUpdateAll(pus);
		this.assignRoles(pus, roleId);
		
		return pus;
	}
	
	@SuppressWarnings("unchecked")
	private List<ProjectUser> getByProjectIdAndUserIds(Long projectId, List<Long> userIds) throws RMsisException{
		// A null argument throws INVALID_ARGS. An empty userIds list returns an empty list without
		// running a query.
		if(userIds == null || projectId == null) throw new RMsisException(ET.INVALID_ARGS, null);
		if(!userIds.isEmpty()){
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(ProjectUser.class)
						.add(SQLRestrictions.in("userId", userIds))
						.add(Restrictions.eq("projectId", projectId));
			
			return c.list();
		}else{
			return new ArrayList<ProjectUser>();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void removeUserProjects(Long userId, List<Long> projectIds) {
		// A null userId or an empty list does nothing. Only ProjectUser rows are deleted here.
		if(!projectIds.isEmpty() && userId != null){
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(ProjectUser.class)
						.add(SQLRestrictions.in("projectId", projectIds))
						.add(Restrictions.eq("userId", userId));
			
			List<ProjectUser> pus = c.list();
			if(!pus.isEmpty()){
				getHibernateTemplate().deleteAll(pus);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, List<Long>> getTargetUsersInactiveProjectsMap(Map<Long, Long> userMap) {
		Map<Long, List<Long>> targetIdProjectIdsMap = new HashMap<Long, List<Long>>();
		for (Map.Entry<Long, Long> pairs : userMap.entrySet()) {
			Long sourceUserId = pairs.getKey();
			Long targetUserId = pairs.getValue();
			DetachedCriteria subDc = getProjectIdByUserIdCriteria(targetUserId);
			DetachedCriteria c = getProjectIdByUserIdCriteria(sourceUserId);
			c.add(Restrictions.not(Property.forName("projectId").in(subDc)));
			List<Long> projectIds = (List<Long>) getHibernateTemplate().findByCriteria(c);
			if(!projectIds.isEmpty()){
				targetIdProjectIdsMap.put(targetUserId, projectIds);
			}
		}
		return targetIdProjectIdsMap;
	}
	
	/**
	 * Projects a user's project ids and joins the project to leave out removed ones.
	 */
	private DetachedCriteria getProjectIdByUserIdCriteria(Long userId) {
		return DetachedCriteria.forClass(ProjectUser.class, "pu")
				.createAlias("pu.project", "prj")
				.add(Restrictions.eq("prj.remove", false))
		.add(Restrictions.eq("userId", userId))
		.setProjection(Projections.property("projectId"));
	}
	
	@Override
	public Map<Long, Map<Long, List<Long>>> targetProjectUserRequiredRolesMap(
			Map<Long, Long> userMap) {
		Map<Long, Map<Long, List<Long>>> targetUserIdProjectRolesMap = new HashMap<Long, Map<Long, List<Long>>>();
		for (Map.Entry<Long, Long> pairs : userMap.entrySet()) {
			Long sourceUserId = pairs.getKey();
			Long targetUserId = pairs.getValue();
			
			Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(ProjectUserRole.class, "pur")
					.createAlias("pur.projectUser", "pu")
					.add(Restrictions.eq("pu.userId", sourceUserId))
					.createAlias("pu.project", "prjs")
					.add(Restrictions.eq("prjs.remove", false))
					.add(Subqueries.propertyNotIn("pur.roleId", DetachedCriteria.forClass(ProjectUserRole.class, "purt")
							.createAlias("purt.projectUser", "put")
							.add(Restrictions.eq("put.userId", targetUserId))
							.add(Restrictions.eqProperty("put.projectId", "pu.projectId"))
							.setProjection(Projections.property("roleId"))))
					.setProjection(Projections.projectionList()
							.add(Projections.property("pu.projectId"))
							.add(Projections.property("pur.roleId")));
			
			@SuppressWarnings("unchecked")
			List<Object> projectUserWithRole = criteria.list();
			
			Map<Long, List<Long>> projectIdRolesMap = new HashMap<Long, List<Long>>();
			
			if(projectUserWithRole != null){
				for(int i = 0; i < projectUserWithRole.size(); i++){
					Object purObj = projectUserWithRole.get(i);
					// Each row is an Object[] of {projectId, roleId}, in projection order.
					Object[] pur = (Object[]) purObj;
					Long projectId = (Long) pur[0];
					Long roleId = (Long) pur[1];
					// Groups role ids by project, starting a new list the first time a project
					// appears.
					List<Long> roleIds = projectIdRolesMap.get(projectId);
					if(roleIds != null){
						roleIds.add(roleId);
						projectIdRolesMap.put(projectId, roleIds);
					}else {
						List<Long> rolesToAdd = new ArrayList<Long>();
						rolesToAdd.add(roleId);
						projectIdRolesMap.put(projectId, rolesToAdd);
					}
				}
				// A target is added only when at least one role is missing. As above, a target
				// shared by two sources keeps the last result.
				if(!projectIdRolesMap.isEmpty()){
					targetUserIdProjectRolesMap.put(targetUserId, projectIdRolesMap);
				}
			}
		}
		
		return targetUserIdProjectRolesMap;
	}
	
	@Override
	public void cloneRolesToSubProject(Project project, List<Project> subProjects) {
		List<ProjectUser> rootProjectUsers = getByProjectId(project.getId());
		
		for(ProjectUser rootProjectUser: rootProjectUsers){
			List<ProjectUser> projectUsers = new ArrayList<ProjectUser>();
			for(Project subProject: subProjects){
				projectUsers.add(fillNewProjectUser(subProject.getId(), rootProjectUser.getUserId()));
			}
			saveOrUpdateAll(projectUsers);
			projectUserRoleManager.cloneRoles(rootProjectUser, projectUsers);
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<ProjectUser> getByProjectId(Long projectId) {
		return (List<ProjectUser>)getHibernateTemplate().find("select pu from ProjectUser pu where pu.projectId=?", projectId);
	}
}
