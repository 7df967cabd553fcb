/*
 * Jira web action that renders its success view on GET or POST without an XSRF check. It also
 * gives that view the RMsis GraphQL endpoint address, built from Jira's configured base URL.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;

@SupportedMethods(RequestMethod.GET)
public class APIPlaygroundAction extends JiraWebActionSupport{

    @SuppressWarnings("unchecked")
	@Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    protected String doExecute() throws Exception
    {
    	return "success";
    }
    
    public String getApiEndpointURL() {
    	ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
    	// The fixed REST path is joined onto the stored base URL by plain concatenation, with no
    	// separator handling.
    	return applicationProperties.getString(APKeys.JIRA_BASEURL) + "/rest/service/latest/rmsis/graphql";
    }

}
