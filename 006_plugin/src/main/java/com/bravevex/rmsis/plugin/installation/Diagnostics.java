/*
 * Runs connectivity and keystore checks against a configured RMsis server and turns the outcomes
 * into diagnosis maps and advice sentences. diagnoseIssue reads the RMsis, reverse-proxy and Jira
 * settings, builds the URLs to probe, and sends each one through checkURL. checkURL calls
 * RestClient and classifies the exception or HTTP status into one of the int codes below, with a
 * resolution from possibleResolutions. Checks that do not apply produce a skip marker instead.
 * Each outcome map goes both into an ordered list and under a fixed key in a response map, and
 * processResult reads those keys to pick the advice sentences it returns alongside the list.
 */
package com.bravevex.rmsis.plugin.installation;

import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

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

import org.apache.log4j.Logger;

public class Diagnostics {

    private static final Logger LOGGER = Logger.getLogger(Diagnostics.class);

    /**
     * Title placed on entries built by skip, for checks that are recorded but not run.
     */
    static String SKIP_MESSAGE = "Skipped as this validation is not required";
    /**
     * Codes stored under "errorCode" in each check result: 0 means the probe got HTTP 200, and -1
     * covers exceptions or statuses the classifier does not recognise. These values are compared
     * with equals against boxed Integers read back from result maps, so they must stay distinct.
     */
    public static int RESPONSE_OK = 0;
    public static int UNKNOWN_PROBLEM = -1;
    public static int URL_SCHEME_PROBLEM = 1;
    public static int URL_HOST_PROBLEM = 2;
    public static int NO_ROUTE_TO_HOST = 3;
    public static int URL_PORT_NOT_BIND = 4;
    public static int URL_PORT_SEEMS_TO_BE_BLOCKED = 5;
    public static int MAY_BE_REVERSE_PROXY = 6;
    public static int SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE = 7;
    public static int KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS = 9;
    public static int KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE = 10;
    public static int MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT = 11;

    /**
     * Maps an error code to advice for the user. A value is either one String or a List of Strings
     * when several causes are possible, hence the Object value type. Codes with no entry, such as
     * RESPONSE_OK or MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT, give null from get, so their
     * result maps carry a null resolution.
     */
    public static final Map<Integer, Object> possibleResolutions = new HashMap<Integer, Object>() {
        {
            put(URL_SCHEME_PROBLEM, "This issue occurs due to wrong protocol. Please use either http/https");
            put(URL_HOST_PROBLEM, "This issue occurs due to wrong host name.");
            put(NO_ROUTE_TO_HOST, "This issue occurs due to wrong host name.");
            put(URL_PORT_NOT_BIND, Arrays.asList("No service is currently running on the port specified.", "Firewall may be blocking the communication."));
            put(URL_PORT_SEEMS_TO_BE_BLOCKED, Arrays.asList("Firewall may be dropping the packets.", "Packets are lost due to network congestion.", "Server is overloaded and taking too much time to respond."));
            put(MAY_BE_REVERSE_PROXY, "");
            put(SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE, "No SSL certificate in JVM truststore.");
            put(KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS, "Either you have misspelled the key alias or it doesn't exist in the specified keystore path.");
            put(KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE, "Your keystore doesn't seem to be of type as you have specified.");
        }
    };

    /**
     * Probes the RMsis internal, local and host URLs plus the Jira base and internal URLs; for
     * https it also inspects the keystore named in the server properties. Returns processResult's
     * map, with "list" holding outcome maps in display order and "resolutions" holding advice
     * strings. If the scheme, host name, port, internal port or context path is unset, no probe
     * runs and both returned collections are empty.
     */
    public static Map diagnoseIssue(RMsisHome rmsisHome, RMsisConfiguration conf, HttpServletRequest request) {
        List<Map> list = new ArrayList<Map>();
        Map<String, Object> response = new HashMap<String, Object>();
        String scheme = conf.getRMsisScheme();
        String hostName = conf.getRMsisHostName();
        String contextPath = conf.getRMsisContextPath();
        String rpScheme = conf.getReverseProxyScheme();
        String rpHostName = conf.getReverseProxyHostName();
        // The internal URL is probed over plain http whatever scheme RMsis is configured with.
        String protocol = "http";

        /* Key details */
        String keystoreType = null, keystoreFile = null, keyAlias = null, keystorePass = null;
        String jiraBaseURL = JiraUtil.getJiraBaseUrl(request);
        String jiraInternalURL = conf.getJiraInternalURL();
        String internalURL, url, baseURL;
        Integer port = conf.getRMsisPort();
        Integer rpPort = conf.getReverseProxyPort();
        Integer internalPort = conf.getRMsisInternalPort();
        String internalHost = conf.getRMsisInternalHost();
        boolean hasReverseProxy = conf.hasReverseProxy();

        // Keystore settings come from the server properties; when those are absent all four stay
        // null, which matters only in the https branch below.
        Properties prs = rmsisHome.getServerProperties();

        if (null != prs) {
            keystoreType = prs.getProperty("keystoreType");
            keyAlias = prs.getProperty("keyAlias");
            keystoreFile = prs.getProperty("keystoreFile");
            keystorePass = prs.getProperty("keystorePass");
        }

        if (scheme == null || hostName == null || port == null || internalPort == null || contextPath == null) {
            return processResult(conf, response, list);
        }

        // Three views of the same RMsis endpoint: internal host and internal port over http,
        // internal host on the public port with the configured scheme, and the configured host
        // name on the public port. Comparing their results lets processResult separate a wrong
        // host name from a port that times out.
        internalURL = JiraUtil.makeURL(protocol, internalHost, internalPort, contextPath);

        url = JiraUtil.makeURL(scheme, internalHost, port, contextPath);

        baseURL = JiraUtil.makeURL(scheme, hostName, port, contextPath);

        String rpURL = null;
        // A reverse-proxy URL is built only when the proxy is enabled and all three of its
        // settings are present.
        if (hasReverseProxy && rpScheme != null && rpHostName != null && rpPort != null) {
            rpURL = JiraUtil.makeURL(rpScheme, rpHostName, rpPort, contextPath);
        }

        // The RMsis probes call jira/getRMsisConfiguration.json directly under the context path,
        // while the Jira probes go through rest/service/1.0/ for the plugin configuration
        // endpoint.
        Map internalResult = checkURL(internalURL + "jira/getRMsisConfiguration" + ".json");

        Map jiraBaseResult = checkURL(jiraBaseURL + "rest/service/1.0/" + "jira/getRMsisPluginConfiguration" + ".json");

        Map jiraInternalResult = checkURL(jiraInternalURL + "rest/service/1.0/" + "jira/getRMsisPluginConfiguration" + ".json");

        Map localResult, hostResult;
        //Look for Host RMsis accessibility only in case scheme is not HTTPs.
        if (!scheme.equals("https")) {
            localResult = checkURL(url + "jira/getRMsisConfiguration" + ".json");
            hostResult = checkURL(baseURL + "jira/getRMsisConfiguration" + ".json");
        } else {
            // For https, skip markers with no status or error code are stored in place of probe
            // results, so the host and port advice in processResult finds nothing to match for
            // them.
            localResult = skip(url + "jira/getRMsisConfiguration" + ".json");
            hostResult = skip(baseURL + "jira/getRMsisConfiguration" + ".json");
        }

        if (rpURL != null) {
            // The reverse-proxy URL is recorded but never probed, and its entry is placed first in
            // the list.
            Map rpResult = skip(rpURL + "jira/getRMsisConfiguration" + ".json");
            list.add(rpResult);
            response.put("rpRMsis", rpResult);
        }

        // List order is the order in which entries are shown, while the response keys are what
        // processResult looks up.
        list.add(internalResult);
        response.put("internalRMsis", internalResult);
        list.add(localResult);
        response.put("localRMsis", localResult);
        list.add(hostResult);
        response.put("hostRMsis", hostResult);

        list.add(jiraBaseResult);
        response.put("baseJIRA", jiraBaseResult);
        // When Jira's base and internal URLs are the same string, the second probe would only
        // repeat the first, so it is left out of the list but still stored under internalJIRA.
        if(!jiraBaseURL.equals(jiraInternalURL)) {
            list.add(jiraInternalResult);
        }
        response.put("internalJIRA", jiraInternalResult);

        // Keystore inspection runs only for https; a missing alias or a DER read failure adds one
        // entry under the key "keystore".
        if (scheme.equals("https")) {
            FileInputStream in2 = null;
            try {
                KeyStore ks = KeyStore.getInstance(keystoreType);
                // Blank values are replaced before loading, so an unset password or alias still
                // leads to a definite alias check.
                if (keystorePass == null || keystorePass.equals("")) {
                    keystorePass = "changeit";
                }
                if (keyAlias == null || keyAlias.equals("")) {
                    keyAlias = "tomcat";
                }

                char[] password = keystorePass.toCharArray();
                in2 = new FileInputStream(keystoreFile);
                ks.load(in2, password);
                boolean containsAlias = ks.containsAlias(keyAlias);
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
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                errorMsg = errorMsg != null ? errorMsg.toLowerCase() : "";
                if (e instanceof IOException && errorMsg.startsWith("derinputstream.getlength()")) {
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
            } finally {

                // The stream is closed whether or not load succeeded, and a failure to close is
                // only printed.
                if (in2 != null) {
                    try {
                        in2.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return processResult(conf, response, list);
    }

    /**
     * Turns the response map from diagnoseIssue into advice strings. Missing keys are tolerated:
     * an absent internalRMsis becomes an empty map and other absent entries leave their codes
     * null, so an empty response gives empty resolutions. Returns a new map holding the caller's
     * list under "list" and the advice under "resolutions".
     */
    private static Map processResult(RMsisConfiguration conf, Map map, List<Map> list) {
        List<String> resolutions = new ArrayList<String>();
        Map<String, Object> result = new HashMap<String, Object>();

        Map internalRMsis = (Map) map.get("internalRMsis");
        Map localRMsis = (Map) map.get("localRMsis");
        Map hostRMsis = (Map) map.get("hostRMsis");

        if (null == internalRMsis) {
            internalRMsis = new HashMap();
        }
        Integer localStatusCode = null;
        Integer hostStatusCode = null;
        Integer localErrorCode = null;
        Integer hostErrorCode = null;
        Boolean localSkipped = null;
        Boolean hostSkipped = null;

        String scheme = conf.getRMsisScheme();

        Integer internalStatusCode = (Integer)internalRMsis.get("statusCode");

        if (localRMsis != null) {
            localErrorCode = (Integer)localRMsis.get("errorCode");
            localStatusCode = (Integer)localRMsis.get("statusCode");
            localSkipped = (Boolean)internalRMsis.get("skip");
        }

        if (hostRMsis != null) {
            hostErrorCode = (Integer)hostRMsis.get("errorCode");
            hostStatusCode = (Integer)hostRMsis.get("statusCode");
            hostSkipped = (Boolean)internalRMsis.get("skip");
        }

        // Skip flags default to false when no value was found.
        if (null == localSkipped) {
            localSkipped = false;
        }

        if (null == hostSkipped) {
            hostSkipped = false;
        }

        // An internal-port timeout is reported on its own, regardless of the skip flags or of any
        // other result.
        if(null!=internalStatusCode && internalStatusCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) {
            resolutions.add("\"Connection timed out\" exception occurred while trying to access RMsis on Internal port. It seems that network firewall is either blocking the commnunication or dropping the packets. Please make sure that mentioned host and port are accessible on your network.");
        }

        if (!localSkipped && !hostSkipped) {
            // Host and port advice is given only when the internal probe got HTTP 200, so RMsis is
            // known to answer and any failure lies on the external path.
            if (null != internalStatusCode && 200 == internalStatusCode) {

                if (hostErrorCode != null && hostErrorCode.equals(URL_HOST_PROBLEM)) { //Most probably invalid host name mentioned.
                    resolutions.add("It seems that you have provided the wrong host name \"" + conf.getRMsisHostName() + "\". Please validate hostname configuration in your RMsis Server Settings.");
                }

                // When both the local and the host probe time out, the external-port message is
                // chosen. The case of local 200 with a host timeout is tested only otherwise, so
                // at most one of these two sentences is added.
                if (null != localErrorCode && localErrorCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED) && null != hostErrorCode && hostErrorCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) { //Definitely Firewall.
                    resolutions.add("\"Connection timed out\" exception occurred while trying to access RMsis on External port. It seems that network firewall is either blocking the commnunication or dropping the packets. Please make sure that mentioned host and port are accessible on your network.");
                } else if (null != localStatusCode && 200 == localStatusCode && null != hostErrorCode && hostErrorCode.equals(URL_PORT_SEEMS_TO_BE_BLOCKED)) {//Definitely a Firewall.
                    resolutions.add("You can communicate locally, but \"Connection timed out\" exception occurred while accessing \"" + conf.getRMsisHostName() + "\" on port \"" + conf.getRMsisPort() + "\". " +
                            "It seems that network firewall is either blocking the commnunication or dropping the packets. Please make sure that mentioned host and port are accessible on your network.");
                }
            }
        }

        // For https, the keystore entry from diagnoseIssue decides the advice. Without one, a
        // generic keystore message is added when hostRMsis exists and Util.isPortAvailable returns
        // true for the configured RMsis port.
        if(scheme!=null && scheme.equals("https")) {
            Map keystoreIssue = (Map)map.get("keystore");
            if(keystoreIssue!=null) {
                Integer errorCode = (Integer)keystoreIssue.get("errorCode");
                if(errorCode!=null) {
                    if(errorCode.intValue() == KEYSTORE_DOES_NOT_HAVE_SPECIFIED_ALIAS) {
                        resolutions.add("Either you have misspelled the key alias \""+keystoreIssue.get("keyAlias")+"\" or it doesn't exist in the keystore path \""+keystoreIssue.get("keystoreFile")+"\". " +
                                "Please validate your keystore configuration in your RMsis Server Settings.");
                    } else if(errorCode.intValue() == KEYSTORE_FILE_IS_NOT_OF_SPECIFIED_TYPE) {
                        resolutions.add("Your keystore \"" + keystoreIssue.get("keystoreFile")+ "\"doesn't seem to be of type \"" + keystoreIssue.get("keystoreType")+"\". "+
                                "Please validate and fix your keystore configuration in RMsis Server Settings.");
                    }
                }
            } else {
                if(hostRMsis!=null && Util.isPortAvailable(conf.getRMsisPort())) {
                    resolutions.add("It seems that you have mis-configured RMsis keystore configurations.");
                }
            }
        }

        result.put("list",list);
        result.put("resolutions",resolutions);
        return result;
    }

    /**
     * Probes a URL with redirects followed; every live check in diagnoseIssue goes through this
     * overload.
     */
    static Map checkURL(String url) {
        return checkURL(url, true);
    }

    /**
     * Builds a result map with the url and the redirect flag, then classifies the RestClient
     * outcome. An exception in the returned map is mapped by its type and the prefix of its
     * lowercased message: for example, a ConnectException saying Connection timed out becomes code
     * 5 with three possible causes. The HTTP status is recorded next and sets the code only when
     * the exception left none. Any failure during this is logged and the partial map is returned.
     */
    private static Map checkURL(String url, boolean followRedirects) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("url", url);
        result.put("followRedirects", followRedirects);
        try {
            Map map = RestClient.checkURL(url, followRedirects);

            Exception e = (Exception) map.get("exception");
            if (e != null) {
                String errorMsg = e.getMessage();
                result.put("exception", errorMsg);
                result.put("stackTrace", Util.getStackTrace(e));

                // Messages are lowercased so the prefix tests ignore case; a null message becomes
                // empty and matches no prefix.
                errorMsg = errorMsg != null ? errorMsg.toLowerCase() : "";

                if (e instanceof IllegalStateException) {
                    if (errorMsg.startsWith("unsupported protocol")) {
                        result.put("errorCode", URL_SCHEME_PROBLEM);
                        result.put("resolution", possibleResolutions.get(URL_SCHEME_PROBLEM));
                    } else { //Unknown problem
                        result.put("errorCode", UNKNOWN_PROBLEM);
                    }

                } else if (e instanceof NoRouteToHostException) {

                    result.put("errorCode", NO_ROUTE_TO_HOST);
                    result.put("resolution", possibleResolutions.get(NO_ROUTE_TO_HOST));

                } else if (e instanceof UnknownHostException) {

                    result.put("errorCode", URL_HOST_PROBLEM);
                    result.put("resolution", possibleResolutions.get(URL_HOST_PROBLEM));

                } else if (e instanceof ConnectException) {

                    if (errorMsg.startsWith("connection refused")) {
                        result.put("errorCode", URL_PORT_NOT_BIND);
                        result.put("resolution", possibleResolutions.get(URL_PORT_NOT_BIND));
                    } else if (errorMsg.startsWith("connection timed out")) {
                        result.put("errorCode", URL_PORT_SEEMS_TO_BE_BLOCKED);
                        result.put("resolution", possibleResolutions.get(URL_PORT_SEEMS_TO_BE_BLOCKED));
                    } else { //Unknown problem
                        result.put("errorCode", UNKNOWN_PROBLEM);
                    }

                } else if (e instanceof SSLHandshakeException) {

                    // An SSL handshake failure with any other message gets no error code here.
                    if (errorMsg.startsWith("sun.security.validator.validatorexception: pkix path building failed")) {
                        result.put("errorCode", Diagnostics.SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE);
                        result.put("resolution", possibleResolutions.get(Diagnostics.SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE));
                    }

                }
            }

            // Without a status, only the URL, the redirect flag and any exception details are
            // returned.
            if (map.get("status") != null) {
                // 0 is passed as the fallback value, and a status of 0 is classified as
                // UNKNOWN_PROBLEM below.
                int statusCode = Util.getInteger(map.get("status"), 0);
                result.put("statusCode", statusCode);

                // Status classification runs only when no exception has already set a code. Both
                // 302 and 404 are read as a possible reverse proxy, while statuses not listed,
                // such as 500, leave errorCode unset even though statusCode records them.
                if (result.get("errorCode") == null) {
                    if (statusCode == 200) {
                        result.put("errorCode", RESPONSE_OK);
                    } else if (statusCode == 0) {
                        result.put("errorCode", UNKNOWN_PROBLEM);
                    } else if (statusCode == 302) {
                        result.put("errorCode", MAY_BE_REVERSE_PROXY);
                        result.put("resolution", possibleResolutions.get(MAY_BE_REVERSE_PROXY));
                    } else if (statusCode == 400) {
                        result.put("errorCode", MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT);
                        result.put("resolution", possibleResolutions.get(MAY_BE_SOME_OTHER_SERVICE_IS_RUNNING_ON_PORT));
                    } else if (statusCode == 404) {
                        result.put("errorCode", MAY_BE_REVERSE_PROXY);
                        result.put("resolution", possibleResolutions.get(MAY_BE_REVERSE_PROXY));
                    }
                }
                result.put("response", Util.getString(map.get("response")));
            } else {
                LOGGER.error("Method : null");
            }
        } catch (Exception ex) {
            LOGGER.error("An error while anaylzing response : " + ex.getMessage());
        }
        return result;
    }

    /**
     * Builds a placeholder entry for a check that is not run: it has url, title and skip set to
     * true, but no statusCode or errorCode.
     */
    private static Map<String, Object> skip(String url) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", url);
        map.put("title", SKIP_MESSAGE);
        map.put("skip", true);
        return map;
    }
}
