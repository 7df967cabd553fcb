/*
 * Lets a Jira administrator reset the RMsis configuration. A first request shows a confirmation
 * view. A request carrying confirm-reset stops the server, clears the configuration and redirects
 * to the RMsis setup page. Non-administrators get an unauthorized message, and failures are routed
 * through handleException.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class ResetRMsisConfiguration extends RMsisSetupAction {
    private static final Logger LOG = Logger.getLogger(ResetRMsisConfiguration.class);

    UserManager userManager;
    Boolean isJiraAdmin = false;
    RMsisConfiguration conf;
    RMsisServer server;
    JiraAuthenticationContext context;

    public ResetRMsisConfiguration(UserManager userManager, RMsisConfiguration conf, RMsisServer server, JiraAuthenticationContext context) {
        this.userManager = userManager;
        this.conf = conf;
        this.server = server;
        this.context = context;
    }

    @Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    protected String doExecute() throws Exception {
        try {
            // A null result ends the action without choosing a view.
            isJiraAdmin = JiraUtil.isAdmin(getHttpRequest(), context, getPermissionManager(), "/secure/rmsis.jspa", this);
            if (isJiraAdmin == null) {
                return null;
            }
            if (isJiraAdmin) {
                // Only the presence of the parameter counts, not its value.
                if (getHttpRequest().getParameter("confirm-reset") != null) {
                    // Stops the local process or broadcasts RMSIS_STOP. If the port stays busy
                    // this throws, and conf.reset is never reached.
                    server.stop(true);
                    conf.reset();
                    getRedirect("/secure/rmsis.jspa");
                    return null;
                }
                return "resetRMsisConfig";
            } else {
                message = RMsisSetupConstants.NON_ADMIN_UNAUTHORIZED_MSG;
                return "message";
            }
        } catch (Exception e) {
            // Plugin exceptions redisplay the reset view with their messages in issues; others go
            // to the error view.
            return handleException(e, "resetRMsisConfig");
        }
    }
}
