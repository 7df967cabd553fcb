/*
 * Looks up the custom id configuration stored for a project, relying on BaseDaoHibernate for the
 * generic operations.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.CustomIdConfigDao;
import com.bravevex.rmsis.model.CustomIdConfig;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("customIdConfigDao")
public class CustomIdConfigDaoHibernate extends BaseDaoHibernate<CustomIdConfig, Long> implements CustomIdConfigDao {
    
	public CustomIdConfigDaoHibernate() {
		super(CustomIdConfig.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public CustomIdConfig getByProject(Long projectId) {
		Criteria criteria = this.getSessionFactory().getCurrentSession().createCriteria(CustomIdConfig.class).add(Restrictions.eq("projectId", projectId));
		List<CustomIdConfig> customIdConfigList = criteria.list();
		if(!customIdConfigList.isEmpty()) return customIdConfigList.get(0);
		else return null;
	}
	
}
