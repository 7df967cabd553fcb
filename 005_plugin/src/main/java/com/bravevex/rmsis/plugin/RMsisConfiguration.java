/*
 * Keeps the plugin's settings as strings in a keyed store reached through StorageUtils, and
 * derives from them the URLs and ports used to reach the RMsis server. Most settings come as a
 * getter, a setter pair and sometimes an unset method: the WX setter lets storage exceptions
 * escape, while the plain setter logs and swallows them. Getters log failures and return null or a
 * fixed fallback. getRMsisBaseURL first asks the server properties file in the RMsis home for an
 * internal port and, failing that, builds the external URL from either the reverse-proxy or the
 * direct settings. reset clears every key listed in parameters.
 */
package com.bravevex.rmsis.plugin;

import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.RMsisHome;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.StorageUtils;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RMsisConfiguration {
  // Storage params
  public static String RMSIS_OLD_BASE_URL = "rmsis-url";
  public static String RMSIS_PLUGIN_VERSION = "rmsis-plugin-version";
  public static String RMSIS_OLD_PLUGIN_VERSION = "rmsis-old-plugin-version";
  public static String DEBUG_MODE = "debug-mode";
  public static String IS_EMBEDDED_SERVER = "is-embedded-server";
  public static String RMSIS_SCHEME = "rmsis-scheme";
  public static String RMSIS_PORT = "rmsis-port";
  public static String RMSIS_HOST_NAME = "rmsis-host-name";
  public static String RMSIS_CONTEXT_PATH = "rmsis-context-path";
  public static String HAS_RMSIS_HOME_SETUP = "rmsis-home-setup";
  public static String HAS_RMSIS_DB_SETUP = "rmsis-db-setup";
  public static String HAS_RMSIS_MAIL_SETUP = "rmsis-mail-setup";
  public static String HAS_REVERSE_PROXY = "has-reverse-proxy";
  public static String REVERSE_PROXY_SCHEME = "reverse-proxy-scheme";
  public static String REVERSE_PROXY_HOST_NAME = "reverse-proxy-hostname";
  public static String REVERSE_PROXY_PORT = "reverse-proxy-port";
  public static String JIRA_INTERNAL_URL = "jira-internal-url";
  public static String LAST_MIGRATED_STEP = "last-migrated-step";
  public static String JVM_MIN_MEMORY = "jvm-min-memory";
  public static String JVM_MAX_MEMORY = "jvm-max-memory";

  /**
   * Keys that reset() removes one by one. LAST_MIGRATED_STEP is not listed, so reset leaves
   * migration progress in place, and any new key must be added here to be cleared.
   */
  String[] parameters = {RMSIS_OLD_BASE_URL, RMSIS_PLUGIN_VERSION, RMSIS_OLD_PLUGIN_VERSION, DEBUG_MODE, IS_EMBEDDED_SERVER, RMSIS_PORT, RMSIS_HOST_NAME, RMSIS_CONTEXT_PATH, HAS_RMSIS_HOME_SETUP, HAS_RMSIS_DB_SETUP, HAS_RMSIS_MAIL_SETUP, RMSIS_SCHEME, HAS_REVERSE_PROXY, REVERSE_PROXY_SCHEME, REVERSE_PROXY_HOST_NAME, REVERSE_PROXY_PORT, JIRA_INTERNAL_URL, JVM_MIN_MEMORY, JVM_MAX_MEMORY};

  /**
   * Storage handle obtained once per instance from makeDefault; every getter, setter and unset
   * below reads and writes through it.
   */
  StorageUtils utils = StorageUtils.makeDefault();

  private static final Logger LOG = Logger.getLogger(RMsisConfiguration.class);

  /**
   * Supplies serverPropertiesFilePath, which getRMsisInternalPort reads again on every call.
   */
  RMsisHome rmsisHome;
  
  public RMsisConfiguration(RMsisHome rmsisHome) {
    this.rmsisHome = rmsisHome;
  }

  // With Exception means that the configuration is invalid.
  // Without Exception means that it can be null.
  public String getRMsisBaseURLWX() throws RMsisPluginException {
    String baseURL = getRMsisBaseURL();
    // Turns a null URL into RMsisPluginException, so callers of this variant never receive null.
    if(baseURL == null) {
      throw new RMsisPluginException("Invalid RMsis Configuration.");
    }

    return baseURL;
  }

  public String getRMsisInternalURL(){
    // Delegates unchanged, so the internal and base URLs always agree.
    return getRMsisBaseURL();
  }
  
  public String getRMsisBaseURL() {
    Integer port = getRMsisInternalPort();
    if(null == port){
      return getRMsisExternalBaseURL();
    }
    // Scheme and host are fixed here; the stored scheme and host name are consulted only on the
    // external path.
    String hostname = "127.0.0.1";
    String scheme = "http";
    String contextPath = getRMsisContextPath();
    return JiraUtil.makeURL(scheme, hostname, port, contextPath);
  }

  /**
   * Chooses between reverse-proxy and direct settings by hasReverseProxy.
   */
  public String getRMsisExternalBaseURL() {
    String scheme;
    String hostname;
    Integer port;
    String contextPath;

    if (hasReverseProxy()) {
      scheme = getReverseProxyScheme();
      hostname = getReverseProxyHostName();
      port = getReverseProxyPort();
      // The proxy branch always uses "/rm" and ignores the stored context path.
      contextPath = "/rm";
    } else {
      port = getRMsisPort();
      hostname = getRMsisHostName();
      scheme = getRMsisScheme();
      contextPath = getRMsisContextPath();
    }

    // A null or blank scheme, e.g. "  ", becomes "http". Host name and port are passed on as read,
    // even when null.
    if (scheme == null || scheme.trim().equals("")) {
      scheme = "http";
    }

    return JiraUtil.makeURL(scheme, hostname, port, contextPath);
  }

  /**
   * Follows the same proxy-or-direct choice as getRMsisExternalBaseURL but never consults the
   * internal port from the properties file.
   */
  public Integer getRMsisBasePort() {
    if (hasReverseProxy()) {
      return getReverseProxyPort();
    } else {
      return getRMsisPort();
    }
  }

  /**
   * Reads the old base URL key, which reset also clears; nothing in this class writes it.
   */
  public String getObseleteRMsisBaseURL() {
    try {
      return utils.getString(RMSIS_OLD_BASE_URL);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    
    return null;
  }

  public String getStoredPluginVersion() {
    try {
      // Like the other string getters, a storage exception is logged and the method returns null,
      // so callers cannot tell a failure from an unset value.
      return utils.getString(RMSIS_PLUGIN_VERSION);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  /**
   * Lets storage exceptions reach the caller, unlike setStoredPluginVersion below.
   */
  public void setStoredPluginVersionWX(String pluginVersion) throws Exception {
    utils.saveString(RMSIS_PLUGIN_VERSION, pluginVersion);
  }

  public void setStoredPluginVersion(String pluginVersion) {
    try {
      // A failed save is only logged; the caller sees a normal return.
      setStoredPluginVersionWX(pluginVersion);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetStoredPluginVersion() {
    try {
      utils.remove(RMSIS_PLUGIN_VERSION);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public String getOldPluginVersion() {
    try {
      return utils.getString(RMSIS_OLD_PLUGIN_VERSION);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setOldPluginVersionWX(String oldPluginVersion) throws Exception {
    utils.saveString(RMSIS_OLD_PLUGIN_VERSION, oldPluginVersion);
  }

  public void setOldPluginVersion(String oldPluginVersion) {
    try {
      setOldPluginVersionWX(oldPluginVersion);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetOldPluginVersion() {
    try {
      utils.remove(RMSIS_OLD_PLUGIN_VERSION);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean isDebugOn() {
    try {
      // Passes true to Util.getBoolean and returns true when storage throws, so a storage failure
      // reports debug mode as on.
      return Util.getBoolean(utils.getString(DEBUG_MODE), true);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return true;
  }

  public void setDebugModeWX(String isDebugOn) throws Exception {
    utils.saveString(DEBUG_MODE, isDebugOn);
  }

  public void setDebugMode(String isDebugOn) {
    try {
      setDebugModeWX(isDebugOn);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetDebugMode() {
    try {
      utils.remove(DEBUG_MODE);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Boolean isEmbeddedServer() {
    try {
      // Same pattern as isDebugOn, so a storage error reports an embedded server.
      // getJiraInternalURL(request) passes this flag on to JiraUtil.
      return Util.getBoolean(utils.getString(IS_EMBEDDED_SERVER), true);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return true;
  }

  public void setEmbeddedServerWX(String isEmbeddedServer) throws Exception {
    utils.saveString(IS_EMBEDDED_SERVER, isEmbeddedServer);
  }

  public void setEmbeddedServer(String isEmbeddedServer) {
    try {
      setEmbeddedServerWX(isEmbeddedServer);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetEmbeddedServer() {
    try {
      utils.remove(IS_EMBEDDED_SERVER);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public String getRMsisScheme() {
    try {
      return utils.getString(RMSIS_SCHEME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setRMsisSchemeWX(String rmsisScheme) throws Exception {
    utils.saveString(RMSIS_SCHEME, rmsisScheme);
  }

  public void setRMsisScheme(String rmsisScheme) {
    try {
      setRMsisSchemeWX(rmsisScheme);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetRMsisScheme() {
    try {
      utils.remove(RMSIS_SCHEME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Integer getRMsisPort() {
    try {
      // The port is stored as a string and parsed by Util.getInteger on each read; the setters
      // accept any string without checking it.
      return Util.getInteger(utils.getString(RMSIS_PORT));
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setRMsisPortWX(String rmsisPort) throws Exception {
    utils.saveString(RMSIS_PORT, rmsisPort);
  }

  public void setRMsisPort(String rmsisPort) {
    try {
      setRMsisPortWX(rmsisPort);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetRMsisPort() {
    try {
      utils.remove(RMSIS_PORT);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }
    
  public String getRMsisHostName() {
    try {
      return utils.getString(RMSIS_HOST_NAME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setRMsisHostNameWX(String rmsisHostName) throws Exception {
    utils.saveString(RMSIS_HOST_NAME, rmsisHostName);
  }

  public void setRMsisHostName(String rmsisHostName) {
    try {
      setRMsisHostNameWX(rmsisHostName);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetRMsisHostName() {
    try {
      utils.remove(RMSIS_HOST_NAME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  /**
   * A stored URL always wins. Only when nothing is stored, or reading failed, and a request is
   * given is a default derived from the request and the embedded-server flag; with a null request
   * the result is null.
   */
  public String getJiraInternalURL(HttpServletRequest request) {
    String jiraInternalURL = getJiraInternalURL();
    if (jiraInternalURL == null && request != null) {
      return JiraUtil.getDefaultJiraInternalURL(isEmbeddedServer(), request);
    }
    return jiraInternalURL;
  }

  public String getJiraInternalURL() {
    String url = null;
    try {
      url = utils.getString(JIRA_INTERNAL_URL);
      if (url != null && !url.endsWith("/")) {
        url += "/";
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return url;
  }

  public void setJiraInternalURLWX(String jiraInternalURL) throws Exception {
    utils.saveString(JIRA_INTERNAL_URL, jiraInternalURL);
  }

  public void setJiraInternalURL(String jiraInternalURL) {
    try {
      setJiraInternalURLWX(jiraInternalURL);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetJiraInternalURL() {
    try {
      utils.remove(JIRA_INTERNAL_URL);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public String getRMsisContextPath() {
    try {
      return utils.getString(RMSIS_CONTEXT_PATH);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setRMsisContextPathWX(String rmsisContextPath) throws Exception {
    utils.saveString(RMSIS_CONTEXT_PATH, rmsisContextPath);
  }

  public void setRMsisContextPath(String rmsisContextPath) {
    try {
      setRMsisContextPathWX(rmsisContextPath);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetRMsisContextPath() {
    try {
      utils.remove(RMSIS_CONTEXT_PATH);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean hasRMsisHomeSetup() {
    try {
      // Setup flags pass false to Util.getBoolean and also return false when storage throws, so an
      // error reads as not yet set up.
      return Util.getBoolean(utils.getString(HAS_RMSIS_HOME_SETUP), false);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return false;
  }

  public void setHasRMsisHomeSetup(boolean hasRMsisHomeSetup) {
    try {
      // Concatenation stores the flag as the string "true" or "false".
      utils.saveString(HAS_RMSIS_HOME_SETUP, hasRMsisHomeSetup + "");
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean hasRMsisDBSetup() {
    try {
      return Util.getBoolean(utils.getString(HAS_RMSIS_DB_SETUP), false);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return false;
  }

  public void setHasRMsisDBSetup(boolean hasRMsisDBSetup) {
    try {
      utils.saveString(HAS_RMSIS_DB_SETUP, hasRMsisDBSetup + "");
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean hasRMsisMailSetup() {
    try {
      return Util.getBoolean(utils.getString(HAS_RMSIS_MAIL_SETUP), false);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return false;
  }

  public void setHasRMsisMailSetup(boolean hasRMsisMailSetup) {
    try {
      utils.saveString(HAS_RMSIS_MAIL_SETUP, hasRMsisMailSetup + "");
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean hasReverseProxy() {
    try {
      // Decides which branch getRMsisExternalBaseURL and getRMsisBasePort take; a storage error
      // selects the direct settings.
      return Util.getBoolean(utils.getString(HAS_REVERSE_PROXY), false);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return false;
  }

  public void setHasReverseProxy(boolean hasReverseProxy) {
    try {
      utils.saveString(HAS_REVERSE_PROXY, hasReverseProxy + "");
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public String getReverseProxyScheme() {
    try {
      return utils.getString(REVERSE_PROXY_SCHEME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setReverseProxySchemeWX(String reverseProxyScheme) throws Exception {
    utils.saveString(REVERSE_PROXY_SCHEME, reverseProxyScheme);
  }

  public void setReverseProxyScheme(String reverseProxyScheme) {
    try {
      setReverseProxySchemeWX(reverseProxyScheme);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public String getReverseProxyHostName() {
    try {
      return utils.getString(REVERSE_PROXY_HOST_NAME);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setReverseProxyHostNameWX(String reverseProxyHostName) throws Exception {
    utils.saveString(REVERSE_PROXY_HOST_NAME, reverseProxyHostName);
  }

  public void setReverseProxyHostName(String reverseProxyHostName) {
    try {
      setReverseProxyHostNameWX(reverseProxyHostName);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Integer getReverseProxyPort() {
    try {
      // Parsed the same way as getRMsisPort; a null result reaches makeURL unchanged in the proxy
      // branch.
      return Util.getInteger(utils.getString(REVERSE_PROXY_PORT));
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public void setReverseProxyPortWX(String reverseProxyPort) throws Exception {
    utils.saveString(REVERSE_PROXY_PORT, reverseProxyPort);
  }

  public void setReverseProxyPort(String reverseProxyPort) {
    try {
      setReverseProxyPortWX(reverseProxyPort);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Integer getLastMigratedStep() {
    Integer step = null;
    try {
      step = Util.getInteger(utils.getString(LAST_MIGRATED_STEP));
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    // Nothing stored, an unparseable value or a storage error all read as step 0.
    if (step == null) {
      step = 0;
    }
    return step;
  }

  public void setLastMigratedStepWX(String lastMigratedStep) throws Exception{
    utils.saveString(LAST_MIGRATED_STEP, lastMigratedStep);
  }

  public void setLastMigratedStep(String lastMigratedStep) {
    try {
      setLastMigratedStepWX(lastMigratedStep);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Integer getJVMMinMemory() {
    Integer minMemory = null;
    try {
      minMemory = Util.getInteger(utils.getString(JVM_MIN_MEMORY));
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    // Nothing stored or a failed read falls back to 256.
    if (minMemory == null) {
      minMemory = 256;
    }
    return minMemory;
  }

  public void setJVMMinMemoryWX(String minMemory) throws Exception {
    utils.saveString(JVM_MIN_MEMORY, minMemory);
  }

  public void setJVMMinMemory(String minMemory) {
    try {
      setJVMMinMemoryWX(minMemory);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetJVMMinMemory() {
    try {
      utils.remove(JVM_MIN_MEMORY);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public Integer getJVMMaxMemory() {
    Integer maxMemory = null;
    try {
      maxMemory = Util.getInteger(utils.getString(JVM_MAX_MEMORY));
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    // Nothing stored or a failed read falls back to 1024.
    if (maxMemory == null) {
      maxMemory = 1024;
    }
    return maxMemory;
  }

  public void setJVMMaxMemoryWX(String maxMemory) throws Exception {
    utils.saveString(JVM_MAX_MEMORY, maxMemory);
  }

  public void setJVMMaxMemory(String maxMemory) {
    try {
      setJVMMaxMemoryWX(maxMemory);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void unsetJVMMaxMemory() {
    try {
      utils.remove(JVM_MAX_MEMORY);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void reset() {
    // Each key is removed independently; a failure on one is logged with its message only, and the
    // loop goes on to the next key.
    for (String parameter : parameters) {
      try {
        utils.remove(parameter);
      } catch (Exception e) {
        LOG.error(e.getMessage());
      }
    }
  }
  
  /**
   * Re-reads the properties file on every call, with no caching. The file stream is closed by
   * try-with-resources.
   */
  public Integer getRMsisInternalPort(){
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(rmsisHome.serverPropertiesFilePath)) {
      properties.load(in);
      LOG.info("Reading internal port");
      String property = properties.getProperty("internal.port");
      // An absent internal.port key returns null, which makes getRMsisBaseURL fall back to the
      // external URL.
      if(null == property){
        LOG.info("Internal port not yet ready");
        return null;
      }
      return Util.getInteger( property );
    } catch (Exception e) {
      LOG.error("Error reading server propertiesfile");
      LOG.error(e.getMessage(), e);
    }
    return null;
  }
}
