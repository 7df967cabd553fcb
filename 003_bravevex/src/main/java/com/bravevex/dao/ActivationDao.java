/*
 * Declares persistence operations for Activation records looked up by user id, on top of the
 * generic Long-keyed DAO methods.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Activation;


public interface ActivationDao extends GenericDao<Activation, Long> {
	public Activation create(Long userId, String code);
	public Activation createIfNotExists(Long userId, String code);
	public Activation updateCode(Activation activation, String code);
	public Activation getByUserId(Long userId);
	public void removeByUserId(Long userId);
}
