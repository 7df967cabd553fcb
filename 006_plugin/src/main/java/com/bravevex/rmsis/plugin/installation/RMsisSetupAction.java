/*
 * Gives the RMsis setup web actions a shared set of view fields, getters and exception handling.
 * handleException decides which template is rendered. A plugin exception goes to the caller's
 * template, with its messages added to the issues list. Any other exception goes to the "error"
 * template, with the exception and its stack trace exposed.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RMsisSetupAction extends JiraWebActionSupport {
    protected List<String> issues = new ArrayList<String>();
    protected List<String> actions = new ArrayList<String>();
    protected Map<String, String> actionsMap = new HashMap<String, String>();
    protected Exception exception;
    protected String stackTrace;
    protected String message;
    protected String globalMessage;
    /**
     * Views show a global message as an error unless a subclass changes the type.
     */
    protected String globalMessageType = "error";
    protected String globalMessageDesc;
    protected Map<String, String> errorFields = new HashMap<String, String>();

    private static final Logger LOG = Logger.getLogger(RMsisSetupAction.class);

    /**
     * Example: a plugin exception carrying two inner exceptions adds both inner messages, but not
     * its own, to issues. Without inner exceptions, only its own message is added. Issues
     * accumulate across calls on the same action instance.
     */
    public String handleException(Exception e, String returnTemplate) {
        LOG.error(e.getMessage(), e);
        if (e instanceof RMsisPluginException) {
            RMsisPluginException rpe = ((RMsisPluginException) e);
            if (rpe.getInnerExceptions() != null) {
                List<Exception> eList = rpe.getInnerExceptions();
                for (Exception anEList : eList) {
                    issues.add(anEList.getMessage());
                }
            } else {
                issues.add(e.getMessage());
            }
            return returnTemplate;
        } else {
            exception = e;
            stackTrace = Util.getStackTrace(e);
            return "error";
        }
    }

    public List<String> getIssues() {
        return issues;
    }

    public List<String> getActions() {
        return actions;
    }

    public Map<String, String> getActionsMap() {
        return actionsMap;
    }

    /**
     * Exposes the request field inherited from the Jira action base class to the templates.
     */
    public HttpServletRequest getRequest() {
        return this.request;
    }

    public Exception getException() {
        return exception;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Map<String, String> getErrorFields() {
        return errorFields;
    }

    public String getMessage() {
        return message;
    }

    public String getGlobalMessage() {
        return globalMessage;
    }

    public String getGlobalMessageType() {
        return globalMessageType;
    }

    public String getGlobalMessageDesc() {
        return globalMessageDesc;
    }

    public String getSupportEmail() {
        return RMsisSetupConstants.SUPPORT_EMAIL;
    }

    public String getTabName() {
        return null;
    }
}
