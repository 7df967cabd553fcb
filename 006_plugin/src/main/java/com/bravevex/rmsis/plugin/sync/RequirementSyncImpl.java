/*
 * Sends Jira issue creations, updates and deletions to RMsis. Each call turns issue data into
 * query parameters, adds this Jira server's id, and issues a GET through JerseyClientService,
 * which also handles the RMsis login for the current user. Any exception, including a failed
 * login, is logged and turned into a null return, so a null result means the sync did not
 * complete.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.opensymphony.user.User;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JerseyClientService;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import webwork.action.ServletActionContext;

public class RequirementSyncImpl implements RequirementSync {
	ComponentManager componentManager = ComponentManager.getInstance();
	/**
	 * Read once per instance from the ComponentManager singleton; its "jira.sid.key" text is sent
	 * as "serverid" with every request.
	 */
	ApplicationProperties prs = componentManager.getApplicationProperties();
	RMsisConfiguration conf;

	private static final Logger LOG = Logger.getLogger("com.bravevex.rmsis.plugin");

	public RequirementSyncImpl(RMsisConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public Map moveArtifact(Issue issue, User user) {

		return null;
	}

	@Override
	public Map createOrUpdateArtifact(Issue issue, User user) {
		try {

				LOG.debug("Triggering create/update artifact command at RMsis ...");
				HashMap issueProperties = JiraUtil.getIssueProperties(issue);
				ServletActionContext.getRequest();
				Set<NameValuePair> params = Util.convertHashMapToNameValuePair(issueProperties);
				params.add(new NameValuePair("serverid", prs.getText("jira.sid.key")));
				ObjectMapper mapper = new ObjectMapper();
				// The path is appended directly to the configured base, so the base must end with
				// a slash: a base ending in "rmsis/" gives
				// "rmsis/jira/createOrUpdateArtifact.json".
				Map result = JerseyClientService.getResponse(conf, conf.getRMsisBaseURL()  + "jira/createOrUpdateArtifact" + ".json", "GET", params);
				// The code returned by handleResponse is not used here; the raw map goes back to
				// the caller either way.
				JiraUtil.handleResponse(result);
				return result;
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public Map deleteArtifact(Issue issue, User user) {
		try {

			LOG.debug("Triggering delete artifact command at RMsis ...");
			// Deletion sends only the issue id and its project id, not the full property set built
			// for create/update.
			HashMap issueMap = new HashMap();
			issueMap.put("id", issue.getId());
			issueMap.put("projectid", issue.getProjectObject().getId());
			ServletActionContext.getRequest();

			Set<NameValuePair> params = Util.convertHashMapToNameValuePair(issueMap);
			params.add(new NameValuePair("serverid", prs.getText("jira.sid.key")));
			Map result = JerseyClientService.getResponse(conf, conf.getRMsisBaseURL() + "jira/deleteArtifact" + ".json", "GET", params);
			JiraUtil.handleResponse(result);

			return result;
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);		}

		return null;
	}
}
