/*
 * Web-fragment condition that asks the RMsis server whether the current user may use it. It reads
 * the user from the render context and sends the user key to the server's isRMsisAccessibleToUser
 * JSON endpoint. It shows the item only when result.userstatus in the reply is "active".
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.plugin.web.Condition;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;

public class RMsisAccessCondition implements Condition {
	
	RMsisConfiguration conf;
    
    public RMsisAccessCondition(RMsisConfiguration conf) {
    	this.conf = conf;
    }
    
	public void init(Map<String, String> stringStringMap) {

	}

	public boolean shouldDisplay(Map<String, Object> context) {
		
		// No user in the context means the item is hidden, and no server call is made.
		Object userObj = context.get("user");
        if(userObj != null) {
        	User user = UserUtil.getUser(userObj);
			Set<NameValuePair> params = new HashSet<NameValuePair>();
			params.add(new NameValuePair("userkey", user.getUserkey()));
			
			// When no internal URL is configured, the item is shown without any request being
			// sent.
			if(conf.getRMsisInternalURL() == null) {
				//fail open
				return true;
			}
			
			Map response = RestClient.getResponseWithoutLoginCheck(conf.getRMsisInternalURL() + "jira/isRMsisAccessibleToUser" + ".json", "GET", params, false);
			// A null reply, a missing result map, or any status other than "active" hides the
			// item.
			if (response != null) {
				Map result = (Map) response.get("result");
				if (result != null) {
					String status = Util.getString(result.get("userstatus"));
					
					if(status != null && status.equals("active"))
						return true;
				}
			}
        }
        
        return false;
	}

}
