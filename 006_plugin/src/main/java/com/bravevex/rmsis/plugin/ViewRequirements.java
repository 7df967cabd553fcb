/*
 * Jira web action listing the requirements linked to one issue. It resolves the logged-in user and
 * the id parameter, loads the issue, then queries the getRequirementsByIssueId endpoint through
 * RestClient. Results reach the view through the error, errorMessage, info and requirements
 * getters. Every path except the anonymous-user redirect returns "success", so the view tells
 * outcomes apart only by those fields.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

@SupportedMethods(
    {RequestMethod.GET}
)
public class ViewRequirements extends JiraWebActionSupport {
    private static final Logger LOG = Logger.getLogger(ViewRequirements.class);

    RMsisConfiguration conf;
    JiraAuthenticationContext jaCtx;
    // These defaults mean the page shows no error, no info and an empty list unless doExecute
    // changes them.
    private Boolean error = false;
    private String errorMessage = "";
    private String info = "";
    private Issue issue = null;
    private List<Map> requirements = new ArrayList<Map>();
    private IssueManager issueManager;

    public ViewRequirements(IssueManager issueManager, RMsisConfiguration conf, JiraAuthenticationContext jaCtx){
        this.issueManager = issueManager;
        this.conf = conf;
        this.jaCtx = jaCtx;
    }

    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    @Override
    protected String doExecute() throws Exception {
        try{
            Object jiraUser = UserUtil.getLoggedInUser(jaCtx);
            User user = UserUtil.getUser(jiraUser);
            Long issueId = null;
            HttpServletRequest request = getHttpRequest();
            
            try {
                // A missing or unparseable id is only logged and leaves issueId null, which later
                // yields "Issue id not found." for a signed-in user.
                issueId = Util.getLong(Util.get(request, "id", null));
            } catch(Exception e){
                LOG.error(e.getMessage(), e);
            }

            // Set before the user check, so it applies to every path except an exception thrown
            // earlier.
            request.setAttribute("jira.selected.section", "find_link");

            if(user != null){
                if(issueId == null){
                    error = true;
                    errorMessage = "Issue id not found.";

                    return "success";
                } else {
                    issue = issueManager.getIssueObject(issueId);

                    if(issue == null){
                        error = true;
                        errorMessage = "Issue not found.";

                        return "success";
                    }
                }

                // The three values are converted to a set of NameValuePairs for the request.
                // principal carries the user key, not the display name.
                Map<String, Object> map = new HashMap();

                map.put("issueId", issueId);
                map.put("principal", user.getUserkey());
                map.put("issueKey", issue.getKey());

                Set<NameValuePair> params = Util.convertHashMapToNameValuePair(map);

                ServletContext context = ServletActionContext.getServletContext();
                
                System.out.println("INternal URL : " + conf.getRMsisInternalURL() + "jira/getRequirementsByIssueId" + ".json");
                
                Map response = RestClient.getRMsisResponse(conf, 
                        request, 
                        context, 
                        jaCtx, 
                        conf.getRMsisInternalURL() + "jira/getRequirementsByIssueId" + ".json", 
                        "GET", 
                        params);
                
                System.out.println("Response : " + response);

                int code = JiraUtil.handleResponse(response);

                // Code 0 is the only outcome treated as success; any other code falls through to
                // the error handling below.
                if(code == 0){
                    Map result = (Map) response.get("result");
                    List reqs = Util.getList(result.get("requirements"));

                    // A missing or empty list gives an info message, not an error, and leaves
                    // requirements as the empty default.
                    if(reqs == null || reqs.size() == 0){
                        info = "No requirements are linked with this issue.";
                        return "success";
                    }

                    requirements = reqs;
                    return "success";
                }

                error = true;

                // With a response, a non-null error string from its result is used as the message.
                // With no response, the service is probed, and only a failed probe sets the
                // connection message.
                if(response != null){
                    Map result = (Map) response.get("result");
                    if(result != null){
                        String error = (String) result.get("error");
                        if(error != null)
                        errorMessage = error;
                    }
                } else if(!RestClient.isRMsisRunningProperly(conf.getRMsisInternalURL(), false)){
                    errorMessage = "Connection to RMsis failed.";
                }

                // Generic fallback when neither the response nor the probe supplied a message.
                if(errorMessage.equals(""))
                    errorMessage = "An error has occurred.";

                return "success";
            } else {
                // An anonymous user is sent to login and returned here afterwards. A null issueId
                // is concatenated as the text "null".
                getRedirect("/login.jsp?os_destination=/secure/viewRequirements.jspa?id=" + issueId);
                return null;
            }
        } catch(Exception e){
            LOG.error("RMsisAction error : ", e);
            // Only errorMessage is set here; the error flag keeps whatever value it had when the
            // exception was thrown.
            errorMessage = e.getMessage();

            return "success";
        }
    }

    public Boolean getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInfo() {
        return info;
    }

    public List<Map> getRequirements() {
        return requirements;
    }

    // Exposes the current HTTP request to the view.
    public HttpServletRequest getRequest(){
        return getHttpRequest();
    }

    public Issue getIssue() {
        return issue;
    }

    public String getRmsisBaseURL(){
        return conf.getRMsisExternalBaseURL();
    }
}
