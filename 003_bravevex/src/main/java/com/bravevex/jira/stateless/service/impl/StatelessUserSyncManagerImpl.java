/*
 * Creates, deactivates and refreshes application users from maps that describe external users,
 * reading the keys "name", "username", "principal", "email", "groups" and "projects". Each public
 * method begins a transaction on the session from StatelessSessionFactory, does its work through
 * the user, organization-user and project-user repositories, then commits and closes the session.
 * If any exception occurs inside the try block, the method logs it, rolls back and closes the
 * session, and does not rethrow. createExternalUsers decides each new user's status from a
 * remaining-license count and a configured default. updateExternalUsers matches incoming maps to
 * the organization's existing users by external id.
 */
package com.bravevex.jira.stateless.service.impl;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.stateless.repo.ConfigStatelessRepo;
import com.bravevex.jira.stateless.repo.OrganizationUserStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectUserStatelessRepo;
import com.bravevex.jira.stateless.repo.UserStatelessRepo;
import com.bravevex.jira.stateless.service.StatelessUserSyncManager;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StatelessUserSyncManagerImpl implements StatelessUserSyncManager { 

    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Autowired
    ConfigStatelessRepo configStatelessRepo;

    @Autowired
    UserStatelessRepo userStatelessRepo;

    @Autowired
    OrganizationUserStatelessRepo organizationUserStatelessRepo;

    @Autowired
    ProjectUserStatelessRepo projectUserStatelessRepo;

    @Override
    public List<User> createExternalUsers(Long orgId, List<Map> newUsers,
            int noOfUsersRemainingInLicense) throws RMsisException {

        // The transaction is begun outside the try block, so an exception from beginTransaction
        // goes to the caller and never reaches the rollback handler.
        statelessSessionFactory.getSession().beginTransaction();
        // This list is returned even after a rollback, holding the users created before the
        // failure.
        List<User> users = new ArrayList<>();
        try {
            if (null != newUsers && !newUsers.isEmpty()) {
                boolean isActiveDefaultNewUser = true;
                // The configured default is read once per call, not once per user.
                if(!configStatelessRepo.isActiveDefaultNewUser()){
                    isActiveDefaultNewUser = false;
                }
                int count = 0;
                for (Map newUserMap : newUsers) {
                    String fullName = Util.getString(newUserMap.get("name"));
                    String username = Util.getString(newUserMap.get("username"));
                    String externalId = Util.getString(newUserMap.get("principal"));
                    String email = Util.getString(newUserMap.get("email"));
                    // Every created user gets a fresh value from Util.getRandomPassword.
                    String password = Util.getRandomPassword();
                    // The status starts as INACTIVE and becomes ACTIVE only when license capacity
                    // remains and the configured default is active.
                    Integer status = UserStatus.INACTIVE;
                    
                    List groups = Util.getList(newUserMap.get("groups"));
                    boolean isAdmin = false;
                    if(groups != null){
                        // A user counts as an admin only if the groups list contains the exact
                        // string "jira-administrators".
                        isAdmin = groups.contains("jira-administrators");
                    }
                    
                    // A count of -1 is treated as unlimited and is never decremented. A license
                    // slot is used up even when the configured default keeps the user inactive.
                    // For example, with 2 slots and 3 users, the first two consume the count
                    // (2→1→0) and the third stays INACTIVE.
                    if(noOfUsersRemainingInLicense == -1 || noOfUsersRemainingInLicense > 0){
                        status = UserStatus.ACTIVE;
                        if(!isActiveDefaultNewUser){
                            status = UserStatus.INACTIVE;
                        }
                        if(noOfUsersRemainingInLicense > 0){
                            noOfUsersRemainingInLicense--;
                        }
                    }
                    
                    User user = userStatelessRepo.create(
                        fullName, 
                        username,
                        email, 
                        password, 
                        status, 
                        externalId
                    );
                    
                    List<String> projects = Util.getListOfStrings(newUserMap.get("projects"));
                    
                    // The organization and project links need this id, so the repository's create
                    // must return the user with its id already assigned.
                    Long id = user.getId();

                    organizationUserStatelessRepo.create(orgId, id, isAdmin);
                    
                    // Project links are synced only when at least one project is listed; otherwise
                    // the user gets only the organization link.
                    if(null != projects && !projects.isEmpty()){
                        projectUserStatelessRepo.syncExternalUserProjects(orgId, id, projects);
                    }
                    
                    users.add(user);
                    count++;
                    // Logs progress after every 100th user, for example at 100 and at 200.
                    if (count % 100 == 0){
                        log.info(("User save till now: "+count));
                    }
                }
            }
            // One commit covers the whole batch, so a failure on any user rolls back every user in
            // it.
            statelessSessionFactory.getSession().getTransaction().commit();
            statelessSessionFactory.closeSession();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            statelessSessionFactory.getSession().getTransaction().rollback();
            statelessSessionFactory.closeSession();
        }
        return users;
    }

    @Override
    public void removeExternalUsers(List<String> externalIds, Long orgId) throws RMsisException {
        statelessSessionFactory.getSession().beginTransaction();
        try {
            // Only the organization membership is marked deleted through markUserDeleted; this
            // method calls no delete on the users themselves.
            List<User> users = userStatelessRepo.getByExternalIds(externalIds);
            
            organizationUserStatelessRepo.markUserDeleted(users, orgId);
            statelessSessionFactory.getSession().getTransaction().commit();
            statelessSessionFactory.closeSession();
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            statelessSessionFactory.getSession().getTransaction().rollback();
            statelessSessionFactory.closeSession();
        }
    }

    @Override
    public List<User> updateExternalUsers(Long orgId, List<Map> externalEntityMapList)
            throws RMsisException {
        statelessSessionFactory.getSession().beginTransaction();
        List<User> users = new ArrayList<>();
        try {
            users = userStatelessRepo.getByOrganizationId(orgId);
            // If two users share an external id, the one that comes later in the list replaces the
            // earlier one.
            Map<String, User> externalIdUserHash = new HashMap();
            for(User user: users){
                externalIdUserHash.put(user.getExternalId(), user);
            }
            for(Map externalEntityMap : externalEntityMapList){
                String externalId = Util.getString(externalEntityMap.get("principal"));
                // When a principal matches no user, the lookup gives null, and updateExternalUser
                // then does nothing.
                updateExternalUser(orgId, externalIdUserHash.get(externalId), externalEntityMap);
            }
            statelessSessionFactory.getSession().getTransaction().commit();
            statelessSessionFactory.closeSession();
            // Returns every user of the organization as loaded, whether or not an incoming map
            // updated it.
            return users;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            statelessSessionFactory.getSession().getTransaction().rollback();
            statelessSessionFactory.closeSession();
        }
        // Reached only after a failure. It returns the loaded list if loading succeeded, and an
        // empty list otherwise.
        return users;
    }

    private void updateExternalUser(Long organizationId, User user, Map externalEntityMap) throws RMsisException {
        // If the organization id, the user or the map is null, the call does nothing.
        if (null != organizationId && null != user && null != externalEntityMap) {
            // update other fields
            fillExternalUser(user, externalEntityMap);

            // sync organization user
            List groups = Util.getList(externalEntityMap.get("groups"));
            // When the map has no groups list, the organization-user link is left untouched. Being
            // in the admin group clears the root flag and makes the user an admin. A user outside
            // the group who has the root flag still becomes an admin, and the flag is kept.
            if(groups != null){
                boolean isAdmin = groups.contains("jira-administrators");
                if(isAdmin){
                    user.setIsRoot(false); // a Jira admin loses the root flag
                }
                if(!isAdmin && Boolean.TRUE.equals(user.getIsRoot())){
                    isAdmin = true; // external user becomes organization admin if the user has root-admin privileges
                }
                organizationUserStatelessRepo.createIfNotExistsOrganizationUser(organizationId, user.getId(), isAdmin);
            }

            // update the user
            userStatelessRepo.update(user);

            // sync project-user
            List<String> projectExternalIds = Util.getListOfStrings(externalEntityMap.get("projects"));
            // Unlike the create path, projects are synced even when the list is null or empty.
            projectUserStatelessRepo.syncExternalUserProjects(organizationId, user.getId(), projectExternalIds);
        }
    }

    /**
     * The username and email are always overwritten, even when their keys are missing. The first
     * name is replaced only when a name is present.
     */
    private void fillExternalUser(User u, Map externalEntityMap) {

        String fullName = Util.getString(externalEntityMap.get("name"));
        u.setUsername(Util.getString(externalEntityMap.get("username")));
        u.setEmail(Util.getString(externalEntityMap.get("email")));
        if(fullName != null){
            u.setFirstName(fullName);
        }
    }
}
