/*
 * Web action that deploys the installation when an administrator opens it. Other users see a
 * message that an install or upgrade is in progress. Getters give the view the Jira base URL, the
 * configuration URL and the port.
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

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class DeployRMsis extends RMsisSetupAction {
	RMsisInstallation installation;
	UserManager userManager;
	JiraAuthenticationContext context;
	RMsisConfiguration conf;
	private static final Logger LOG = Logger.getLogger(DeployRMsis.class);

	public DeployRMsis(RMsisConfiguration conf, RMsisInstallation installation, UserManager userManager, JiraAuthenticationContext context) {
		this.conf = conf;
		this.installation = installation;
		this.userManager = userManager;
		this.context = context;
	}

	@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
	@DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		HttpServletRequest request = getHttpRequest();
		try {
			// isAdmin returns a three-state Boolean: null makes the action return no view, true
			// deploys, and false shows a wait message.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/deployRMsis.jspa", this);
			
			if (isAdmin == null) {
				return null;
			}
			
			if (isAdmin) {
				// A finish parameter redirects to /secure/rmsis.jspa instead of deploying again.
				if (request.getParameter("finish") != null) {
					getRedirect("/secure/rmsis.jspa");
					return null;
				}
				installation.deployRMsis();
				return "deployRMsis";
			} else {
				// The null check comes first so equals cannot throw when the parameter is absent;
				// only the exact value true selects the upgrade message.
				if((request.getParameter("upgrade") != null) && (request.getParameter("upgrade").equals("true"))) {
					this.message = "RMsis upgrade is in progress. Please wait for some time and then try again later.";
				} else {
					this.message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				}
				return "message";
			}
		} catch (Exception e) {
			// Any failure, including one from deployRMsis, goes to handleException along with this
			// action's view name.
			return handleException(e, "deployRMsis");
		}
	}
	
	public String getJiraBaseUrl() {
		return JiraUtil.getJiraBaseUrl(getHttpRequest());
	}
	
	public String getRmsisConfigURL() throws Exception {
		// No slash is inserted, so the configured base URL must already end with one for the path
		// to join correctly.
		return new StringBuilder().append(this.conf.getRMsisExternalBaseURL()).append("jira/getRMsisConfiguration").append(".jsonp").toString();
	}

	public Integer getRmsisPort() throws Exception {
		return conf.getRMsisBasePort();
	}
}
