/*
 * Persists and queries User records through Hibernate. It covers lookups by username or external
 * key, permission checks through project roles, filtered and paginated organization member lists,
 * and activation or deactivation against a license user limit. It also creates or updates users
 * from external directory maps and syncs their organization and project memberships. migrateUsers
 * reassigns many kinds of records from source users to target users. Collaborator managers are
 * injected by Spring, while configDao, configManager and testCycleTestCaseManager are looked up by
 * bean name at call time. Most queries skip rows whose remove flag is true.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.UserDao;
import com.bravevex.exception.InvalidArgumentsException;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.TestCycleTestCaseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Repository;

/**
 * Registered as a named Spring repository; the generic base is bound to User with Long keys and
 * supplies the get, save and saveOrUpdateAll calls used throughout.
 */
@Repository("com.bravevex.dao.userDao")
public class UserDaoHibernate extends ExternalEntityDaoHibernate<User, Long> implements UserDao {
	/**
	 * Reads and writes project memberships during external project sync and supplies the
	 * pre-checks in migrateUsers.
	 */
	@Autowired
	ProjectUserManager projectUserManager;
	/**
	 * Loads and saves OrganizationUser rows whenever a root user's admin flag must be changed.
	 */
	@Autowired
	OrganizationUserManager organizationUserManager;
	/**
	 * Translates external project ids into internal ids and expands them with sub-projects when
	 * memberships are synced.
	 */
	@Autowired
    ProjectManager projectManager;
	/**
	 * Used only to attach missing roles to existing project memberships during migration.
	 */
	@Autowired
	ProjectUserRoleManager projectUserRoleManager;
	/**
	 * Source for beans fetched by name at call time instead of being injected as fields.
	 */
	@Autowired
	ApplicationContext  ctx;
		

	/**
     * Constructor that sets the entity to User.class.
     */
    public UserDaoHibernate() {
        // Hands the entity class to the base DAO so its generic get and save operate on User.
        super(User.class);
    }
    
    public User loadUserByUsername(String username)
        throws UsernameNotFoundException {
    	// Only active, non-removed users are found here, so an inactive user gets the same
    	// UsernameNotFoundException as an unknown one.
    	User user = getUserByUsername(username);
    	if (user == null) {
    		throw new UsernameNotFoundException("user '" + username + "' not found...");
    	}	

        return user;
    }
    
    public List<Operation> getOperations(Long userId, Long projectId) {    	
    	// Walks project user, then roles, then operations with no distinct, so an operation
    	// granted by two roles on the same project is returned twice.
    	return (List<Operation>) getHibernateTemplate().find("select operation from ProjectUser as projectUser join projectUser.roles as role " +
    			"join role.operations as operation where projectUser.userId = " + userId + 
    			" and projectUser.projectId = " + projectId);    	    		
    }
    
    public List<String> getOperationNames(Long userId, Long projectId) {
    	// Names keep the query's order and any duplicates; a user with no membership on the
    	// project gets an empty list.
    	List<Operation> operations = getOperations(userId, projectId);
    	List<String> ops = new ArrayList<String>();
    	for (Operation operation : operations) {
    		ops.add(operation.getName());
    	}
		
		return ops;
	}
    
    public Boolean hasOperationOnProject(Long userId, Long projectId, String operation) {
		// Loads every operation name for the membership once, then scans it in memory.
		List<String> ops = getOperationNames(userId, projectId);
		
    	return hasOperationOnProject(operation, ops);
	}


	/**
	 * Exact, case-sensitive match that stops at the first hit; operation must be non-null whenever
	 * the list is non-empty, since equals is called on it.
	 */
	private Boolean hasOperationOnProject(String operation, List<String> operations) {
		for (String op : operations) {
			if (operation.equals(op)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Boolean hasAnyOperationOnProject(Long userId, Long projectId, List<String> checkOperations) {
		// Fetches the user's operation names once and reuses them for every requested operation.
		List<String> operations = getOperationNames(userId, projectId);
		
    	return hasAnyOperationOnProject(checkOperations, operations);
	}
	
	/**
	 * Nested scan returns true at the first name found in both lists; an empty checkOperations
	 * always yields false.
	 */
	private Boolean hasAnyOperationOnProject(List<String> checkOperations, List<String> operations) {
		for (String op : operations) {
			for (String checkOp : checkOperations) {
				if (op.equals(checkOp)) {
					return true;
				}
			}
		}
		
		return false;
	}

	private User fill(String username, String email, String password, Integer status) {
		// Short form with no full name and no external id.
		return fill(null , username , email, password, status, null);
	}
	
	/**
	 * Builds an unsaved User; the full name goes into the first-name field, and a null status
	 * defaults to INACTIVE.
	 */
	private User fill(String fullName , String username , String email, String password, Integer status, String externalId) {
		User user = new User();
    
		if (fullName != null) {
	    	user.setFirstName(fullName);
		}
    	user.setUsername(username);
    	user.setEmail(email);
    	user.setPassword(password);
		if (status != null) {
			user.setStatus(status);
		} else {
			user.setStatus(UserStatus.INACTIVE);
		}
		
		user.setExternalId(externalId);
    	
    	return user;
	}
	
    public User create(String username , String email, String password, Integer status) {
    	User user = fill(username, email, password, status);
    	
    	// The entity is persisted immediately, and the value returned by save is handed back to
    	// the caller.
    	return save(user);
    }
    
    public User createIfNotExists(String username, String email, String password, Integer status) {
    	// Only active and inactive users count as existing, so a username held by a user in any
    	// other status leads to a new row.
    	User user = getActiveInactiveUserByUsername(username);
    	if (user != null) {
    		return user;
    	} else {
    		return create(username, email, password, status);
    	}    	
    }
    
    public User getUserByUsername(String username) {
    	// Positional parameters bind in array order: username, ACTIVE status, then remove=false.
    	Object[] values = new Object[] {username, UserStatus.ACTIVE, false};
    	List users = getHibernateTemplate().find("from User where username=? and status=? and remove=?", values);
    	if(users != null && !users.isEmpty()) {
    		// If several rows match, the first one returned is used; null means no active,
    		// non-removed user has that name.
    		return (User) users.get(0);
    	} else {
    		return null;
    	}
    }
    
    public User getActiveInactiveUserByUsername(String username) {
    	List<Integer> list = new ArrayList<Integer>();
    	list.add(UserStatus.ACTIVE);
    	list.add(UserStatus.INACTIVE);
    	// The statuses list is bound to the IN clause, so both active and inactive users match
    	// while removed rows are excluded.
    	List<User> users = getSessionFactory().getCurrentSession().createQuery("from User u where u.username=:username and u.status in (:statuses) and u.remove=:remove").setParameter("username", username).setParameterList("statuses", list).setParameter("remove", false).list();
    	
    	if (!users.isEmpty()) {
    		return users.get(0);
    	}
    	
    	return null;
    }
    
    /*
     * Gives organizationid of an user, ideally each user should be an organization member only.
     */
    public Long getOrganizationId(Long userId) {
    	Organization org = getOrganization(userId);
    	// Returns null when the user belongs to no organization.
    	if (org != null) {
    		return org.getId();
    	}
    	
    	return null;
    }
    
    /*
     * Gives first organization of an user, ideally each user should be an organization member only.
     */
    private Organization getOrganization(Long userId) {
    	List<Organization> orgs = getOrganizations(userId);
    	
    	// The query has no ordering, so with several memberships it is not fixed which
    	// organization comes first.
    	if(!orgs.isEmpty()) {
    		return orgs.get(0);
    	}
    	
    	return null;
    }

	private List<Organization> getOrganizations(Long userId) {		
		// Joins organizations to their users and keeps those containing the given user id.
		return (List<Organization>) getHibernateTemplate().find("select org from Organization org join org.users as u where u.id=?", userId);
	}
    
    private Criteria getActiveUsersByOrganizationIdCriteria(Long orgId, Map filter, boolean addPaginator) throws RMsisException {
    	// Aliases the membership collection as "ou" so the organization id can be restricted; only
    	// ACTIVE users qualify before the shared filter is applied.
    	Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class).createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", orgId)).add(Restrictions.eq("status", UserStatus.ACTIVE));
    	applyUsersFilter(c, filter, addPaginator); 
    	
    	return c;
    }
    
    public List getActiveUsersByOrganizationId(Long orgId, Map filter) throws RMsisException {
    	Criteria c = getActiveUsersByOrganizationIdCriteria(orgId, filter, true);
    	
    	// Paging comes from the filter, and results are ordered newest id first.
    	c.addOrder(Order.desc("id"));
    	
    	return c.list();
    }
    
    /**
     * With a null filter only remove=false is added. "search" is matched case-insensitively
     * anywhere in username, email or first name. "in-status" becomes an IN clause, and a
     * one-element "status" list selects active (1) or not active (0).
     */
    private void applyUsersFilter(Criteria c, Map filter, boolean addPaginator)
    		throws RMsisException {
        if (filter != null) {
        	// Callers that count rows pass false so that paging limits do not shrink the count.
        	if(addPaginator) {
        		Util.setPaginatorFilter(c, filter);
        	}
        	
            if (filter.get("search") != null) {
                String search = Util.getString(filter.get("search"));
               
                // An empty search string adds no restriction at all.
                if (!search.equals("")) {
                	// A numeric search also matches the id exactly; for example, "42" finds user
                	// 42 as well as any user whose name or email contains "42".
                	if (Util.isLong(search)) {
                		c.add(Restrictions.disjunction()
                        		.add(Restrictions.ilike("username", search, MatchMode.ANYWHERE))
                        		.add(Restrictions.ilike("email", search, MatchMode.ANYWHERE))
                        		.add(Restrictions.ilike("firstName", search, MatchMode.ANYWHERE))
                        		.add(Restrictions.eq("id", Util.getLong(search))));
                	} else {
	                    c.add(Restrictions.disjunction()
	                    		.add(Restrictions.ilike("username", search, MatchMode.ANYWHERE))
	                    		.add(Restrictions.ilike("email", search, MatchMode.ANYWHERE))
	                    		.add(Restrictions.ilike("firstName", search, MatchMode.ANYWHERE)));
                	}
                }
            }
            
            List<Integer> inStatusList = Util.getListOfIntegers(filter.get("in-status"));
            if (inStatusList != null && !inStatusList.isEmpty()) {
            	c.add(Restrictions.in("status", inStatusList));
            }
            
            List<Integer> statusList = Util.getListOfIntegers(filter.get("status"));
            // Only a single-element list has an effect: [1] keeps ACTIVE users and [0] keeps every
            // other status, while [0, 1] or any other value adds nothing.
            if (statusList != null && !statusList.isEmpty() && statusList.size() == 1) {
            	if (statusList.contains(1)) {
            		c.add(Restrictions.eq("status", UserStatus.ACTIVE));
            	} else if (statusList.contains(0)) {
            		c.add(Restrictions.ne("status", UserStatus.ACTIVE));
            	}
            }
        }
        
        // Added on every call, even with no filter, so removed users never appear in these
        // listings.
        c.add(Restrictions.eq("remove", false));
    }
    
    private Criteria getUsersByOrganizationIdCriteria(Criteria criteria, Long organizationId, Map filter, boolean addPaginator) throws RMsisException {
    	// Mutates and returns the caller's criteria; calling it twice on the same criteria would
    	// add a second "ou" alias.
    	criteria.createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", organizationId));
    	applyUsersFilter(criteria, filter, addPaginator); 
    	
    	return criteria;
    }
    
    public List<User> getUsersByOrganizationId(Long orgId, Map filter) throws RMsisException {
    	Criteria c = getUsersByOrganizationIdCriteria(getSessionFactory().getCurrentSession().createCriteria(User.class), orgId, filter, true);
    	
    	// Falls back to newest-id-first ordering only when Util.addUserSorting reports it added no
    	// sort.
    	boolean hasSorted = Util.addUserSorting(c, filter);
        if (!hasSorted) {
            c.addOrder(Order.desc("id"));
        }
    	
    	return c.list();
    }
    
    public Integer getUsersCountByOrganizationId(Long orgId, Map filter) throws RMsisException {
    	// Builds the same filtered query without paging and counts its rows.
    	Criteria c = getUsersByOrganizationIdCriteria(getSessionFactory().getCurrentSession().createCriteria(User.class), orgId, filter, false);
    	
    	return Util.getCriteriaCount(c);
    }
    
    private List<User> getAllNormalUsersByOrganizationId(Long orgId) {
    	// Selects non-admin members of the organization that are not removed, in any status.
    	return (List<User>) getHibernateTemplate().find("select ou.user from OrganizationUser ou where ou.organizationId=? and ou.isAdmin=false and ou.user.remove=false", orgId);
    }
    
    public List<User> getUsersByProjectId(Long projectId) {
    	// Returns members of the project in any status, excluding removed users.
    	return (List<User>) getHibernateTemplate().find("select pu.user from ProjectUser pu where pu.projectId=? and pu.user.remove=false", projectId);
    }
    
    public List<User> getUsersByProjectWithRoles(Long projectId){
    	// The inner join drops members with no roles and repeats a member once for each role they
    	// hold.
    	return (List<User>) getHibernateTemplate().find("select pu.user from ProjectUser pu inner join pu.roles r where pu.projectId=? and pu.user.remove=false", projectId);
    }
    
    public Map<Long, String> getUsersIdUsernameHashByProjectId(Long projectId) {
    	List<User> users = getUsersByProjectId(projectId);
    	Map<Long, String> userHash = new HashMap<Long, String>();
    	// Maps id to username for every non-removed project member.
    	for (User user : users) {
    		userHash.put(user.getId(), user.getUsername());
    	}
    	
    	return userHash;
    }
    
    public Long getActiveUsersCount() {
    	// An aggregate count returns one row; if that row is missing, 0 is returned instead.
    	List<Long> count = (List<Long>) getHibernateTemplate().find("select count(u) from User u where u.status=? and u.remove=false", UserStatus.ACTIVE);
    	if (count != null && count.size() == 1) {
    		return count.get(0);
    	}
    	
    	return 0L;
    }
    
    public String getUsernameById(Long id) {
    	// Returns null when no user has that id.
    	User user = get(id);
    	if (user != null) {
    		return user.getUsername();
    	}
    	
    	return null;
    }

    @Override
    public User fillData(User u, String principal, String email, String fullName) {
        u.setStatus(UserStatus.INACTIVE);
        u.setUsername(principal);
        u.setEmail(email);
        u.setFirstName(fullName);
        return u;
    }
    
    public List<User> getInactiveAdminUsers(Long orgId) {
    	// Differs from getActiveAdminUsers only in the status that is bound.
    	Object[] values = new Object[] {orgId, UserStatus.INACTIVE, false};
    	return (List<User>) getHibernateTemplate().find("select ou.user from OrganizationUser ou where ou.organizationId=? and ou.isAdmin=true and ou.user.status=? and ou.user.remove=?", values);
    }
    
    public List<User> getActiveAdminUsers(Long orgId) {
    	Object[] values = new Object[] {orgId, UserStatus.ACTIVE, false};
    	return (List<User>) getHibernateTemplate().find("select ou.user from OrganizationUser ou where ou.organizationId=? and ou.isAdmin=true and ou.user.status=? and ou.user.remove=?", values);
    }
    
    public Boolean hasActiveAdmin(Long orgId) {
    	Object[] values = new Object[] {orgId, UserStatus.ACTIVE, false};
    	// Counts active, non-removed admin members; true only when that count is above zero.
    	List<Long> count = (List<Long>) getHibernateTemplate().find("select count(ou.user) from OrganizationUser ou where ou.organizationId=? and ou.isAdmin=true and ou.user.status=? and ou.user.remove=?", values);
    	if (count != null && count.size() == 1 && count.get(0) > 0) {
    		return true;
    	}
    	
    	return false;
    }

    /*
     * Activates inactive admins and users, or deactivates active users,
     * to fit the license user limit
     */
    public void enableDisableUsers(Long orgId, int userLimit) {
    	// Members are split into admin and non-admin groups; normal users in any status other than
    	// ACTIVE or INACTIVE are ignored below.
    	List<User> users = getAllNormalUsersByOrganizationId(orgId);
    	List<User> activeAdminUsers = getActiveAdminUsers(orgId);
    	List<User> inactiveAdminUsers = getInactiveAdminUsers(orgId);
    	
    	List<User> activeUsers = new ArrayList<User>();
    	List<User> inactiveUsers = new ArrayList<User>();
    	
    	for (User user: users) {
    		if (user.getStatus().equals(UserStatus.ACTIVE)) {
    			activeUsers.add(user);
    		} else if (user.getStatus().equals(UserStatus.INACTIVE)) {
    			inactiveUsers.add(user);
    		}
    	}
    	
    	List<User> activateInactiveUsers = new ArrayList<User>();
    	List<User> deActivateActiveUsers = new ArrayList<User>();
    	
    	// A limit of -1 means unlimited, so every inactive normal user and every inactive admin is
    	// activated.
    	if (userLimit == -1) {
    		activateInactiveUsers.addAll(inactiveUsers);
    		activateInactiveUsers.addAll(inactiveAdminUsers);
    	} else {
	    	int totalActiveUsers = activeUsers.size() + activeAdminUsers.size();
	    	// When the total equals the limit neither branch runs and nothing changes.
	    	if (totalActiveUsers < userLimit) {
	    		// Users are activated only when inactive normal users exist; the slots left are
	    		// the limit minus active normal users, and inactive admins are taken before normal
	    		// users.
	    		if (!inactiveUsers.isEmpty()) {
	    			int remainingUserLimit = userLimit - activeUsers.size();
	    			// For example, with limit 10, 6 active normal users, no active admins, 1
	    			// inactive admin and 5 inactive normal users: 4 slots, 1 admin taken, then 3
	    			// normal users.
	    			activateInactiveUsers.addAll(Util.subList(inactiveAdminUsers, remainingUserLimit));
	    			
	    			remainingUserLimit = remainingUserLimit - activateInactiveUsers.size();
	    			if (remainingUserLimit > 0) {
	    				activateInactiveUsers.addAll(Util.subList(inactiveUsers, remainingUserLimit));
	    			}
	    		}
	    	} else if (totalActiveUsers > userLimit) {
	    		// Normal users are deactivated before admins; for example, limit 5 with 4 active
	    		// normal users and 3 active admins gives 7 - 5 = 2 normal users deactivated and no
	    		// admins.
	    		int noOfUsersToDeactivate = totalActiveUsers - userLimit;
	    		deActivateActiveUsers.addAll(Util.subList(activeUsers, noOfUsersToDeactivate));
	    		
	    		noOfUsersToDeactivate = noOfUsersToDeactivate - deActivateActiveUsers.size();
	    		if (noOfUsersToDeactivate > 0) {
	    			deActivateActiveUsers.addAll(Util.subList(activeAdminUsers, noOfUsersToDeactivate));
	    		}
	    	}
    	}
    	
    	// At most one of the two lists can be filled, since each comes from a separate branch;
    	// only that list is saved, after its statuses are flipped.
    	if (!activateInactiveUsers.isEmpty()) {
    		for (User activateInactiveUser : activateInactiveUsers) {
				activateInactiveUser.setStatus(UserStatus.ACTIVE);
			}
    		
    		saveOrUpdateAll(activateInactiveUsers);
    	} else if (!deActivateActiveUsers.isEmpty()) {
    		for (User deActivateActiveUser : deActivateActiveUsers) {
    			deActivateActiveUser.setStatus(UserStatus.INACTIVE);
			}
    		
    		saveOrUpdateAll(deActivateActiveUsers);
    	}
    }
    
    public User getSingleInactiveAdmin(Long orgId) {
    	// Joins memberships to find inactive, non-removed admins of the organization, limited to
    	// one result.
    	Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class).createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", orgId)).add(Restrictions.eq("ou.isAdmin", true)).add(Restrictions.eq("status", UserStatus.INACTIVE)).add(Restrictions.eq("remove", false));
    	c.setMaxResults(1);
    	// Highest id first, so the newest matching user is chosen; null when none match.
    	c.addOrder(Order.desc("id"));
    	List<User> users = c.list();
    	if (users != null && users.size() == 1) {
    		return users.get(0);
    	}
    	
    	return null;
    }
    
    public User getSingleActiveNormalUser(Long orgId) {
    	// Same lookup as getSingleInactiveAdmin but for active, non-admin members.
    	Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class).createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", orgId)).add(Restrictions.eq("ou.isAdmin", false)).add(Restrictions.eq("status", UserStatus.ACTIVE)).add(Restrictions.eq("remove", false));
    	c.setMaxResults(1);
    	c.addOrder(Order.desc("id"));
    	List<User> users = c.list();
    	if (users != null && users.size() == 1) {
    		return users.get(0);
    	}
    	
    	return null;
    }

	public void enableAdminIfNotExists(Long orgId, User admin) {
		// Swaps an admin in for the newest active normal user, so the number of active users stays
		// the same; nothing happens when an active admin already exists or either user is missing.
		if (!hasActiveAdmin(orgId)) {
			User normal = getSingleActiveNormalUser(orgId);
			if(admin != null && normal != null) {
				admin.setStatus(UserStatus.ACTIVE);
				normal.setStatus(UserStatus.INACTIVE);
				
				save(admin);
				save(normal);
			}
		}
	}
	
	public User activateUser(Long userId, LicenseKey licenseKey) throws RMsisException {
		// A null license key skips every check and returns null without loading the user.
		User user = null;	
		if(licenseKey != null) {
			user = (User) get(userId);
			// An already active user is returned unchanged and nothing is saved; a DELETED user is
			// refused.
			if (user.getStatus().equals(UserStatus.ACTIVE)) {
				return user;
			}
			else if (user.getStatus().equals(UserStatus.DELETED)) {
				throw new RMsisException(118, null);
			}
			
			// Only an explicit false validity is refused; a null validity lets activation
			// continue.
			if (licenseKey.isLicenseValid() != null && licenseKey.isLicenseValid() == false) {
				throw new RMsisException(104, null);
			}
			// The limited flag must be known, and a limited license must report both its current
			// and its maximum user counts.
			if(licenseKey.isUserLimited() == null || (licenseKey.isUserLimited() == true && (licenseKey.getCurrentNoOfUsers() == null || licenseKey.getNoOfUsers() == null ))) {
				throw new RMsisException(1, null);
			}
			
			// The comparison is inclusive: with a maximum of 10, a current count of 10 is refused,
			// while 9 lets the user be activated and saved.
			if (licenseKey.isUserLimited() && licenseKey.getCurrentNoOfUsers() >= licenseKey.getNoOfUsers()) {
					throw new RMsisException(74, null);
			}
			user.setStatus(UserStatus.ACTIVE);
			save(user);
		}
		
		return user;
	}
	
	public User deActivateUser(OrganizationManager organizationManager, Long userId, Long orgId) throws RMsisException {
		// An admin cannot be deactivated if they are the only active non-root admin; for example,
		// with root A and admin B, deactivating B fails.
		if (organizationManager.isAdmin(orgId, userId)) {
			List<User> admins = getActiveAdminUsers(orgId);
			List<User> nonRootAdmin = new ArrayList<User>();
			for (User admin : admins) {
				if (!Boolean.TRUE.equals(admin.getIsRoot())) {
					nonRootAdmin.add(admin);
				}
			}
			if (nonRootAdmin.size() == 1 && nonRootAdmin.get(0).getId().equals(userId)) {
				throw new RMsisException(ET.CANNOT_DEACTIVATE_ADMIN_ACCOUNT, null);
			}
		}
		
		User user = get(userId);
		if (user != null) {
			// Deleted users are refused before their status is changed.
			if (user.getStatus().equals(UserStatus.DELETED)) {
				throw new RMsisException(ET.MARK_DELETED_CANNOT_BE_ACTIVATED, null);
			}
			user.setStatus(UserStatus.INACTIVE);
			
			// Deactivating a root user also clears the root flag and the organization admin flag,
			// so an inactive user is never left as root admin.
			if(Boolean.TRUE.equals(user.getIsRoot())) {
				//Downgrade user from root admin to normal user
				OrganizationUser organizationUser = organizationUserManager.get(orgId, user.getId());
				user.setIsRoot(false);
				organizationUser.setIsAdmin(false);
				organizationUserManager.save(organizationUser);
			}
			
			save(user);
			return user;
		}
		
		return null;
	}
	
	public Integer getUsersCount() {
		// No restrictions are added, so every row counts, including removed and deleted users.
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class);
		
		return Util.getCriteriaCount(c);
	}
	
	public List<User> getByIds(Collection<Long> userIds) {
    	// An empty or null id collection returns an empty list without running a query.
    	if (userIds == null || userIds.isEmpty()) {
    		return new ArrayList<User>();
    	}
    	
    	return (List<User>) getSessionFactory().getCurrentSession().createCriteria(User.class).add(SQLRestrictions.in("id", userIds)).list();
	}
	
	public Map<Long, String> getIdUsernameHashByIds(List<Long> ids) {
		Map<Long, String> map = new HashMap<Long, String>();
		// Returns an empty map for null or empty input; ids with no matching user are simply left
		// out.
		if(ids == null || ids.isEmpty()) {
			return map;
		}
		
		List<User> users = getByIds(ids);
		for (User user : users) {
			map.put(user.getId(), user.getUsername());
		}
		
		return map;
	}
	
	public Map<Long, User> getIdUserHashByIds(Collection<Long> ids) {
		Map<Long, User> map = new HashMap<Long, User>();
		// Same as getIdUsernameHashByIds but maps each id to the whole User.
		if(ids == null || ids.isEmpty()) {
			return map;
		}
		
		List<User> users = getByIds(ids);
		for (User user : users) {
			map.put(user.getId(), user);
		}
		
		return map;
	}

    @Override
    public User createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException {
        // This map-only form returns null without reading the map; the organization-aware overload
        // below does the work.
        return null;
    }
    
    @Override
    public User getByExternalId(String externalId) {
    	List<Integer> list = new ArrayList<Integer>();
    	list.add(UserStatus.ACTIVE);
    	list.add(UserStatus.INACTIVE);
    	List<User> users = getSessionFactory().getCurrentSession().createQuery("from User u where u.externalId=:externalId and u.status in (:statuses) and u.remove=:remove").setParameter("externalId", externalId).setParameterList("statuses", list).setParameter("remove", false).list();
    	
    	if (!users.isEmpty()) {
    		return users.get(0);
    	}
    	
    	return null;
    }
    
    @Override
    public List<String> getAllExternalIdsExceptDeleted() {
    	// The projection returns only external ids, for active and inactive users that are not
    	// removed.
    	List<Integer> list = new ArrayList<Integer>();
    	list.add(UserStatus.ACTIVE);
    	list.add(UserStatus.INACTIVE);
		return getSessionFactory().getCurrentSession().createQuery("select u.externalId from User u where u.remove=:remove and u.status in (:statuses)").setParameter("remove", false).setParameterList("statuses", list).list();
    }
    
    @Override
    public User createByExternalEntityMapIfNotExists(Long orgId, Map externalEntityMap, int noOfUsersRemainingInLicense) throws RMsisException {
		// The "principal" entry is the external id. A new user goes through the batch creator as a
		// one-element list, and its single result is returned. An existing user is updated in
		// place.
		String externalId = Util.getString(externalEntityMap.get("principal"));
    	User user = getByExternalId(externalId);
    	if(user == null) {
    		List<Map> externalUsers = new ArrayList<Map>();
    		externalUsers.add(externalEntityMap);
    		List<User> users = createExternalUsers(orgId, externalUsers, noOfUsersRemainingInLicense);
    		
    		return users.get(0);
    	} else {
    		updateExternalUser(orgId, user, externalEntityMap);
    	}
    	
    	return user;
    }
    
    private User updateExternalUser(Long orgId, User user, Map externalEntityMap) throws RMsisException {    	
    	// A null argument returns the user untouched and unsaved.
    	if(orgId == null || user == null || externalEntityMap == null) {
    		return user;
    	}
    	
		fillExternalUser(user, externalEntityMap);
		List groups = Util.getList(externalEntityMap.get("groups"));
		if(groups != null) {
			// Membership in the administrators group named by this literal decides admin rights;
			// without a "groups" entry the organization membership is left alone.
			boolean isAdmin = groups.contains("jira-administrators");
			//Update Root Admin
			if(isAdmin) {
				// When the group grants admin, the root flag is cleared, so admin rights now come
				// from the group.
				user.setIsRoot(false);
			}
			
			// A root user outside the group still keeps admin rights.
			if(!isAdmin && Boolean.TRUE.equals(user.getIsRoot())) {
				isAdmin = true;
			}
			
			organizationUserManager.createIfNotExists(orgId, user.getId(), isAdmin);
		}
		
		// The user is saved before the project sync, which relies on the user's id.
		save(user);
    	
    	List<String> projectExternalIds = Util.getListOfStrings(externalEntityMap.get("projects"));
		syncExternalUserProjects(orgId, user.getId(), projectExternalIds);
		
		return user;
    }
    
    private void fillExternalUser(User u, Map externalEntityMap) {
		String fullName = Util.getString(externalEntityMap.get("name"));
    	
		// Username and email are overwritten even when the map holds null; the name is applied
		// only when present.
		u.setUsername(Util.getString(externalEntityMap.get("username")));
		u.setEmail(Util.getString(externalEntityMap.get("email")));
		if (fullName != null) {
			u.setFirstName(fullName);
		}
    }
    
    private void syncExternalUserProjects(Long orgId, Long userId, List<String> externalProjectIds) throws RMsisException {
		// A null or empty project list returns early, so existing memberships are neither added to
		// nor removed.
		if (externalProjectIds == null || externalProjectIds.isEmpty()) {
			return;
		}
		
		if(orgId == null || userId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		// Resolved ids are widened with sub-projects; for example, external project P1 with
		// sub-project P2 becomes [P1, P2].
		List<Long> internalProjectIds = projectManager.getInternalIdsByExternalIds(externalProjectIds);
		List<Long> subProjectsIds = projectManager.getSubProjectsIds(internalProjectIds);
		internalProjectIds.addAll(subProjectsIds);
		
		// A copy is kept because removeAll below changes internalProjectIds, and the full set is
		// still needed to find stale memberships.
		List<Long> copyOfUserProjectIds = new ArrayList<Long>();
		copyOfUserProjectIds.addAll(internalProjectIds);
		
		List<Long> eUserProjectIds = projectUserManager.getProjectIdsByUserId(userId);
		// Only projects the user is not yet in remain; they get memberships with the
		// organization's default role for new users.
		internalProjectIds.removeAll(eUserProjectIds);
		
		ConfigDao configDao = (ConfigDao)ctx.getBean("configDao");
		Long defaultUserRoleId = configDao.getDefaultRoleIdForNewUser(orgId);
		projectUserManager.createAndAssignRoles(userId, internalProjectIds, defaultUserRoleId, orgId);
		
		// projects the user is no longer a member of
		eUserProjectIds.removeAll(copyOfUserProjectIds);
		
		projectUserManager.removeUserProjects(userId, eUserProjectIds);
    }
    
    private List<User> createExternalUsers(Long orgId, List<Map> newUsers, int noOfUsersRemainingInLicense) throws RMsisException {
    	List<User> users = new ArrayList<User>();
    	// Returns an empty list when there are no new users.
    	if(newUsers == null || newUsers.isEmpty()) {
    		return users;
    	}
    	
    	List<Boolean> isAdminList = new ArrayList<Boolean>();
		// New users start active unless the configManager bean says new users should default to
		// inactive.
		boolean isActiveDefaultNewUser = true;
		ConfigManager configManager = (ConfigManager)ctx.getBean("configManager");
        if(configManager != null) {
        	if(!configManager.isActiveDefaultNewUser()) {
        		isActiveDefaultNewUser = false;
        	}
        }
        
    	for(int i = 0, count = newUsers.size(); i < count; i++) {
    		Map uMap = newUsers.get(i);
    		String fullName = Util.getString(uMap.get("name"));
    		String username = Util.getString(uMap.get("username"));
    		String externalId = Util.getString(uMap.get("principal"));
    		String email = Util.getString(uMap.get("email"));
    		// Each created user gets a random password and is inactive unless a license slot
    		// allows activation.
    		String password = Util.getRandomPassword();
    		Integer status = UserStatus.INACTIVE;
    		
    		List groups = Util.getList(uMap.get("groups"));
    		boolean isAdmin = false;
    		if(groups != null) {
    			// Admin flags are stored by index, so entry i matches user i when memberships are
    			// built below.
    			isAdmin = groups.contains("jira-administrators");
    		}
    		isAdminList.add(isAdmin);
    		
    		// A remaining count of -1 is unlimited. Each slot is used up even when the
    		// default-inactive setting keeps the user inactive. For example, 2 slots and 3 users
    		// give active, active, inactive.
    		if(noOfUsersRemainingInLicense == -1 || noOfUsersRemainingInLicense > 0) {
    			status = UserStatus.ACTIVE;
    			if(!isActiveDefaultNewUser) {
    				status = UserStatus.INACTIVE;
    			}
    			
    			// Only positive counts are decremented, so -1 stays unlimited.
    			if(noOfUsersRemainingInLicense > 0) {
    				noOfUsersRemainingInLicense--;
    			}
    		}
    		
    		users.add(fill(fullName, username, email, password, status, externalId));
    	}
    	
    	// Saving first assigns the ids that the OrganizationUser rows need.
    	saveOrUpdateAll(users);
    	
    	List<OrganizationUser> ous = new ArrayList<OrganizationUser>();
    	for(int i = 0, count = users.size(); i < count; i++) {
    		OrganizationUser ou = new OrganizationUser();
    		ou.setOrganizationId(orgId);
    		ou.setUserId(users.get(i).getId());
    		ou.setIsAdmin(isAdminList.get(i));
    		ous.add(ou);
    	}

    	saveOrUpdateAll(ous);
    	
    	// Index i lines up with users because users was built one-for-one from newUsers, so each
    	// user's "projects" entry is synced to that user.
    	for(int i = 0, count = newUsers.size(); i < count; i++) {
    		syncExternalUserProjects(orgId, users.get(i).getId(), Util.getListOfStrings(newUsers.get(i).get("projects")));
    	}
    	
    	return users;
    }

	public List<User> getUsersByProjectIdAndPermission(Long projectId, String permission) {
		Object[] values = new Object[] {projectId, permission};
		
		// distinct removes repeats when several of the user's roles grant the same operation.
		return (List<User>) getHibernateTemplate().find("select distinct pu.user from ProjectUser pu join pu.roles r join r.operations o where pu.projectId=? and o.name=? and pu.user.remove=false", values);
	}
	
	public List<User> getUsersByProjectIdAndRole(Long projectId, String role) {
		Object[] values = new Object[] {projectId, role};
		
		// Returns non-removed project members who hold a role with the given name.
		return (List<User>) getHibernateTemplate().find("select u from ProjectUser pu join pu.roles r join pu.user u where pu.projectId=? and r.name=? and u.remove=false and u.remove=false", values);
	}

	@Override
	public List<User> getNonDeletedActiveInActiveUserList(Long orgId){
		// Passing null means no user is excluded.
		return getNonDeletedActiveInActiveUserListExceptUserIds(orgId, null);
	}
	
	/*
	 * Reassigns data of the source users (map keys) to the target users (map values).
	 * Fails if a target user is inactive in some projects; asks for confirmation
	 * before adding roles the target users are missing.
	 */
	
	public Map<String, Object> migrateUsers(Map<Long, Long> userMap, Boolean isConfirm, Long orgId) throws RMsisException {
		// The result always has "hasErrors"; error responses add "error", "confirmUpgrade" and the
		// map explaining the failure.
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		// The inactive-project check runs first and stops the migration before anything is
		// written.
		Map<Long,List<Long>> targetUsersInactiveProjectsMap = projectUserManager.getTargetUsersInactiveProjectsMap(userMap);
		if(!targetUsersInactiveProjectsMap.isEmpty()) {
			result.put("hasErrors", true);
			result.put("error", "Target user(s) not active in JIRA for some of the projects. Activate user or choose another.");
			result.put("confirmUpgrade", false);
			result.put("targetUsersInactiveProjectsMap", targetUsersInactiveProjectsMap);
			
			return result;
		}
		
		Map<Long, Map<Long, List<Long>>> targetProjectUserRequiredRolesMap = projectUserManager.targetProjectUserRequiredRolesMap(userMap);
		if(!targetProjectUserRequiredRolesMap.isEmpty()) {
			// When roles are missing, isConfirm is unboxed here, so it must be non-null in that
			// case; an unconfirmed call only reports the roles.
			if(!isConfirm) {
				result.put("hasErrors", true);
				result.put("confirmUpgrade", true);
				result.put("error", "Roles mismatch. Missing roles will be added. Do you want to proceed?");
				result.put("targetProjectUserRequiredRolesMap", targetProjectUserRequiredRolesMap);
				
				return result;
			}
			
			createAndAssignRolesStateless(targetProjectUserRequiredRolesMap);
		}
		
		// The source user ids drive every IN query below; each fetched record matches one of these
		// keys, so the map lookups for single-column matches find a target.
		Set userIds = userMap.keySet();
		
		//Update attachments to target
		List<Attachment> attachments = getSessionFactory().getCurrentSession().createQuery("from Attachment a where a.userId in (:userIds)").setParameterList("userIds", userIds).list();
		if(!attachments.isEmpty()) {
			for (Attachment attachment : attachments) {
				attachment.setUserId(userMap.get(attachment.getUserId()));
			}
			
			saveOrUpdateAll(attachments);
		}

		//Update saved filter to target
		List<Filter> filters = getSessionFactory().getCurrentSession().createQuery("from Filter f where " + SQLRestrictions.inQuery("f.userId", userIds)).list();
		if(!filters.isEmpty()) {
			for (Filter filter : filters) {
				filter.setUserId(userMap.get(filter.getUserId()));
			}
			
			saveOrUpdateAll(filters);
		}
		
		//Update change group to target
		List<ChangeGroup> cgs = getSessionFactory().getCurrentSession().createQuery("from ChangeGroup cg where cg.userId in (:userIds)").setParameterList("userIds", userIds).list();
		if(!cgs.isEmpty()) {
			for (ChangeGroup cg : cgs) {
				cg.setUserId(userMap.get(cg.getUserId()));
			}
			
			saveOrUpdateAll(cgs);
		}
		
		//Update comments to target
		List<Comment> comments = getSessionFactory().getCurrentSession().createQuery("from Comment c where " + SQLRestrictions.inQuery("c.userId", userIds) + " or " + SQLRestrictions.inQuery("c.editedBy", userIds) + " or " + SQLRestrictions.inQuery("c.deletedBy", userIds)).list();
		if(!comments.isEmpty()) {
			for (Comment comment : comments) {
				Long userId = comment.getUserId();
				Long editedBy = comment.getEditedById();
				Long deletedBy = comment.getDeletedById();
				
				if(userId != null && userMap.get(userId) != null) {
					comment.setUserId(userMap.get(userId));
				}
				
				if(editedBy != null && userMap.get(editedBy) != null) {
					comment.setEditedById(userMap.get(editedBy));
				}
				
				if(deletedBy != null && userMap.get(deletedBy) != null) {
					comment.setDeletedById(userMap.get(deletedBy));
				}
			}
			
			saveOrUpdateAll(comments);
		}

		//Update requirements to target
		List<Requirement> requirements = getSessionFactory().getCurrentSession().createQuery("from Requirement req where req.ownerId in (:ownerIds) or req.assigneeId in (:assigneeIds)").setParameterList("ownerIds", userIds).setParameterList("assigneeIds", userIds).list();
		if(!requirements.isEmpty()) {
			for (Requirement req : requirements) {
				Long ownerId = req.getOwnerId();
				Long assigneeId = req.getAssigneeId();
				//Requirement creator will remain as is
				
				if(ownerId != null && userMap.get(ownerId) != null) {
					req.setOwnerId(userMap.get(ownerId));
				}
				
				if(assigneeId != null && userMap.get(assigneeId) != null) {
					req.setAssigneeId(userMap.get(assigneeId));
				}
			}
			
			saveOrUpdateAll(requirements);
		}
		
		
		//Update artifacts to target
		List<Artifact> artifacts = getSessionFactory().getCurrentSession().createQuery("from Artifact artifact where " + SQLRestrictions.inQuery("artifact.assigneeId", userIds)).list();
		if(!artifacts.isEmpty()) {
			for (Artifact artifact : artifacts) {
				Long assigneeId = artifact.getAssigneeId();
				if(assigneeId != null && userMap.get(assigneeId) != null) {
					artifact.setAssigneeId(userMap.get(assigneeId));
				}
			}
			
			saveOrUpdateAll(artifacts);
		}
		
		//Update report owners to target
		List<Reporting> reports = getSessionFactory().getCurrentSession().createQuery("from Reporting report where " + SQLRestrictions.inQuery("report.ownerId", userIds)).list();
		if(!reports.isEmpty()) {
			for (Reporting report : reports) {
				Long ownerId = report.getOwnerId();
				if(ownerId != null && userMap.get(ownerId) != null) {
					report.setOwnerId(userMap.get(ownerId));
				}
			}
			
			saveOrUpdateAll(reports);
		}
		
		//Update links to target user
		for(Map.Entry<Long, Long> pairs : userMap.entrySet()) {
			Long sourceUserId = pairs.getKey();
			Long targetUserId = pairs.getValue();
			
			//Requirement ids already linked to the target user
			DetachedCriteria subDc = getEntityLinkUserIdCriteria(targetUserId);
			subDc.setProjection(Projections.property("entityId"));
			
			// A source link to a requirement the target already has is marked removed instead of
			// moved. For example, source links R1 and R2 with target linking R2: R2's source link
			// is removed and R1 is moved.
			DetachedCriteria dcIn = getEntityLinkUserIdCriteria(sourceUserId);
			dcIn.add(Property.forName("entityId").in(subDc));
			
			List<EntityLink> els = (List<EntityLink>) getHibernateTemplate().findByCriteria(dcIn);
			for (EntityLink el : els) {
				el.setRemove(true);
			}
			
			saveOrUpdateAll(els);
			
			DetachedCriteria dcNotIn = getEntityLinkUserIdCriteria(sourceUserId);
			// Every other source link is repointed to the target user.
			dcNotIn.add(Restrictions.not(Property.forName("entityId").in(subDc)));
			
			els = (List<EntityLink>) getHibernateTemplate().findByCriteria(dcNotIn);
			for (EntityLink el : els) {
				el.setLinkedEntityId(targetUserId);
			}
			
			saveOrUpdateAll(els);
		}
		
		//Update test cases creator to target
		List<TestCase> tcs = getSessionFactory().getCurrentSession().createQuery("from TestCase tc where " + SQLRestrictions.inQuery("tc.creatorId", userIds)).list();
		if(!tcs.isEmpty()) {
			for (TestCase tc : tcs) {
				tc.setCreatorId(userMap.get(tc.getCreatorId()));
			}
			
			saveOrUpdateAll(tcs);
		}

		//Update test runs to target
		TestCycleTestCaseManager testCycleTestCaseManager = (TestCycleTestCaseManager) ctx.getBean("testCycleTestCaseManager");
		// Test runs are fetched through a bean looked up by name and reassigned by assignee.
		List<TestCycleTestCase> trtcs = testCycleTestCaseManager.getByAssigneeIds(userIds);
		if(!trtcs.isEmpty()) {
			for (TestCycleTestCase trtc : trtcs) {
				trtc.setAssigneeId(userMap.get(trtc.getAssigneeId()));
			}
			
			saveOrUpdateAll(trtcs);
		}
		
		//Mark users as remove for old users if status is "deleted"
		List<User> users = getByIds(userIds);
		if(!users.isEmpty()) {
			
			List<User> deletedUsers = new ArrayList<User>();
			for (User user : users) {
				if(UserStatus.DELETED.equals(user.getStatus())) {
					user.setRemove(true);
					
					if(Boolean.TRUE.equals(user.getIsRoot())) {
						//Downgrade user
						OrganizationUser organizationUser = organizationUserManager.get(orgId, user.getId());
						user.setIsRoot(false);
						organizationUser.setIsAdmin(false);
						organizationUserManager.save(organizationUser);
					}
					
					deletedUsers.add(user);
				}
			}
			
			if(!deletedUsers.isEmpty()) {
				saveOrUpdateAll(deletedUsers);
			}
		}
			
		//Response
		result.put("hasErrors", false);
			
		return result;
	}
	
	/*
	 * Criteria for non-removed requirement links whose user source is the given user
	 */
	private DetachedCriteria getEntityLinkUserIdCriteria(Long userId) {
		// Returns a new criteria on every call because callers add a projection or further
		// restrictions to it.
		return DetachedCriteria.forClass(EntityLink.class).createAlias("entityType", "et")
			.add(Restrictions.eq("et.name", "REQUIREMENT"))
			.createAlias("linkedEntityType","let")
			.add(Restrictions.eq("let.name", "REQUIREMENT_USER_SOURCE")).add(Restrictions.eq("linkedEntityId", userId))
			.add(Restrictions.eq("remove", false));
	}
	
	private void createAndAssignRolesStateless(Map<Long, Map<Long, List<Long>>> targetProjectUserRequiredRolesMap) {
		// Keys are target user ids, and the inner maps go from project id to the role ids that are
		// missing.
		for (Map.Entry<Long,Map<Long,List<Long>>> pairs : targetProjectUserRequiredRolesMap.entrySet()) {
			Long targetUserId = pairs.getKey();
			Map<Long,List<Long>> projectIdRolesMap = pairs.getValue();
			
			//Adds the missing roles to the target user's existing project membership
			for (Map.Entry<Long, List<Long>> projectIdRolePairs : projectIdRolesMap.entrySet()) {
				Long projectId = projectIdRolePairs.getKey();
				List<Long> roleIds = projectIdRolePairs.getValue();
				
				ProjectUser pu;
				try {
					pu = projectUserManager.get(projectId, targetUserId);
				
					// Roles are added only to memberships that already exist; a missing membership
					// is skipped quietly.
					if(pu != null) {
						for (Long roleId : roleIds) {
							projectUserRoleManager.create(pu.getId(), roleId);
						}
					}
				} catch (InvalidArgumentsException e) {
					log.error("User Not active in project");
				}
			}
		}
	}

	@Override
	public Map<Long, User> getIdUserMapByOrganizationId(Long orgId) throws RMsisException {
		// A null filter means no paging, so every non-removed member in any status is mapped.
		List<User> users = getUsersByOrganizationId(orgId, null);
		Map<Long, User> userMap = new HashMap<Long, User>();
		for (User user : users) {
			userMap.put(user.getId(), user);
		}
		
		return userMap;
	}
	
	@Override
	public Map<Long, String> getIdUsernameMapByOrganizationId(Long orgId) throws RMsisException {
		List<User> users = getUsersByOrganizationId(orgId, null);
		Map<Long, String> userMap = new HashMap<Long, String>();
		for (User user : users) {
			userMap.put(user.getId(), user.getUsername());
		}
		
		return userMap;
	}

	@Override
	public List<User> getNonDeletedActiveInActiveUserListExceptUserIds(Long orgId, List<Long> userIds) {
		// Matches active or inactive, non-removed members of the organization, then excludes the
		// given ids when there are any.
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class).createAlias("organizationUsers", "ou").add(Restrictions.eq("ou.organizationId", orgId)).add(Restrictions.in("status", new Integer[] {UserStatus.ACTIVE, UserStatus.INACTIVE})).add(Restrictions.eq("remove", false));
		if(userIds != null && !userIds.isEmpty()) {
			c.add(Restrictions.not(SQLRestrictions.in("id", userIds)));
		}
		
		return c.list();
	}

	@Override
	public List<User> getActiveUsersByProjectId(Long projectId) {
	   	// Like getUsersByProjectId, but only active users are returned.
	   	return (List<User>) getHibernateTemplate().find("select pu.user from ProjectUser pu where pu.projectId=? and pu.user.remove=false and pu.user.status=?", new Object[] {projectId, UserStatus.ACTIVE});
	}

	@Override
	public List<Long> getInactiveUserIds() {
		// Ids of inactive users that are not removed.
		return (List<Long>) getHibernateTemplate().find("select u.id from User u where u.status=? and u.remove=false", UserStatus.INACTIVE);
	}

	@Override
	public List<Long> getActiveUserIds() {
		return (List<Long>) getHibernateTemplate().find("select u.id from User u where u.status=? and u.remove=false", UserStatus.ACTIVE);
	}
	
	@Override
	public void updateExternalKeys(Map<String, String> usernameUserkeyMap) {
		// Each username is resolved among active or inactive users only; unknown names are
		// skipped, and all matches are saved in one batch.
		if(usernameUserkeyMap != null) {
			List<User> users = new ArrayList<User>();
			for(Map.Entry<String, String> pair : usernameUserkeyMap.entrySet()) {
				String username = pair.getKey();
				String userkey = pair.getValue();
				User user = getActiveInactiveUserByUsername(username);
				 
				if(user != null) {
					user.setExternalId(userkey);
					
					users.add(user);
				}
			}
			
			if (!users.isEmpty()) {
				saveOrUpdateAll(users);
			}
		}
	}

	@Override
	public User getActiveInactiveUserByUserKey(String userKey) {
		// Looks up by external key among active or inactive users that are not removed; returns
		// the first match or null.
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(User.class).add(Restrictions.eq("externalId", userKey)).add(Restrictions.in("status", new Integer[] {UserStatus.ACTIVE, UserStatus.INACTIVE})).add(Restrictions.eq("remove", false));
		
		List<User> users = c.list();
		
		return (users.isEmpty()) ? null : users.get(0);
	}
	
	@Override
	public void forceAdmin(User user, Long orgId, Boolean isAdmin) {
		// Keeps the organization admin flag and the root flag in step; a null isAdmin counts as
		// false, and both rows are saved.
		OrganizationUser organizationUser = organizationUserManager.get(orgId, user.getId());
		if(Boolean.TRUE.equals(isAdmin)) {
			organizationUser.setIsAdmin(true);
			user.setIsRoot(true);
		} else {
			organizationUser.setIsAdmin(false);
			user.setIsRoot(false);
		}
		organizationUserManager.save(organizationUser);
		save(user);
	}

	@Override
	public List<Long> getIdsByStatus(Integer status) {
		// Returns ids in the given status without checking remove, so removed users are included.
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(User.class);
		criteria.add(Restrictions.eq("status", status));
		criteria.setProjection(Projections.property("id"));
		
		return criteria.list();
	}
	
	@Override
	public List<Long> getExceptIdsAndStatus(List<Long> ids, Integer status) {
		// Returns ids not in the given status and not in the given list; the list filter is
		// skipped when it is null or empty.
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(User.class);
		criteria.add(Restrictions.ne("status", status));
		if(ids != null && !ids.isEmpty()) {
			criteria.add(Restrictions.not(SQLRestrictions.in("id", ids)));
		}
		criteria.setProjection(Projections.property("id"));
		
		return criteria.list();
	}
	
	@Override
	public void updateActivityTiming(User user) {
		// Stamps the current time as the last activity and saves right away.
		user.setLastActivity(new Date());
		
		save(user);
	}
}
