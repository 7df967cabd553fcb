/*
 * Backs the server configuration page. A plain page view loads the form fields from the stored
 * configuration, and for an embedded server also from its server properties. A save-config or
 * test-jira-connection submission loads them from request parameters instead. doExecute checks
 * admin rights, sends first-time setups away, then runs init and isValid in that order. Only a
 * valid save compares the submitted values with the stored ones, writes them, and chooses between
 * flagging isRestart and redirecting to the deploy page. isValid collects messages in the
 * inherited errorFields map and issues list, and the getters expose the fields to the page.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.installation.RMsisHome;
import com.bravevex.rmsis.plugin.installation.RMsisInstallation;
import com.bravevex.rmsis.plugin.installation.RMsisSetupAction;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * GET is the only method declared for the class; doExecute widens this to GET and POST so the form
 * can be submitted to it.
 */
@SupportedMethods({ RequestMethod.GET })
public class RMsisConfigurationManager extends RMsisSetupAction {
	private static final Logger LOG = Logger.getLogger(RMsisConfigurationManager.class);
	// Collaborators from the constructor; conf is the stored configuration, which init reads and a
	// valid save writes.
	RMsisHome rmsisHome;
	RMsisLogger rmsisLogger;
	RMsisInstallation installation;
	RMsisConfiguration conf;
	UserManager userManager; 
	JiraAuthenticationContext context;

	// doExecute sets this from JiraUtil.isAdmin; a null result there is passed straight on, so no
	// view is rendered.
	Boolean isJiraAdmin = false;
	Boolean hasReverseProxy = false;
	// Stays null unless a test-jira-connection submission reaches the internal URL check, so the
	// page can tell "not tested" apart from true or false.
	Boolean isValidJiraConnection = null;
	Boolean isDebugOn = null;
	
	// Form values are held as strings so the page can show exactly what was loaded or typed. init
	// fills them from either the stored configuration or the request.
	String keyAlias;
	String keystoreType;
	String keystoreFile;
	String keystorePass;
	String reverseProxyHostName;
	String reverseProxyScheme;
	String reverseProxyPort;
	// Jira server id, read once in the constructor and passed with the internal URL to
	// JiraUtil.checkJiraInternalURL.
	String serverId;
	String rmsisScheme;
	String rmsisHostName;
	String rmsisPort;
	String rmsisContextPath;
	String jiraInternalUrl;
	String jvmMinMemory;
	String jvmMaxMemory;
	
	// Set during a save when the host name, scheme, port or reverse proxy settings of an embedded
	// server change. This is separate from the local restartServer flag, which picks the deploy
	// redirect.
	Boolean isRestart = false;
	
	public RMsisConfigurationManager(RMsisHome rmsisHome, RMsisLogger rmsisLogger, RMsisInstallation installation,
			RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context, BuildUtilsInfo buildInfo) {
        this.rmsisHome = rmsisHome;
        this.rmsisLogger = rmsisLogger;
        this.installation = installation;
        this.conf = conf;
        this.userManager = userManager;
        this.serverId = ComponentAccessor.getApplicationProperties().getText("jira.sid.key");
        this.context = context;
    }
	
	// Fills the form fields. If the request carries neither save-config nor test-jira-connection,
	// it is a plain view and values come from conf; otherwise they come from the submitted
	// parameters. An exception is logged, and any fields set before it keep their values.
	public void init() {
		try {
			if((request.getParameter("save-config") == null) && (request.getParameter("test-jira-connection") == null)) {
				// For an embedded server the keystore settings live in its server properties. A
				// missing scheme or http means plain HTTP; anything else means HTTPS, and the
				// keystore type defaults to JKS.
				if(conf.isEmbeddedServer()) {
					Properties prs = rmsisHome.getServerProperties();
					if(prs != null) {
						rmsisScheme = prs.getProperty("scheme");
						if(rmsisScheme == null || rmsisScheme.trim().equals("http")) {
							rmsisScheme = "http";
						} else {
							rmsisScheme = "https";
							keyAlias = prs.getProperty("keyAlias");
							keystoreType = prs.getProperty("keystoreType");
							if(keystoreType == null) {
								keystoreType = "JKS";
							}
							keystoreFile = prs.getProperty("keystoreFile");
							keystorePass = prs.getProperty("keystorePass");
						}
					}
				}
				
				rmsisContextPath = conf.getRMsisContextPath();
				if(rmsisContextPath == null) {
					rmsisContextPath = "/rm";
				}
				// rmsisScheme is reassigned here from conf. The value derived from the server
				// properties above only decides whether the keystore fields get loaded.
				rmsisScheme = conf.getRMsisScheme();
				rmsisHostName = conf.getRMsisHostName();
				// Numeric settings are turned into strings so they match the form field types.
				rmsisPort = Util.getString(conf.getRMsisPort());
				jiraInternalUrl = conf.getJiraInternalURL(request);
				hasReverseProxy = conf.hasReverseProxy();
				reverseProxyScheme = conf.getReverseProxyScheme();
				reverseProxyHostName = conf.getReverseProxyHostName();
				reverseProxyPort = Util.getString(conf.getReverseProxyPort());
				jvmMinMemory = Util.getString(conf.getJVMMinMemory());
				jvmMaxMemory = Util.getString(conf.getJVMMaxMemory());
				isDebugOn = conf.isDebugOn();
			} else {
				// Normalizes the context path to start with a slash, so "rm" becomes "/rm"; null
				// stays null, and a save then keeps the stored path.
				rmsisContextPath = Util.get(request, "rmsis-context", null);
				if(rmsisContextPath != null && !rmsisContextPath.startsWith("/")) {
					rmsisContextPath = "/" + rmsisContextPath;
				}
				rmsisScheme = Util.get(request, "rmsis-scheme", null);
				// Keystore fields are read only for https; for http they stay null.
				if(rmsisScheme.equals("https")) {
					keystoreType = Util.get(request, "keystore-type", null);
					keyAlias = Util.get(request, "key-alias", null);
					keystoreFile = Util.get(request, "keystore-file", null);	
					keystorePass = request.getParameter("keystore-pass");
				}
				rmsisHostName = Util.get(request, "rmsis-hostname", null);
				rmsisPort = Util.get(request, "rmsis-port", null);
				jiraInternalUrl = Util.get(request, "jira-internal-url", null);
				// Flags default to false when the parameter is absent.
				hasReverseProxy = Util.getBoolean(request, "enable-reverse-proxy", false);
				reverseProxyScheme = Util.get(request, "reverse-proxy-scheme", null);
				reverseProxyHostName = Util.get(request, "reverse-proxy-hostname", null);
				reverseProxyPort = Util.get(request, "reverse-proxy-port", null);
				jvmMinMemory = Util.get(request, "jvm-min-memory", null);
				jvmMaxMemory = Util.get(request, "jvm-max-memory", null);
				isDebugOn = Util.getBoolean(request, "debug-mode", false);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	// For an admin outside first-time setup, it loads the form state. A submission that passes
	// isValid is then applied if it is a save; a valid connection test, or any invalid submission,
	// just redisplays rmsisConfig with its messages. Non-admins are redirected to the main page,
	// and exceptions go to handleException with the same view.
	@Override
	@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		try {
			isJiraAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsis.jspa", this);
			if(null == isJiraAdmin) return null;
			if (isJiraAdmin) {
				if(JiraUtil.isFirstTimeInitialization(conf)) {
					this.getRedirect("/secure/rmsis.jspa");
					return null;
				}
				init();
				// The && short-circuit means isValid runs only for submissions, and it relies on
				// the fields init has just set.
				if(((request.getParameter("save-config") != null) || (request.getParameter("test-jira-connection") != null)) && isValid()) {
					if(request.getParameter("save-config") != null) {
						// Stored values are read before setupRMsisServerConfiguration(request)
						// runs, so the checks below compare the old settings with the submitted
						// ones.
						boolean restartServer = false;
						Integer storedPortNumber = conf.getRMsisPort();
						Boolean storedhasReverseProxy = conf.hasReverseProxy();
						String storedReverseProxyScheme = conf.getReverseProxyScheme();
						String storedReverseProxyHostName = conf.getReverseProxyHostName();
						String storedReverseProxyPort = Util.getString(conf.getReverseProxyPort());
						String storedRMsisScheme = null;
						String storedKeystoreType = null;
						String storedKeyAlias = null;
						String storedKeystoreFile = null;
						String storedKeystorePass = null;
						String storedJVMMinMemory = Util.getString(conf.getJVMMinMemory());
						String storedJVMMaxMemory = Util.getString(conf.getJVMMaxMemory());
						String storedRMsisHostName = conf.getRMsisHostName();
						
						// Any change to a JVM memory setting sets restartServer, which sends the
						// user to the deploy page rather than the main page. For example, stored
						// 512 against submitted 1024 triggers it.
						if(!storedJVMMinMemory.equals(jvmMinMemory) || !storedJVMMaxMemory.equals(jvmMaxMemory)) {
							restartServer = true;
						} 
						
						// A host name change on an embedded server only sets isRestart, not
						// restartServer.
						if(conf.isEmbeddedServer() && !rmsisHostName.equals(storedRMsisHostName)) {
							this.isRestart = true;
						}
						
						//check whether the scheme or ssl configuration is changed
						if(conf.isEmbeddedServer()) {
							Properties prs = rmsisHome.getServerProperties();
							if(prs != null) {
								storedRMsisScheme = prs.getProperty("scheme");
								if(storedRMsisScheme == null || storedRMsisScheme.trim().equals("http")) {
									storedRMsisScheme = "http";
								} else {
									storedRMsisScheme = "https";
									storedKeystoreType = prs.getProperty("keystoreType");
									if(storedKeystoreType == null) {
										storedKeystoreType = "JKS";
									}
									storedKeyAlias = prs.getProperty("keyAlias");
									storedKeystoreFile = prs.getProperty("keystoreFile");
									storedKeystorePass = prs.getProperty("keystorePass");
								}
							}
							
							// If the scheme is unchanged and is https, any keystore difference
							// needs restartServer, and so does a missing stored alias, file or
							// password. A different scheme, or no stored properties
							// (storedRMsisScheme still null), sets isRestart instead.
							if(storedRMsisScheme != null && rmsisScheme.equals(storedRMsisScheme)) {
								if(rmsisScheme.equals("https")) {
									if(!keystoreType.equals(storedKeystoreType) ||
										(storedKeyAlias == null || !keyAlias.equals(storedKeyAlias)) ||
										(storedKeystoreFile == null || !keystoreFile.equals(storedKeystoreFile)) ||
										(storedKeystorePass == null || !keystorePass.equals(storedKeystorePass))) {
										restartServer = true;
									}
								}
							} else {
								this.isRestart = true;
							}
						}
						
						Integer newPort = Util.getInteger(rmsisPort);
						// Only a submitted context path is written; null leaves the stored one
						// untouched.
						if(rmsisContextPath != null) {
							conf.setRMsisContextPath(rmsisContextPath);
						}
						installation.setupRMsisServerConfiguration(request);
						if(conf.isEmbeddedServer()) {
							// Restart triggers are checked in order: port, then the reverse proxy
							// toggle, then the reverse proxy details, and the first match wins. A
							// null on either side of a comparison does not count as a change; for
							// example, stored port 8080 and new port 8090 sets isRestart.
							if((storedPortNumber != null && newPort != null && !storedPortNumber.equals(newPort))) {
								this.isRestart = true;
							} else if(!storedhasReverseProxy.equals(hasReverseProxy)) {
								this.isRestart = true;
							} else if(hasReverseProxy) {
								if((storedReverseProxyScheme != null && reverseProxyScheme != null && !storedReverseProxyScheme.equals(reverseProxyScheme)) ||
									(storedReverseProxyHostName != null && reverseProxyHostName != null && !storedReverseProxyHostName.equals(reverseProxyHostName)) ||
									(storedReverseProxyPort != null && reverseProxyPort != null && !storedReverseProxyPort.equals(reverseProxyPort))) {
									this.isRestart = true;
								}
							}
						}
						// Debug mode is saved as the Boolean's string form, "true" or "false".
						conf.setDebugMode(isDebugOn.toString());
						
						if(restartServer) {
							this.getRedirect("/secure/deployRMsis.jspa?conf=true");	
						} else {
							this.getRedirect("/secure/rmsis.jspa");
						}
						return null;
					}
					
					// Reached after a valid connection test; isValidJiraConnection now holds the
					// result for the page.
					return "rmsisConfig";
				} else {
					return "rmsisConfig";
				}
			} else {
				this.getRedirect("/secure/rmsis.jspa");
				return null;
			}
		} catch (Exception e) {
			return handleException(e, "rmsisConfig");
		}
	}
	
	// Adds messages to errorFields, keyed by form field name, and returns true only if the map
	// ends up empty. Saves check host, port, HTTPS keystore, reverse proxy and JVM memory, plus a
	// live status check for an external server. Both saves and tests check the Jira internal URL.
	public boolean isValid() {
		if(request.getParameter("save-config") != null) {
			String [] requiredFields = {"rmsis-hostname", "rmsis-port"};
			Boolean isEmbeddedServer = conf.isEmbeddedServer();
			
			for(String requiredField: requiredFields) {
				String field = request.getParameter(requiredField);
				// Blank here means null or whitespace only.
				if((field == null) || (field.trim().equals(""))) {
					errorFields.put(requiredField, "This field is required");
				}
			}
			
			if(!errorFields.containsKey("rmsis-hostname") ) {
				String hostName = Util.get(request, "rmsis-hostname", null);
				if(hostName.startsWith("http://") || hostName.startsWith("https://")) {
					errorFields.put("rmsis-hostname", "Please provide only the hostname part of the URL.");
				}
			}
			
			try {
				// Resolves the host name init loaded. Only UnknownHostException is reported, and
				// its message replaces any earlier one for the same key.
				InetAddress.getByName(this.rmsisHostName);
			} catch (Exception ex) {
				if(ex instanceof UnknownHostException) {
					errorFields.put("rmsis-hostname", "Unknown host name");
				}
			}
			
			if(!errorFields.containsKey("rmsis-port")) {
				String portNumber = Util.get(request, "rmsis-port", null);
				if(!Util.isNumeric(portNumber)) {
					errorFields.put("rmsis-port", "Port number must be numeric");
				} else {
					if(isEmbeddedServer) {
						Integer storedPortNumber = conf.getRMsisPort();
						Integer port = Util.getInteger(portNumber);
						// Availability is checked only when the port differs from the stored one,
						// so keeping the current port is not reported as in use; with no stored
						// port the check is skipped.
						if(storedPortNumber != null && !storedPortNumber.equals(port) && !Util.isPortAvailable(port)) {
							errorFields.put("rmsis-port", "Port already in use");
						}
					}
				}
			}
			
			if(rmsisScheme.equals("https")) {
				String [] httpsRequiredFields = {"keystore-type", "keystore-file"};
				for(String httpsRequiredField: httpsRequiredFields) {
					String field = Util.get(request, httpsRequiredField, null);
					// Blank here means null or empty; unlike the checks above, whitespace is not
					// trimmed.
					if((field == null) || (field.equals(""))) {
						errorFields.put(httpsRequiredField, "This field is required");
					}
				}
				
				// The file check runs only if keystore-file passed the required check;
				// keystoreFile is the value init read from the same parameter.
				if(errorFields.get("keystore-file") == null) {
					File file = new File(keystoreFile);
					if(!file.exists()) {
						errorFields.put("keystore-file", "Keystore file doesn't exists");
					} else if(!file.isFile()) {
						errorFields.put("keystore-file", "The provided path must be a file");
					}
				}
			}

			// Reverse proxy fields are required only when the proxy is enabled, and the port must
			// also be numeric.
			if(hasReverseProxy) {
				if((reverseProxyScheme == null) || (reverseProxyScheme.trim().equals(""))) {
					errorFields.put("reverse-proxy-scheme", "This field is required");
				}
				if((reverseProxyHostName == null) || (reverseProxyHostName.trim().equals(""))) {
					errorFields.put("reverse-proxy-hostname", "This field is required");
				}
				if((reverseProxyPort == null) || (reverseProxyPort.trim().equals(""))) {
					errorFields.put("reverse-proxy-port", "This field is required");
				} else if(!Util.isNumeric(reverseProxyPort)) {
					errorFields.put("reverse-proxy-port", "Port number must be numeric");
				}
			}
			
			// JVM memory is optional. When given it must be numeric and at least 256 for the
			// minimum and 512 for the maximum; for example, 128 fails and 256 passes.
			if(jvmMinMemory != null && !jvmMinMemory.equals("")) {
				if(!Util.isNumeric(jvmMinMemory)) {
					errorFields.put("jvm-min-memory", "Value must be numeric");
				} else {
					Integer minMemory = Util.getInteger(jvmMinMemory);
					if((minMemory != null) && minMemory < 256) {
						errorFields.put("jvm-min-memory", "Value must be greater than equal to 256");
					}
				}
			}
			
			if(jvmMaxMemory != null && !jvmMaxMemory.equals("")) {
				if(!Util.isNumeric(jvmMaxMemory)) {
					errorFields.put("jvm-max-memory", "Value must be numeric");
				} else {
					Integer maxMemory = Util.getInteger(jvmMaxMemory);
					if((maxMemory != null) && maxMemory < 512) {
						errorFields.put("jvm-max-memory", "Value must be greater than equal to 512");
					}
				}
			}
			
			if(errorFields.size() == 0 && !isEmbeddedServer) {
				String baseURL = "";
				if (this.hasReverseProxy) {
					baseURL = reverseProxyScheme + "://" + reverseProxyHostName + ":" + reverseProxyPort + "/rm";
				} else {
					baseURL = rmsisScheme + "://" + rmsisHostName + ":" + rmsisPort + rmsisContextPath;
				}
				Integer status = JiraUtil.getRMsisStatus(baseURL, conf);
				if(status == null || status != 200) {
					String errorMsg = "Unable to access RMsis at " + baseURL + ". Please check the configuration again.";
					errorFields.put("global-error", errorMsg);
					issues.add(errorMsg);
				}
			}

		}
		
		// Checked for both saves and tests. errorFields is handed to checkJiraInternalURL, and the
		// outcome is recorded in isValidJiraConnection only for a connection test.
		if(jiraInternalUrl == null || jiraInternalUrl.trim().equals("")) {
			errorFields.put("jira-internal-url", "This field is required");
		} else {
			boolean validJIU = JiraUtil.checkJiraInternalURL(jiraInternalUrl, serverId, errorFields);
			if(request.getParameter("test-jira-connection") != null) {
				isValidJiraConnection = validJIU;
			}
		}

		return errorFields.isEmpty();
	}
	
	// The getters below feed the configuration page template.
	public Boolean getIsJiraAdmin() {
		return isJiraAdmin;
	}
	
	public String getRmsisHostName() {
		return rmsisHostName;
	}

	public String getRmsisPort() {
		return rmsisPort;
	}

	public String getRmsisContextPath() {
		return rmsisContextPath;
	}

	public String getJiraInternalUrl() {
		return jiraInternalUrl;
	}

	public String getKeystoreType() {
		return this.keystoreType;
	}

	public String getKeyAlias() {
		return this.keyAlias;
	}

	public String getKeystoreFile() {
		return this.keystoreFile;
	}

	public String getKeystorePass() {
		return this.keystorePass;
	}

	public Boolean getIsValidJiraConnection() {
		return this.isValidJiraConnection;
	}
	
	// Read live from conf instead of from a cached field.
	public Boolean getIsEmbeddedServer() {
		return conf.isEmbeddedServer();
	}

	public String getScheme() {
		return this.rmsisScheme;
	}

	public Boolean getIsDebugOn() {
		return this.isDebugOn;
	}

	public String getSupportEmail() {
		return "support@vendor.example";
	}

	public boolean getHasReverseProxy() {
		return hasReverseProxy;
	}

	public String getReverseProxyScheme() {
		return reverseProxyScheme;
	}

	public String getReverseProxyHostName() {
		return reverseProxyHostName;
	}

	public String getReverseProxyPort() {
		return reverseProxyPort;
	}

	public String getJvmMinMemory() {
		return jvmMinMemory;
	}

	public String getJvmMaxMemory() {
		return jvmMaxMemory;
	}

	@Override
	public String getTabName() {
		// Overrides the tab key for this page.
		return "server-config";
	}
	
	public Boolean getIsRestart() {
		return isRestart;
	}
}
