/*
 * Reads and writes projects: filtered, paged and permission-scoped lookups, manager role transfer,
 * enable and disable toggles, sub-project queries, and save and remove wrapped in application
 * events. Most list queries start from getProjectsByOrgIdCriteria, which applies the organisation,
 * search, parents-only, enabled and soft-delete filters. The user and permission variants add
 * joins to project users, roles and operations on top of those filters. The paged project lists
 * run in two steps: they collect distinct matching ids without paging, then reload those projects
 * with paging and name order. The save and remove methods publish a pre and a post ProjectEvent
 * around the base-class write.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ProjectDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.event.ProjectEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("projectDao")
public class ProjectDaoHibernate extends ExternalEntityDaoHibernate<Project, Long> implements ProjectDao, ApplicationContextAware{

	/**
	 * Creates project-user rows and adds or removes their roles during manager transfer.
	 */
	@Autowired
	ProjectUserManager projectUserManager;
	
	/**
	 * Spring sets this through setApplicationContext. save and remove publish their events through
	 * it.
	 */
	private ApplicationContext ctx;

	public ProjectDaoHibernate() {
		super(Project.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	public List<User> getUsersByProjectId(Long projectId) {
		Project project = get(projectId);
		return project.getUsers();
	}
	
	/**
	 * Adds inner joins from the project to the user's project-user row and to its roles, so
	 * projects where the user holds no role drop out. Because a project can repeat once per role,
	 * callers project distinct ids.
	 */
	private Criteria getProjectsCriteriaByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean isEnabled, boolean addPaginator) throws RMsisException {
		Criteria c = getProjectsByOrgIdCriteria(orgId, filter, isEnabled, addPaginator);
		c.createAlias("projectUsers", "pu");
		c.add(Restrictions.eq("pu.userId", userId));
		c.createAlias("pu.roles", "r", CriteriaSpecification.INNER_JOIN);
		return c;
	}
	
	@SuppressWarnings("unchecked")
	public List<Project> getProjectsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean isEnabled) throws RMsisException {
		return getPagedProjectsByIds(getProjectsCriteriaByUserIdAndOrgId(userId, orgId, filter, isEnabled, false)
				.setProjection(Projections.distinct(Projections.property("id")))
				.list(), orgId, filter, isEnabled);
	}
	
	@SuppressWarnings("unchecked")
	private List<Project> getPagedProjectsByIds(List<Long> ids, Long orgId, Map filter, Boolean isEnabled) throws RMsisException {
		if(ids == null || ids.isEmpty()) {
			return new ArrayList<Project>();
		}
		return getProjectsByOrgIdCriteria(orgId, filter, isEnabled, true)
				.add(SQLRestrictions.in("id", ids))
				.addOrder(Order.asc("name"))
				.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<Project> getProjectsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean isEnabled) throws RMsisException {
		return getPagedProjectsByIds(getProjectsCriteriaByUserIdAndOrgId(userId, orgId, filter, isEnabled, false)
				.createAlias("r.operations", "o", CriteriaSpecification.INNER_JOIN)
				.add(Restrictions.eq("o.name", permission))
				.setProjection(Projections.distinct(Projections.property("id")))
				.list(), orgId, filter, isEnabled);
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> getProjectIdsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean isEnabled) throws RMsisException {
		return  getProjectsCriteriaByUserIdAndOrgId(userId, orgId, filter, isEnabled, true)
				.createAlias("r.operations", "o", CriteriaSpecification.INNER_JOIN)
				.add(Restrictions.eq("o.name", permission))
				.setProjection(Projections.distinct(Projections.property("id")))
				.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> getProjectIdsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean isEnabled) throws RMsisException {
		return getProjectsCriteriaByUserIdAndOrgId(userId, orgId, filter, isEnabled, true)
				.setProjection(Projections.distinct(Projections.property("id")))
				.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<Project> getProjectsByOrgId(Long orgId, Map filter, Boolean isEnabled) throws RMsisException {
		Criteria c = getProjectsByOrgIdCriteria(orgId, filter, isEnabled, true);
        c.addOrder(Order.asc("name"));
        return c.list();
	}
	
	public Integer getProjectsCountByOrgId(Long orgId, Map filter, Boolean isEnabled) throws RMsisException {
		// The paginator is left off so the count covers every matching project, not one page.
		Criteria c = getProjectsByOrgIdCriteria(orgId, filter, isEnabled, false);
		return Util.getCriteriaCount(c);
	}

	public Integer getProjectsCount(){
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Project.class);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * The "search" key matches names case-insensitively anywhere in the text; when the text parses
	 * as a long it also matches the exact id. Example: "42" finds id 42 or any name containing
	 * "42", while "alpha" checks names only. A true "parentsOnly" keeps projects with no parent,
	 * and a null isEnabled keeps both enabled and disabled projects.
	 */
	private Criteria getProjectsByOrgIdCriteria(Long orgId, Map filter, Boolean isEnabled, boolean addPaginator) throws RMsisException	{
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Project.class).add(Restrictions.eq("organizationId", orgId));
		if(filter!=null){
			// Paging is optional, so counts and id pre-queries can reuse the same filters without
			// limits.
			if(addPaginator)Util.setPaginatorFilter(c, filter);
			if(filter.get("search") != null) {
		        String search = Util.getString(filter.get("search"));
		        if(!search.equals("")) {
		            if (Util.isLong(search)) {
		            	c.add(Restrictions.or(
		            			Restrictions.ilike("name", search, MatchMode.ANYWHERE),
		            			Restrictions.eq("id", Util.getLong(search))
		            		)
		            	);
		            } else {
		            	c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
		            }
		        }
		    }
			if(filter.get("parentsOnly")!=null) {
				Boolean parentsOnly = Util.getBoolean(filter.get("parentsOnly"), false);
				if(Boolean.TRUE.equals(parentsOnly)) {
					c.add(Restrictions.isNull("parentId"));
				}
			}
		}
		
		if(isEnabled!=null) {
			c.add(Restrictions.eq("isEnabled", isEnabled));
		}
		
		// Soft-deleted projects are always left out, whatever the filter holds.
		c.add(Restrictions.eq("remove", false));
		
		return c;
	}
	

	@Deprecated
	@Override
	public Project create(String name, String description, Long orgId, Integer eventSourceId) {
		Project pr = new Project();
		pr.setName(name);
		pr.setDescription(description);
		pr.setOrganizationId(orgId);
		return save(pr, eventSourceId);
	}

	@SuppressWarnings("unchecked")
	public User getManager(Long projectId) {
		List<User> users = getSessionFactory().getCurrentSession().createQuery("select pu.user from ProjectUser pu join pu.roles as role where pu.projectId =:projectId and role.name =:roleName")
															.setParameter("projectId", projectId)
															.setParameter("roleName", RoleConstants.MANAGER)
															.list();
		if(users != null && !users.isEmpty()){
			return users.get(0);
		}
		return null;
	}
	
	public String getManagerEmail(Long projectId) {
		User user = getManager(projectId);
		if(user != null){
			return user.getEmail();
		}
		return null;
	}
	
	public String getManagerUsername(Long projectId) {
		User user = getManager(projectId);
		if(user != null){
			return user.getUsername();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private ProjectUser getManagerProjectUser(Long projectId){
		List<ProjectUser> pus = (List<ProjectUser>) getHibernateTemplate().find("select pu from ProjectUser pu join pu.roles as role where pu.projectId =" + projectId + " and role.name = 'Manager'");
		
		if(pus != null && !pus.isEmpty()){
			return pus.get(0);
		}
		return null;
	}
	
	/**
	 * When the project has no manager, or a different one, the old manager loses the Manager role
	 * and becomes a team member, and the new user is made Manager; the same user leaves the roles
	 * unchanged. It then recurses into each non-deleted sub-project. Example: if user 5 manages
	 * project 1 and the role goes to user 7, user 5 becomes a TEAM_MEMBER of 1, user 7 becomes
	 * Manager of 1, and the same step repeats for each child.
	 */
	public void transferManager(Long projectId, Long newManagerId, Long orgId) throws RMsisException{
		//transfer manager
		ProjectUser oldManager = getManagerProjectUser(projectId);
		
		// compareTo compares the Long values rather than the object references.
		if(oldManager == null || oldManager.getUserId().compareTo(newManagerId) != 0){
			//if some user was manager of this project earlier then we will transfer its role to be a TEAM_MEMBER of that same project
			if(oldManager != null){
				projectUserManager.removeRoleByName(oldManager.getId(), "Manager", orgId);
				assignRole(projectId, oldManager.getUserId(), RoleConstants.TEAM_MEMBER, orgId);
			}
			assignRole(projectId, newManagerId, "Manager", orgId);
		}
		
		//transferring manager for all sub projects
		List<Project> subProjects = getSubProjects(projectId);
		for(Project subProject : subProjects){
			transferManager(subProject.getId(), newManagerId, orgId);
		}
	}
	
	/**
	 * The project-user row is made sure to exist first, because the role attaches to that row's
	 * id.
	 */
	private void assignRole(Long projectId, Long userId, String roleName, Long orgId) throws RMsisException{
		//try to create ProjectUser for the given User and Project if it does not exist
		ProjectUser newManager  = projectUserManager.createIfNotExists(projectId, userId);
		//give the User the named role in the Project
		projectUserManager.assignRoleByName(newManager.getId(), roleName, orgId);
	}
	
	@Override
	public Project save(Project project){
		return save(project, null);
	}
	
	@Override
	public Project save(Project project, Integer eventSourceId) {
		String preDesc = "";
		Long preEventType;
		String postDesc = "";
		Long postEventType;
		
		if (project.getId() == null) {
			preDesc = "project before creation";
			preEventType = EventType.PROJECT_PRE_CREATE;
			postDesc = "project created";
			postEventType = EventType.PROJECT_POST_CREATE;
		} else {
			preDesc = "project before updation";
			preEventType = EventType.PROJECT_PRE_UPDATE;
			postDesc = "project updated";
			postEventType = EventType.PROJECT_POST_UPDATE;
		}
		ProjectEvent preEvent = new ProjectEvent(project, preEventType, eventSourceId, preDesc);
		ctx.publishEvent(preEvent);
		
		project = super.save(project);
		
		ProjectEvent postEvent = new ProjectEvent(project, postEventType, eventSourceId, postDesc);
		ctx.publishEvent(postEvent);
		
		return project;
	}

	@Override
	public void remove(Long id) {
		remove(id, null);	
	}
	
	@Override
	public void remove(Long id, Integer eventSourceId) {
		Project project = null;
		if (id != null && id!=0) {
			project = get(id);
		}
		
		if(project != null) {
			ProjectEvent preEvent = new ProjectEvent(project, EventType.PROJECT_PRE_DELETE, eventSourceId, "project before deletion");
			ctx.publishEvent(preEvent);

			super.remove(id);
			
			ProjectEvent postEvent = new ProjectEvent(project, EventType.PROJECT_POST_DELETE, eventSourceId, "project deleted");
			ctx.publishEvent(postEvent);
		}
	}
	
	public String getNameById(Long id) {
		Project project = get(id);
		if(project != null) {
			return project.getName();
		}
		return null;
	}
	
	/**
	 * A null, zero or negative id raises ID_CANNOT_BE_NULL_OR_ZERO.
	 */
	public String getProjectKeyById(Long id) throws RMsisException {
		if(id!=null && id>0) {
			Project project = get(id);
			return project.getProjectKey();
		}
		throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, null);		
	}
	
	/**
	 * Returns an id only when exactly one non-deleted project has the key; no match or several
	 * matches give null.
	 */
	public Long getIdByProjectKey(String projectKey) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Project.class);
		criteria.setProjection(Projections.id());
		criteria.add(Restrictions.eq("projectKey", projectKey));
		criteria.add(Restrictions.eq("remove", false));
		
		List<Long> ids = criteria.list();
		
		if(ids!=null && ids.size()==1) {
			return ids.get(0);
		}
		return null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getAllProjectIds() {
		// Includes disabled and soft-deleted projects.
		return (List<Long>) getHibernateTemplate().find("select p.id from Project p");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getAllActiveProjectIds() {
		DetachedCriteria detachedCriteria = getDC4ActiveProjects();
		detachedCriteria.setProjection(Projections.id());
		Criteria  criteria1 = getExecutableCriteria(detachedCriteria);
		return criteria1.list();
	}
	
	/**
	 * Active means enabled and not soft-deleted. getExecutableCriteria binds this detached
	 * criteria to the current session.
	 */
	private DetachedCriteria getDC4ActiveProjects() {
		DetachedCriteria detachedCriteria = getDetachedCriteria();
		detachedCriteria.add(Restrictions.eq("isEnabled", true));
		detachedCriteria.add(Restrictions.eq("remove", false));
		
		return detachedCriteria;
	}
	
	private DetachedCriteria getDetachedCriteria(){
		return DetachedCriteria.forClass(persistentClass);
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public List<Project> getAllActiveProjects() {
		DetachedCriteria detachedCriteria = getDC4ActiveProjects();
		Criteria  criteria = getExecutableCriteria(detachedCriteria);
		return criteria.list();
	}
	
	private Criteria getExecutableCriteria(DetachedCriteria detachedCriteria){
		return detachedCriteria.getExecutableCriteria(getSessionFactory().getCurrentSession());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Project> getAllProjects() {
		// Returns every project with no filter at all.
		return (List<Project>) getHibernateTemplate().find("from Project p");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Project> get(List<Long> projectIds) {
		return getSessionFactory().getCurrentSession()
					.createCriteria(Project.class)
					.add(SQLRestrictions.in("id", projectIds))
					.list();
	}


	public SessionFactory getSF() {
		return getSessionFactory();
	}

	/**
	 * The organisation id is set only when it is non-null; otherwise the entity keeps its default.
	 */
	private Project fill(String name, String description, String projectKey, Long orgId, String externalId, boolean status){
		Project pr = new Project();
		pr.setName(name);
		pr.setDescription(description);
		pr.setProjectKey(projectKey);
		if(orgId != null){
			pr.setOrganizationId(orgId);
		}
		pr.setExternalId(externalId);
		pr.setIsEnabled(status);
		
		return pr;
	}
	
	@Override
	public Project createByExternalEntityMapIfNotExists(Map externalEntityMap){
		return null;
	}

	@Override
	public Project enableProject(Long projectId) throws RMsisException {
		if(projectId!=null && projectId>0) {
			Project project = get(projectId);
			project.setIsEnabled(true);
			return save(project);
		}
		throw new RMsisException(ET.INVALID_ENTITY, "ProjectId");		
	}
	
	@Override
	public void enableProjects(List<Long> ids) throws RMsisException {
		if(ids!=null && !ids.isEmpty()){
			List<Project> projects = new ArrayList<Project>();
			for(Long id : ids) {
				Project project = get(id);
				if(project!=null){
					project.setIsEnabled(true);
				}
				projects.add(project);
			}
			saveOrUpdateAll(projects);
			return;
		}
		throw new RMsisException(ET.INVALID_ARGS, "ProjectIds");						
	}
	
	@Override
	public void disableProjects(List<Long> ids) throws RMsisException {
		if(ids!=null && !ids.isEmpty()){
			List<Project> projects = new ArrayList<Project>();
			for(Long id : ids) {
				Project project = get(id);
				if(project!=null){
					project.setIsEnabled(false);
				}
				projects.add(project);
			}
			saveOrUpdateAll(projects);
			return;
		}
		throw new RMsisException(ET.INVALID_ARGS, "ProjectIds");						
	}

	@Override
	public Project disableProject(Long projectId) throws RMsisException {
		
		if(projectId!=null && projectId>0) {
			Project project = get(projectId);
			project.setIsEnabled(false);
			return save(project);
		}
		throw new RMsisException(ET.INVALID_ENTITY, "ProjectId");		
	
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getProjectKeyLike(String query, Integer maxResult) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Project.class);
		criteria.add(Restrictions.eq("isEnabled", true));
		criteria.add(Restrictions.eq("remove", false));
		if(!query.isEmpty()) {
			criteria.add(Restrictions.like("projectKey", query+"%"));
		}
		criteria.setProjection(Projections.distinct(Projections.property("projectKey")));
		if(maxResult!=null) {
			criteria.setMaxResults(maxResult);
		}
		
		return criteria.list();
	}

	/**
	 * Sets the hasSubProjects flag and writes through save, so the update events fire.
	 */
	public void updateSubProjectState(Project rootProject, Boolean state) {
		rootProject.setHasSubProjects(state);
		save(rootProject);
	}


	@Override
	public List<Project> getSubProjects(Long rootProjectId) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Project.class);
		criteria.add(Restrictions.eq("parentId", rootProjectId));
		criteria.add(Restrictions.eq("remove", false));
		return criteria.list();
	}


	@Override
	public Project saveSubProject(Project rootProject, Long id, Boolean status,
			String name, String key) throws RMsisException {
		Project subProject; 
		if(id!=null){
				subProject = get(id);
				if(subProject==null){
					throw new RMsisException("Sub project with given id does not exists");						
				}
		} else {
			subProject = new Project();
			subProject.setName(name);
			subProject.setProjectKey(key);
			subProject.setExternalId(rootProject.getExternalId()+key);
			subProject.setOrganizationId(rootProject.getOrganizationId());
			subProject.setParentId(rootProject.getId());
		}
		subProject.setIsEnabled(status);
		return save(subProject);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getSubProjectsIds(List<Long> parentProjectIds) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Project.class);
		criteria.setProjection(Projections.distinct(Projections.property("id")));
		criteria.add(SQLRestrictions.in("parentId", parentProjectIds));
		criteria.add(Restrictions.eq("remove", false));
		return criteria.list();
	}


	@Override
	public void disableAlternateProjects(List<Long> ids) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Project.class)
								.add(Restrictions.not(SQLRestrictions.in("id", ids)));
		@SuppressWarnings("unchecked")
		List<Project> projects = (List<Project>)criteria.list();
		
		for(Project project:projects) {
			project.setIsEnabled(false);
		}
		
		saveOrUpdateAll(projects);
	}

	
}
