/*
 * Sends HTTP requests from a Jira plugin to a remote server set in RMsisConfiguration and returns
 * its JSON reply as a Map. getRMsisResponse wraps getResponse, which loads the user's cached
 * cookies into a fresh client, gets a per-user key from loginBravevex and calls the target URI
 * with it, logging in again once if the reply reports a failed login. The ServletContext is shared
 * state: it maps each user key to a random key and back, and holds each user's cookies and the
 * time they were stored. The other public methods probe configuration URLs or check any URL
 * without a login.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.JiraSyncException;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class RestClient {
	private static final Logger LOG = Logger.getLogger(RestClient.class);

	/**
	 * Suffixes added to a user key to form ServletContext attribute names: one holds that user's
	 * Cookie array, the other the epoch millis when it was stored.
	 */
	private static final String COOKIE_KEY = "_HTTP_CLIENT_COOKIE";
	private static final String TIME_ADDED_TO_CONTEXT = "_TIME_ADDED_TO_CONTEXT";

	/**
	 * Passes no multipart parts, so a POST from here is sent form-encoded.
	 */
	public static Map getRMsisResponse(RMsisConfiguration conf, HttpServletRequest req, ServletContext context, JiraAuthenticationContext jaContext,
			String uri, String method, Set<NameValuePair> queryParams) {
		return getRMsisResponse(conf, req, context, jaContext, uri, method, queryParams, null);
	}

	/**
	 * Never returns null: an exception from getResponse is printed and, like a null reply,
	 * replaced by {"result": {"hasErrors": true, "error": ...}}, so callers read a connection
	 * failure the same way as a failure the server reports.
	 */
	public static Map getRMsisResponse(RMsisConfiguration conf, HttpServletRequest req, ServletContext context, JiraAuthenticationContext jaContext,
			String uri, String method, Set<NameValuePair> queryParams, List<Part> listParts) {

		Map response = null;
		try {
			response = getResponse(conf, req, context, jaContext, uri, method, queryParams, listParts);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response == null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("hasErrors", true);
			result.put("error", "Connection to RMsis failed.");

			response = new HashMap<String, Object>();
			response.put("result", result);
		}

		return response;
	}

	/**
	 * Throws JiraSyncException when no key can be obtained; other errors from the login or the
	 * call are rethrown, because both use throwException true. The caller's queryParams set is
	 * changed: "key" is added here and "serverId" further down.
	 */
	private static Map getResponse(RMsisConfiguration conf, HttpServletRequest req, ServletContext context, JiraAuthenticationContext jaContext,
			String uri, String method, Set<NameValuePair> queryParams, List<Part> listParts) throws Exception {
		// A new client holds no session, so a login survives between calls only through the
		// cookies cached in the ServletContext.
		HttpClient client = new HttpClient();
		try {
			client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			// A false result forces loginBravevex to log in again, because there are no usable
			// cached cookies.
			boolean hasCookie = addCookiesAndInvalidateForRMsisStartup(conf, context, jaContext, client);

			//check if this is a confluence call
			boolean isConfluence = false;
			// Only the name "confluence" is checked and its value is ignored; a match makes the
			// login request send confluence=YES.
			for(NameValuePair queryParam : queryParams) {
				if(queryParam.getName().equals("confluence")) {
					isConfluence = true;
					break;
				}
			}

			String key = loginBravevex(conf, req, context, jaContext, client, !hasCookie, isConfluence, listParts);

			if (key != null) {
				queryParams.add(new NameValuePair("key", key));
				Map result = getResponseWithoutLoginCheck(uri, method, queryParams, false, client, true, listParts);
				// The cached key can be rejected even when cookies were reused; this leads to one
				// forced re-login and one retry, with no further retries after that.
				int code = JiraUtil.handleResponse(result);
				if (code == ResultCode.LOGIN_FAILED) {
					LOG.debug("RMsis login failed !! Authenticating again at RMsis.");

					key = loginBravevex(conf, req, context, jaContext, client, true, isConfluence, listParts);
					queryParams.add(new NameValuePair("key", key));
					result = getResponseWithoutLoginCheck(uri, method, queryParams, false, client, true, listParts);
				} 
				return result;
			} else {
				// Reached when there is no logged-in user, the ServletContext is null, no base URL
				// is configured, or the login reply is not SUCCESS.
				LOG.error("Login Failed");
				throw new JiraSyncException("Login Failed");
			}
		} finally {
			// A zero idle timeout closes this client's connections when the call ends, including
			// when it throws.
			client.getHttpConnectionManager().closeIdleConnections(0L);    
		}
	}

	/**
	 * Returns true only when cached cookies are loaded into the client. Cookies count only if
	 * stored strictly after the configured start time: stored at 1000 with a start time of 1000
	 * gives compareTo 0, so false is returned and a fresh login follows. A missing user, context,
	 * timestamp, start time or cookie array also returns false.
	 */
	private static boolean addCookiesAndInvalidateForRMsisStartup(RMsisConfiguration configuration, ServletContext context,
			JiraAuthenticationContext jaContext, HttpClient client) {
		User user = UserUtil.getUser(UserUtil.getLoggedInUser(jaContext));

		if(null != user) {
			String userkey = user.getUserkey();
			if(context != null) {
				Long cookieAddedToContextTime = (Long) context.getAttribute(userkey + TIME_ADDED_TO_CONTEXT);
				Long rmsisStartTime = configuration.getRMsisStartTime();

				LOG.debug("APPLICATION START TIME: " + rmsisStartTime);
				LOG.debug("COOKIE TIME: " + cookieAddedToContextTime);

				if(null == cookieAddedToContextTime || null == rmsisStartTime || cookieAddedToContextTime.compareTo(rmsisStartTime) <= 0) {
					return false;
				}

				//Set cookie if available from servler context
				Cookie[] cookies = (Cookie[]) context.getAttribute(userkey + COOKIE_KEY);

				if(null != cookies){
					LOG.debug("COOKIE added");
					client.getState().addCookies(cookies);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The scheme, host and port are bound to the client's host configuration, which is why
	 * requests are built from uri.getPathQuery() alone; https gets a Protocol using
	 * SSLProtocolSocketFactory with default port 443.
	 */
	private static void addCustomSSLContextIfNecessary(HttpClient client, URI uri)
			throws URIException {
		if(uri.getScheme().equals("https")) {
			Protocol myhttps = new Protocol("https", new SSLProtocolSocketFactory(), 443);
			client.getHostConfiguration().setHost(uri.getHost(), uri.getPort(), myhttps);
		} else {
			client.getHostConfiguration().setHost(uri.getHost(), uri.getPort());
		}
	}

	public static Map getResponseWithoutLoginCheck(String uriString, String method, Set<NameValuePair> queryParamsList, boolean addStatus) {
		return getResponseWithoutLoginCheck(uriString, method, queryParamsList, addStatus, null);
	}

	/**
	 * Runs without rethrowing, so a request failure, or a non-200 status when addStatus is false,
	 * gives null; with addStatus true a failed request gives an empty map.
	 */
	public static Map getResponseWithoutLoginCheck(String uriString, String method, Set<NameValuePair> queryParamsList, boolean addStatus, List<Part> listParts) {
		HttpClient httpClient = new HttpClient();
		try {
			return getResponseWithoutLoginCheck(uriString, method, queryParamsList, addStatus, httpClient, false, listParts);
		} catch (Exception e) {
			return null;
		} finally {
			httpClient.getHttpConnectionManager().closeIdleConnections(0L);
		}
	}

	/**
	 * With addStatus true, the result gets a "status" entry: a 200 reply gives its parsed JSON
	 * plus "status"=200, and a 404 gives {"status": 404}. With throwException true any error is
	 * logged and rethrown; otherwise it is logged and the map, or null, is returned.
	 */
	private static Map getResponseWithoutLoginCheck(String uriString, String method,
			Set<NameValuePair> queryParamsList, boolean addStatus, HttpClient client, boolean throwException, List<Part> listParts) throws Exception {
		HttpMethod httpMethod = null;
		Map result = null;
		boolean hasException = false;

		try {
			// The "null" prefix catches a URL built by concatenating a null base: append(null)
			// writes "null", so a null base gives "nulljira/...".
			if (uriString == null || uriString.isEmpty() ||  uriString.startsWith("null")) {
				throw new Exception("uri can not be null or blank.");
			}

			// The true flag tells the URI that the string is already escaped.
			URI uri = new URI(uriString, true);
			LOG.debug("Request URI : " + uriString);

			// Jira's server ID is added to the caller's set for every request, login requests
			// included.
			String serverId = ComponentAccessor.getApplicationProperties().getText(APKeys.JIRA_SID_KEY);
			queryParamsList.add(new NameValuePair("serverId", serverId));

			// The array is taken after serverId is added, so it includes it.
			NameValuePair[] queryParams = queryParamsList.toArray(new NameValuePair[queryParamsList.size()]);

			LOG.debug("Invoking RMsis rest api ...");

			addCustomSSLContextIfNecessary(client, uri);

			// Parts are used only with POST; a GET with parts ignores them. In this branch
			// queryParams, key and serverId included, are not written into the request; only the
			// parts and the URI's own query are sent.
			if (listParts != null && method.equals("POST")) {
				PostMethod postMethod = new PostMethod(uri.getPathQuery());

				postMethod.setRequestHeader("Param", "no-cache");
				postMethod.setRequestHeader("Cache-Control", "no-cache");

				MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(listParts.toArray(new Part[0]), postMethod.getParams());
				postMethod.setRequestEntity(multipartRequestEntity);
				// The multipart content type carries the boundary string that separates the parts.
				postMethod.setRequestHeader("Content-Type", multipartRequestEntity.getContentType());

				httpMethod = postMethod;

			} else if (method.equals("POST")) {
				PostMethod postMethod = new PostMethod(uri.getPathQuery());

				postMethod.setRequestHeader("Prama", "no-cache");
				postMethod.setRequestHeader("Cache-Control", "no-cache");

				postMethod.addRequestHeader( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
				// For a plain POST the parameters go in the form-encoded body, not the URL.
				postMethod.addParameters(queryParams);

				httpMethod = postMethod;

			} else {
				httpMethod = new GetMethod(uri.getPathQuery());

				httpMethod.setRequestHeader("Prama", "no-cache");
				httpMethod.setRequestHeader("Cache-Control", "no-cache");

				((GetMethod)httpMethod).setQueryString(queryParams);
				httpMethod.setFollowRedirects(true);
			}

			addCloseHeader(httpMethod);

			// A retry count of 0 means a failed request is never re-sent.
			client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
			client.executeMethod(httpMethod);

			LOG.debug("RMsis rest api response status : " + httpMethod.getStatusCode());

			// Only status 200 is parsed; any other 2xx is handled like an error status.
			if (httpMethod.getStatusCode() == 200) {
				String response = httpMethod.getResponseBodyAsString();

				ObjectMapper mapper = new ObjectMapper();
				result = (Map) mapper.readValue(response, HashMap.class);
			} else if(!addStatus){
				throw new Exception("Unable to get Response from RMsis.");
			}
		} catch (Exception e) {
			hasException = true;
			LOG.error("HttpClient error", e);
			if(throwException) {
				throw e;
			}
		} finally {
			if(httpMethod != null) {
				httpMethod.releaseConnection();
			}

			// If an exception occurred, the map is left empty with no "status" entry.
			if(addStatus) {
				if(result == null) result = new HashMap();
				if(!hasException){
					result.put("status", httpMethod.getStatusCode());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the user's key, or null when there is no user or ServletContext. A user without a
	 * stored key gets a new random key and a login; one with a stored key gets it back without any
	 * network call unless force is true, in which case the stored key is logged in again.
	 */
	private static String loginBravevex(RMsisConfiguration conf, HttpServletRequest req, ServletContext context, JiraAuthenticationContext jactx,
			HttpClient client, boolean force, boolean isConfluence, List<Part> listParts) throws Exception {

		User user = UserUtil.getUser(UserUtil.getLoggedInUser(jactx));

		if (user != null) {
			String userkey = user.getUserkey();
			// A random key is made on every call but used only when none is stored for the user.
			String key = Util.getRandomString();
			if (context != null) {
				if (context.getAttribute(userkey) == null) {
					// Both directions are stored so a key can be resolved to its user and a user
					// to its key.
					context.setAttribute(key, userkey);
					context.setAttribute(userkey, key);

					return loginBravevex(conf, context, jactx, req, client, key, isConfluence, listParts);
				} else {
					key = (String) context.getAttribute(userkey);

					if (force) {
						if (key == null) {
							key = Util.getRandomString();
							context.setAttribute(key, userkey);
							context.setAttribute(userkey, key);
						}
						return loginBravevex(conf, context, jactx, req, client, key, isConfluence, listParts);
					} else {
						return key;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Logs in with a GET to the base URL plus "loginBravevex.html"; the base is concatenated
	 * directly, so it must end with "/" (".../rmsis/" gives ".../rmsis/loginBravevex.html").
	 * Returns the key only on SUCCESS and null otherwise, including when no base URL is
	 * configured.
	 */
	private static String loginBravevex(RMsisConfiguration conf, ServletContext context, JiraAuthenticationContext jaContext,
			HttpServletRequest req, HttpClient client, String key, boolean isConfluence, List<Part> listParts) throws Exception {
		String baseUrl = conf.getRMsisBaseURL();

		if (baseUrl != null) {
			LOG.debug("Login into RMsis ... ");

			Set<NameValuePair> params = new HashSet<NameValuePair>();

			String serverId = ComponentAccessor.getApplicationProperties().getText(APKeys.JIRA_SID_KEY);

			params.add(new NameValuePair("serverId", serverId));
			params.add(new NameValuePair("key", key));
			params.add(new NameValuePair("fapp", "jira"));
			// The node URL and the Jira base URL are both derived from the current request, so req
			// must not be null.
			params.add(new NameValuePair("jiu", conf.getNodeUrl(req)));
			params.add(new NameValuePair("jeu", Util.getJiraBaseUrl(req)));
			params.add(new NameValuePair("JSONresponse", "YES"));

			if(isConfluence) {
				params.add(new NameValuePair("confluence", "YES"));
			}

			String loginUrl = new StringBuilder().append(baseUrl).append("loginBravevex").append(".html").toString();

			// throwException is true, so network or status errors propagate up to
			// getRMsisResponse's fallback map.
			Map result = getResponseWithoutLoginCheck(loginUrl, "GET", params, false, client, true, listParts);
			int code = JiraUtil.handleResponse(result);
			if (code == ResultCode.SUCCESS) {
				LOG.debug("Adding cookie to session ...");
				//Store cookie in context for use on later
				User user = UserUtil.getUser(UserUtil.getLoggedInUser(jaContext));
				// The timestamp stored with the cookies lets
				// addCookiesAndInvalidateForRMsisStartup drop cookies obtained before the remote
				// start time. Context is not null-checked here, since the only caller reaches this
				// after checking it.
				context.setAttribute(user.getUserkey() + TIME_ADDED_TO_CONTEXT, (new Date()).getTime());
				context.setAttribute(user.getUserkey() + COOKIE_KEY, client.getState().getCookies());

				LOG.debug("Successfully login at RMsis ... ");

				return key;
			}
		}
		return null;
	}

	/**
	 * Returns the reply map with a "status" entry, an empty map if the request failed, or null. A
	 * base without a trailing slash gets one, so ".../rmsis" gives
	 * ".../rmsis/jira/getRMsisConfiguration.json".
	 */
	public static Map getRMsisConfiguration(String rmsisBaseURL) {
		LOG.debug("Testing Jira - RMsis connection/configuration ...");

		try {
			if (rmsisBaseURL != null && !rmsisBaseURL.endsWith("/")) {
				rmsisBaseURL += "/";
			}

			String uri = new StringBuilder().append(rmsisBaseURL).append("jira/")
					.append("getRMsisConfiguration").append(".json").toString();

			LOG.info("RMsis Configuration URL : " + uri);

			return getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), true);
		} catch (Exception e) {
			LOG.error("Error in checking JIRA - RMsis connection", e);
			LOG.debug("Jira - RMsis not connected");
		}

		return null;
	}

	/**
	 * Returns true for status 200. A different status gives false, or an exception when
	 * throwException is set. With no status at all, such as a failed request's empty map or a null
	 * response, it logs and returns null, or throws.
	 */
	public static Boolean isRMsisRunningProperly(String rmsisBaseURL, boolean throwException) throws RMsisPluginException {
		Map response = getRMsisConfiguration(rmsisBaseURL);

		LOG.debug("Response : " + response);
		RMsisPluginException exception;

		if(response != null) {
			Integer status = Util.getInteger(response.get("status"));
			if(status != null) {
				if(status == 200) {
					return true;
				} else {
					if(throwException) {
						throw new RMsisPluginException("Status other than 200 found.");
					} else {
						return false;
					}
				}
			}

			exception = new RMsisPluginException("RMsis not running.");
		} else {
			exception = new RMsisPluginException("response is null.");
		}

		if(throwException) {
			throw exception;
		} else {
			LOG.error(exception.getMessage(), exception);
			return null;
		}
	}

	/**
	 * Same pattern as getRMsisConfiguration, with
	 * "rest/service/1.0/jira/getRMsisPluginConfiguration.json" appended to the slash-terminated
	 * base.
	 */
	public static Map getRMsisPluginConfiguration(String rmsisPluginBaseURL) {
		LOG.debug("Checking Jira-RMsis plugin connection/configuration ...");

		try {
			if (rmsisPluginBaseURL != null && !rmsisPluginBaseURL.endsWith("/")) {
				rmsisPluginBaseURL += "/";
			}

			String uri = new StringBuilder().append(rmsisPluginBaseURL).append("rest/service/1.0/")
					.append("jira/getRMsisPluginConfiguration").append(".json").toString();

			LOG.info("RMsis Plugin Configuration URL : " + uri);

			return getResponseWithoutLoginCheck(uri, "GET", new HashSet<NameValuePair>(), true);
		} catch (Exception e) {
			LOG.error("Error in checking JIRA - RMsis plugin connection", e);
		}

		return null;
	}

	/**
	 * Does not throw on request errors; the map holds the executed "method" (its connection
	 * already released), plus "status" and "response", or "exception" on failure. Redirect
	 * handling is left to the caller.
	 */
	public static Map checkURL(String uriString, boolean followRedirects) {
		LOG.debug("checking URL : " + uriString);

		Map<String, Object> result = new HashMap<>();
		HttpMethod method = null;
		HttpClient client = new HttpClient();

		try {
			URI uri = new URI(uriString, true);
			method = new GetMethod(uri.getPathQuery());
			addCloseHeader(method);
			method.setRequestHeader("Prama", "no-cache");
			method.setRequestHeader("Cache-Control", "no-cache");
			result.put("method", method);

			method.setFollowRedirects(followRedirects);

			addCustomSSLContextIfNecessary(client, uri);

			client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
			client.executeMethod(method);

			if(null != method.getURI()) {
				try {
					result.put("status", method.getStatusCode());
					result.put("response", method.getResponseBodyAsString());
				}catch (Exception es) {
					LOG.error("Error while accessing Status Code : " + es.getMessage());
					result.put("status", null);
					result.put("response", null);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			result.put("exception", e);
		} finally {
			if(null != method) method.releaseConnection();

			client.getHttpConnectionManager().closeIdleConnections(0L);
		}

		return result;
	}

	/**
	 * Asks the server to close the connection after each response, since every client here is used
	 * for a single call.
	 */
	private static void addCloseHeader(HttpMethod method) {
		method.setRequestHeader("Connection", "close");
	}
}
