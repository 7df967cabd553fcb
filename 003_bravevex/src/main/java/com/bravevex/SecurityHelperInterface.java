/*
 * Contract for reading the current user's identity and authentication state, and for checking
 * permissions by role, project, organization, or a typed id with an operation.
 */
package com.bravevex;

import org.springframework.security.core.userdetails.UserDetails;

public interface SecurityHelperInterface {
	public UserDetails getUser();

	public String getUsername();

	public boolean hasPermission(String role);

	public boolean hasPermission(Long projectId, String operation);

	public boolean hasOrgPermission(Long orgId, String operation);

	public boolean hasPermission(String pType, Long id, String operation);

	public Long getUserId();
	
	public boolean isAuthenticated();
}
