/*
 * Declares a manager for user preference records keyed by Long, adding lookups by user and
 * preference name, a per-user name-to-value map, a conditional update, and recording a user's last
 * URL from a servlet request.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.UserPreference;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface UserPreferenceManager extends GenericManager<UserPreference, Long> {
	UserPreference get(Long userId, String preferenceName);

	List<UserPreference> getByPreference(String preferenceName);

	Map<String, String> getPreferenceMapByUserId(Long userId);

	String getValue(Long userId, String preferenceName);

	boolean showContainerWarning();

	UserPreference updateIfNotExists(Long userId, String preferenceName, Object value);

	void updateLastUrl(Long userId, HttpServletRequest request);
}
