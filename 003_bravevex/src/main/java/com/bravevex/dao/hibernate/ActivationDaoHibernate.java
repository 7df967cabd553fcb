/*
 * Stores Activation rows through Hibernate and finds them by userId with a positional HQL query.
 * createIfNotExists looks up the user's row first. It then either builds a new row or rewrites the
 * code of the existing one, and both paths end in save. Lookup and removal run the same query.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ActivationDao;
import com.bravevex.rmsis.model.Activation;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered with Spring under the bean name ActivationDao.
 */
@Repository("ActivationDao")
public class ActivationDaoHibernate extends GenericDaoHibernate<Activation, Long> implements ActivationDao {

	public ActivationDaoHibernate() {
		super(Activation.class);
	}
	
	public Activation create(Long userId, String code){
		Activation activation = new Activation();
		activation.setUserId(userId);
		activation.setCode(code);
		return save(activation);
	}
	
	/**
	 * Both branches set the given code before saving, so an existing row keeps its identity but
	 * loses its old code.
	 */
	public Activation createIfNotExists(Long userId, String code){
		Activation activation = getByUserId(userId);
		if(activation == null){
			return create(userId, code);
		} else {
			return updateCode(activation,code);
		}
    }
	
	public Activation updateCode(Activation activation, String code){
		activation.setCode(code);
		return save(activation);
    }
	
	public Activation getByUserId(Long userId){
		List<Activation> acts = (List<Activation>)getHibernateTemplate().find("from Activation where userId=?", userId);
		if(acts.isEmpty())return null;
		// If one user has several rows, the first list element is returned, and the query sets no
		// order.
		return acts.get(0);
	}
	
	public void removeByUserId(Long userId){
		List<Activation> acts = (List<Activation>)getHibernateTemplate().find("from Activation where userId=?", userId);
		// An empty result skips deleteAll, so nothing is sent when the user has no rows.
		if(!acts.isEmpty()){
			getHibernateTemplate().deleteAll(acts);
		}
	}

}
