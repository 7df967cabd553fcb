/*
 * Declares a manager for user activation records, extending the generic manager with lookups and
 * creation by user and code.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.UserActivation;

public interface UserActivationManager extends GenericManager<UserActivation, Long> {
	UserActivation create(Long userId, String code);

	UserActivation get(Long userId, String code);

	void removeAll(Long userId);
}
