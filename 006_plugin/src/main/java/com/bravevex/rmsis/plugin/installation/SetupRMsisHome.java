/*
 * Handles the RMsis home step of setup. A null result from the shared admin check returns no view.
 * Administrators have RMsisInstallation set up the home, passing the inherited actionsMap and
 * issues, and see the setupRMsisHome view. Anyone else gets a wait message.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration Action 
 * 
 * Sets up the RMsis home for a JIRA administrator.
 */

@SupportedMethods({ RequestMethod.GET })
public class SetupRMsisHome extends RMsisSetupAction {
	RMsisInstallation installation;
	RMsisConfiguration conf;
	
	UserManager userManager;
	JiraAuthenticationContext context;
	
	public SetupRMsisHome(RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context){
		this.installation = installation;
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
	}

	@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
	@DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		HttpServletRequest request = getHttpRequest();
		try{
			// Uses the same return path as the database and mail steps.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			if(isAdmin == null){
				return null;
			}
			
			if(isAdmin){
				installation.setupRMsisHome(this.actionsMap, this.issues);
				return "setupRMsisHome";
			} else {
				this.message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				return "message";
			}
		}catch(Exception e){
			// Any failure, including one from setupRMsisHome, is handed to handleException with
			// this step's view name.
			return this.handleException(e, "setupRMsisHome");
		}
	}
}
