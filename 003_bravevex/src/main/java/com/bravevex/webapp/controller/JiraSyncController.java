/*
 * Serves the Jira-facing endpoints: resetting and triggering artifact sync for a project, and
 * signing a Jira plugin user into this application. Each endpoint collects its outcome in a
 * "result" map. Exceptions are caught and passed to Util.handleException together with that map
 * and the logger. The sign-in stores Jira addresses and the plugin key in the session, syncs the
 * organization, projects and current user through JiraSync, and then installs a Spring Security
 * authentication for that user.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import com.bravevex.webapp.views.MappingJacksonJsonNoCacheView;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class JiraSyncController extends DefaultController implements ApplicationContextAware {
	
	private static final Log LOG = LogFactory.getLog(JiraSyncController.class);
    
    @Autowired
    private RMsisSyncStatusManager rmsisSyncStatusManager;
    
    @Autowired
    private ProjectManager projectManager;
    
    @Autowired
    private SecurityHelper security;

    @Autowired
    private JiraSync jiraSync;

    @Autowired
    private UserManager userManager;

    @Autowired
    private ServletContext context;
    
    private ApplicationContext applicationContext;
    
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
    
    @RequestMapping("apis/resetSync")
	public ModelAndView resetArtifactSync(HttpServletRequest request,HttpSession session,
			@RequestParam(value = "projectId", required = true) Long projectId) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
		    // Spring already rejects a missing projectId because the parameter is required, so
		    // this check mainly catches zero and negative ids.
		    if(projectId == null || projectId <= 0) {
                throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "project");
            }
            result.put("projectId", projectId);
            // Without MANAGE_PROJECT_CONFIGURATION the reset is skipped, yet hasErrors is still
            // reported as false.
            if (security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) { 
		        rmsisSyncStatusManager.resetArtifactSyncforProjectId(projectId);
            }
            result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, LOG);	
		}
		return new ModelAndView().addObject("result", result);
	}
    
    @RequestMapping("apis/syncArtifacts")
	public ModelAndView syncArtifacts(@RequestParam(value = "projectId", required = true) Long projectId) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
		    // For zero or negative ids nothing runs and the result map has no hasErrors entry.
		    if(projectId != null && projectId > 0){
		        rmsisSyncStatusManager.syncArtifactsforProjectId(projectId, true);
    		    result.put("hasErrors", false);
            }
		} catch (Exception e) {
			Util.handleException(e, result, LOG);	
		}
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * The Jira plugin's sign-in: keeps the plugin's key and Jira's address in the session, brings the organization,
	 * its projects and the signed-in Jira user over from Jira, and signs that user in.
	 */
	@RequestMapping({"loginBravevex", "jira/loginBravevex"})
	public ModelAndView loginBravevex(@RequestParam("key") String key,
			@RequestParam(value = "jiu", required = false) String jiraInternalUrl,
			@RequestParam(value = "jira-url", required = false) String jiraUrl,
			@RequestParam(value = "JSONresponse", required = false) String jsonResponse,
			HttpServletRequest request, HttpSession session) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// The internal address from jiu wins over jira-url when both are given.
			String jiraBaseUrl = jiraInternalUrl != null ? jiraInternalUrl : jiraUrl;
			if (jiraBaseUrl == null) {
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Jira URL");
			}
			// The trailing slash is normalized first. A base of B gives jiraInternalUrl
			// "B/rest/service/1.0/" and gives jiraRestUrl and jiraBaseUrl as plain "B".
			if (!jiraBaseUrl.endsWith("/")) {
				jiraBaseUrl += "/";
			}
			// These session values are all set before the JiraSync calls below run.
			session.setAttribute("key", key);
			session.setAttribute("jiraInternalUrl", jiraBaseUrl + "rest/service/1.0/");
			String jiraRestUrl = jiraBaseUrl.substring(0, jiraBaseUrl.length() - 1);
			session.setAttribute("jiraRestUrl", jiraRestUrl);
			session.setAttribute("jiraBaseUrl", jiraRestUrl);

			Organization organization = jiraSync.syncExternalOrganization();
			jiraSync.syncJiraProjects(false, true);
			// The id returned by the user sync is loaded through UserManager. A null user makes
			// the next lines throw, and the catch turns that into an error result.
			User user = userManager.get(jiraSync.syncLoggedInUser());

			SecurityContext securityContext = SecurityContextHolder.getContext();
			// Putting the context in the session under Spring Security's key lets later requests
			// in this session load the same authentication.
			securityContext.setAuthentication(new UsernamePasswordAuthenticationToken(user, user.getPassword(), user.getAuthorities()));
			session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, securityContext);
			session.setAttribute("organizationId", organization.getId());
			// The servlet context is shared by every session, so this key-to-username mapping is
			// visible application-wide and overwritten on each login with the same key.
			context.setAttribute(key, user.getUsername());
			result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, LOG);
		}
		// JSON is returned when JSONresponse is "YES" or the URI ends in ".json"; otherwise
		// failures show messageTemplate and success redirects to requirements.html relative to the
		// context path.
		if ("YES".equals(jsonResponse) || request.getRequestURI().endsWith(".json")) {
			return new ModelAndView(new MappingJacksonJsonNoCacheView()).addObject("result", result);
		}
		if (Boolean.TRUE.equals(result.get("hasErrors"))) {
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
		return new ModelAndView(new RedirectView("requirements.html", true));
	}
}
