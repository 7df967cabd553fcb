/*
 * Links a Jira user principal within one Jira instance to an internal User, creating or updating
 * that User and its organization membership. Lookups go through getByJiraIdAndPrincipal, which
 * createIfNotExists and getUserIdByJiraIdAndPrincipal build on. The principal doubles as the
 * internal username, so createIfNotExists refuses to create a User, or rename one, onto a username
 * another User already holds. fillData builds unsaved objects for batch saving, and removeAll
 * flags users removed before deleting the links.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.jira.dao.JiraUserDao;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.model.JiraUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.UserManager;

import java.util.ArrayList;
import java.util.List;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("jiraUserDao")
public class JiraUserDaoHibernate extends GenericDaoHibernate<JiraUser, Long> implements JiraUserDao {

	public JiraUserDaoHibernate() {	
		super(JiraUser.class);
	}
	
	@Autowired
	OrganizationUserManager organizationUserManager;
	
	@Autowired
	UserManager userManager;
    
    	
	@SuppressWarnings("unchecked")
	private JiraUser getByJiraIdAndPrincipal(Long jiraId, String principal) {
		
		// If either argument is null, null is returned without querying.
		if(jiraId != null && principal != null){
			Object[] values = new Object[2];
			values[0] = jiraId;
			values[1] = principal;
			
			List<JiraUser> jus = (List<JiraUser>) getHibernateTemplate().find("select ju from JiraUser ju where ju.jiraId=? and ju.principal=?", values);
			if(jus != null && !jus.isEmpty()){
				return jus.get(0);
			}
		}
		
		return null;
	}
	
	public Long getUserIdByJiraIdAndPrincipal(Long jiraId, String principal) {
		JiraUser ju = getByJiraIdAndPrincipal(jiraId, principal);
		
		if(ju != null){
			return ju.getUserId();
		}
		
		return null;
	}
	
	
	public JiraUser create(Long jiraId, String principal, User user) {
		
		// Any null argument returns null and saves nothing. userId is copied from the User so that
		// it is set alongside the association.
		if(jiraId != null && principal != null && user != null){
			JiraUser ju = new JiraUser();
			ju.setJiraId(jiraId);
			ju.setPrincipal(principal);
			ju.setUser(user);
			ju.setUserId(user.getId());
			
			return this.save(ju);
		}else{			
			return null;
		}
		
	}
	
	
	public JiraUser createIfNotExists(Long jiraId, String principal, String email, Long orgId, Boolean isAdmin, int noOfUsersRemainingInLicense) throws JiraSyncException {
		
		JiraUser ju = getByJiraIdAndPrincipal(jiraId, principal);
		if(ju != null){
			User user = ju.getUser();
			// A link with no User is returned as found, with no changes.
			if(user != null){
				// A principal that differs from the stored username is treated as a rename. It
				// fails with JiraSyncException if any User already has that username: stored "u1"
				// with principal "u2" fails when a user "u2" exists.
				if(user.getUsername()!= null && !user.getUsername().equals(principal)){
					User tUser = userManager.getUserByUsername(principal);
					
					if(tUser!= null){
						throw new JiraSyncException("User already exists with this username "+principal);
					}else{
						user.setEmail(email);
						user.setUsername(principal);									
						userManager.save(user);
					}
				}else{
					// With the same username, only the email actually changes. This branch is also
					// reached when the stored username is null, which then takes the principal.
					user.setEmail(email);
					user.setUsername(principal);									
					userManager.save(user);
				}
				
				// Membership in orgId is ensured on every call, and userId is resynced from the
				// linked User.
				organizationUserManager.createIfNotExists(orgId, user.getId(), isAdmin);
				ju.setUserId(user.getId());
			}
			return ju;
		}else{
			User user = userManager.getUserByUsername(principal);
			// A new User gets a random password and a status that UserStatus derives from the
			// number of licence seats left. An existing User with that username but no link makes
			// this call fail instead of being linked.
			if(user == null){				
				User nUser = userManager.create(principal, email, Util.getRandomPassword(), UserStatus.getUserStatus(noOfUsersRemainingInLicense));
				organizationUserManager.createIfNotExists(orgId, nUser.getId(), isAdmin);
				return create(jiraId, principal, nUser);
			}else{
				throw new JiraSyncException("User already exists with this username "+principal);
			}
		}
	}
	
	public JiraUser fillData(JiraUser ju, Long jiraId, String principal, String email, String fullName) {
		User u = null;
		// A null ju yields a new unsaved JiraUser with a fresh User. Otherwise the linked User is
		// reused, and in both cases principal, email and full name are handed to
		// userManager.fillData for that User.
		if(ju == null){
			ju = new JiraUser();
			ju.setJiraId(jiraId);
			ju.setPrincipal(principal);
			u = new User();
			ju.setUser(u);
		}else{
			u = ju.getUser();
		}
				
		userManager.fillData(u, principal, email, fullName);
			
		return ju;
	}

	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraUser> jus)
	{
		saveOrUpdateAll(jus, false);
	}
	
	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraUser> jus, Boolean flush) 
	{
			// A null or empty list does nothing. A flush of true pushes the saves to the database
			// at once.
			if(jus != null && !jus.isEmpty()){
				jus.forEach(getHibernateTemplate()::saveOrUpdate);
				if(flush) getHibernateTemplate().flush();
			}
	}

	@Override
	public void removeAll(List<JiraUser> jiraUsers) {
		List<User> users = new ArrayList<User>();
		// Entries with a null User are skipped. The rest are flagged removed and saved in one
		// batch before the links are deleted, so the User rows remain, only flagged.
		for(JiraUser jiraUser:jiraUsers){
			User user = jiraUser.getUser();
			if(user != null){
				user.setRemove(true);
				users.add(user);
			}
		}
		
		if(!users.isEmpty()) userManager.saveOrUpdateAll(users);
		getHibernateTemplate().deleteAll(jiraUsers);
	}
	
}
