/*
 * Stores and reads the plugin's RMsis settings as named entries through a StorageUtils instance,
 * and builds from them the URLs used to reach RMsis and Jira. Most settings have a throwing WX
 * setter and a wrapper that logs and swallows the exception. Getters log failures and return null
 * or a fixed default. The base URL comes from internal.port and internal.host in the RMsisHome
 * server properties when a port is present; otherwise it comes from the stored direct or reverse
 * proxy settings. The ClusterManager decides whether node-specific addresses are built from the
 * current node's IP.
 */
package com.bravevex.rmsis.plugin.conf;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.RMsisHome;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.StorageUtils;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Wrapper to interact with RMsis configuration objects. The admin has to provide these
 * configuration details and stored in Jira storage. If the storage is not provisioned, the
 * RMsis integration wouldn't work.
 */
public class RMsisConfiguration {
	
    /**
     * Loopback address that getNodeIP returns whenever Jira is not clustered.
     */
    public static final String LOCALHOST = "127.0.0.1";
	
	private static final Logger LOG = Logger.getLogger(RMsisConfiguration.class);
    /**
     * Storage key for the startup time; unlike the other keys it is read and written as a number
     * through getNumber and saveNumber.
     */
    private static final String APPLICATION_STARTUP_TIME = "APPLICATION_STARTUP_TIME";
	
	//Configuration parameters needed to interact with Requirements
	private static String RMSIS_OLD_BASE_URL = "rmsis-url";
	private static String RMSIS_PLUGIN_VERSION = "rmsis-plugin-version";
	private static String RMSIS_OLD_PLUGIN_VERSION = "rmsis-old-plugin-version";
	private static String DEBUG_MODE = "debug-mode";
	private static String IS_EMBEDDED_SERVER = "is-embedded-server";
	
	/**
	 * Keys for the directly configured RMsis address, used by getRMsisExternalBaseURL when no
	 * reverse proxy is set; the context path is also used for the internal URL.
	 */
	private static String RMSIS_SCHEME = "rmsis-scheme";
	private static String RMSIS_PORT = "rmsis-port";
	private static String RMSIS_HOST_NAME = "rmsis-host-name";
	private static String RMSIS_CONTEXT_PATH = "rmsis-context-path";
	
	/**
	 * Keys for the three setup flags, each saved as the text form of a boolean by its setter.
	 */
	private static String HAS_RMSIS_HOME_SETUP = "rmsis-home-setup";
	private static String HAS_RMSIS_DB_SETUP = "rmsis-db-setup";
	private static String HAS_RMSIS_MAIL_SETUP = "rmsis-mail-setup";

	/**
	 * Keys for the reverse proxy address; when the has-reverse-proxy flag reads true, these
	 * replace the direct scheme, host and port in the external URL.
	 */
	private static String HAS_REVERSE_PROXY = "has-reverse-proxy";
	private static String REVERSE_PROXY_SCHEME = "reverse-proxy-scheme";
	private static String REVERSE_PROXY_HOST_NAME = "reverse-proxy-hostname";
	private static String REVERSE_PROXY_PORT = "reverse-proxy-port";
	
	/**
	 * Stored Jira URL; getJiraInternalURL appends a trailing slash when reading it.
	 */
	private static String JIRA_INTERNAL_URL = "jira-internal-url";
	/**
	 * Migration progress counter; it is not in the parameters array, so reset leaves it in place.
	 */
	private static String LAST_MIGRATED_STEP = "last-migrated-step";
	
	/**
	 * Keys for the JVM memory settings, read back with defaults of 256 and 1024 when no value is
	 * obtained.
	 */
	private static String JVM_MIN_MEMORY = "jvm-min-memory";
	private static String JVM_MAX_MEMORY = "jvm-max-memory";
	
  /**
   * Keys that reset removes one by one; a key missing from this array is not cleared by reset.
   */
  private String[] parameters = {
      RMSIS_OLD_BASE_URL,
      RMSIS_PLUGIN_VERSION,
      RMSIS_OLD_PLUGIN_VERSION,
      DEBUG_MODE,
      IS_EMBEDDED_SERVER,
      RMSIS_PORT,
      RMSIS_HOST_NAME,
      RMSIS_CONTEXT_PATH,
      HAS_RMSIS_HOME_SETUP,
      HAS_RMSIS_DB_SETUP,
      HAS_RMSIS_MAIL_SETUP,
      RMSIS_SCHEME,
      HAS_REVERSE_PROXY,
      REVERSE_PROXY_SCHEME,
      REVERSE_PROXY_HOST_NAME,
      REVERSE_PROXY_PORT,
      JIRA_INTERNAL_URL,
      JVM_MIN_MEMORY,
      JVM_MAX_MEMORY,
      APPLICATION_STARTUP_TIME
  };
  /**
   * Backing store for every key except the server properties, created once per instance by
   * StorageUtils.makeDefault.
   */
  private StorageUtils utils = StorageUtils.makeDefault();
    /**
     * Source of the server properties that supply internal.host and internal.port.
     */
    private RMsisHome rmsisHome;
    /**
     * Tells whether Jira is clustered and, if so, supplies the live nodes used to find the current
     * node's IP.
     */
    private ClusterManager clusterManager;

  public RMsisConfiguration(RMsisHome rmsisHome, ClusterManager clusterManager) {
        this.rmsisHome = rmsisHome;
        this.clusterManager = clusterManager;
    }
	
	/**
	 * Same as getRMsisBaseURL, but turns a null result into an RMsisPluginException for callers
	 * that cannot proceed without an address.
	 */
	public String getRMsisBaseURLWX() throws RMsisPluginException  {
        String baseURL = getRMsisBaseURL();
        if (baseURL == null) {
            throw new RMsisPluginException("Invalid RMsis Configuration.");
        }
        return baseURL;
	}
	
    /**
     * Alias for getRMsisBaseURL, so it may return the external URL when no internal port is known.
     */
    public String getRMsisInternalURL() {
        return getRMsisBaseURL();
    }

  public String getRMsisBaseURL() {
    Integer port = getRMsisInternalPort();
    if (null == port) {
      return getRMsisExternalBaseURL();
    }

    // The host can still be null here if the properties hold a port but no host; it is passed to
    // makeURL as read.
    String hostname = getRMsisInternalHost();
    String scheme =
        "http"; // the internal connection always uses http
    String contextPath = getRMsisContextPath();
    return JiraUtil.makeURL(scheme, hostname, port, contextPath);
  }

    /**
     * Returns internal.host from the server properties, or null when the properties are missing,
     * the entry is absent or reading throws; failures are logged, not raised.
     */
    public String getRMsisInternalHost() {
        try {
            Properties properties = rmsisHome.getServerProperties();
      if (null != properties) {
        LOG.info("Reading internal host");
        String property = properties.getProperty("internal.host");
        if (null == property) {
          LOG.info("Internal host not yet ready");
        } else {
          return property;
        }
      }
    } catch (Exception e) {
      LOG.error("Error reading server properties file");
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  /**
   * Builds the address users reach RMsis at, from either the reverse proxy settings or the direct
   * settings; a null host, port or context path is passed on to makeURL as read.
   */
  public String getRMsisExternalBaseURL() {
    String scheme;
    String hostname;
    Integer port;
    String contextPath;

    // behind a reverse proxy the context path is always /rm
    if (hasReverseProxy()) {
      scheme = getReverseProxyScheme();
      hostname = getReverseProxyHostName();
      port = getReverseProxyPort();
      contextPath = "/rm";
    } else {
      port = getRMsisPort();
      hostname = getRMsisHostName();
      scheme = getRMsisScheme();
      contextPath = getRMsisContextPath();
    }
    // After trim, a scheme made only of whitespace is treated the same as a missing one.
    if (scheme == null || scheme.trim().equals("")) {
      // no scheme stored, fall back to http
      scheme = "http";
    }
    return JiraUtil.makeURL(scheme, hostname, port, contextPath);
  }
	
	/**
	 * Port half of the external URL choice: it follows the same reverse proxy switch as
	 * getRMsisExternalBaseURL and ignores the internal port.
	 */
	public Integer getRMsisBasePort() {
		if(hasReverseProxy()) {
			return getReverseProxyPort();
		}
		else {
			return getRMsisPort();
		}
	}
	
	/**
	 * Reads the rmsis-url entry, which no method in this class writes; reset clears it.
	 */
	public String getObseleteRMsisBaseURL() {
		try { return utils.getString(RMSIS_OLD_BASE_URL);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Returns null when reading fails; the error is only logged.
	 */
	public String getStoredPluginVersion() {
		try { return utils.getString(RMSIS_PLUGIN_VERSION);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Non-throwing wrapper over setStoredPluginVersionWX; a storage failure is logged and the call
	 * returns normally.
	 */
	public void setStoredPluginVersion(String pluginVersion) {
		try { setStoredPluginVersionWX(pluginVersion);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Throwing variant for callers that must know whether the save succeeded; the other WX setters
	 * follow the same split.
	 */
	public void setStoredPluginVersionWX(String pluginVersion) throws Exception { 
		utils.saveString(RMSIS_PLUGIN_VERSION, pluginVersion);
	}
	
	public void unsetStoredPluginVersion() {
		try { 
			utils.remove(RMSIS_PLUGIN_VERSION);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public String getOldPluginVersion() {
		try { return utils.getString(RMSIS_OLD_PLUGIN_VERSION);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setOldPluginVersion(String oldPluginVersion) {
		try { setOldPluginVersionWX(oldPluginVersion);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setOldPluginVersionWX(String oldPluginVersion) throws Exception { 
		utils.saveString(RMSIS_OLD_PLUGIN_VERSION, oldPluginVersion);
	}
	
	public void unsetOldPluginVersion() {
		try { 
			utils.remove(RMSIS_OLD_PLUGIN_VERSION);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Defaults to true: true is passed as the fallback to Util.getBoolean and is also returned
	 * when reading throws.
	 */
	public boolean isDebugOn() {
		try {
			return Util.getBoolean(utils.getString(DEBUG_MODE), true);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return true;
	}
	
	public void setDebugModeWX(String isDebugOn) throws Exception { 
		utils.saveString(DEBUG_MODE, isDebugOn);
	}
	
	public void setDebugMode(String isDebugOn) {
		try { setDebugModeWX(isDebugOn);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void unsetDebugMode() {
		try { 
			utils.remove(DEBUG_MODE);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Falls back to true when reading throws, so an unreadable store is treated as an embedded
	 * server; this value also feeds the default Jira URLs.
	 */
	public Boolean isEmbeddedServer() {
		try {
			return Util.getBoolean(utils.getString(IS_EMBEDDED_SERVER), true);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return true;
	}
	
	public void setEmbeddedServerWX(String isEmbeddedServer) throws Exception { 
		utils.saveString(IS_EMBEDDED_SERVER, isEmbeddedServer);
	}
	
	public void setEmbeddedServer(String isEmbeddedServer) {
		try { setEmbeddedServerWX(isEmbeddedServer);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void unsetEmbeddedServer() {
		try { 
			utils.remove(IS_EMBEDDED_SERVER);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public String getRMsisScheme() {
		try { return utils.getString(RMSIS_SCHEME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setRMsisScheme(String rmsisScheme) {
		try { setRMsisSchemeWX(rmsisScheme);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setRMsisSchemeWX(String rmsisScheme) throws Exception { 
		utils.saveString(RMSIS_SCHEME, rmsisScheme);
	}
	
	public void unsetRMsisScheme() {
		try {
			utils.remove(RMSIS_SCHEME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Parses the stored port text with Util.getInteger; returns null when reading throws, and
	 * getRMsisExternalBaseURL passes that on to makeURL.
	 */
	public Integer getRMsisPort() {
		try {
			return Util.getInteger(utils.getString(RMSIS_PORT));
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setRMsisPort(String rmsisPort) {
		try { setRMsisPortWX(rmsisPort);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setRMsisPortWX(String rmsisPort) throws Exception { 
		utils.saveString(RMSIS_PORT, rmsisPort);
	}
	
	public void unsetRMsisPort() {
		try {
			utils.remove(RMSIS_PORT);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public String getRMsisHostName() {
		try { return utils.getString(RMSIS_HOST_NAME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setRMsisHostName(String rmsisHostName) {
		try { setRMsisHostNameWX(rmsisHostName); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setRMsisHostNameWX(String rmsisHostName) throws Exception { 
		utils.saveString(RMSIS_HOST_NAME, rmsisHostName);
	}
	
	public void unsetRMsisHostName() {
		try {
			utils.remove(RMSIS_HOST_NAME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Uses the stored Jira URL when present. Otherwise, given a request, it derives a default from
	 * the embedded flag and the request, with no node IP. It returns null when both the stored URL
	 * and the request are missing.
	 */
	public String getJiraInternalURL(HttpServletRequest request) {
		String jiraInternalURL = getJiraInternalURL();
		if(jiraInternalURL == null && request != null) {
			return JiraUtil.getDefaultJiraInternalURL(isEmbeddedServer(), null, request) ;
		}
	    return jiraInternalURL;
	}

    /**
     * On a cluster, the stored URL is replaced by one built from this node's IP, so each node gets
     * its own address. Otherwise the stored URL is returned, which may be null, and the request is
     * not used.
     */
    public String getNodeUrl(HttpServletRequest request) {
        String url = getJiraInternalURL();
        if (clusterManager.isClustered()) {
            String nodeIP = getNodeIP();
            url = JiraUtil.getDefaultJiraInternalURL(isEmbeddedServer(), nodeIP, request) ;
        }
        return url;
    }
	
	public String getJiraInternalURL() {
		String url = null;
		try { 
			url = utils.getString(JIRA_INTERNAL_URL);
			if(url != null && !url.endsWith("/")) {
				url += "/";
			}
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return url;
	}
	
	public void setJiraInternalURL(String jiraInternalURL) {
		try { setJiraInternalURLWX(jiraInternalURL); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setJiraInternalURLWX(String jiraInternalURL) throws Exception {
		utils.saveString(JIRA_INTERNAL_URL, jiraInternalURL);
	}
	
	public void unsetJiraInternalURL() {
		try {
			utils.remove(JIRA_INTERNAL_URL);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public String getRMsisContextPath() {
		try {
			return utils.getString(RMSIS_CONTEXT_PATH);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setRMsisContextPath(String rmsisContextPath) {
		try { setRMsisContextPathWX(rmsisContextPath); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setRMsisContextPathWX(String rmsisContextPath) throws Exception {
		utils.saveString(RMSIS_CONTEXT_PATH, rmsisContextPath);
	}
	
	public void unsetRMsisContextPath() {
		try {
			utils.remove(RMSIS_CONTEXT_PATH);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Setup flags default to false, both through the fallback passed to Util.getBoolean and when
	 * reading throws; the debug and embedded flags default the other way.
	 */
	public boolean hasRMsisHomeSetup() {
		try {
			return Util.getBoolean(utils.getString(HAS_RMSIS_HOME_SETUP), false);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Saves the boolean as text; there is no WX variant, so a failed save is only logged.
	 */
	public void setHasRMsisHomeSetup(boolean hasRMsisHomeSetup) {
		try {
			utils.saveString(HAS_RMSIS_HOME_SETUP, hasRMsisHomeSetup+"");
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public boolean hasRMsisDBSetup() {
		try {
			return Util.getBoolean(utils.getString(HAS_RMSIS_DB_SETUP), false);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public void setHasRMsisDBSetup(boolean hasRMsisDBSetup) {
		try {
			utils.saveString(HAS_RMSIS_DB_SETUP, hasRMsisDBSetup+"");
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public boolean hasRMsisMailSetup() {
		try {
			return Util.getBoolean(utils.getString(HAS_RMSIS_MAIL_SETUP), false);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public void setHasRMsisMailSetup(boolean hasRMsisMailSetup) {
		try {
			utils.saveString(HAS_RMSIS_MAIL_SETUP, hasRMsisMailSetup+"");
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Switches getRMsisExternalBaseURL and getRMsisBasePort between the proxy settings and the
	 * direct settings; returns false when reading throws.
	 */
	public boolean hasReverseProxy() {
		try {
            boolean result = Util.getBoolean(utils.getString(HAS_REVERSE_PROXY), false);
            return result;
        } catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
        return false;
	}
	
	public void setHasReverseProxy(boolean hasReverseProxy) {
		try { utils.saveString(HAS_REVERSE_PROXY, hasReverseProxy+""); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public String getReverseProxyScheme() {
		try {
			return utils.getString(REVERSE_PROXY_SCHEME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setReverseProxyScheme(String reverseProxyScheme) {
		try { setReverseProxySchemeWX(reverseProxyScheme); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setReverseProxySchemeWX(String reverseProxyScheme) throws Exception { 
		utils.saveString(REVERSE_PROXY_SCHEME, reverseProxyScheme);
	}
	
	public String getReverseProxyHostName() {
		try {
			return utils.getString(REVERSE_PROXY_HOST_NAME);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setReverseProxyHostName(String reverseProxyHostName) {
		try { setReverseProxyHostNameWX(reverseProxyHostName); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setReverseProxyHostNameWX(String reverseProxyHostName) throws Exception { 
		utils.saveString(REVERSE_PROXY_HOST_NAME, reverseProxyHostName);
	}
	
	/**
	 * Parsed the same way as getRMsisPort; the proxy keys have no unset methods here, but reset
	 * removes them.
	 */
	public Integer getReverseProxyPort() {
		try {
			return Util.getInteger(utils.getString(REVERSE_PROXY_PORT));
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void setReverseProxyPort(String reverseProxyPort) {
		try { setReverseProxyPortWX(reverseProxyPort); 
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setReverseProxyPortWX(String reverseProxyPort) throws Exception { 
		utils.saveString(REVERSE_PROXY_PORT, reverseProxyPort);
	}
	
	/**
	 * Never returns null: a null from Util.getInteger or a read failure becomes 0.
	 */
	public Integer getLastMigratedStep() {
		Integer step = null; 
		try { 
			step = Util.getInteger(utils.getString(LAST_MIGRATED_STEP));
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		if(step == null) {
			step = 0;
		}
		return step;
	}
	
	public void setLastMigratedStep(String lastMigratedStep) {
		try { setLastMigratedStepWX(lastMigratedStep);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setLastMigratedStepWX(String lastMigratedStep) throws Exception { 
		utils.saveString(LAST_MIGRATED_STEP, lastMigratedStep);
	}
	
	/**
	 * Defaults to 256 when the stored value yields null or reading throws; the value is not
	 * checked against getJVMMaxMemory.
	 */
	public Integer getJVMMinMemory() {
		Integer minMemory = null; 
		try { 
			minMemory = Util.getInteger(utils.getString(JVM_MIN_MEMORY));
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		if(minMemory == null) {
			minMemory = 256;
		}
		return minMemory;
	}
	
	public void setJVMMinMemory(String minMemory) {
		try { setJVMMinMemoryWX(minMemory);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	public void setJVMMinMemoryWX(String minMemory) throws Exception { 
		utils.saveString(JVM_MIN_MEMORY, minMemory);
	}
	
	public void unsetJVMMinMemory() {
		try { 
			utils.remove(JVM_MIN_MEMORY);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Defaults to 1024 under the same rules as getJVMMinMemory.
	 */
	public Integer getJVMMaxMemory() {
		Integer maxMemory = null; 
		try { 
			maxMemory = Util.getInteger(utils.getString(JVM_MAX_MEMORY));
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		if(maxMemory == null) {
			maxMemory = 1024;
		}
		return maxMemory;
	}

	public void setJVMMaxMemory(String maxMemory) {
		try { setJVMMaxMemoryWX(maxMemory);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	public void setJVMMaxMemoryWX(String maxMemory) throws Exception { 
		utils.saveString(JVM_MAX_MEMORY, maxMemory);
	}
	
	public void unsetJVMMaxMemory() {
		try { 
			utils.remove(JVM_MAX_MEMORY);
		} catch(Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Removes each key in parameters separately, so one failed removal does not stop the rest;
	 * LAST_MIGRATED_STEP is not in the array and survives.
	 */
	public void reset() {
		for(String parameter: parameters) {
			try {
				utils.remove(parameter);
			} catch(Exception ex) {
				// Only the message is logged here, without the stack trace the other handlers
				// record.
				LOG.error(ex.getMessage());
			}
		}
	}

    /**
     * Reads internal.port from the server properties and parses it with Util.getInteger. A null
     * result means no internal port is available yet, which makes getRMsisBaseURL use the external
     * URL.
     */
    public Integer getRMsisInternalPort() {

        try {
            Properties properties = rmsisHome.getServerProperties();
            if (null != properties) {
                LOG.info("Reading internal port");
                String property = properties.getProperty("internal.port");
                if (null == property) {
                    LOG.info("Internal port not yet ready");
                } else {
                    return Util.getInteger(property);
                }
            }
        } catch (Exception e) {
            LOG.error("Error reading server properties file");
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Read as a number rather than a string; returns null when reading throws.
     */
    public Long getRMsisStartTime() {
        Long time = null;
        try {
            time = utils.getNumber(APPLICATION_STARTUP_TIME);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(),ex);
        }
        return time;
    }

    /**
     * Saved through saveNumber to match the getNumber read in getRMsisStartTime.
     */
    public void setRMsisStartTime(Long time) {
        try {
            utils.saveNumber(APPLICATION_STARTUP_TIME, time);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(),ex);
        }
    }

    /**
     * When clustered, returns the IP of the live node whose ID equals this node's ID; otherwise
     * returns the loopback constant.
     */
    public String getNodeIP() {
        String host = LOCALHOST;
        if (clusterManager.isClustered()) {
            String currentNodeID = clusterManager.getNodeId();
            Node currentNode = null;
            // Only live nodes are searched, and the loop stops at the first ID match.
            for(Node node : clusterManager.findLiveNodes()){
                if(currentNodeID.equals(node.getNodeId())){
                    currentNode = node;
                    break;
                }
            }
            host = currentNode.getIp();
            return host;
        } else {
            return host;
        }

    }
}
