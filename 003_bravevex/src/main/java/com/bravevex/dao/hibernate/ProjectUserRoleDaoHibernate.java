/*
 * Stores role grants on project memberships, each ProjectUserRole pairing a membership id with a
 * role id. get finds a grant for a pair and is reused by createIfNotExists and remove. The other
 * methods delete all grants of several memberships at once and copy one membership's grants onto
 * new memberships.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ProjectUserRoleDao;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.service.RoleManager;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("projectUserRoleDao")
public class ProjectUserRoleDaoHibernate extends BaseDaoHibernate<ProjectUserRole, Long> implements ProjectUserRoleDao{
	@Autowired
	private RoleManager roleManager;
	
	public ProjectUserRoleDaoHibernate() {
        super(ProjectUserRole.class);
    }
 
	@Override
	public ProjectUserRole create(Long projectUserId, Long roleId) {
		ProjectUserRole pur = new ProjectUserRole();
		pur.setProjectUserId(projectUserId);
		pur.setRoleId(roleId);
		
		// Saving the new object inserts it, so the returned grant carries its generated id.
		this.getHibernateTemplate().saveOrUpdate(pur);
		
		return pur;
	}
	
	@Override
	public ProjectUserRole createIfNotExists(Long projectUserId, Long roleId) {
		ProjectUserRole pur = this.get(projectUserId, roleId);
		if(pur == null){
			return this.create(projectUserId, roleId);
		}
		
		return pur;
	}

	@Override
	public ProjectUserRole get(Long projectUserId, Long roleId) {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(ProjectUserRole.class)
					.add(Restrictions.eq("projectUserId", projectUserId))
					.add(Restrictions.eq("roleId", roleId));
		
		@SuppressWarnings("unchecked")
		List<ProjectUserRole> purs = c.list();
		// When duplicates exist, the first one is returned instead of null, so createIfNotExists
		// never adds another grant for that pair.
		if(!purs.isEmpty()){
			return purs.get(0);
		}
		
		return null;
	}

	@Override
	public void remove(Long projectUserId, Long roleId) {
		ProjectUserRole pur = this.get(projectUserId, roleId);
		if(pur != null){
			getSessionFactory().getCurrentSession().delete(pur);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void removeByProjectUserIds(List<Long> ids) {
		// A null or empty list is ignored. The flush sends the deletes to the database right away,
		// before the caller's next statements in the same session.
		if(ids != null && !ids.isEmpty()){
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(ProjectUserRole.class)
						.add(SQLRestrictions.in("projectUserId", ids));
			
			getHibernateTemplate().deleteAll(c.list());
			getHibernateTemplate().flush();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void cloneRoles(ProjectUser rootProjectUser,
		List<ProjectUser> projectUsers) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(ProjectUserRole.class)
			.add(Restrictions.eq("projectUserId", rootProjectUser.getId()));
		List<ProjectUserRole> rootProjectUserRoles = criteria.list();
		List<ProjectUserRole> projectUserRoles = new ArrayList<ProjectUserRole>();
	
		for(ProjectUserRole rootProjectUserRole: rootProjectUserRoles){
			for(ProjectUser projectUser: projectUsers){
				ProjectUserRole pur = new ProjectUserRole();
				pur.setProjectUserId(projectUser.getId());
				pur.setRoleId(rootProjectUserRole.getRoleId());
				projectUserRoles.add(pur);
			}
		}
		saveOrUpdateAll(projectUserRoles);
		
	}

}
