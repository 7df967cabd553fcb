/*
 * Reads and creates user records through a stateless session. getByOrganizationId joins users to
 * their organization links, and create builds a User with fillUser and then inserts it.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.UserStatus;
import com.bravevex.jira.stateless.repo.UserStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.User;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class UserStatelessRepoImpl extends ExternalStatelessRepoImpl<User> implements UserStatelessRepo {

	@Autowired
	StatelessSessionFactory statelessSessionFactory;

	/**
	 * Passes the entity class to the external-entity base repository.
	 */
	public UserStatelessRepoImpl() {
		super(User.class);
	}
	
	@Override
	public List<User> getByOrganizationId(Long organizationId) {
		Criteria criteria = statelessSessionFactory.getSession().createCriteria(User.class);
		criteria.createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", organizationId));
		// Only users whose remove flag is false are returned.
		criteria.add(Restrictions.eq("remove", false));
		return (List<User>)criteria.list();
	}
	
	@Override
	public User create(String fullName, String username, String email, String password,
			Integer status, String externalId) {
		User user = fillUser(fullName, username, email, password, status, externalId);
		insert(user);
		return user;
	}
	
	private User fillUser(String fullName, String username, String email, String password,
			Integer status, String externalId) {
		User user = new User();
		if(fullName != null) {
			// The full name is stored in the first-name field, and a null full name leaves that
			// field unset.
			user.setFirstName(fullName);
		}
		user.setUsername(username);
		user.setEmail(email);
		// The password is stored exactly as passed in, with no change made here.
		user.setPassword(password);
		if (status != null) {
			user.setStatus(status);
		} else {
			// A null status defaults to UserStatus.INACTIVE.
			user.setStatus(UserStatus.INACTIVE);
		}
		user.setExternalId(externalId);
		return user;
	}
}
