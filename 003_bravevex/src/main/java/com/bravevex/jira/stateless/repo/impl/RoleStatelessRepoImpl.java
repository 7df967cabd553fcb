/*
 * Finds a role by its name, the name of its resource type and its organization, and returns either
 * the role itself or only its id.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.RoleStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Role;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class RoleStatelessRepoImpl extends BaseStatelessRepoImpl<Role> implements RoleStatelessRepo {

    @Autowired
	StatelessSessionFactory statelessSessionFactory;

	@Override
	public Long getIdByName(String roleName, String resourceTypeName, Long organizationId) {
		// Returns null when no matching role exists, rather than throwing.
		Role role = getByName(roleName, resourceTypeName, organizationId);
    	if (role != null) {
    		return role.getId();
    	}
    	return null;
	}
	
	public Role getByName(String rolename, String resourceTypeName, Long organizationId) {
		Criteria criteria = statelessSessionFactory.getSession().createCriteria(Role.class,"r");
		criteria.createAlias("r.resourceType", "rt");
		criteria.add(Restrictions.eq("name", rolename));
		criteria.add(Restrictions.eq("rt.name", resourceTypeName));
		// An SQL equality test against null matches no row, so a null organizationId is looked up
		// with isNull instead. This selects the roles stored without an organization.
		if (organizationId != null) {
			criteria.add(Restrictions.eq("r.organizationId", organizationId));
		} else {
			criteria.add(Restrictions.isNull("r.organizationId"));
		}
		List<Role> roles = (List<Role>)criteria.list();
		// If several roles match, the first one returned wins.
		if (!roles.isEmpty()) {
			return roles.get(0);
		}
		return null;
	}

}
