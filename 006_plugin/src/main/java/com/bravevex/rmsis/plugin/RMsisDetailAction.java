/*
 * Shows the details page to Jira administrators only. doExecute asks JiraUtil.isAdmin: it returns
 * SUCCESS for an admin, redirects anyone else to the main page, and passes a null result straight
 * through. On an exception it logs it and keeps the exception and its stack trace text for the
 * error view.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import org.apache.log4j.Logger;

@SupportedMethods({ RequestMethod.GET })
public class RMsisDetailAction extends JiraWebActionSupport {
    Boolean isJiraAdmin = false;
    // Set only on failure; until then stackTrace stays empty.
    Exception exception = null;
    String stackTrace = "";
    JiraAuthenticationContext context;
	private static final Logger LOG = Logger.getLogger(RMsisDetailAction.class);

	public RMsisDetailAction(JiraAuthenticationContext context) {
        this.context = context;
    }
	
	@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		try {
			isJiraAdmin = JiraUtil.isAdmin(request, this.context, getPermissionManager(), "/secure/rmsisDetail.jspa", this);
			if(null == isJiraAdmin) return null;
			if(isJiraAdmin) {
				return SUCCESS;
			} else {
				this.getRedirect("/secure/rmsis.jspa");
				return null;
			}
		} catch (Exception e) {
			LOG.error("RMsis error: ", e);
			this.exception = e;
			this.stackTrace = Util.getStackTrace(e);
			return ERROR;
		}
	}
}
