/*
 * Sends one HTTP request with Commons HttpClient and returns the response body decoded as UTF-8. A
 * method of exactly "POST" sends the pairs as a UTF-8 form body, and any other string sends a GET
 * with the pairs as the query string. The status is only written to the debug log, and the body is
 * returned whatever that status is. The connection is released in a finally block.
 */
package com.bravevex.rmsis.util;

import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The server's HTTP client to the Jira plugin's REST resources: sends the parameters, returns the body. */
public class RestClient {
	private static final Log log = LogFactory.getLog(RestClient.class);

	public static String getResponse(String url, String method, Set<NameValuePair> params) throws Exception {
		// The pairs go out in the Set's iteration order.
		NameValuePair[] pairs = params.toArray(new NameValuePair[params.size()]);
		HttpMethod httpMethod;
		if("POST".equals(method)) {
			PostMethod postMethod = new PostMethod(url);
			postMethod.getParams().setContentCharset("UTF-8");
			// The explicit content type and the content charset both declare UTF-8, so the form
			// encoding and the header agree.
			postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			postMethod.addParameters(pairs);
			httpMethod = postMethod;
		} else {
			httpMethod = new GetMethod(url);
			httpMethod.setQueryString(pairs);
		}
		httpMethod.setRequestHeader("Cache-Control", "no-cache");
		try {
			int status = new HttpClient().executeMethod(httpMethod);
			log.debug("Response status " + status + " from " + url);
			return new String(httpMethod.getResponseBody(), "UTF-8");
		} finally {
			// Releasing in finally returns the connection even when executing or reading the body
			// throws.
			httpMethod.releaseConnection();
		}
	}
}
