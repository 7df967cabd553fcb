/*
 * Probes the RMsis server and the JIRA plugin endpoints at several addresses taken from the
 * configuration and the incoming request, and turns the outcomes into error codes and advice.
 * diagnoseIssue builds the URLs, runs each probe through checkURL or replaces it with a skip
 * placeholder, and for https also loads the keystore named in the server properties file to check
 * its alias. Each probe yields a result map; diagnoseIssue collects these in display order in a
 * list and by role in a keyed map. processResult then reads specific combinations of status and
 * error codes from the keyed map to build readable resolution messages. checkURL sends the request
 * through RestClient and maps the exception type and message, or else the HTTP status, onto the
 * integer constants below.
 */
package com.bravevex.rmsis.plugin.installation;

import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.log4j.Logger;

/**
 * The Class Diagnostics.
 */
public class Diagnostics {
   
	/** The Constant RESPONSE_OK. */
	public static int RESPONSE_OK = 0;

	/** The Constant UNKNOWN_PROBLEM. */
	public static int UNKNOWN_PROBLEM = -1;

	/**
	 * Set by checkURL when an IllegalStateException message starts with "unsupported protocol"; 0
	 * marks an HTTP 200 reply and -1 an unclassified failure.
	 */
	public static int URL_SCHEME_PROBLEM = 1;

	/** The Constant URL_HOST_PROBLEM. */
	public static int URL_HOST_PROBLEM = 2;

	/** The Constant NO_ROUTE_TO_HOST. */
	public static int NO_ROUTE_TO_HOST = 3;

	/** The Constant URL_PORT_NOT_BIND. */
	public static int URL_PORT_NOT_BIND = 4;

	/** The Constant URL_PORT_SEEMS_TO_BE_BLOCKED. */
	public static int URL_PORT_SEEMS_TO_BE_BLOCKED = 5;

	/** The Constant MAY_BE_REVERSE_PROXY. */
	public static int MAY_BE_REVERSE_PROXY = 6;

	/** The Constant SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE. */
	public static int SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE = 7;

	/**
	 * Set by diagnoseIssue when the loaded keystore lacks the alias; no constant in this class
	 * takes the value 8.
	 */
	public static int KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS = 9;

	/** The Constant KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE. */
	public static int KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE = 10;

	/**
	 * Set by checkURL for an HTTP 400 reply; possibleResolutions has no entry for this code, so
	 * the stored resolution is null.
	 */
	public static int MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT = 11;

	/**
	 * Title of the placeholder entries built by skip for probes that diagnoseIssue does not send.
	 */
	static String SKIP_MESSAGE = "Skipped as this validation is not required";
 
	/** The Constant possibleResolutions. */
	public static final Map<Integer, Object> possibleResolutions = new HashMap<Integer, Object>() {{
		// Values are either a single String or a List of Strings, hence the Object type; checkURL
		// and diagnoseIssue copy them unchanged into a result's "resolution" entry. The
		// double-brace form fills an anonymous HashMap subclass when the class loads.
		put(URL_SCHEME_PROBLEM, "This issue occurs due to wrong protocol. Please use either http/https");
		put(URL_HOST_PROBLEM, "This issue occurs due to wrong host name.");
		// A missing route and an unknown host share the same hint text.
		put(NO_ROUTE_TO_HOST, "This issue occurs due to wrong host name.");
		put(URL_PORT_NOT_BIND, Arrays.asList("No service is currently running on the port specified.",
				"Firewall may be blocking the communication."));
		put(URL_PORT_SEEMS_TO_BE_BLOCKED, Arrays.asList("Firewall may be dropping the packets.",
				"Packets are lost due to network congestion.",
				"Server is overloaded and taking too much time to respond."));
		// Results with this code carry an empty resolution string.
		put(MAY_BE_REVERSE_PROXY, "");
		put(SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE, "No SSL certificate in JVM truststore.");
		put(KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS, "Either you have misspelled the key alias or it doesn't exist in the specified keystore path.");
		put(KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE, "Your keystore doesn't seem to be of type as you have specified.");
	}};

    private static final Logger LOGGER = Logger.getLogger(Diagnostics.class);

	/**
	 * This method will check if RMsis can be accessed.
	 *
	 * @param rmsisHome the rmsis home instance
	 * @param conf the configuration
	 * @param request the HttpServletRequest instance
	 * @return Map
	 */
	public static Map diagnoseIssue(RMsisHome rmsisHome, RMsisConfiguration conf, HttpServletRequest request) {
		// list keeps the order in which results are shown, while response holds the same maps
		// under role keys so processResult can find them.
		List<Map> list = new ArrayList<Map>();
		Map<String, Object> response = new HashMap<String, Object>();

		String scheme = conf.getRMsisScheme();
		String hostName = conf.getRMsisHostName();
		String contextPath = conf.getRMsisContextPath();
		String rpScheme = conf.getReverseProxyScheme();
		String rpHostName = conf.getReverseProxyHostName();
        // These stay null unless the server properties file exists and loads; a null keystoreType
        // makes KeyStore.getInstance throw, which lands in the keystore catch block below.
        String keystoreType = null;
        String keystoreFile = null;
        String keyAlias = null;
        String keystorePass = null;

		// Taken from the current request, so it reflects how the caller reached JIRA; compared
		// below with the configured internal URL.
		String jiraBaseURL= JiraUtil.getJiraBaseUrl(request);
		String jiraInternalURL = conf.getJiraInternalURL();

		Integer port = conf.getRMsisPort();
		Integer rpPort = conf.getReverseProxyPort();
		Integer internalPort = conf.getRMsisInternalPort();

		boolean hasReverseProxy = conf.hasReverseProxy();
        
        String serverPropertiesFilePath = rmsisHome.serverPropertiesFilePath;
        File serverFile = new File(serverPropertiesFilePath);
        
        if(serverFile.exists()) {
            Properties prs = new Properties();
            
            try {
                // A load failure is only logged, leaving every keystore setting null.
                prs.load(new FileInputStream(serverFile));
                
                keystoreType = prs.getProperty("keystoreType");
                keyAlias = prs.getProperty("keyAlias");
                keystoreFile = prs.getProperty("keystoreFile");
                keystorePass = prs.getProperty("keystorePass");
            }
            catch(Exception e) {
            	LOGGER.error(e.getMessage(), e);
            }
        }
        // If any of these five settings is null, no probe runs and processResult receives an empty
        // list and map, giving no entries and no resolutions.
        if(scheme != null && hostName != null && port != null && internalPort != null && contextPath != null) {

        	String internalUrl = JiraUtil.makeURL("http", "127.0.0.1", internalPort, contextPath);
            String localURL = JiraUtil.makeURL(scheme, "127.0.0.1", port, contextPath);
            String hostURL = JiraUtil.makeURL(scheme, hostName, port, contextPath);
            String rpURL = null;

            // A reverse-proxy URL exists only when the flag is set and its scheme, host and port
            // are all configured.
            if(hasReverseProxy && rpScheme != null && rpHostName != null && rpPort != null) {
            	rpURL = JiraUtil.makeURL(rpScheme, rpHostName, rpPort, contextPath);
            }

            // The internal probe asks RMsis for its configuration, while the two JIRA probes call
            // the plugin's own REST resource at the request-derived and configured JIRA addresses.
            Map internalResult = checkURL(internalUrl + "jira/getRMsisConfiguration" + ".json");
            Map jiraBaseResult = checkURL(jiraBaseURL + "rest/service/1.0/" + "jira/getRMsisPluginConfiguration" + ".json");
            Map jiraInternalResult = checkURL(jiraInternalURL + "rest/service/1.0/" + "jira/getRMsisPluginConfiguration" + ".json");

        	Map localResult;
        	Map hostResult;

        	// For https the external probes are not sent and skip entries stand in for them; the
        	// keystore check below is the https-specific test.
        	if(!scheme.equals("https")) {
        		localResult = checkURL(localURL + "jira/getRMsisConfiguration" + ".json");
        		hostResult = checkURL(hostURL + "jira/getRMsisConfiguration" + ".json");
        	}
        	else {
        		localResult = skip(localURL + "jira/getRMsisConfiguration" + ".json");
        		hostResult = skip(hostURL + "jira/getRMsisConfiguration" + ".json");
        	}

            //If available, always show reverse-proxy on top.
			if (rpURL != null) {
				// The reverse-proxy address is only listed as skipped and is never requested.
				Map rpResult = skip(rpURL + "jira/getRMsisConfiguration" + ".json");
				list.add(rpResult);
				response.put("rpRMsis", rpResult);
			}

            // Final list order is reverse proxy (if any), internal, local, host, JIRA base, then
            // JIRA internal.
            list.add(internalResult);
            response.put("internalRMsis", internalResult);

            list.add(localResult);
            response.put("localRMsis", localResult);

            list.add(hostResult);
            response.put("hostRMsis", hostResult);

			list.add(jiraBaseResult);
			response.put("baseJIRA", jiraBaseResult);

			// A plain string comparison, so URLs differing only in form still both appear; the
			// internal JIRA result is always kept under "internalJIRA" even when left out of the
			// list.
			if(!jiraBaseURL.equals(jiraInternalURL)) {
				list.add(jiraInternalResult);
			}

			response.put("internalJIRA", jiraInternalResult);

            // If scheme is HTTPS check if all configuration of keystore is right, because otherwise it will not give any error message
			if(scheme.equals("https")) {
                // Declared outside the try so the finally block can close it whether or not
                // loading succeeds.
                FileInputStream fis = null;
				try {
					KeyStore ks = KeyStore.getInstance(keystoreType);
					// An empty or missing password or alias falls back to a built-in default
					// before the keystore is opened.
					if(keystorePass == null || keystorePass.equals("")) {
						keystorePass = "changeit";
					}
					if(keyAlias == null || keyAlias.equals(""))	{
						keyAlias = "tomcat";
					}

					// Get the keystore password

					char[] password = keystorePass.toCharArray();

					// Load the keystore from a file

					fis = new FileInputStream(keystoreFile);
					// A wrong password or a file in another format makes load throw, which is
					// handled by the catch block.
					ks.load(fis, password);

					// Check if the keystore contains the specified alias

					boolean containsAlias = ks.containsAlias(keyAlias);

					// Only a missing alias is reported from the success path; a present alias adds
					// nothing to the list.
					if (!containsAlias) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", "Keystore mis-configured.");
						map.put("errorCode", KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS);
						map.put("keyAlias", keyAlias);
						map.put("keystoreFile", keystoreFile);
						map.put("resolution", possibleResolutions.get(KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS));
						list.add(map);
						response.put("keystore", map);
					}
				}
				catch(Exception e) {
                    // Only an IOException whose lowercased message starts with the DER length
                    // prefix is reported, as a type mismatch; any other failure adds no entry.
                    String errorMsg = e.getMessage();
                    errorMsg = errorMsg != null ? errorMsg.toLowerCase() :  "";
                    if(e instanceof IOException && errorMsg.startsWith("derinputstream.getlength()")) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("title", "Keystore mis-configured.");
                        map.put("errorCode", KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE);
                        map.put("resolution", possibleResolutions.get(KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE));
                        map.put("exception", e.getMessage());
                        map.put("keystoreFile", keystoreFile);
                        map.put("keystoreType", keystoreType);
                        map.put("stackTrace", Util.getStackTrace(e));
                        list.add(map);
                        response.put("keystore", map);
                    }
                }
                finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        }
                        catch(IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
			}
        }

        // Runs even when no probe was made, so the caller always gets a map with "list" and
        // "resolutions".
        return processResult(conf, response, list);
    }
    
    /**
     * Process the result map.
     * 
     * @param conf
     *            the RMsisConfiguration instance
     * @param map
     *            the map
     * @param list
     *            the list of maps
     * @return the map
     */
    public static Map processResult(RMsisConfiguration conf, Map map, List<Map> list) {
    	// resolutions gathers advice text; the list of raw results is passed back unchanged beside
    	// it.
    	List<String> resolutions = new ArrayList<String>();
    	Map<String, Object> result = new HashMap<String, Object>();

    	Map internalRMsis = (Map) map.get("internalRMsis");
    	Map localRMsis = (Map) map.get("localRMsis");
    	Map hostRMsis = (Map) map.get("hostRMsis");
    	// An empty map here lets the later lookups on internalRMsis run without null checks.
    	if(null == internalRMsis) {
    		internalRMsis = new HashMap();
    	}

    	Integer internalStatusCode = null;
    	Integer localStatusCode = null;
    	Integer hostStatusCode = null;

    	Integer localErrorCode = null;
    	Integer hostErrorCode = null;

    	Boolean localSkipped = null;
    	Boolean hostSkipped = null;

    	String scheme = conf.getRMsisScheme();

    	if(null != internalRMsis) {
    		internalStatusCode = (Integer) internalRMsis.get("statusCode");
    	}

    	if(localRMsis != null) {
    		localErrorCode = (Integer) localRMsis.get("errorCode");
    		localStatusCode = (Integer) localRMsis.get("statusCode");
    		localSkipped = (Boolean) internalRMsis.get("skip");
    	}

    	if(hostRMsis != null) {
    		hostErrorCode = (Integer) hostRMsis.get("errorCode");
    		hostStatusCode = (Integer) hostRMsis.get("statusCode");
    		hostSkipped = (Boolean) internalRMsis.get("skip");
    	}

    	// A missing skip flag counts as not skipped.
    	if(null == localSkipped) {
    		localSkipped = false;
    	}

    	if(null == hostSkipped) {
    		hostSkipped = false;
    	}

    	if(null != internalStatusCode && internalStatusCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) {
    		resolutions
    				.add("\"Connection timed out\" exception occurred while trying to access RMsis on Internal port. " + RMsisSetupConstants.NETWORK_FIREWALL_TIME_OUT);
     	}


    	// Host and port advice is given only when the internal probe returned HTTP 200, so RMsis
    	// is running and any failure lies on the external path; for example internal 200 plus host
    	// errorCode 2 yields the wrong-host message.
    	if(!localSkipped && !hostSkipped && (null != internalStatusCode && 200 == internalStatusCode)) {
    		//User must have specified wrong host name
    		if(hostErrorCode != null && hostErrorCode.equals(URL_HOST_PROBLEM)) {
    			resolutions
    					.add("It seems that you have provided the wrong host name \"" + conf.getRMsisHostName() + "\". Please validate hostname configuration in your RMsis Server Settings.");
    		}
    		if(null != localStatusCode && null != localErrorCode && localErrorCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED) && null != hostStatusCode && hostStatusCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) {
    			resolutions
    					.add("\"Connection timed out\" exception occurred while trying to access RMsis on External port. " + RMsisSetupConstants.NETWORK_FIREWALL_TIME_OUT);
    		}
    		else if(null != localStatusCode && 200 == localStatusCode && null != hostErrorCode && hostErrorCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) {
    			//Local access works but access through the host name timed out
    			resolutions
    					.add("You can communicate locally, but \"Connection timed out\" exception occurred while accessing \"" + conf.getRMsisHostName() + "\" on port \"" + conf.getRMsisPort()
    							+ "\". " + RMsisSetupConstants.NETWORK_FIREWALL_TIME_OUT);
    		}
    	}

    	// Keystore advice applies only when the configured scheme is https.
    	if(scheme != null && scheme.equals("https")) {
			Map keystoreIssue = (Map) map.get("keystore");

			if(keystoreIssue != null) {
				Integer errorCode = (Integer) keystoreIssue.get("errorCode");

				if(errorCode != null) {
					// errorCode unboxes for this comparison, so it compares by value.
					if(errorCode == KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS) {
						resolutions.add("Either you have misspelled the key alias \"" + keystoreIssue.get("keyAlias") + "\" or it doesn't exist in the keystore path \""
                                + keystoreIssue.get("keystoreFile") + "\". Please validate your keystore configuration in your RMsis Server Settings.");
                    } else if(errorCode == KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE) {
                        resolutions.add("Your keystore \"" + keystoreIssue.get("keystoreFile") + "\"doesn't seem to be of type \"" + keystoreIssue.get("keystoreType") + "\". Please validate and fix your keystore configuration in RMsis Server Settings.");
					}
				}
			}
			else if(hostRMsis != null && Util.isPortAvailable(conf.getRMsisPort())) {
				// With no keystore entry, a host result present and the external port reported
				// available, the keystore is taken to be mis-configured.
				resolutions.add(RMsisSetupConstants.KEYSTORE_MIS_CONFIGURED);
			}
		}

    	result.put("list", list);
    	result.put("resolutions", resolutions);

    	return result;
    }

	/**
	 * Check the specified URL for its availability.
	 * 
	 * @param url
	 *            the url to be validated
	 * 
	 * @return the map
	 */
	public static Map checkURL(String url) {
		// Redirects are followed by default.
		return checkURL(url, true);
	}

	/**
	 * Check the specified URL for its availability.
	 * 
	 * @param url
	 *            the url to be checked
	 * @param followRedirects
	 *            true if redirections need to be followed
	 * @return the map
	 */
	public static Map checkURL(String url, boolean followRedirects) {
		// The URL and redirect flag are recorded first, so even a probe that fails early returns
		// them.
		Map<String, Object> result = new HashMap<String, Object>();
 
		result.put("url", url);
		result.put("followRedirects", followRedirects);
		try {

			// The returned map may hold an "exception", an HttpMethod under "method", or both.
			Map map = RestClient.checkURL(url, followRedirects);
			Exception e = (Exception) map.get("exception");

			if(e != null) {
				String errorMsg = e.getMessage();

				result.put("exception", errorMsg);
				result.put("stackTrace", Util.getStackTrace(e));

				// Lowercasing makes the prefix checks case-insensitive; a null message becomes
				// empty so only the exception type can match.
				errorMsg = errorMsg != null ? errorMsg.toLowerCase() : "";

				// For example a ConnectException with message "Connection refused" gets code 4,
				// and "Connection timed out" gets code 5.
				if(e instanceof IllegalStateException) {
					if(errorMsg.startsWith("unsupported protocol")) {
						result.put("errorCode", URL_SCHEME_PROBLEM);
						result.put("resolution", possibleResolutions.get(URL_SCHEME_PROBLEM));
					}
					else {
						result.put("errorCode", UNKNOWN_PROBLEM);
					}
				}
				else if(e instanceof NoRouteToHostException) {
					result.put("errorCode", NO_ROUTE_TO_HOST);
					result.put("resolution", possibleResolutions.get(NO_ROUTE_TO_HOST));
				}
				else if(e instanceof UnknownHostException) {
					result.put("errorCode", URL_HOST_PROBLEM);
					result.put("resolution", possibleResolutions.get(URL_HOST_PROBLEM));
				}
				else if(e instanceof ConnectException) {
					if(errorMsg.startsWith("connection refused")) {
						result.put("errorCode", URL_PORT_NOT_BIND);
						result.put("resolution", possibleResolutions.get(URL_PORT_NOT_BIND));
					}
					else if(errorMsg.startsWith("connection timed out")) {
						result.put("errorCode", URL_PORT_SEEMS_TO_BE_BLOCKED);
						result.put("resolution", possibleResolutions.get(URL_PORT_SEEMS_TO_BE_BLOCKED));
					}
					else {
						result.put("errorCode", UNKNOWN_PROBLEM);
					}
				}
				else if(e instanceof SSLHandshakeException) {
					// A handshake failure with any other message gets no errorCode here, so the
					// status-code mapping below may still assign one.
					if(errorMsg.startsWith("sun.security.validator.validatorexception: pkix path building failed")) {
						result.put("errorCode", SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE);
						result.put("resolution", possibleResolutions.get(SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE));
					}
				}

			}
			// A method can be present even after an exception, so the status code is still read.
			HttpMethod method = (HttpMethod) map.get("method");
			if(method != null) {
				if(method.getURI() != null) {

					// Stays 0 if reading the status fails, and 0 then maps to UNKNOWN_PROBLEM.
					int statusCode = 0;
                    
                    try {
                        statusCode = method.getStatusCode();
                    }
                    catch(Exception es) {
                        LOGGER.error("Error while accessing Status Code : " + es.getMessage());
                    }

					result.put("statusCode", statusCode);

					// A code set from an exception takes precedence; the status only fills a
					// missing code. Both 302 and 404 map to the reverse-proxy code, while statuses
					// such as 500 leave errorCode unset.
					if(result.get("errorCode") == null) {
						if(statusCode == HttpStatus.SC_OK) {
							result.put("errorCode", RESPONSE_OK);
                        }
                        else if(statusCode == 0) {
                            result.put("errorCode", UNKNOWN_PROBLEM);
						}
						else if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
							result.put("errorCode", MAY_BE_REVERSE_PROXY);
							result.put("resolution", possibleResolutions.get(MAY_BE_REVERSE_PROXY));
						}
						else if(statusCode == HttpStatus.SC_BAD_REQUEST) {
                            result.put("errorCode", MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT);
                            result.put("resolution", possibleResolutions.get(MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT));
                        }
                        else if(statusCode == HttpStatus.SC_NOT_FOUND) {
							result.put("errorCode", MAY_BE_REVERSE_PROXY);
							result.put("resolution", possibleResolutions.get(MAY_BE_REVERSE_PROXY));
						}
					}
                    
					// The response body is stored only when the method has a URI.
					result.put("response", method.getResponseBodyAsString());
				}
			}
            else {
               LOGGER.error("Method : null");
            }
		}
		catch(Exception ex) {
            // Any failure while analysing is logged and the partly filled result is still
            // returned.
            LOGGER.error("An error while anaylzing response : " + ex.getMessage());
		}

		return result;
	}

	/**
	 * Skip entries carry no statusCode or errorCode, so processResult reads those as null.
	 */
	private static Map<String, Object> skip(String url) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("url", url);
		map.put("title", SKIP_MESSAGE);
		map.put("skip", true);
		return map;
	}
}
