package com.bravevex.jira.sync;

import javax.servlet.http.HttpSession;

/**
 * Connection data sent with each call to the Jira side: the internal base URL and the key.
 */
public class SyncDetails {
	private String internalURL;
	private String key;
    private boolean isAsync;
	
	/**
	 * @return the internalURL
	 */
	public String getInternalURL() {
		return internalURL;
	}
	/**
	 * @param internalURL the internalURL to set
	 */
	public void setInternalURL(String internalURL) {
		this.internalURL = internalURL;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Missing attributes leave the fields null. isAsync is always reset to false here.
	 */
	public void fillSyncDetails(HttpSession session) {
		this.key = (String)session.getAttribute(JiraSessionLessSync.KEY);
		this.internalURL = (String)session.getAttribute(JiraSessionLessSync.INTERNAL_URL);
        this.isAsync = false;
	}

    public boolean isAsync() {
        return isAsync;
    }

    public void setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }
}
