/*
 * Calls the RMsis REST service over HTTP on behalf of the Jira user in the current servlet
 * request. getResponse gets a per-user key through the loginBravevex overloads, which cache it in
 * the servlet context and register it with RMsis. It then sends the request through
 * getResponseWithoutLoginCheck and retries once with a forced login when the reply reports a login
 * failure. The remaining public methods call RMsis without a key to check that it is installed and
 * responding.
 */
package com.bravevex.rmsis.plugin.util;

import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.JiraSyncException;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import webwork.action.ServletActionContext;

public class JerseyClientService {

    private static final Logger LOG = Logger.getLogger("com.bravevex.rmsis.plugin.util");

    /**
     * The caller's parameter set is changed in place by adding "key". Handling code 1 from
     * handleResponse as a rejected key, the method forces a new login and repeats the call once;
     * the second result is returned without checking its code. JiraSyncException is thrown only
     * when no key can be obtained at all.
     */
    public static Map getResponse(RMsisConfiguration conf, String uri, String method, Set<NameValuePair> queryParams) throws Exception {
        String key = loginBravevex(conf);
        if (key != null) {
            queryParams.add(new NameValuePair("key", key));

            // With addStatus false, a transport error or a non-200 reply comes back as null rather
            // than as an exception.
            Map result = getResponseWithoutLoginCheck(uri, method, queryParams, false);
            int code = JiraUtil.handleResponse(result);
            if(code == 1) {
                LOG.debug("RMsis login failed !! Authenticating again at RMsis.");
                key = loginBravevex(conf, true);
                queryParams.add(new NameValuePair("key", key));
                result = getResponseWithoutLoginCheck(uri, method, queryParams, false);
            }
            return result;
        } else {
            LOG.error("Login Failed");
            throw new JiraSyncException("Login Failed");
        }
    }

    /**
     * Sends a POST with form parameters or, for any other method string, a GET with a query
     * string, and parses a 200 body as JSON into a HashMap. With addStatus false, every failure is
     * logged and null is returned. With addStatus true, a map always comes back: the parsed body
     * plus "status", an empty map holding the non-200 code, or a map with "status" null after an
     * exception.
     */
    private static Map getResponseWithoutLoginCheck(String uri, String method, Set<NameValuePair> queryParamsList, boolean addStatus) {
        HttpMethod httpMethod = null;
        Map result = null;
        boolean hasException = false;

        try {
            if (uri == null || uri.isEmpty()) {
                throw new Exception("uri can not be null or blank.");
            }

            NameValuePair[] queryParams = queryParamsList.toArray(new NameValuePair[0]);

            LOG.debug("Invoking RMsis rest api ...");

            // The comparison is case-sensitive, so a method of "post" is sent as a GET.
            if (method.equals("POST")) {
                PostMethod postMethod = new PostMethod(uri);
                postMethod.addParameters(queryParams);
                httpMethod = postMethod;
            } else {
                httpMethod = new GetMethod(uri);
                httpMethod.setQueryString(queryParams);
            }

            HttpClient client =  new HttpClient();
            client.executeMethod(httpMethod);
            LOG.debug("RMsis rest api response status : " + httpMethod.getStatusCode());

            if (httpMethod.getStatusCode() == 200)
            {
                String response = httpMethod.getResponseBodyAsString();
                ObjectMapper mapper = new ObjectMapper();
                result = mapper.readValue(response, HashMap.class);
            }
            else
            {
                if(!addStatus) {
                    throw new Exception("Unable to get Response from RMsis.");
                }
            }
        } catch (Exception e) {
            // This flag stops the finally block from replacing the null status with an HTTP code.
            hasException = true;
            if(addStatus) {
                result = new HashMap();
                result.put("status", null);
            } else {
                LOG.error("HttpClient error", e);
            }
        } finally {
            if (httpMethod != null) {
                // Runs whether the call succeeded or not; by this point the body has already been
                // read into a string.
                httpMethod.releaseConnection();
                if (addStatus) {
                    if (result == null) {
                        result = new HashMap();
                    }
                    if (!hasException) {
                        result.put("status", httpMethod.getStatusCode());
                    }
                }
            }
        }

        return result;
    }

    /**
     * A non-forced login returns the cached key when one exists and makes no RMsis call.
     */
    private static String loginBravevex(RMsisConfiguration conf) {
        return loginBravevex(conf, false);
    }

    /**
     * Keys live in the servlet context, which all requests share, as two entries: key to principal
     * and principal to key. A principal with no entry gets a new random key, which is stored
     * before the remote login and kept even if that login fails. With an entry, the cached key is
     * returned unless force is set; in that case the same key is logged in again. Returns null if
     * there is no user principal or servlet context, or if the remote login fails.
     */
    private static String loginBravevex(RMsisConfiguration conf, boolean force) {
        HttpServletRequest request = ServletActionContext.getRequest();
        Object principalObj = request.getUserPrincipal();
        if (principalObj != null) {

            String principal = principalObj.toString();
            String key = Util.getRandomString();

            ServletContext context = ServletActionContext.getServletContext();
            if (context == null) {
                return null;
            }

            // The key and the principal are stored in both directions in the servlet context
            if (context.getAttribute(principal) == null) {
                context.setAttribute(key, principal);
                context.setAttribute(principal, key);
                
                return loginBravevex(conf, request, key);
                
            } else {
                key = (String)context.getAttribute(principal);

                if(force) {
                    if (key == null) {
                        key = Util.getRandomString();
                        context.setAttribute(key, principal);
                        context.setAttribute(principal, key);
                    }
                    return loginBravevex(conf, request, key);
                } else {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Sends the key, "fapp" set to jira and the Jira base URL to RMsis. Returns the key only when
     * handleResponse yields 0; it returns null if the base URL is unset, the code differs or
     * anything throws.
     */
    private static String loginBravevex(RMsisConfiguration conf, HttpServletRequest request, String key) {
        try {
            String baseUrl = conf.getRMsisBaseURL();
            if (baseUrl != null) {
                LOG.debug("Login into RMsis ... ");
                Set<NameValuePair> params = new HashSet<NameValuePair>();
                params.add(new NameValuePair("key", key));
                params.add(new NameValuePair("fapp", "jira"));
                params.add(new NameValuePair("jira-url", Util.getEnJiraBaseUrl(request)));

                String loginUrl = baseUrl + "jira/loginBravevex" + ".json";

                Map result = getResponseWithoutLoginCheck(loginUrl, "GET", params, false);
                int code = JiraUtil.handleResponse(result);
                if(code == 0) {
                    LOG.debug("Successfully login at RMsis ... ");
                    return key;
                }
            }
        } catch (Exception e) {
        	LOG.debug("Error in login at RMsis", e);
        }

        LOG.debug("Login failed at RMsis ... ");
        return null;
    }

    
    /**
     * Returns true when the keyless GET returns any non-null "installed" value; that value itself,
     * even false, is not inspected.
     */
    public static boolean isRMsisInstalled(String rmUrl) {
    	LOG.debug("Testing Jira - RMsis connection ...");
    	 
    	try {
	    	String uri = rmUrl  + "jira/isRMInstalled" + ".json";
	        Map result =  getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), false);
	        if(result != null && result.get("installed") != null) {
	        	return true;
	        }
        } catch (Exception e) {
        	LOG.error("Error in checking JIRA - RMsis connection", e);
        	LOG.error("Possible cause may be wrong RMsis base URL. Please check RMsis base URL again.");
        }
        
        LOG.debug("Jira - RMsis not connected");
    	return false;
    }
    
    /**
     * addStatus true makes the HTTP status available under "status" even when the call fails,
     * which isRMsisRunningProperly relies on.
     */
    public static Map getRMsisConfiguration(String rmsisBaseURL) {
        LOG.debug("Testing Jira - RMsis connection/configuration ...");

        try {
            String uri = rmsisBaseURL + "jira/getRMsisConfiguration" + ".json";
            LOG.info("RMsis Configuration URL : " + uri);
            return getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), true);
        } catch (Exception e) {
            LOG.error("Error in checking JIRA - RMsis connection", e);
        }

        LOG.debug("Jira - RMsis not connected");
        return null;
    }

    /**
     * The result has three values: true for status 200, false for another status when
     * throwException is false, and null (after logging) when the response or its status is
     * missing. With throwException true, each non-200 outcome throws RMsisPluginException instead.
     */
    public static Boolean isRMsisRunningProperly(String rmsisBaseURL, boolean throwException) throws RMsisPluginException {
        RMsisPluginException exception = null;
        Map response = getRMsisConfiguration(rmsisBaseURL);
        System.out.println("Response : " + response);

        if(response != null) {
            Integer status = Util.getInteger(response.get("status"));
            // A null status, as stored when the HTTP call threw, is treated as RMsis not running.
            if(status != null) {
                if(status == 200) {
                    return true;
                } else {
                    if(throwException) {
                        throw new RMsisPluginException("Status other than 200 found.");
                    }
                }
                return false;

            } else {
                exception = new RMsisPluginException("RMsis not running.");
            }
        } else {
            exception = new RMsisPluginException("response is null.");
        }

        // This point is reached only with exception set, because every path that leaves it null
        // has already returned.
        if(exception != null && throwException){
            throw exception;
        } else {
            LOG.error(exception.getMessage(), exception);
        }

        return null;
    }
}
