// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.web.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.I18nHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

/** A webwork action: the host calls {@link #execute()} in a request and renders the view it names. */
public class JiraWebActionSupport {
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String NONE = "none";

	protected final Logger log = Logger.getLogger(getClass());
	protected HttpServletRequest request = ServletActionContext.getRequest();
	private String redirect;

	public String execute() throws Exception {
		return doExecute();
	}

	protected String doExecute() throws Exception {
		return SUCCESS;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	/** Asks the host to redirect to the url (relative to Jira's context path) instead of rendering a view. */
	public String getRedirect(String url) {
		redirect = url;
		return NONE;
	}

	public String getRedirectUrl() {
		return redirect;
	}

	public PermissionManager getPermissionManager() {
		return ComponentAccessor.getComponent(PermissionManager.class);
	}

	public ApplicationProperties getApplicationProperties() {
		return ComponentAccessor.getApplicationProperties();
	}

	public I18nHelper getI18nHelper() {
		return ComponentAccessor.getComponent(I18nHelper.class);
	}
}
