/*
 * Fetches a project's issues from a remote endpoint by HTTP POST and passes them to
 * ArtifactManager to be stored. Both public methods look up the project by id, request issues
 * changed since a timestamp through the private getJiraIssues overloads, and then sync the result.
 * The chunked variant adds startIndex and maxResults so callers can page through the issues. It
 * also appends the stored artifact ids to a list the caller supplies. The base URL and key come
 * from SyncDetails.
 */
package com.bravevex.jira.sync;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.util.JiraUtil;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.util.RestClient;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ProjectManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jiraSessionLessSync")
public class JiraSessionLessSyncImpl implements JiraSessionLessSync {	
	
	private final Log log = LogFactory.getLog(getClass());
	
    @Autowired
    private ProjectManager projectManager;
    
    @Autowired
    private ArtifactManager artifactManager;
    
    @Override
    @Deprecated
    public void syncJiraArtifacts(Long projectId, Long fromTimestamp, SyncDetails syncDetails) throws RMsisException, JiraSyncException {
    	Project project = projectManager.get(projectId);
    	// A start index of -1 sends no paging criteria, so all matching issues are requested in a
    	// single call.
    	List jiraIssues = getJiraIssues(project.getExternalId(), fromTimestamp, syncDetails, -1);
    	artifactManager.syncExternalArtifacts(project, jiraIssues);
	}

    @Override
    public long syncJiraArtifactsInChunks(Long projectId, Long fromTimestamp, SyncDetails syncDetails, long startIndex, List<Long> syncedList)
            throws RMsisException, JiraSyncException {
        Project project = projectManager.get(projectId);
        List jiraIssues = getJiraIssues(project.getExternalId(), fromTimestamp, syncDetails, startIndex);

        List<Long> ids = artifactManager.syncExternalArtifacts(project, jiraIssues);
        // syncedList is modified in place, so the caller must pass a non-null list that can be
        // changed.
        syncedList.addAll(ids);

        // Returns the number of issues received, not the number of ids from syncExternalArtifacts,
        // and 0 when nothing was returned.
        return jiraIssues != null ? jiraIssues.size() : 0;
    }
    
    private List getJiraIssues(String projectExtId, Long fromTimestamp, SyncDetails syncDetails, long startIndex)
            throws RMsisException, JiraSyncException {
		// If the external id or the timestamp is null, no request is made and null is passed on to
		// artifact sync.
		if(projectExtId != null && fromTimestamp != null) {
			HashMap<String, Long> criteria = new HashMap<String, Long>();
			criteria.put("fromTimestamp", fromTimestamp);
            // A start index of 0 is a valid first page; only negative values turn paging off. For
            // example, 2000 sends startIndex=2000 and maxResults=1000.
            if (startIndex >= 0) {
                criteria.put("startIndex", startIndex);
                criteria.put("maxResults", MAX_ISSUES_FETCH);
			}
			Map result = getJiraIssues(projectExtId, criteria, syncDetails);
			List jiraIssues = Util.getList(JiraUtil.handleResponse(result));
            if (jiraIssues != null) {
                log.debug("No. of artifacts (issues) fetched from JIRA : " + jiraIssues.size() +
                        " starting from " + startIndex);
            }
			return jiraIssues;
		}
		return null;
	}
    
    @SuppressWarnings("rawtypes")
	private Map getJiraIssues(String jiraProjectId, HashMap criteria, SyncDetails syncDetails) throws JiraSyncException {
    	try{
    		ObjectMapper mapper = new ObjectMapper();
    		Set<NameValuePair> params = new HashSet<NameValuePair>();
    		params.add(new NameValuePair("jiraProjectId",jiraProjectId));
    		// The whole criteria map is serialized into one JSON string parameter named
    		// "criteria".
    		if(criteria!=null)
    			params.add(new NameValuePair("criteria", mapper.writeValueAsString(criteria)));
    		
    		String key = syncDetails.getKey();
    		try{
    			String baseUri = syncDetails.getInternalURL();
    			// A missing key or base URL throws here, and the inner catch then wraps the
    			// exception again.
    			if(key == null || baseUri == null)
    				throw new JiraSyncException("Either jira key or jira base url is null");
    			params.add(new NameValuePair(KEY,key));
        		// The base URL and the relative path are joined with no separator added, so
        		// baseUri must end with one.
        		String response = RestClient.getResponse(baseUri + SyncUtil.GET_JIRA_ISSUES, "POST", params);
    			Object result = JiraUtil.getJsonHashMap(response, log);
    			// Any response that is not a JSON object gives null instead of an error.
    			if(result == null || (!(result instanceof Map))) return null;
    			return (Map)result;
    		}catch(Exception e){
    			// The rethrown JiraSyncException keeps only the message, not the original
    			// exception as its cause.
    			throw new JiraSyncException(e.getMessage());
    		}
    	}catch(Exception e){
    		throw new JiraSyncException(e.getMessage());
    	}	
    }
}
