/*
 * For each request it handles, the filter rebuilds the current user's Spring Security authorities
 * from their organization and project operations. Static assets and a few fixed endpoints skip
 * that work. Other requests are classified by URL and checked against the license; for an
 * authenticated user they are then resolved to an organization and a current project, whose
 * operations become permission strings that replace the authentication's authorities before the
 * chain continues. Along the way it sets request attributes for views, caches the organization id
 * in the session, and records the last project in user preferences, publishing a project-change
 * event when it differs.
 */
package com.bravevex.webapp.filter;

import com.bravevex.ApplicationProperties;
import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.PD;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.UserPreference;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.util.RequestUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.GenericFilterBean;

public class MyAuthorizationFilter extends GenericFilterBean {

	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Strips the context path and one leading slash, then matches prefixes. With context /app,
	 * /app/scripts/main.js becomes scripts/main.js and is ignored, while /app/x/scripts/a.js is
	 * not, since only the start of the path is compared.
	 */
	private boolean ignoreFilter(HttpServletRequest req) {
		String uri = req.getRequestURI().substring(req.getContextPath().length());
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		
		String[] ignorePatterns = {"scripts/", "images/", "styles/", "jira/", "syncJiraData.json", "downloads/", "database.html", "apis/loginResponse.json"};
		
		for (String ignorePattern : ignorePatterns) {
			if (uri.startsWith(ignorePattern)) {
				return true;
			}
		}
		
		return false;
	}

	@SuppressWarnings("unused")
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,	ServletException {
		HttpServletRequest httpreq = (HttpServletRequest) request;
		HttpServletResponse httpres = (HttpServletResponse) response;

		// Set for every request, ignored ones included; version 2.1 with build 45 gives v2.1-r45.
		httpreq.setAttribute("buildstamp", "v" + ApplicationProperties.appVersion + "-r" + ApplicationProperties.buildNumber);
		httpreq.setAttribute("suffix", "");
		httpreq.setAttribute("baseUrl", RequestUtil.getAppURL(httpreq));

		boolean execNextFilter = true;
		boolean isAuthenticated = false;
		boolean isReqsPage = false;
		boolean isLicensePage = false;
		boolean isUsersPage = false;
		boolean isJiraLoginPage = false;
		boolean isConfluenceAPIPage = false;
		
		// The page tests below use the full URI, context path included, while the login and
		// Confluence tests use the servlet path plus path info.
		String uri = httpreq.getRequestURI();

		// Ignored requests skip classification, license and permission work, but still reach the
		// chain because execNextFilter stays true.
		if (ignoreFilter(httpreq)) {

		} else {
			String path = httpreq.getServletPath() + (httpreq.getPathInfo() != null ? httpreq.getPathInfo() : "");
			// The branches are exclusive and tested in order, so at most one page flag is set;
			// /requirements.html does not contain /requirement.html, because the s sits before the
			// dot.
			if ((path.endsWith("/jiraLogin.html")) || (path.endsWith("/rmsisLogin.jsonp")) || (path.endsWith("/loginBravevex.json"))) {
				isJiraLoginPage = true;
			} else if (uri.contains("/requirements.html")) {
				isReqsPage = true;
			} else if (uri.contains("/users.html")) {
				isUsersPage = true;
			} else if (uri.contains("/license.html")) {
				isLicensePage = true;
			} else if (path.startsWith("/confluence/")) {
				isConfluenceAPIPage = true;
			}

			ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
			if (getServletContext().getInitParameter("jira") != null) {
				Boolean jira = Util.getBoolean(getServletContext().getInitParameter("jira"));
				request.setAttribute("jira", jira);
			}
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// A token whose principal is not UserDetails, such as a plain string name, counts as
			// unauthenticated.
			isAuthenticated = auth != null && auth.isAuthenticated() && auth.getPrincipal() instanceof UserDetails;
			boolean isValid = false;
			// The license page needs the license map even for anonymous visitors. Any lookup
			// failure is logged, leaving isValid false and licenseMap unset.
			if (isAuthenticated || isLicensePage) {
				LicenseManager licenseManager = (LicenseManager) ctx.getBean("licenseManager");
				String systemCode = Util.getSystemCode(httpreq);
				try {
					LicenseKey key = licenseManager.getLicenseMap(systemCode);
					isValid = key.isLicenseValid();
					httpreq.setAttribute("licenseMap", key.getLicenseMap());
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			// Sync status polls skip the rebuild and keep their existing authorities.
			if (isAuthenticated && !uri.contains("/getProjectSyncStatus.json")) {
				try {
					// Only these two pages redirect on an invalid license. license.html is
					// relative, so it resolves against the current request's directory, and the
					// chain is then skipped.
					if((isReqsPage || isUsersPage) && !isValid){
						httpres.sendRedirect("license.html");
						execNextFilter = false;
					}else{

						Set<String> permissions = new HashSet<String>();
						MultiValueMap<Long, Long> permissionIds = new MultiValueMap<Long, Long>();
						HttpSession session = httpreq.getSession();
						UserManager userManager = (UserManager) ctx.getBean("userManager");
						String username = ((UserDetails) auth.getPrincipal()).getUsername();
						User user = userManager.getActiveInactiveUserByUsername(username);
						// An unknown username leaves permissions empty, so updateAuthentication
						// below strips every authority.
						if (user != null) {
							RequirementManager reqManager = (RequirementManager) ctx.getBean("requirementManager");
							OrganizationManager orgManager = (OrganizationManager) ctx.getBean("organizationManager");
							ProjectManager projectManager = (ProjectManager) ctx.getBean("projectManager");

							// The organization kept in the session takes precedence over the request parameter
							Long orgId = Util.getLong(request, "organizationId", null, true);
							// getSession() without arguments creates a session when none exists,
							// so this branch runs on every request; the org id is looked up once
							// and then reused from the session.
							if (session != null) {
								orgId = (Long) session.getAttribute("organizationId");
								if (orgId == null) {
									orgId = userManager.getOrganizationId(user.getId());
									session.setAttribute("organizationId", orgId);
								}
							}

							// Set to an empty string first, so the attribute exists even when the
							// checks below throw.
							request.setAttribute("organization", "");

							if (orgId == null) {
								// The catch below turns this into a ServletException, so the
								// request fails instead of continuing.
								throw new RMsisException("Error: Organization not specified");
							}

							Organization org = orgManager.get(orgId);
							request.setAttribute("organizationId", orgId);
							request.setAttribute("organization", org.getName());

							// Inactive users may still reach the JIRA login endpoints and the
							// Confluence API; any other request fails.
							if (user.getStatus().equals(UserStatus.INACTIVE) && !isJiraLoginPage && !isConfluenceAPIPage) {
								throw new RMsisException(Util.getInactiveUserErrorMsg(orgId, userManager));
							}

							Set<Long> projectIds = new HashSet<Long>();

							List<Operation> adminProjectOps = null;
							// An explicit projectId parameter wins; the ids derived below fill it
							// only when it is absent.
							Long projectId = Util.getLong(request, "projectId", null, true);
							Long baselineId = Util.getLong(request, "baselineId", null, true);
							if (baselineId != null) {
								httpreq.setAttribute("baselineId", baselineId);
							}

							// On the requirement page the project comes from the requirement named
							// by id; a missing or unknown id leaves it null.
							if (uri.contains("/requirement.html")) {

								Long rProjectId = addReqProjectId(Util.getLong(request, "id", null, true), reqManager, projectIds);
								if (projectId == null) {
									projectId = rProjectId;
								}
							} else if (uri.contains("/testCaseDetail.html")) {
								EntityLinkManager elManager = (EntityLinkManager) ctx.getBean("entityLinkManager");
								Long tcId = Util.getLong(request.getParameter("id"));
								Long tcProjectId = elManager.getEntityIdByLinkedEntityId(tcId, "PROJECT", "TESTCASE");
								if (projectId == null) {
									projectId = tcProjectId;
								}
							}

							ProjectUserManager projectUserManager = (ProjectUserManager) ctx.getBean("projectUserManager");
							if (projectUserManager != null) {
								projectIds.addAll(projectUserManager.getProjectIdsByUserId(user.getId()));
							} else {
								projectIds.addAll(projectManager.getAllActiveProjectIds());
							}

							// Org admins get the organization's admin operations. Project admin
							// operations are kept only when the current project is one the admin
							// can access in this org, and they are merged in the loop below.
							if (orgId != null && orgManager.isAdmin(orgId, user.getId())) {
								request.setAttribute("isAdmin", true);
								permissions.addAll(Util.permissions(PD.ORG, orgId, orgManager.getAdminOperations(orgId)));
								if (projectId != null) {
									List<Long> accessibleProjectIds = projectManager.getProjectIdsByUserIdAndOrgId(user.getId(), orgId, null, true);
									if (accessibleProjectIds.contains(projectId)) {
										adminProjectOps = orgManager.getProjectAdminOperations(orgId);
									}
								}
							}

							if (projectId != null) {
								// The result is discarded; if this call throws, the request ends
								// before the preference and the event below change.
								projectManager.get(projectId);
								UserPreferenceManager upManager = (UserPreferenceManager) ctx
										.getBean("userPreferenceManager");
								httpreq.setAttribute("projectId", projectId);
								UserPreference up = upManager.get(user.getId(), "LAST_PROJECT_ID");
								// A missing preference, or a stored value that differs from the
								// current id, counts as a change. Stored 12 with projectId 15
								// publishes an event, stored 12 with 12 does nothing, and a
								// preference with a null value never triggers one.
								if (up == null || (up != null && up.getValue() != null && !up.getValue().equals(projectId.toString()))) {
									request.setAttribute("projectChanged", true);
									upManager.updateIfNotExists(user.getId(), "LAST_PROJECT_ID", projectId);

									// Listeners receive the Long project id as entity and the HTTP
									// request as otherData.
									DomainEvent event = new DomainEvent(projectId, EventType.PROJECT_CHANGE, EventSource.RMT,
											"Project Changed", httpreq);
									ctx.publishEvent(event);
								}
							}

							// Each project in projectIds adds its operations as permission
							// strings. Admin project operations are added only for the current
							// project, and only if it is in projectIds, which holds only ids from
							// the project user manager or its fallback.
							for (Long prId : projectIds) {
								List<Operation> oprs = userManager.getOperations(user.getId(), prId);
								permissionIds.putList(prId, Util.getDomainIdList((Collection) oprs));
								permissions.addAll(Util.permissions(PD.PRJ, prId, oprs));
								if (adminProjectOps != null && prId.equals(projectId)) {
									permissionIds.putList(prId, Util.getDomainIdList((Collection) adminProjectOps));
									permissions.addAll(Util.permissions(PD.PRJ, prId, adminProjectOps));
								}
							}

							userManager.updateActivityTiming(user);
						}

						// Runs for every authenticated request that reaches here, replacing the
						// authentication even when permissions is empty.
						updateAuthentication((UserDetails) auth.getPrincipal(), permissions);
					}
				} catch (RMsisException re) {
					log.error(re.getMessage());
					throw new ServletException(re.getMessage(), re);
				}
			}
		}

		// False only after the license redirect, which has already committed the response.
		if (execNextFilter) {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Rebuilds the principal as a Spring User with the same name, the same password and the
	 * computed authorities, replacing rather than merging whatever the login granted. Spring's
	 * User constructor rejects a null password, so the principal must still hold one. The
	 * three-argument token constructor marks the result authenticated, so later requests pass the
	 * isAuthenticated test.
	 */
	private void updateAuthentication(UserDetails userDetails, Set<String> permissions) throws RMsisException {

		if (userDetails == null || permissions == null)
			return;

		Set<GrantedAuthority> authoritySet = new HashSet<GrantedAuthority>();
		for (String permission : permissions) {
			authoritySet.add(new SimpleGrantedAuthority(permission));
		}

		UserDetails updatedUserDetails = new org.springframework.security.core.userdetails.User(userDetails.getUsername(), userDetails.getPassword(), authoritySet);
		Authentication authentication = new UsernamePasswordAuthenticationToken(updatedUserDetails, userDetails.getPassword(),
				authoritySet);
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}

	/**
	 * Returns the project of requirement id, or null when id is null or the manager throws
	 * ObjectRetrievalFailureException for an unknown id.
	 */
	private Long addReqProjectId(Long id, RequirementManager manager, Set<Long> projectIds) {
		if (id != null) {
			try {
				Requirement req = manager.get(id);
				return req.getProjectId();
			} catch (ObjectRetrievalFailureException e) {
				// an unknown requirement: the page itself says so
			}
		}
		return null;
	}

	/**
	 * Resolves a project key to its id and adds it to the set. A null key, a null id or any
	 * exception leaves the set unchanged.
	 */
	private void addProjectIDforProjectKey(String projectKey, ProjectManager manager, Set<Long> projectIds) {
		try {
			if (projectKey != null) {
				Long projectId = manager.getIdByProjectKey(projectKey);

				if (projectId != null) {
					projectIds.add(projectId);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Uses the text before the first dash as the project key, so ABC-12 gives ABC and a key with
	 * no dash is used whole; failures are swallowed, as in the key lookup.
	 */
	@SuppressWarnings("unused")
	private void addProjectIDforRequirementKey(String requirementKey, ProjectManager manager, Set<Long> projectIds) {
		try {
			if (requirementKey != null) {
				String values[] = requirementKey.split("-");
				addProjectIDforProjectKey(values[0], manager, projectIds);
			}
		} catch (Exception e) {

		}
	}
}
