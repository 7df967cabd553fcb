/*
 * Keeps a user's project memberships (ProjectUser rows) and their role links in step with other
 * data. syncExternalUserProjects maps external project ids to internal ones and adds their
 * subprojects. It then creates the missing memberships with the organization's default new-user
 * role and deletes the memberships that fall outside that set. The other methods create, find and
 * remove memberships by project and user, and write role links through the role repository.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.ConfigStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectUserRoleStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectUserStatelessRepo;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.ProjectUser;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectUserStatelessRepoImpl extends BaseStatelessRepoImpl<ProjectUser> implements ProjectUserStatelessRepo {

    @Autowired
	StatelessSessionFactory statelessSessionFactory;
    
    @Autowired
    ProjectStatelessRepo projectStatelessRepo;
    
    @Autowired
    ProjectUserRoleStatelessRepo projectUserRoleStatelessRepo;
    
    @Autowired
    ConfigStatelessRepo configStatelessRepo;
    
	@Override
	/**
	 * This method syncs user's project from external project ids list.
	 */
	public void syncExternalUserProjects(Long organizationId, Long userId, List<String> externalProjectIds) {
				
    	// A null id, or a null or empty external list, makes the sync do nothing, so existing
    	// memberships are kept rather than all removed.
    	if(externalProjectIds != null && !externalProjectIds.isEmpty() && organizationId != null && userId != null) {
    		List<Long> internalProjectIds = projectStatelessRepo.getInternalIdsByExternalIds(externalProjectIds);
			/* obtain subproject ids */
			List<Long> subProjectsIds = projectStatelessRepo.getSubProjectsIds(internalProjectIds);

			// add subprojects list to internal projects list
			internalProjectIds.addAll(subProjectsIds);
			// The full target set is copied here because removeAll below shrinks
			// internalProjectIds down to only the new projects, while the removal step still needs
			// the whole set. For example, targets [1,2,3] and existing [2,5] give new [1,3] from
			// the first removeAll and stale [5] from the second; the addAll above also changes the
			// project repository's returned list in place.
			List<Long> copyOfUserProjectIds = new ArrayList<Long>();
			copyOfUserProjectIds.addAll(internalProjectIds);

			// This list is also edited in place below, turning it from all current memberships
			// into only the ones to remove.
			List<Long> eUserProjectIds = getProjectIdsByUserIdFromProjectUser(userId);
			
        	internalProjectIds.removeAll(eUserProjectIds);
    		/* obtain default role for new user in the organization*/
    		Long defaultUserRoleId = configStatelessRepo.getDefaultRoleIdForNewUser(organizationId);
        	// New memberships are created before stale ones are deleted, and each new membership
        	// gets the organization's default role id.
        	createAndAssignRoles(userId, internalProjectIds, defaultUserRoleId);
        	/* exclude internal and subprojects list from existing projects*/
        	eUserProjectIds.removeAll(copyOfUserProjectIds);
        	/* remove gathered list of user project diff*/
        	removeUserProjects(userId, eUserProjectIds);
    	}
    }
    
    @Override
    public ProjectUser create(Long projectId, Long userId) {
    	// The returned object is the same one passed to insert, and createAndAssignRole reads its
    	// id from it afterwards.
    	ProjectUser projectUser = new ProjectUser();
    	projectUser.setProjectId(projectId);
    	projectUser.setUserId(userId);
    	insert(projectUser);
    	return projectUser;
    }
    
    @Override
    public ProjectUser getProjectUser(Long projectId, String roleName) {
    	// Joins each membership to its roles and returns the first membership in the project that
    	// holds a role with this name, or null if there is none.
    	Criteria criteria = statelessSessionFactory.getSession().createCriteria(ProjectUser.class, "pu");
    	criteria.createAlias("pu.roles", "r");
    	criteria.add(Restrictions.eq("pu.projectId", projectId));
    	criteria.add(Restrictions.eq("r.name", roleName));
    	List<ProjectUser> projectUsers = (List<ProjectUser>)criteria.list();
		if (!projectUsers.isEmpty()) {
			return projectUsers.get(0);
		}
		return null;
    }
    
    @Override
    public void createAndAssignRole(Long organizationId, Long projectId, List<Long> userIds, Long roleId) {
    	// Users who already belong to the project are skipped, so their existing roles stay
    	// unchanged and no second membership is created.
    	if (userIds != null && !userIds.isEmpty() && projectId != null) {
    		for (Long userId : userIds) {
    			ProjectUser projectUser = get(projectId, userId);
    			if (projectUser == null) {
    				projectUser = create(projectId, userId);
    				projectUserRoleStatelessRepo.create(projectUser.getId(), roleId);
    			}
    		}
    	}
    }
    
    @Override
    public List<Long> getUserIdsByProjectId(Long projectId) {
    	Criteria criteria = statelessSessionFactory.getSession().createCriteria(ProjectUser.class);
    	criteria.add(Restrictions.eq("projectId", projectId));
    	// Projects only the userId column, so the query returns ids rather than entities.
    	criteria.setProjection(Projections.property("userId"));
    	return (List<Long>)criteria.list();
    }
    
    @Override
    public void remove(Long projectId, List<Long> userIds) {
    	// Loads the matching memberships and deletes them one at a time through the inherited
    	// delete.
    	List<ProjectUser> projectUsers = getByProjectIdUserIds(projectId, userIds);
    	for (ProjectUser projectUser : projectUsers) {
    		delete(projectUser);
    	}
    }
    
    private List<ProjectUser> getByProjectIdUserIds(Long projectId, List<Long> userIds) {
    	Criteria criteria = statelessSessionFactory.getSession().createCriteria(ProjectUser.class);
    	criteria.add(Restrictions.eq("projectId", projectId));
    	criteria.add(SQLRestrictions.in("userId", userIds));
    	return (List<ProjectUser>)criteria.list();
    }
    
    /**
     * Returns the first membership for this project and user, or null when the user is not a
     * member.
     */
    public ProjectUser get(Long projectId, Long userId) {
    	Criteria criteria = statelessSessionFactory.getSession().createCriteria(ProjectUser.class);
    	criteria.add(Restrictions.eq("projectId", projectId));
    	criteria.add(Restrictions.eq("userId", userId));
		List<ProjectUser> projectUsers = (List<ProjectUser>)criteria.list();
		if (!projectUsers.isEmpty()) {
			return projectUsers.get(0);
		}
		return null;
    }
    
	/**
	 * Returns the ids of all projects the user belongs to; the sync then edits this list.
	 */
	private List<Long> getProjectIdsByUserIdFromProjectUser(Long userId) {
		Criteria criteria = statelessSessionFactory.getSession().createCriteria(ProjectUser.class);
		criteria.add(Restrictions.eq("userId", userId));
		criteria.setProjection(Projections.property("projectId"));
		return (List<Long>)criteria.list();
	}
	
	/**
	 * Inserts all the memberships first, then passes the whole batch to the role repository so
	 * that each one gets roleId.
	 */
	private void createAndAssignRoles(Long userId, List<Long> projectIds, Long roleId) {
		List<ProjectUser> pus = new ArrayList<ProjectUser>();
		for (Long projectId : projectIds) {
			ProjectUser projectUser = create(projectId, userId);
			pus.add(projectUser);
		}
		projectUserRoleStatelessRepo.assignRoles(pus, roleId);
	}
	
	private void removeUserProjects(Long userId, List<Long> projectIds) {
    	// Skipped when there is nothing to remove or no user. Otherwise it loads this user's
    	// memberships in the listed projects and deletes each one.
    	if(!projectIds.isEmpty() && userId != null) {
    		Criteria c = statelessSessionFactory.getSession().createCriteria(ProjectUser.class)
    				.add(SQLRestrictions.in("projectId", projectIds))
         			.add(Restrictions.eq("userId", userId));
    		List<ProjectUser> projectUsers = (List<ProjectUser>)c.list();
         	for (ProjectUser projectUser : projectUsers) {
         		delete(projectUser);
         	}
    	}
	}
}
