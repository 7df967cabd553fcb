/*
 * Root-only administration of organizations: a page, a listing API, create or update of an
 * organization, create or assignment of its admin, and delete. Each handler resolves the current
 * user through security.getUserId and userManager.get, and continues only when getIsRoot is TRUE.
 * The page handler throws AccessDeniedException for other users. The API handlers throw an
 * RMsisException into their own catch, so handleException writes a denial into the result like any
 * other error.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.RoleOperationManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.util.RequestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class OrganizationController {

    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    private OrganizationManager organizationManager;
    
    @Autowired
    private OrganizationUserManager organizationUserManager;
    
    @Autowired
    private UserManager userManager;
    
    @Autowired
    private RoleOperationManager roleOperationManager;
    
    @Autowired
    private Util util;
    
    @Autowired
    private SecurityHelper security;

    @RequestMapping("/organizations")
    public ModelAndView getOrganizationTable(HttpServletRequest request, HttpServletResponse response) {
    	Long userId = security.getUserId();
    	User user = userManager.get(userId);
    	// Boolean.TRUE.equals treats a null isRoot flag as not root.
    	if(user != null && Boolean.TRUE.equals(user.getIsRoot())) {
    		return new ModelAndView("organizations");
    	} else {
        	throw new AccessDeniedException("You are not authorized to access this page");        		
    	}
    }

    @SuppressWarnings("unchecked")
    @RequestMapping("/apis/getOrganizations")
    public ModelAndView getOrganizations() {
    	Map<String, Object> result = new HashMap<String, Object>();
        try {
        	Long userId = security.getUserId();
        	User user = userManager.get(userId);
        	if(user != null && Boolean.TRUE.equals(user.getIsRoot())) {
            	List orgs = organizationManager.getAll();
            	// Organizations are turned into maps, and each map gets adminId and adminUsername
            	// when getAdmin finds one. This makes one getAdmin call per organization.
            	List<Map> orgsMap = Util.getDomainHashMap(orgs);
            	
            	for(Map orgMap: orgsMap) {
            		User admin = organizationManager.getAdmin((Long)orgMap.get("id"));
            		if(admin != null){
            			orgMap.put("adminId", admin.getId());
            			orgMap.put("adminUsername", admin.getUsername());
            		}
            	}
            	result.put("hasErrors", false);
                result.put("organizationList", orgsMap);        		
        	} else {
        		throw new RMsisException(ET.ACCESS_DENIED, null);
        	}
          
        } catch(Exception e){
        	Util.handleException(e, result, log);
        }
        return new ModelAndView("organizations").addObject("result", result);
    }
    
    @SuppressWarnings("unchecked")
	@RequestMapping("/apis/saveOrUpdateOrganization")
    public ModelAndView saveOrUpdateOrganization(@RequestParam("id") Long orgId, @RequestParam(value="name",required=false) String name, @RequestParam(value="description", required=false) String description) {        	
		Map<String, Object> result = new HashMap<String, Object>();			        
		try {

			Organization organization;
			
			Long userId = security.getUserId();
        	User user = userManager.get(userId);
        	if(user != null && Boolean.TRUE.equals(user.getIsRoot())) {
				// An id of 0 creates a new Organization; any other id loads the existing one.
				if(orgId == 0L) {
					organization = new Organization();
				} else {
					organization = organizationManager.get(orgId);
				}
				
				// A null name or description leaves that field unchanged, which allows partial
				// updates.
				if(name != null){
					organization.setName(name);
				}
				
				if(description != null){
					organization.setDescription(description);
				}
				
				// The saved instance is kept because a new organization's id is needed for the
				// role copy below.
				organization = organizationManager.save(organization);
				
				if(orgId == 0L) {
					// Only new organizations get the organization-level roles and operations
					// copied, after save, so an id exists.
					roleOperationManager.copyOrganizationLevelRolesAndOperations(organization.getId());
				}
				result.put("organization", organization.toMap());
				result.put("hasErrors", false);
			} else {
        		throw new RMsisException(ET.ACCESS_DENIED, null);
        	}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}
        return new ModelAndView().addObject("result", result);
    }
    
    @SuppressWarnings("unchecked")
	@RequestMapping("/apis/saveOrUpdateAdmin")
    public ModelAndView saveOrUpdateOrganization(@RequestParam("id") Long orgId, @RequestParam("adminId") Long adminId, @RequestParam("username") String username, HttpServletRequest request) {        	
		Map<String, Object> result = new HashMap<String, Object>();
		// A random password is generated on every call; only a newly created user gets it, stored
		// as a BCrypt hash, but both email paths send it.
		String default_password = Util.getRandomString();
		try {
			Long userId = security.getUserId();
        	User user = userManager.get(userId);
        	if(user != null && Boolean.TRUE.equals(user.getIsRoot())) { 
				Organization organization = organizationManager.get(orgId);
				if(username != null){
					// The username is trimmed before all lookups, so the same name with
					// surrounding spaces still matches.
					username = username.trim();
				}
				
				User usr = userManager.getUserByUsername(username);
    			// An existing user with no OrganizationUser record for this orgId is rejected; a
    			// user already in this organization passes.
    			if(usr != null){					
					OrganizationUser oldOrgUser = organizationUserManager.get(orgId, usr.getId());
    				if(oldOrgUser == null){
						throw new RMsisException(ET.USER_ALREADY_IN_ANOTHER_ORG, null);
    				}
				}
				
				OrganizationUser orgUser = null;
				if(adminId == 0L) {
					User admin = userManager.getUserByUsername(username);
					if(admin == null) {
						admin = new User();
						admin.setUsername(username);						
        				admin.setPassword(new BCryptPasswordEncoder().encode(default_password));
						admin = userManager.save(admin);
						
						try {
    						// Mail failures are swallowed, so the account is still linked to the
    						// organization even if no email goes out.
    						util.sendEmail(admin.getEmail(), "Bravevex RMsis : New user account", Util.userAccountCreationEmail(admin.getEmail(), default_password, RequestUtil.getAppURL(request) + "login.jsp"));
						} catch(Exception e) {
							// mail failures are ignored
						}						
					}
					// The user is linked to the organization with TRUE as the third argument, and
					// only if no link exists yet.
					orgUser = organizationUserManager.createIfNotExists(organization.getId(), admin.getId(), Boolean.TRUE);
				} else {
					User admin = userManager.get(adminId);
					
					if(admin == null) {
						throw new RMsisException(ET.ENTITY_NOT_FOUND, "User");
					}
					
					// The rename and email happen only when the username changes; the email is
					// attempted before the save.
					if(!admin.getUsername().equals(username)){
						admin.setUsername(username);
						
						try {
    						util.sendEmail(admin.getEmail(), "Bravevex RMsis : New user account", Util.userAccountCreationEmail(admin.getEmail(), default_password, RequestUtil.getAppURL(request) + "login.jsp"));
						} catch(Exception e){
							// mail failures are ignored
						}

						admin = userManager.save(admin);
					}
					
					// When the admin has no link to this organization, orgUser is null and the
					// result keeps neither organizationUser nor hasErrors.
					orgUser = organizationUserManager.get(organization.getId(), admin.getId());					
				}

				if(orgUser != null) {
					result.put("organizationUser", orgUser.toMap());
					result.put("hasErrors", false);
				}
			} else {
        		throw new RMsisException(ET.ACCESS_DENIED, null);
        	}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}
        return new ModelAndView().addObject("result", result);
    }
    
    @SuppressWarnings("unchecked")
	@RequestMapping("/apis/deleteOrganization")
    public ModelAndView deleteProject(@RequestParam("id") Long orgId) {
    	Map<String, Object> result = new HashMap<String, Object>();
		try {
			Long userId = security.getUserId();
        	User user = userManager.get(userId);
        	if(user != null && Boolean.TRUE.equals(user.getIsRoot())) {
            	// organizationManager.remove is passed only the id; the method name deleteProject
            	// does not change what it does.
            	organizationManager.remove(orgId);
            	result.put("hasErrors", false);        		
        	} else {
        		throw new RMsisException(ET.ACCESS_DENIED, null);
        	}
		} catch(Exception e) {
			Util.handleException(e, result, log);
		}
        return new ModelAndView().addObject("result", result);
    }
}
