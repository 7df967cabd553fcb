/*
 * Declares the service-level Activation operations, which match the DAO methods one for one, on
 * top of the generic Long-keyed manager.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Activation;

import com.bravevex.service.GenericManager;

public interface ActivationManager extends GenericManager<Activation, Long> {
	public Activation create(Long userId, String code);
	public Activation createIfNotExists(Long userId, String code);
	public Activation updateCode(Activation activation, String code);
	public Activation getByUserId(Long userId);
	public void removeByUserId(Long userId);
}
