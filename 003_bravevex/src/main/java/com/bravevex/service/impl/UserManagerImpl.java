/*
 * User service whose methods almost all pass their arguments unchanged to UserDao. The constructor
 * also hands that DAO to the external-entity base manager. Covered operations include activating
 * and deactivating users, creating them from external data within a license count, lookups by id,
 * name, key, status, organization and project, permission checks, and bulk updates. One method,
 * getAllActiveInternalExternalPair, runs its own HQL on the current Hibernate session instead of
 * going through the DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.UserStatus;
import com.bravevex.dao.UserDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.UserManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class UserManagerImpl extends ExternalEntityManagerImpl<User, Long> implements UserManager {

	/**
	 * Same object as the base manager's DAO, kept typed so the user-specific methods below can
	 * reach it.
	 */
	private final UserDao userDao;

	/**
	 * Used only by getAllActiveInternalExternalPair. getCurrentSession needs a session already
	 * bound to the current context.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	public UserManagerImpl(UserDao userDao) {
		super(userDao);
		this.userDao = userDao;
	}

	/**
	 * The license key goes to the DAO, which decides how activation uses it.
	 */
	public User activateUser(Long userId, LicenseKey licenseKey) throws RMsisException {
		return userDao.activateUser(userId, licenseKey);
	}

	public User create(String username, String email, String password, Integer status) {
		return userDao.create(username, email, password, status);
	}

	/**
	 * The caller supplies how many users the license still allows, and the DAO receives it
	 * together with the external entity map.
	 */
	public User createByExternalEntityMapIfNotExists(Long orgId, Map externalEntityMap, int noOfUsersRemainingInLicense) throws RMsisException {
		return userDao.createByExternalEntityMapIfNotExists(orgId, externalEntityMap, noOfUsersRemainingInLicense);
	}

	/**
	 * The OrganizationManager is passed into the DAO rather than used here.
	 */
	public User deActivateUser(OrganizationManager organizationManager, Long userId, Long orgId) throws RMsisException {
		return userDao.deActivateUser(organizationManager, userId, orgId);
	}

	/**
	 * The user limit is passed to the DAO, which decides which users in the organization are
	 * enabled or disabled.
	 */
	public void enableDisableUsers(Long orgId, int userLimit) {
		userDao.enableDisableUsers(orgId, userLimit);
	}

	public User fillData(User u, String principal, String email, String fullName) {
		return userDao.fillData(u, principal, email, fullName);
	}

	/**
	 * The Boolean is passed as given, so a null isAdmin reaches the DAO unchanged.
	 */
	public void forceAdmin(User user, Long orgId, Boolean isAdmin) {
		userDao.forceAdmin(user, orgId, isAdmin);
	}

	public List<User> getActiveAdminUsers(Long orgId) {
		return userDao.getActiveAdminUsers(orgId);
	}

	public User getActiveInactiveUserByUserKey(String userKey) {
		return userDao.getActiveInactiveUserByUserKey(userKey);
	}

	public User getActiveInactiveUserByUsername(String username) {
		return userDao.getActiveInactiveUserByUsername(username);
	}

	public List<Long> getActiveUserIds() {
		return userDao.getActiveUserIds();
	}

	public List getActiveUsersByOrganizationId(Long orgId, Map filter) throws RMsisException {
		return userDao.getActiveUsersByOrganizationId(orgId, filter);
	}

	public List<User> getActiveUsersByProjectId(Long projectId) {
		return userDao.getActiveUsersByProjectId(projectId);
	}

	public Long getActiveUsersCount() {
		return userDao.getActiveUsersCount();
	}

	public List<User> getByIds(Collection<Long> userIds) {
		return userDao.getByIds(userIds);
	}

	/**
	 * Takes ids to exclude plus a status, and returns whatever id list the DAO builds from them.
	 */
	public List<Long> getExceptIdsAndStatus(List<Long> ids, Integer status) {
		return userDao.getExceptIdsAndStatus(ids, status);
	}

	public Map<Long,User> getIdUserHashByIds(Collection<Long> ids) {
		return userDao.getIdUserHashByIds(ids);
	}

	public Map<Long,User> getIdUserMapByOrganizationId(Long orgId) throws RMsisException {
		return userDao.getIdUserMapByOrganizationId(orgId);
	}

	public Map<Long,String> getIdUsernameHashByIds(List<Long> ids) {
		return userDao.getIdUsernameHashByIds(ids);
	}

	public Map<Long,String> getIdUsernameMapByOrganizationId(Long orgId) throws RMsisException {
		return userDao.getIdUsernameMapByOrganizationId(orgId);
	}

	public List<Long> getIdsByStatus(Integer status) {
		return userDao.getIdsByStatus(status);
	}

	public List<Long> getInactiveUserIds() {
		return userDao.getInactiveUserIds();
	}

	public List<User> getNonDeletedActiveInActiveUserList(Long orgId) {
		return userDao.getNonDeletedActiveInActiveUserList(orgId);
	}

	public List<User> getNonDeletedActiveInActiveUserListExceptUserIds(Long orgId, List<Long> userIds) {
		return userDao.getNonDeletedActiveInActiveUserListExceptUserIds(orgId, userIds);
	}

	public List<Operation> getOperations(Long userId, Long projectId) {
		return userDao.getOperations(userId, projectId);
	}

	public Long getOrganizationId(Long userId) {
		return userDao.getOrganizationId(userId);
	}

	public User getUserByUsername(String username) {
		return userDao.getUserByUsername(username);
	}

	public String getUsernameById(Long id) {
		return userDao.getUsernameById(id);
	}

	public List<User> getUsersByOrganizationId(Long orgId, Map filter) throws RMsisException {
		return userDao.getUsersByOrganizationId(orgId, filter);
	}

	public List<User> getUsersByProjectId(Long projectId) {
		return userDao.getUsersByProjectId(projectId);
	}

	public List<User> getUsersByProjectIdAndPermission(Long projectId, String permission) {
		return userDao.getUsersByProjectIdAndPermission(projectId, permission);
	}

	public List<User> getUsersByProjectIdAndRole(Long projectId, String role) {
		return userDao.getUsersByProjectIdAndRole(projectId, role);
	}

	public List<User> getUsersByProjectWithRoles(Long projectId) {
		return userDao.getUsersByProjectWithRoles(projectId);
	}

	public Integer getUsersCount() {
		return userDao.getUsersCount();
	}

	public Integer getUsersCountByOrganizationId(Long orgId, Map filter) throws RMsisException {
		return userDao.getUsersCountByOrganizationId(orgId, filter);
	}

	public Map<Long,String> getUsersIdUsernameHashByProjectId(Long projectId) {
		return userDao.getUsersIdUsernameHashByProjectId(projectId);
	}

	/**
	 * The any-of check takes a list of operations, and the single check below takes one operation
	 * name. Both return the DAO's Boolean as is.
	 */
	public Boolean hasAnyOperationOnProject(Long userId, Long projectId, List<String> checkOperations) {
		return userDao.hasAnyOperationOnProject(userId, projectId, checkOperations);
	}

	public Boolean hasOperationOnProject(Long userId, Long projectId, String operation) {
		return userDao.hasOperationOnProject(userId, projectId, operation);
	}

	/**
	 * Declares Spring Security's UsernameNotFoundException, the exception that API uses for an
	 * unknown user. Whether it is thrown depends on the DAO.
	 */
	public User loadUserByUsername(String username) throws UsernameNotFoundException {
		return userDao.loadUserByUsername(username);
	}

	/**
	 * The userMap goes to the DAO with isConfirm, and the DAO's result map is returned unchanged.
	 */
	public Map<String,Object> migrateUsers(Map<Long,Long> userMap, Boolean isConfirm, Long orgId) throws RMsisException {
		return userDao.migrateUsers(userMap, isConfirm, orgId);
	}

	/**
	 * Declares Spring's DataAccessException, which is unchecked, so callers need not catch it.
	 */
	public void saveOrUpdateAll(Collection collection) throws DataAccessException {
		userDao.saveOrUpdateAll(collection);
	}

	public void updateActivityTiming(User user) {
		userDao.updateActivityTiming(user);
	}

	/**
	 * Takes a map from username to external user key and passes it to the DAO.
	 */
	public void updateExternalKeys(Map<String,String> usernameUserkeyMap) {
		userDao.updateExternalKeys(usernameUserkeyMap);
	}

	/**
	 * Each row is an Object[] in the order id, externalId, firstName, so callers read indexes 0 to
	 * 2. Rows come only from users with ACTIVE status whose remove flag is false, sorted by id.
	 */
	public List<Object[]> getAllActiveInternalExternalPair() {
		return sessionFactory.getCurrentSession().createQuery("select u.id, u.externalId, u.firstName from User u where u.status = :status and u.remove = false order by u.id")
				.setParameter("status", UserStatus.ACTIVE).list();
	}
}
