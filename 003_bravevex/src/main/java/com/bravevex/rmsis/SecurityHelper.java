/*
 * Reads the current Spring Security context to tell who the caller is and whether they hold a
 * given authority. getUser returns the principal only when it is a UserDetails, and getUsername,
 * isAuthenticated and getUserId all build on it. getUserId also loads the stored User through the
 * injected UserManager. The permission overloads turn a project, organisation or typed id plus an
 * operation into one authority string, then test it against the principal's granted authorities.
 */
package com.bravevex.rmsis;

import com.bravevex.SecurityHelperInterface;
import com.bravevex.Util;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.UserManager;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class SecurityHelper implements SecurityHelperInterface {
	
	
	@Autowired
	UserManager userManager;
	
	public UserDetails getUser() {
        SecurityContext context = SecurityContextHolder.getContext();
        if (context != null) {
            Authentication auth = context.getAuthentication();
            // A principal of any other type falls through to null, and isAuthenticated then
            // reports false.
            if (auth != null && auth.getPrincipal() instanceof  UserDetails) {
                return (UserDetails) auth.getPrincipal();
            }
        }
        return null;
    }

    public String getUsername() {
        UserDetails user = this.getUser();
        return (user == null) ? null : user.getUsername();
    }

    private Collection<? extends GrantedAuthority> getAuthorities() {
        SecurityContext context = SecurityContextHolder.getContext();
        if (context != null) {
            Authentication auth = context.getAuthentication();
            // the principal may be a plain string, e.g. for anonymous users
            if (auth != null && auth.getPrincipal() instanceof UserDetails) {
                UserDetails userDetails = (UserDetails) auth.getPrincipal();
                return userDetails.getAuthorities();
            }
        }
        return null;
    }

    public boolean hasPermission(String role) {
        Collection<? extends GrantedAuthority> authorities = this.getAuthorities();
        // The check relies on SimpleGrantedAuthority equality on the exact role string, so case or
        // spelling differences never match; a null collection gives false.
        boolean retValue = authorities != null && authorities.contains(new SimpleGrantedAuthority(role));
        return retValue;
    }

    /**
     * These overloads only build the authority string and delegate, so they share the
     * single-string check's null and exact-match behaviour.
     */
    public boolean hasPermission(Long projectId, String operation) {
        return this.hasPermission(Util.pp(projectId, operation));
    }

    public boolean hasOrgPermission(Long orgId, String operation) {
        return this.hasPermission(Util.op(orgId, operation));
    }

    public boolean hasPermission(String pType, Long id, String operation) {
        return this.hasPermission(Util.permission(pType, id, operation));
    }

    public Long getUserId() {
        String username = this.getUsername();
        if (username != null) {
            // The username is looked up through userManager on every call, and a null User gives a
            // null id.
            User user = userManager.loadUserByUsername(username);
            if (user != null) {
                return user.getId();
            }
        }
        return null;
    }

    public boolean isAuthenticated() {
        if (this.getUser() == null) {
            return false;
        }
        return true;
    }
}
