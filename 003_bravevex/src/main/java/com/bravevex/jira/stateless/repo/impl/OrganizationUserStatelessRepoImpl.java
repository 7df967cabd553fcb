/*
 * Maintains the rows that link users to organizations with an admin flag, and marks users deleted
 * through the user repository. getOrganizationUser is the shared lookup and counts a link as
 * present only when exactly one row matches the organization and user pair. As a result,
 * markUserDeleted and createIfNotExistsOrganizationUser both treat zero rows, or several, as no
 * link.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.UserStatus;
import com.bravevex.jira.stateless.repo.OrganizationUserStatelessRepo;
import com.bravevex.jira.stateless.repo.UserStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class OrganizationUserStatelessRepoImpl extends BaseStatelessRepoImpl<OrganizationUser> implements OrganizationUserStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Autowired
    UserStatelessRepo userStatelessRepo;

    @Override
    public OrganizationUser create(Long organizationId, Long userId, boolean isAdmin) {
        // Inserts a new link on every call without looking for an existing one, unlike
        // createIfNotExistsOrganizationUser.
        OrganizationUser organizationUser = new OrganizationUser();
        organizationUser.setOrganizationId(organizationId);
        organizationUser.setUserId(userId);
        organizationUser.setIsAdmin(isAdmin);
        insert(organizationUser);
        return organizationUser;
    }

    @Override
    public void markUserDeleted(List<User> users, Long orgId) {
        // Null or empty input does nothing.
        if (users == null || users.isEmpty()) {
            return;
        }

        for (User user : users) {
            user.setStatus(UserStatus.DELETED);

            // A root user loses root status and the organization's admin flag only when a link to
            // this organization is found. A root user without such a link stays root but is still
            // marked deleted.
            if (Boolean.TRUE.equals(user.getIsRoot())) {
                OrganizationUser organizationUser = getOrganizationUser(orgId, user.getId());
                if (organizationUser != null) {
                    user.setIsRoot(false);
                    organizationUser.setIsAdmin(false);
                    update(organizationUser);
                }
            }

            // Each user is saved here whether or not the root branch ran, so the DELETED status is
            // written for every user in the list.
            userStatelessRepo.update(user);
        }
    }

    @Override
    public void createIfNotExistsOrganizationUser(Long organizationId, Long id, boolean isAdmin) {
        // An existing link has its admin flag overwritten with the given value, so calling this
        // with false demotes an admin.
        OrganizationUser organizationUser = getOrganizationUser(organizationId, id);
        if (organizationUser == null) {
            organizationUser = new OrganizationUser();
            organizationUser.setOrganizationId(organizationId);
            organizationUser.setUserId(id);
            organizationUser.setIsAdmin(isAdmin);
            insert(organizationUser);
        } else {
            organizationUser.setIsAdmin(isAdmin);
            update(organizationUser);
        }
    }

    private OrganizationUser getOrganizationUser(Long organizationId, Long userId) {
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(OrganizationUser.class);
        criteria.add(Restrictions.eq("organizationId", organizationId));
        criteria.add(Restrictions.eq("userId", userId));
        List<OrganizationUser> organizationUsers = criteria.list();
        if (organizationUsers.size() == 1) {
            return organizationUsers.get(0);
        } else {
            return null;
        }
    }
}
