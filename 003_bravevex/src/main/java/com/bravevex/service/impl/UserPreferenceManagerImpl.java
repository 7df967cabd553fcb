/*
 * Reads and writes per-user preference values. Each UserPreference row points at a Preference
 * definition by id, and the HQL here joins the two so callers can work with preference names.
 * Lookups go through the current Hibernate session. updateIfNotExists creates the Preference
 * definition on first use and saves through the generic manager. showContainerWarning combines the
 * SecurityHelper's current user id with getValue.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Preference;
import com.bravevex.rmsis.model.UserPreference;
import com.bravevex.service.PreferenceManager;
import com.bravevex.service.UserPreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserPreferenceManagerImpl extends GenericManagerImpl<UserPreference, Long> implements UserPreferenceManager {

	/**
	 * Preference name read by showContainerWarning.
	 */
	private static final String SHOW_CONTAINER_WARNING = "SHOW_CONTAINER_WARNING";

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PreferenceManager preferenceManager;

	@Autowired
	private SecurityHelper security;

	public UserPreferenceManagerImpl(GenericDao<UserPreference, Long> userPreferenceDao) {
		super(userPreferenceDao);
	}

	public UserPreference get(Long userId, String preferenceName) {
		List<UserPreference> preferences = sessionFactory.getCurrentSession()
				.createQuery("select up from UserPreference up, Preference p where up.preferenceId = p.id and up.userId = :userId and p.name = :name")
				.setParameter("userId", userId).setParameter("name", preferenceName).list();
		// If several rows match, which one comes first is up to the database.
		return preferences.isEmpty() ? null : preferences.get(0);
	}

	public List<UserPreference> getByPreference(String preferenceName) {
		return sessionFactory.getCurrentSession()
				.createQuery("select up from UserPreference up, Preference p where up.preferenceId = p.id and p.name = :name")
				.setParameter("name", preferenceName).list();
	}

	public Map<String, String> getPreferenceMapByUserId(Long userId) {
		Map<String, String> map = new HashMap<String, String>();
		for (Object[] row : (List<Object[]>) sessionFactory.getCurrentSession()
				.createQuery("select p.name, up.value from UserPreference up, Preference p where up.preferenceId = p.id and up.userId = :userId")
				.setParameter("userId", userId).list()) {
			// Rows are name and value pairs. If a user has two rows for one name, the last row
			// read wins.
			map.put((String) row[0], (String) row[1]);
		}
		return map;
	}

	public String getValue(Long userId, String preferenceName) {
		UserPreference preference = get(userId, preferenceName);
		return preference != null ? preference.getValue() : null;
	}

	public boolean showContainerWarning() {
		// The warning shows unless the stored value is exactly "false". No preference, a null
		// value or any other text such as "FALSE" all give true.
		return !"false".equals(getValue(security.getUserId(), SHOW_CONTAINER_WARNING));
	}

	/**
	 * Overwrites an existing value as well. When the user has no row, the Preference definition is
	 * looked up by name and, if missing, created with the name passed as both arguments before a
	 * new row is built.
	 */
	public UserPreference updateIfNotExists(Long userId, String preferenceName, Object value) {
		UserPreference preference = get(userId, preferenceName);
		if (preference == null) {
			Preference pr = preferenceManager.getByName(preferenceName);
			if (pr == null) {
				pr = preferenceManager.create(preferenceName, preferenceName);
			}
			preference = new UserPreference();
			preference.setUserId(userId);
			preference.setPreferenceId(pr.getId());
		}
		// The value is turned into a string through Util.getString before saving.
		preference.setValue(Util.getString(value));
		return save(preference);
	}

	public void updateLastUrl(Long userId, HttpServletRequest request) {
		// Passes this manager to Util along with the user and request.
		Util.updateLastUrl(this, userId, request);
	}
}
