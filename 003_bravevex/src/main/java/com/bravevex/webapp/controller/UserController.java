/*
 * Handles organization user administration: the user table page, paged user lists, creating and
 * editing accounts, and deleting, activating, deactivating, migrating and promoting users. The
 * organization id is read from the HTTP session, while admin status comes from the request
 * attribute "isAdmin". Each handler checks an organization permission through the security helper,
 * or that flag, before calling the user and organization-user managers. Most handlers catch any
 * exception and pass it to Util.handleException together with the result map they return. The page
 * handler instead renders an error template. The application context Spring supplies is used to
 * publish a domain event before the user table loads.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.FilterManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.util.RequestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserController extends DefaultController implements ApplicationContextAware {
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
    FilterManager filterManager;
	
	@Autowired
    UserPreferenceManager userPreferenceManager;
	
	@Autowired
	JiraSync jiraSync;
	
	@Autowired
    private UserManager userManager;
	
	@Autowired
	private OrganizationManager organizationManager;

	@Autowired
	private LicenseManager licenseManager;

	@Autowired
	private OrganizationUserManager organizationUserManager;
	
	@Autowired
	private Util util;

	@Autowired
	private SecurityHelper security;
	
	/**
	 * Set by Spring through ApplicationContextAware and used only to publish the pre-load event in
	 * users().
	 */
	private ApplicationContext ctx;

	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Renders the "userTable" view, with the model entries added flat rather than under a "result"
	 * key. MANAGE_USERS is checked first, so a refused caller neither publishes the event nor
	 * touches preferences. Any failure renders "messageTemplate" with the handled error.
	 */
	@RequestMapping("/users")
	public ModelAndView users(final HttpServletRequest request, HttpSession session) {
		try {
			Map<String, Object> result = new HashMap<String, Object>();

			Long userId = security.getUserId();
			Long orgId = (Long) session.getAttribute("organizationId");
			if(!security.hasOrgPermission(orgId, "MANAGE_USERS")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			String systemCode = Util.getSystemCode(request);
			String preDesc = "user table pre load event";
			Long preEventType = EventType.USER_TABLE_PRE_LOAD;
			DomainEvent preEvent = new DomainEvent(systemCode, preEventType, EventSource.RMT, preDesc);
			ctx.publishEvent(preEvent);

			Util.updateLastUrl(this.userPreferenceManager,userId,request);

			// When the user has no stored LAST_PROJECT_ID, no projectId attribute is set on the
			// request.
			Long lastProjectId = Util.getLong(userPreferenceManager.getValue(userId,"LAST_PROJECT_ID"));
			if(lastProjectId != null){
				request.setAttribute("projectId", lastProjectId);
			}

			String[] tableNames = {DT.USERS_TABLE};
			// Adds the saved filters and column settings for the users table into result;
			// addAllObjects then makes each of them a separate model attribute.
			Util.addFiltersAndTableColumnSettings(null, tableNames, null, result, this.filterManager,null, null, security);

			return new ModelAndView("userTable").addAllObjects(result);
		} catch (Exception e) {
			Map<String, Object> result = new HashMap<String, Object>();
			Util.handleException(e, result, this.log);
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
	}
	
	/**
	 * Returns one page of the organization's users, each as a map with an isAdmin flag, along with
	 * totalRecords and the caller's permissions. When reload is true, jiraSync.syncJiraUsers runs
	 * before anything is read.
	 */
	@SuppressWarnings({ "unchecked" })
	@RequestMapping("/apis/getUserList")
	public ModelAndView getUserList(HttpSession session,
			HttpServletRequest request,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "reload", required = false) Boolean reload,
			@RequestParam(value = "status", required = false) List<Integer> statusList) {

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			if (reload != null && reload) {
				jiraSync.syncJiraUsers(true, true, false);
			}

			Long orgId = (Long) session.getAttribute("organizationId");

			Map<String,Object> filter = new HashMap<String, Object>();
			filter.put("search", search);
			filter.put("status", statusList);
			// totalRecords is computed while the filter holds only search and status, before the
			// paging and sorting keys are added below.
			result.put("totalRecords", this.userManager.getUsersCountByOrganizationId(orgId, filter));

			filter.put("startIndex", startIndex);
			filter.put("maxResults", maxResults);
			Util.addSortingOptions(request, filter);

			// The full filter, including paging and sorting, is saved for the users table before
			// the VIEW_USER check, so it is stored even when the list comes back empty.
			this.filterManager.saveFilter(null, DT.USERS_TABLE, filter);

			if (orgId != null && security.hasOrgPermission(orgId, "VIEW_USER")) {
				List<User> users = this.userManager.getUsersByOrganizationId(orgId, filter);
				List<Map<String,Object>> userList= new ArrayList<Map<String,Object>>();

				// The active admins are loaded once per request, and each user is tested with
				// contains, which relies on User.equals.
				List<User> admins = userManager.getActiveAdminUsers(orgId);
				Map<String, Object> map;

				for (User user : users) {
					map = user.toMap();
					map.put("isAdmin", admins.contains(user));
					userList.add(map);
				}

				result.put("userList", userList);
			} else {
				result.put("userList", new ArrayList<User>());
			}

			HashMap<String, Boolean> permissions=new HashMap<String, Boolean>();
			permissions.put("create", security.hasOrgPermission(orgId, "CREATE_USER"));
			permissions.put("edit", security.hasOrgPermission(orgId, "EDIT_USER"));
			permissions.put("delete", security.hasOrgPermission(orgId, "DELETE_USER"));
			// Mirrors the request's isAdmin attribute and is null when that attribute is absent.
			permissions.put("activateUser", (Boolean)request.getAttribute("isAdmin"));

			result.put("permissions", permissions);

			result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Admin-only overload under its own path that returns every non-deleted user of the
	 * organization, whether active or inactive. Util.getBoolean with a default of false means a
	 * missing isAdmin attribute is refused.
	 */
	@RequestMapping("/apis/getNonDeletedUserList")
	public ModelAndView getUserList(HttpSession session,HttpServletRequest request) {

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			Long orgId = (Long) session.getAttribute("organizationId");

			if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			List<User> users = this.userManager.getNonDeletedActiveInActiveUserList(orgId);

			result.put("userList", Util.getDomainHashMap((Collection) users));
			result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Same as the non-deleted list but leaves out the given user ids. There is no try/catch here,
	 * so ACCESS_DENIED and other errors are thrown out of the handler instead of being written
	 * into result.
	 */
	@RequestMapping("/apis/getUserListExceptUserIds")
	public ModelAndView getUserList(@RequestParam(value = "userIds") List<Long> userIds, HttpSession session,
			HttpServletRequest request
			) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();

		Long orgId = (Long) session.getAttribute("organizationId");

		if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}

		List<User> users = this.userManager.getNonDeletedActiveInActiveUserListExceptUserIds(orgId,userIds);

		result.put("userList", Util.getDomainHashMap((Collection) users));
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Reads the "users" request parameter as a map of string id pairs, converts each key and value
	 * to a Long, and hands the map to the user manager with isConfirm, which defaults to false.
	 */
	@RequestMapping("/apis/migrateUsers")
	public ModelAndView migrateUsers(HttpServletRequest request, HttpSession session) {

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			Boolean isConfirm = Util.getBoolean(request.getParameter("isConfirm"),false);

			Map<String,String> userMap = Util.getRequestParamOfTypeMap(request,"users");

			Map<Long,Long> userMapLong = new HashMap<Long,Long>();
			for(Map.Entry<String, String> pairs : userMap.entrySet()){
				userMapLong.put(Util.getLong(pairs.getKey()),Util.getLong(pairs.getValue()));
			}

			Long orgId = (Long)session.getAttribute("organizationId");

			// The manager's map replaces the local one. If any step up to and including this call
			// throws, the error is written into the original empty map instead.
			result = this.userManager.migrateUsers(userMapLong,isConfirm,orgId);
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Creates a user when userId is 0, otherwise changes a single field of an existing user. Only
	 * the first non-null of username, email and password is applied. A username is first checked
	 * against all users, and an existing one in this organization or any other stops the save with
	 * an error.
	 */
	@RequestMapping("/apis/saveOrUpdateUser")
	public ModelAndView saveOrUpdateUser(
			@RequestParam(value = "userId") Long userId,
			@RequestParam(value = "username", required = false) String username,
			@RequestParam(value = "email", required = false) String email,
			@RequestParam(value = "password", required = false) String password,
			HttpSession session, HttpServletRequest request) {

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			Long orgId = (Long) session.getAttribute("organizationId");
			if(!security.hasOrgPermission(orgId, "EDIT_USER")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			User user = null;
			
			boolean error = false;
			if(username!=null) {
				username = username.trim();
				User oldUser = this.userManager.getUserByUsername(username);
				if(oldUser != null){
					OrganizationUser orgUser = this.organizationUserManager.get(orgId, oldUser.getId());
					error = true;
					if(orgUser == null){
						result.put("hasErrors", true);
						result.put("error", "user already exists in another organization");
					}else{
						result.put("hasErrors", true);
						result.put("error", "user already exists in your organization");
					}
				}
			}

			if(!error){
				// A new random password is made on every call. It is the initial password of a new
				// user and the replacement password when an existing user's username changes.
				String default_password = Util.getRandomString();
				// userId 0 with no username leaves user null, which falls through to the "User
				// doesn't exists" error.
				if (userId == 0) {
					if (username != null) {
						user = new User();
						user.setPassword(new BCryptPasswordEncoder().encode(default_password));
					}
				} else {
					user = this.userManager.get(userId);
				}
				if (user != null) {
					if (username != null) {
						// A freshly created User has no username, so this branch is skipped and
						// the password set above is kept. For an existing user whose username
						// changes, the random password is emailed to the email parameter and set.
						// A failed send does not stop the save.
						if (user.getUsername() != null&& !user.getUsername().equals(username)) {
							try{
								this.util.sendEmail(email,
										"Bravevex RMsis : New user account",
										Util.userAccountCreationEmail(email,default_password,RequestUtil.getAppURL(request)+ "login.jsp"));
							}catch(Exception e){//email failed
							}

							user.setPassword(new BCryptPasswordEncoder().encode(default_password));
						}
						user.setUsername(username);
					} else if (email != null) {
						if (!email.equals(user.getEmail())) {
							user.setEmail(email);
						}
					} else if (password != null) {
						// matches compares the plain password with the stored hash, so the
						// password is only re-encoded and emailed when it actually changes.
						if (!new BCryptPasswordEncoder().matches(password, user.getPassword())) {
							user.setPassword(new BCryptPasswordEncoder().encode(password));
							
							try{
								this.util.sendEmail(user.getEmail(),
										"Bravevex RMsis : Password reset",
										Util.passwordResetEmail(password, RequestUtil.getAppURL(request)+ "login.jsp"));
							}catch(Exception e){}
						}
					}
					
					// The saved instance is reassigned because its id is needed to link a new user
					// to the organization.
					user = this.userManager.save(user);

					if (userId == 0) {
						this.organizationUserManager.createIfNotExists(orgId, user.getId(), false);
					}
					result.put("hasErrors", false);
					result.put("user", user.toMap());
				}else {
					result.put("hasErrors", true);
					result.put("user", "User doesn't exists");
				}
			}
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}
		return new ModelAndView().addObject(result);
	}

	/**
	 * Requires DELETE_USER, and the user must also have an organization-user row in the caller's
	 * organization; otherwise ACCESS_DENIED is raised before anything is removed.
	 */
	@RequestMapping("/apis/deleteUser")
	public ModelAndView deleteUser(
			@RequestParam(value = "userId") Long userId,
			HttpSession session) {

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			Long orgId = (Long) session.getAttribute("organizationId");
			if(!security.hasOrgPermission(orgId, "DELETE_USER")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			if (this.organizationUserManager.get(orgId, userId) == null) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			this.userManager.remove(userId);
			
			result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}
		return new ModelAndView().addObject(result);
	}

	/**
	 * Admin-only. A null or non-positive userId is rejected as INVALID_ENTITY. The license key for
	 * the request's system code is passed to the manager, and a null result becomes
	 * ERROR_IN_ACTIVATING_USER, which is caught and written into result.
	 */
	@RequestMapping("/apis/activateUser")
	public ModelAndView activateUser(HttpServletRequest request, HttpSession session, @RequestParam(value = "userId", required = false) Long userId) {

		Map<String, Object> result = new HashMap<>();
		try {
			Boolean isAdmin = (Boolean) request.getAttribute("isAdmin");
			if(isAdmin == null || !isAdmin) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			
			if(userId==null || userId<=0){
				throw new RMsisException(ET.INVALID_ENTITY,"UserId");
			}
			
			String systemCode = Util.getSystemCode(request);
			LicenseKey licenseKey = this.licenseManager.getLicenseMap(systemCode);
			
			final User user = this.userManager.activateUser(userId, licenseKey);

			Long orgId = (Long) session.getAttribute("organizationId");
			if (user != null) {
				result.put("hasErrors", false);
				result.put("info", "User Activated.");
				// The returned user map has the same shape as a row from getUserList, including
				// the isAdmin flag.
				List<User> admins = userManager.getActiveAdminUsers(orgId);
				Map<String, Object> map;
				map = user.toMap();
				map.put("isAdmin", admins.contains(user));
				result.put("user", map);
			} else {
				throw new RMsisException(ET.ERROR_IN_ACTIVATING_USER, null);
			}
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Admin-only and mirrors activateUser. The organization manager and the session's organization
	 * id are passed to the user manager, and a null result becomes ERROR_IN_DEACTIVATING_USER.
	 */
	@RequestMapping("/apis/deActivateUser")
	public ModelAndView deActivateUser(HttpSession session,
			HttpServletRequest request,
			@RequestParam(value = "userId", required = false) Long userId) {

		Map<String, Object> result = new HashMap<>();
		try {
			Boolean isAdmin = (Boolean) request.getAttribute("isAdmin");
			if(isAdmin == null || !isAdmin) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			
			if(userId==null || userId<=0){
				throw new RMsisException(ET.INVALID_ENTITY,"UserId");
			}

			Long orgId = (Long) session.getAttribute("organizationId");
			
			final User user = this.userManager.deActivateUser(this.organizationManager,userId, orgId);
			if (user != null) {
				result.put("hasErrors", false);
				result.put("info", "User De-activated.");
				List<User> admins = userManager.getActiveAdminUsers(orgId);
				Map<String, Object> map;
				map = user.toMap();
				map.put("isAdmin", admins.contains(user));
				result.put("user", map);
			} else {
				throw new RMsisException(ET.ERROR_IN_DEACTIVATING_USER, null);
			}
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Admin-only. The loaded user, the session organization and the admin flag, which may be null,
	 * are handed to the user manager. On success the result map is returned without any entries.
	 */
	@RequestMapping("/apis/forceAdmin")
	public ModelAndView forceAdmin(HttpSession session, HttpServletRequest request, @RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "admin", required = false) Boolean admin) {

		Map<String, Object> result = new HashMap<>();
		try {
			Boolean isAdmin = (Boolean) request.getAttribute("isAdmin");
			if(isAdmin == null || !isAdmin) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			
			if(userId==null || userId<=0){
				throw new RMsisException(ET.INVALID_ENTITY,"UserId");
			}

			Long orgId = (Long) session.getAttribute("organizationId");
			this.userManager.forceAdmin(this.userManager.get(userId), orgId, admin);
		} catch (Exception e) {
			Util.handleException(e, result, this.log);
		}

		return new ModelAndView().addObject("result", result);
	}
}
