/*
 * Implements the Activation service by passing each call unchanged to the injected ActivationDao.
 * The same DAO also backs the generic manager methods through the superclass.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ActivationDao;
import com.bravevex.rmsis.model.Activation;
import com.bravevex.service.ActivationManager;

import com.bravevex.service.impl.GenericManagerImpl;

public class ActivationManagerImpl extends GenericManagerImpl<Activation, Long> implements ActivationManager {
	
	/**
	 * Kept as the specific ActivationDao type because the Activation-only methods are not on the
	 * generic DAO given to the superclass.
	 */
	private ActivationDao activationDao;
	
	public ActivationManagerImpl(ActivationDao activationDao) { 
		super(activationDao);
		this.activationDao = activationDao;
	}

	public Activation create(Long userId, String code){
		return activationDao.create(userId, code);
	}
	
	public Activation createIfNotExists(Long userId, String code){
		return activationDao.createIfNotExists(userId, code);
	}
	
	public Activation updateCode(Activation activation, String code){
		return activationDao.updateCode(activation, code);
	}
	
	public Activation getByUserId(Long userId){
		return activationDao.getByUserId(userId);
	}
	
	public void removeByUserId(Long userId){
		activationDao.removeByUserId(userId);
	}

}
