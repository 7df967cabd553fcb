/*
 * Sends Jira issue changes to a remote service over REST, with the endpoint built from the
 * configuration's internal URL. The create/update path loads the issue again, turns its properties
 * into name-value pairs and POSTs them. The delete path sends only the issue id and project id, by
 * GET. Both read the current request and servlet context from the WebWork ServletActionContext.
 * Both log any exception and return null; moving is a no-op that returns null.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class ArtifactSyncImpl implements ArtifactSync{
	
	/**
	 * The constructor compares the running build number with this threshold to choose how it gets
	 * the application properties.
	 */
	public static final int JIRA_4_3_BUILD_NUMBER = 612;
	
	private static final Logger LOG = Logger.getLogger(ArtifactSyncImpl.class);
	
	ApplicationProperties prs;
	RMsisConfiguration conf;
	IssueManager issueManager;
	JiraAuthenticationContext jaContext;
										
	/**
	 * At build 612 or later the properties come from the static ComponentAccessor; below it they
	 * come from the ComponentManager singleton.
	 */
	public ArtifactSyncImpl (RMsisConfiguration conf, IssueManager issueManager, JiraAuthenticationContext jaContext, BuildUtilsInfo buildInfo) {
		this.conf = conf;
		this.issueManager = issueManager;
		this.jaContext = jaContext;
		if(buildInfo.getApplicationBuildNumber() >= JIRA_4_3_BUILD_NUMBER) {
			prs = ComponentAccessor.getApplicationProperties();
		} else {
			prs = ComponentManager.getInstance().getApplicationProperties();
		}
	}
		
	@Override
	public Map moveArtifact(Issue issueObj, User user) {
		//No-op
		return null;
	}

	@Override
	public Map createOrUpdateArtifact(Issue issueObj, User user) {
		try{
			LOG.debug("Triggering create/update artifact command at RMsis ...");
			
			// Loads the issue again by id through IssueManager, so the properties sent come from
			// that lookup rather than from the object passed in.
			Issue issue = issueManager.getIssueObject(issueObj.getId());
			HashMap issueProperties = JiraUtil.getIssueProperties(issue);
			
			HttpServletRequest request = ServletActionContext.getRequest();
			ServletContext context = ServletActionContext.getServletContext();

			Set<NameValuePair> params = Util.convertHashMapToNameValuePair(issueProperties);
			// The endpoint path is appended straight to the internal URL with no separator, so the
			// configured URL must end with "/".
			Map result = RestClient.getRMsisResponse(conf, request, context, jaContext, (conf.getRMsisInternalURL() + "jira/createOrUpdateArtifact" + ".json"), "POST", params);
			
			JiraUtil.handleResponse(result);
			return result;
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public Map deleteArtifact(Issue issue, User user) {			
		
		try{
			LOG.debug("Triggering delete artifact command at RMsis ...");
					
			// The delete call sends only these two keys: the issue id and its project id.
			HashMap<String, Object> issueMap = new HashMap<String, Object>();
			issueMap.put("id", issue.getId());
			issueMap.put("projectid", issue.getProjectObject().getId());
			
			HttpServletRequest request = ServletActionContext.getRequest();
			ServletContext context = ServletActionContext.getServletContext();
		
			Set<NameValuePair> params = Util.convertHashMapToNameValuePair(issueMap);
			
			// Unlike create/update, the delete request goes as a GET, with the two ids as
			// parameters.
			Map result = RestClient.getRMsisResponse(conf, request, context, jaContext, (conf.getRMsisInternalURL() + "jira/deleteArtifact" + ".json"), "GET", params);	
			
			JiraUtil.handleResponse(result);
			return result;
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
		return null;
	}
}
