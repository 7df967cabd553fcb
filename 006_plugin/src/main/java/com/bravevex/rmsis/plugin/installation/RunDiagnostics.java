/*
 * Gates the diagnostics page behind the same administrator check used by the other setup actions.
 * It exposes the configuration URL and port that the view uses. When the check returns null no
 * view is chosen, and a non-administrator gets a message view.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;

@SupportedMethods(RequestMethod.GET)
public class RunDiagnostics extends RMsisSetupAction {
    RMsisHome rmsisHome;
    RMsisInstallation installation;
    UserManager userManager;
    RMsisConfiguration conf;
    JiraAuthenticationContext context;

    public RunDiagnostics(RMsisConfiguration conf, RMsisHome rmsisHome, RMsisInstallation installation, UserManager userManager, JiraAuthenticationContext context) {
        this.conf = conf;
        this.rmsisHome = rmsisHome;
        this.installation = installation;
        this.userManager = userManager;
        this.context = context;
    }

    @Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    protected String doExecute() throws Exception {
        try {
            Boolean isAdmin = JiraUtil.isAdmin(getHttpRequest(), context, getPermissionManager(), "/secure/runDiagnostics.jspa", this);
            if (isAdmin == null) {
                return null;
            }
            // Any non-null value other than false counts as administrator.
            if (!Boolean.FALSE.equals(isAdmin)) {
                return "runDiagnostics";
            } else {
                message = RMsisSetupConstants.NON_ADMIN_DOWNGRADE_MSG;
                return "message";
            }
        } catch (Exception e) {
            // An exception is only printed, and execution falls through to show the diagnostics
            // view.
            e.printStackTrace();
        }

        return "runDiagnostics";
    }

    public String getRmsisConfigURL() throws Exception {
        // The fixed suffix is appended with no separator, so the external base URL must already
        // end with a slash for the path to join correctly.
        return conf.getRMsisExternalBaseURL() + "jira/getRMsisConfiguration" + ".jsonp";
    }

    public Integer getRmsisPort() throws Exception {
        return conf.getRMsisBasePort();
    }
}
