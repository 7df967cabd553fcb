/*
 * Manages user memberships in organizations, each with an admin flag. The lookup by organization
 * id and user id is a Criteria query, and createIfNotExists and the two-argument remove are built
 * on it. Writes go through the inherited save and remove.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.service.OrganizationUserManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class OrganizationUserManagerImpl extends GenericManagerImpl<OrganizationUser, Long> implements OrganizationUserManager {

	@Autowired
	private SessionFactory sessionFactory;

	public OrganizationUserManagerImpl(GenericDao<OrganizationUser, Long> organizationUserDao) {
		super(organizationUserDao);
	}

	public OrganizationUser create(Long organizationId, Long userId, Boolean isAdmin) {
		OrganizationUser organizationUser = new OrganizationUser();
		organizationUser.setOrganizationId(organizationId);
		organizationUser.setUserId(userId);
		// A null isAdmin is stored as false, never as null.
		organizationUser.setIsAdmin(Boolean.TRUE.equals(isAdmin));
		return save(organizationUser);
	}

	public OrganizationUser createIfNotExists(Long organizationId, Long userId, Boolean isAdmin) {
		// An existing membership keeps its row, but its admin flag is always reset to the given
		// value. A false or null isAdmin therefore demotes an existing admin.
		OrganizationUser organizationUser = get(organizationId, userId);
		if (organizationUser == null) {
			return create(organizationId, userId, isAdmin);
		}
		organizationUser.setIsAdmin(Boolean.TRUE.equals(isAdmin));
		return save(organizationUser);
	}

	public OrganizationUser get(Long organizationId, Long userId) {
		List<OrganizationUser> organizationUsers = sessionFactory.getCurrentSession().createCriteria(OrganizationUser.class)
				.add(Restrictions.eq("organizationId", organizationId))
				.add(Restrictions.eq("userId", userId)).list();
		// If more than one row matches, the first one returned is used; no order is set.
		return organizationUsers.isEmpty() ? null : organizationUsers.get(0);
	}

	public void remove(Long organizationId, Long userId) {
		OrganizationUser organizationUser = get(organizationId, userId);
		if (organizationUser != null) {
			remove(organizationUser.getId());
		}
	}

	public void saveOrUpdateAll(List<OrganizationUser> organizationUsers) {
		for (OrganizationUser organizationUser : organizationUsers) {
			save(organizationUser);
		}
	}
}
