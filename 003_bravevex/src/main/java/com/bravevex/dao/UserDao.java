/*
 * Declares the data-access contract for User records, extending ExternalEntityDao and Spring
 * Security's UserDetailsService so it can be used wherever a UserDetailsService is needed. Members
 * cover creation, activation and deactivation against a LicenseKey or a user limit; lookups by id,
 * name, key, organization and project; operation checks on projects; and user migration.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OrganizationManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public interface UserDao extends ExternalEntityDao<User, Long>, UserDetailsService {
	User activateUser(Long userId, LicenseKey licenseKey) throws RMsisException;
	User create(String username, String email, String password, Integer status);
	/**
	 * noOfUsersRemainingInLicense is a primitive int passed in by the caller, alongside the
	 * organization id and a raw Map.
	 */
	User createByExternalEntityMapIfNotExists(Long orgId, Map externalEntityMap, int noOfUsersRemainingInLicense) throws RMsisException;
	/**
	 * Takes the OrganizationManager as a parameter along with both the user id and the
	 * organization id.
	 */
	User deActivateUser(OrganizationManager organizationManager, Long userId, Long orgId) throws RMsisException;
	void enableDisableUsers(Long orgId, int userLimit);
	User fillData(User u, String principal, String email, String fullName);
	void forceAdmin(User user, Long orgId, Boolean isAdmin);
	List<User> getActiveAdminUsers(Long orgId);
	User getActiveInactiveUserByUserKey(String userKey);
	User getActiveInactiveUserByUsername(String username);
	List<Long> getActiveUserIds();
	/**
	 * Returns a raw List, unlike the typed List<User> of getUsersByOrganizationId below.
	 */
	List getActiveUsersByOrganizationId(Long orgId, Map filter) throws RMsisException;
	List<User> getActiveUsersByProjectId(Long projectId);
	Long getActiveUsersCount();
	User getByExternalId(String externalId);
	List<User> getByIds(Collection<Long> userIds);
	List<Long> getExceptIdsAndStatus(List<Long> ids, Integer status);
	Map<Long,User> getIdUserHashByIds(Collection<Long> ids);
	Map<Long,User> getIdUserMapByOrganizationId(Long orgId) throws RMsisException;
	Map<Long,String> getIdUsernameHashByIds(List<Long> ids);
	Map<Long,String> getIdUsernameMapByOrganizationId(Long orgId) throws RMsisException;
	List<Long> getIdsByStatus(Integer status);
	List<Long> getInactiveUserIds();
	List<User> getNonDeletedActiveInActiveUserList(Long orgId);
	List<User> getNonDeletedActiveInActiveUserListExceptUserIds(Long orgId, List<Long> userIds);
	List<Operation> getOperations(Long userId, Long projectId);
	Long getOrganizationId(Long userId);
	User getUserByUsername(String username);
	String getUsernameById(Long id);
	List<User> getUsersByOrganizationId(Long orgId, Map filter) throws RMsisException;
	List<User> getUsersByProjectId(Long projectId);
	List<User> getUsersByProjectIdAndPermission(Long projectId, String permission);
	List<User> getUsersByProjectIdAndRole(Long projectId, String role);
	List<User> getUsersByProjectWithRoles(Long projectId);
	Integer getUsersCount();
	Integer getUsersCountByOrganizationId(Long orgId, Map filter) throws RMsisException;
	Map<Long,String> getUsersIdUsernameHashByProjectId(Long projectId);
	Boolean hasAnyOperationOnProject(Long userId, Long projectId, List<String> checkOperations);
	Boolean hasOperationOnProject(Long userId, Long projectId, String operation);
	/**
	 * Redeclares UserDetailsService.loadUserByUsername with the narrower return type User, which
	 * Java allows only if User is a subtype of UserDetails; it throws the unchecked
	 * UsernameNotFoundException rather than RMsisException.
	 */
	User loadUserByUsername(String username) throws UsernameNotFoundException;
	/**
	 * userMap pairs Long user ids, isConfirm is a boxed Boolean, and the result is a String-keyed
	 * Map of Objects.
	 */
	Map<String,Object> migrateUsers(Map<Long,Long> userMap, Boolean isConfirm, Long orgId) throws RMsisException;
	void updateActivityTiming(User user);
	void updateExternalKeys(Map<String,String> usernameUserkeyMap);
}
