/*
 * Stores activation codes per user and looks them up with HQL on the current Hibernate session,
 * while creation goes through the generic save. get returns one row matching both user id and
 * code, or null when none match. removeAll deletes every code for a user in one statement.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.model.UserActivation;
import com.bravevex.service.UserActivationManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserActivationManagerImpl extends GenericManagerImpl<UserActivation, Long> implements UserActivationManager {

	@Autowired
	private SessionFactory sessionFactory;

	public UserActivationManagerImpl(GenericDao<UserActivation, Long> userActivationDao) {
		super(userActivationDao);
	}

	public UserActivation create(Long userId, String code) {
		UserActivation userActivation = new UserActivation();
		userActivation.setUserId(userId);
		userActivation.setActivationCode(code);
		return save(userActivation);
	}

	public UserActivation get(Long userId, String code) {
		List<UserActivation> userActivations = sessionFactory.getCurrentSession()
				.createQuery("from UserActivation ua where ua.userId = :userId and ua.activationCode = :code")
				.setParameter("userId", userId).setParameter("code", code).list();
		// The query has no ordering, so when several rows match, which one comes first is up to
		// the database.
		return userActivations.isEmpty() ? null : userActivations.get(0);
	}

	/**
	 * A bulk HQL delete does not touch objects already loaded in the session, so UserActivation
	 * instances loaded earlier in the same session are left as they were.
	 */
	public void removeAll(Long userId) {
		sessionFactory.getCurrentSession().createQuery("delete from UserActivation ua where ua.userId = :userId")
				.setParameter("userId", userId).executeUpdate();
	}
}
