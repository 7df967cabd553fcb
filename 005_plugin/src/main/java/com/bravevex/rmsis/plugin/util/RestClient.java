/*
 * Calls a remote RMsis server over HTTP with commons-httpclient for the logged-in JIRA user and
 * returns its JSON replies as maps. getResponse first puts cookies saved in the servlet context
 * for that user onto a fresh client. It then gets a per-user key through loginBravevex, which logs
 * in only when forced or when no key exists yet, and which saves the session cookies back into the
 * context. The request goes through getResponseWithoutLoginCheck, which adds serverId, picks GET
 * or POST, parses a 200 body as JSON and can attach the status code. The configuration probes use
 * that same path without any login.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.JiraSyncException;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class RestClient {
    private static final Logger LOG = Logger.getLogger(RestClient.class);

    /**
     * Suffix added to a user key to form the servlet-context attribute that holds that user's
     * saved cookie array; addCookies reads it and the login method writes it.
     */
    private static final String COOKIE_KEY = "_HTTP_CLIENT_COOKIE";

    /**
     * Never throws. Any exception from getResponse is printed and turned into a null reply, and a
     * null reply becomes {"result": {"hasErrors": true, "error": "Connection to RMsis failed."}},
     * so callers can always look for result.hasErrors.
     */
    public static Map getRMsisResponse(RMsisConfiguration conf, HttpServletRequest request, ServletContext context, JiraAuthenticationContext jaContext, String uri, String method, Set<NameValuePair> queryParams) {
        Map response = null;
        try {
            response = getResponse(conf, request, context, jaContext, uri, method, queryParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(response == null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("hasErrors", true);
            result.put("error", "Connection to RMsis failed.");
            response = new HashMap<>();
            response.put("result", result);
        }

        return response;
    }

    /**
     * Needs a logged-in user and a non-null context; otherwise loginBravevex returns null and
     * JiraSyncException is thrown. The caller's queryParams set is changed in place: it gains the
     * key pair and, further down, the serverId pair.
     */
    public static Map getResponse(RMsisConfiguration conf, HttpServletRequest request, ServletContext context, JiraAuthenticationContext jaContext, String uri, String method, Set<NameValuePair> queryParams) throws Exception {
        HttpClient client = new HttpClient();
        // Uses the library's browser-compatible cookie policy for the cookies set by the login
        // request.
        client.getParams().setCookiePolicy("compatibility");

        //Reuse the cookies stored for the user by an earlier login
        boolean hasCookie = addCookies(context, jaContext, client);

        // Forces a fresh login only when no saved cookies were found; with cookies present and a
        // stored key, the stored key comes back without any request.
        String key = loginBravevex(conf, request, context, jaContext, client, !hasCookie);
        if(key != null) {
            queryParams.add(new NameValuePair("key", key));

            boolean addStatus = false;

            // throwException is true, so a transport error or a non-200 reply propagates to the
            // caller instead of giving null.
            Map result = getResponseWithoutLoginCheck(uri, method, queryParams, addStatus, client, true);
            int hasErrors = JiraUtil.handleResponse(result);
            // A result that handleResponse scores as 1 is treated as a lost RMsis session. The
            // code logs in again with force, which reuses the key stored for the user and
            // refreshes the saved cookies, then repeats the request once.
            if(hasErrors == 1) {
                LOG.debug("RMsis login failed !! Authenticating again at RMsis.");
                key = loginBravevex(conf, request, context, jaContext, client, true);
                queryParams.add(new NameValuePair("key", key));
                result = getResponseWithoutLoginCheck(uri, method, queryParams, addStatus, client, true);
            }
            return result;
        } else {
            LOG.error("Login Failed");
            throw new JiraSyncException("Login Failed");
        }
    }

    /**
     * Returns true only when a user is logged in, the context is present and a cookie array was
     * saved under the user key plus COOKIE_KEY; those cookies go into the client state before any
     * request.
     */
    private static boolean addCookies(ServletContext context, JiraAuthenticationContext jaContext, HttpClient client) {
        User user = UserUtil.getUser(UserUtil.getLoggedInUser(jaContext));
        if(null != user) {
            String userkey =  user.getUserkey();
            if(context != null) {
                Cookie[] cookies = (Cookie[]) context.getAttribute(userkey + COOKIE_KEY);
                if(null != cookies) {
                    LOG.debug("COOKIE added");
                    client.getState().addCookies(cookies);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For https, the host is routed through a Protocol built on SSLProtocolSocketFactory with
     * default port 443; other schemes use the library's default protocol. This must run before
     * executeMethod, because the methods are built from path and query only, so the host comes
     * from this configuration.
     */
    private static void addCustomSSLContextIfNecessary(HttpClient client, URI uri) throws URIException {
        //add custom context if required
        if(uri.getScheme().equals("https")) {
            Protocol myhttps = new Protocol("https", new SSLProtocolSocketFactory(), 443);
            client.getHostConfiguration().setHost(uri.getHost(), uri.getPort(), myhttps);
        } else {
            client.getHostConfiguration().setHost(uri.getHost(), uri.getPort());
        }
    }

    /**
     * Convenience form with its own client and no cookies; any exception yields null instead of
     * propagating.
     */
    public static Map getResponseWithoutLoginCheck(String uriString, String method, Set<NameValuePair> queryParamsList, boolean addStatus) {
        HttpClient httpClient = new HttpClient();
        try {
            return getResponseWithoutLoginCheck(uriString, method, queryParamsList, addStatus, httpClient, false);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns the parsed JSON map for a 200 reply. With addStatus true, a non-200 reply yields a
     * map holding only "status", for example {"status": 500}, and an exception with throwException
     * false yields an empty map without "status". With addStatus false, those cases give null or
     * throw.
     */
    public static Map getResponseWithoutLoginCheck(String uriString, String method, Set<NameValuePair> queryParamsList, boolean addStatus, HttpClient client, boolean throwException) throws Exception {
        HttpMethod httpMethod = null;
        Map result = null;
        boolean hasException = false;

        try {
            // A null base URL joined to a path gives a string such as
            // "nulljira/getRMsisConfiguration.json", so the "null" prefix check rejects it before
            // parsing.
            if(uriString == null || uriString.isEmpty() || uriString.startsWith("null")) {
                throw new Exception("uri can not be null or blank.");
            }

            // true tells the library that the string is already escaped.
            URI uri = new URI(uriString, true);
            LOG.debug("Request URI : " + uriString);
            String serverId = ComponentManager.getInstance().getApplicationProperties().getText("jira.sid.key");
            // This adds to the caller's set, so the set passed in comes back holding serverId as
            // well.
            queryParamsList.add(new NameValuePair("serverId", serverId));
            NameValuePair[] queryParams = queryParamsList.toArray(new NameValuePair[queryParamsList.size()]);

            LOG.debug("Invoking RMsis rest api ...");
            addCustomSSLContextIfNecessary(client, uri);

            if(method.equals("POST")) {
                // For POST, the parameters travel in the url-encoded form body rather than the
                // query string.
                httpMethod = new PostMethod(uri.getPathQuery());
                ((PostMethod)httpMethod).addRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                ((PostMethod)httpMethod).addParameters(queryParams);
            } else {
                httpMethod = new GetMethod(uri.getPathQuery());
                // setQueryString replaces any query carried in the URI string with the encoded
                // parameters.
                httpMethod.setQueryString(queryParams);
                httpMethod.setFollowRedirects(true);
            }

            // Zero retries, and no retry of a request already sent, so a failed call surfaces at
            // once.
            client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
            client.executeMethod(httpMethod);
            LOG.debug("RMsis rest api response status : " + httpMethod.getStatusCode());

            // Only a 200 reply is parsed. The body must be a JSON object, since readValue into
            // HashMap fails on other JSON, and that failure takes the exception path.
            if (httpMethod.getStatusCode() == 200){
                String response = httpMethod.getResponseBodyAsString();
                ObjectMapper mapper = new ObjectMapper();
                result = mapper.readValue(response, HashMap.class);
            } else {
                // Without addStatus a non-200 reply is an error; with it, the status is reported
                // in the map instead.
                if(!addStatus) {
                    throw new Exception("Unable to get Response from RMsis.");
                }
            }

        } catch(Exception e) {
            hasException = true;
            LOG.error("HttpClient error", e);
            if(throwException) {
                throw e;
            }
        } finally {
            // Releasing in finally returns the connection even when execution or parsing fails.
            if(httpMethod != null) {
                httpMethod.releaseConnection();
            }
            if(addStatus) {
                if(result == null) {
                    result = new HashMap();
                }
                // The status is added only when no exception happened, which also means httpMethod
                // was created and executed by this point.
                if(!hasException) {
                    result.put("status", httpMethod.getStatusCode());
                }
            }
        }

        return result;
    }

    /**
     * Keeps a two-way mapping in the servlet context, from random key to user key and from user
     * key to key, so one key per user lasts across requests. A user with no key gets a new one and
     * an immediate login. A user with a key logs in again only when force is set; otherwise the
     * stored key comes back without contacting RMsis. Returns null when there is no user or no
     * context.
     */
    private static String loginBravevex(RMsisConfiguration conf, HttpServletRequest request, ServletContext context, JiraAuthenticationContext jactx, HttpClient client, boolean force) throws Exception {
        User user = UserUtil.getUser(UserUtil.getLoggedInUser(jactx));
        if(user != null){
            String userkey =  user.getUserkey();
            String key = Util.getRandomString();
            if(context != null ) {
                if(context.getAttribute(userkey) == null) {
                    // Both directions are stored: the key maps back to the user, and the user key
                    // maps to the key for later calls.
                    context.setAttribute(key, userkey);
                    context.setAttribute(userkey, key);
                    return loginBravevex(conf, context, jactx, request, client, key);
                } else {
                    key = (String) context.getAttribute(userkey);
                    if(force) {
                        if(key == null) {
                            key = Util.getRandomString();
                            context.setAttribute(key, userkey);
                            context.setAttribute(userkey, key);
                        }
                        return loginBravevex(conf, context, jactx, request, client, key);
                    } else {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends key, serverId, the JIRA internal and external base URLs, fapp=jira and
     * JSONresponse=YES as a GET to baseUrl + "loginBravevex.html" on the caller's client, so the
     * cookies RMsis sets end up in that client's state. Returns the key on success, and null when
     * there is no base URL or handleResponse reports errors. Transport errors and non-200 replies
     * throw.
     */
    private static String loginBravevex(RMsisConfiguration conf, ServletContext context, JiraAuthenticationContext jaContext, HttpServletRequest request, HttpClient client, String key) throws Exception {
        String baseUrl = conf.getRMsisBaseURL();
        if(baseUrl != null) {
            LOG.debug("Login into RMsis ... ");
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            String serverId = ComponentManager.getInstance().getApplicationProperties().getText("jira.sid.key");
            params.add(new NameValuePair("serverId", serverId));
            params.add(new NameValuePair("key", key));
            params.add(new NameValuePair("fapp", "jira"));
            params.add(new NameValuePair("jiu", conf.getJiraInternalURL(request)));
            params.add(new NameValuePair("jeu", Util.getJiraBaseUrl(request)));
            params.add(new NameValuePair("JSONresponse", "YES"));
            String loginUrl = baseUrl + "loginBravevex" + ".html";

            Map result = getResponseWithoutLoginCheck(loginUrl, "GET", params, false, client, true);
            int hasErrors = JiraUtil.handleResponse(result);
            if(hasErrors == 0) {
                LOG.debug("Adding cookie to session ...");
                User user = UserUtil.getUser(UserUtil.getLoggedInUser(jaContext));
                // Saves the client's cookies after login under user key plus COOKIE_KEY, which
                // addCookies reads on the next getResponse.
                context.setAttribute(user.getUserkey() + COOKIE_KEY, client.getState().getCookies());
                LOG.debug("Successfully login at RMsis ... ");
                return key;
            }
        }
        return null;
    }

    /**
     * Adds a missing trailing slash, so "base" becomes "base/jira/getRMsisConfiguration.json".
     * Uses addStatus, so the map carries "status" whenever a reply arrived, and returns null on
     * any exception.
     */
    public static Map getRMsisConfiguration(String rmsisBaseURL) {
        LOG.debug("Testing Jira - RMsis connection/configuration ...");
        try {
            Map result;

            if(rmsisBaseURL != null && !rmsisBaseURL.endsWith("/")) {
                rmsisBaseURL = rmsisBaseURL + "/";
            }

            String uri = rmsisBaseURL + "jira/getRMsisConfiguration" + ".json";
            LOG.info("RMsis Configuration URL : " + uri);
            result = getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), true);
            return result;
        } catch (Exception e) {
            LOG.error("Error in checking JIRA - RMsis connection", e);
            LOG.debug("Jira - RMsis not connected");
            return null;
        }
    }

    /**
     * Has three outcomes. Status 200 gives true, and any other status gives false or throws. A map
     * without status (the request failed inside the client) or a null response builds an exception
     * that is thrown when throwException is set; otherwise it is logged and null is returned.
     */
    public static Boolean isRMsisRunningProperly(String rmsisBaseURL, boolean throwException) throws RMsisPluginException {
        Map response = getRMsisConfiguration(rmsisBaseURL);
        LOG.debug("Response : " + response);
        RMsisPluginException exception = null;

        if(response != null) {
            Integer status = Util.getInteger(response.get("status"));
            if(status != null) {
                if(status == 200) {
                    return true;
                } else {
                    if(throwException) {
                        throw new RMsisPluginException("Status other than 200 found.");
                    }
                    return false;
                }
            } else{
                exception = new RMsisPluginException("RMsis not running.");
            }
        } else {
            exception = new RMsisPluginException("response is null.");
        }

        if(throwException) {
            throw exception;
        } else {
            LOG.error(exception.getMessage(), exception);
        }

        return null;
    }

    /**
     * Probes the plugin side the same way, at base plus
     * "rest/service/1.0/jira/getRMsisPluginConfiguration.json", returning null on any exception.
     */
    public static Map getRMsisPluginConfiguration(String rmsisPluginBaseURL) {

        LOG.debug("Checking Jira-RMsis plugin connection/configuration ...");
        try {
            Map result;
            if(rmsisPluginBaseURL != null && !rmsisPluginBaseURL.endsWith("/")) {
                rmsisPluginBaseURL = rmsisPluginBaseURL + "/";
            }

            String uri = rmsisPluginBaseURL + "rest/service/1.0/" + "jira/getRMsisPluginConfiguration" + ".json";
            LOG.info("RMsis Plugin Configuration URL : " + uri);
            result = getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), true);
            return result;
        } catch (Exception e) {
            LOG.error("Error in checking JIRA - RMsis plugin connection", e);
            return null;
        }
    }

    /**
     * Performs one GET without parameters and returns a map with "method" and, on failure,
     * "exception". The method is stored before execution, so it is present even when the call
     * fails, and callers can inspect its status.
     */
    public static Map checkURL(String uriString, boolean followRedirects) {
        LOG.debug("checking URL : " + uriString);
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            URI uri = new URI(uriString, true);
            HttpMethod method = new GetMethod(uri.getPathQuery());
            result.put("method", method);
            method.setFollowRedirects(followRedirects);

            HttpClient client = new HttpClient();
            addCustomSSLContextIfNecessary(client, uri);
            client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
            client.executeMethod(method);
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            result.put("exception", e);
        }

        return result;
    }
}
