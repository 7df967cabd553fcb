/*
 * Creates and deletes the rows that link a project membership to a role, writing through the
 * inherited stateless insert and delete. assignRoles applies one role id to many memberships by
 * calling create for each. delete first looks the pair up with a Criteria query, so it removes
 * only a row that exists.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.ProjectUserRoleStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectUserRoleStatelessRepoImpl extends BaseStatelessRepoImpl<ProjectUserRole> implements ProjectUserRoleStatelessRepo {
	
	@Autowired
	StatelessSessionFactory statelessSessionFactory;

    @Override
	public void assignRoles(List<ProjectUser> projectUsers, Long id) {
    	// Every membership in the list gets the same role id, and an empty list writes nothing.
    	if (!projectUsers.isEmpty()) {
    		for (ProjectUser projectUser : projectUsers) {
    			create(projectUser.getId(), id);
    		}
    	}
	}
    
    @Override
    public void create(Long projectUserId, Long roleId) {
    	ProjectUserRole pur = new ProjectUserRole();
    	pur.setProjectUserId(projectUserId);
    	pur.setRoleId(roleId);
    	insert(pur);
    }
    
    @Override
    public void delete(Long projectUserId, Long roleId) {
    	// When no row links this membership and this role, nothing is deleted and no error is
    	// raised.
    	ProjectUserRole projectUserRole = get(projectUserId, roleId);
    	if (projectUserRole != null) {
    		delete(projectUserRole);
    	}
    }
    
    private ProjectUserRole get(Long projectUserId, Long roleId) {
		// Matches both columns. If several rows match, only the first one returned is used; if
		// none match, the method returns null.
		Criteria c = statelessSessionFactory.getSession().createCriteria(ProjectUserRole.class)
				.add(Restrictions.eq("projectUserId", projectUserId))
				.add(Restrictions.eq("roleId", roleId));
		List<ProjectUserRole> projectUserRoles = (List<ProjectUserRole>)c.list();
		if (!projectUserRoles.isEmpty()) {
			return projectUserRoles.get(0);
		}
		return null;
	}
}
