/*
 * Builds the issue tab's content by asking a remote requirements service for the requirements
 * linked to an issue. getActions sends the issue id, the user's name and the server id as GET
 * parameters. It turns the reply into one action per requirement map, or a single message action
 * when the list is empty. Any other outcome gives an empty list.
 */
package com.bravevex.rmsis.plugin.issuetabpanel;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.opensymphony.user.User;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;

public class IssueRequirementsTabPanel extends AbstractIssueTabPanel {
    /**
     * Read once per panel instance and used only to get the server id below.
     */
    private ApplicationProperties prs = ComponentManager.getInstance().getApplicationProperties();
    RMsisConfiguration conf;

	public IssueRequirementsTabPanel(RMsisConfiguration conf) {
		this.conf = conf;
	}
	
    public List getActions(Issue issue, User remoteUser) {
        try{
        	Map map = new HashMap();
    		map.put("issueId", issue.getId());
    		// A null user throws here, and the catch turns that into an empty panel.
    		map.put("principal", remoteUser.getName());
    		
    		Set<NameValuePair> params = Util.convertHashMapToNameValuePair(map);
    		// Added after the conversion because the server id is not in the map.
    		params.add(new NameValuePair("serverid", prs.getText("jira.sid.key")));
    		// The base URL is joined directly to the endpoint path, with no separator added.
    		Map response = RestClient.getResponse(conf, conf.getRMsisBaseURL() + "jira/getRequirementsByIssueId" + ".json", "GET", params);
    		// Only code 0 reads the result; any other code falls through to the empty list.
    		int code = JiraUtil.handleResponse(response);
    		if(code == 0){
    			Map result = (Map)response.get("result");
    			List reqs = Util.getList(result.get("requirements"));
    			System.out.println("Requirements : " + reqs);
    			// A null list adds no actions and falls through to the empty list at the end.
    			if(reqs == null){
    				//Requirements is null. Something went wrong.
    			} else if(reqs.size() == 0){
    				GenericMessageAction action = new GenericMessageAction("No Requirements Linked.");
    				return EasyList.build(action);
    			} else {
    				List<IssueRequirementsAction> actions = new ArrayList<IssueRequirementsAction>(reqs.size());
    				int count = reqs.size();
    				for (int i = 0; i < count; i++) {
    					// Entries for which Util.getMap returns null are skipped, so the result
    					// can be shorter than reqs.
    					Map req = Util.getMap(reqs.get(i));
    					if(req != null){
	    					IssueRequirementsAction act = new IssueRequirementsAction(req, descriptor);
	    					actions.add(act);
    					}
   					}
    				
    				return actions;
    			}
    		}
        }catch(Exception e){
        	// any failure leaves the panel empty
        }
        return new ArrayList();
    }

    @Override
    public boolean showPanel(Issue issue, User remoteUser) {
        // The tab is shown for every issue and user, even when the service returns nothing.
        return true;
    }


}
