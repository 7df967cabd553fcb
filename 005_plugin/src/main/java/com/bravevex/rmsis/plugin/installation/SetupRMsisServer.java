/*
 * Drives the server-settings step of the setup flow for JIRA administrators. The constructor
 * captures this JIRA instance's server id, and doExecute checks admin rights before calling init.
 * On a first visit init fills the fields from the saved server properties file and the
 * configuration object. When next-step or test-jira-connection is submitted, it fills them from
 * the form. isValid then checks the fields; for the JIRA internal URL it fetches the plugin
 * configuration URL and compares the server id returned with the captured one. A valid next-step
 * is saved and redirects to the deploy page; a connection test only re-renders the form.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SetupRMsisServer extends RMsisSetupAction {
	/**
	 * Builds at or above this number read application properties through ComponentAccessor; older
	 * builds use ComponentManager.
	 */
	public static final int JIRA_4_3_BUILD_NUMBER = 612;

	private static final Logger LOG = Logger.getLogger(SetupRMsisServer.class);

	RMsisHome rmsisHome;
	RMsisInstallation installation;
	RMsisConfiguration conf;
	UserManager userManager;
	JiraAuthenticationContext context;

	/**
	 * Read once in the constructor from the jira.sid.key property; isValid compares it with the
	 * server-id reported by the JIRA internal URL.
	 */
	String serverId;
	/**
	 * On a first visit it ends as "http" or "https", and on a form post it takes the submitted
	 * value unchanged.
	 */
	String scheme = "http";
	String keystoreType;
	String keyAlias;
	String keystoreFile;
	String keystorePass;
	String jiraInternalUrl;
	String reverseProxyScheme;
	String reverseProxyHostName;
	String reverseProxyPort;
	String rmsisHostName;
	/**
	 * Kept when neither the configuration nor the form supplies a port.
	 */
	String rmsisPort = "3060";
	String jvmMinMemory;
	String jvmMaxMemory;
	boolean hasReverseProxy = false;
	/**
	 * Null until a connection test finds a matching server id, then true; it is never set to
	 * false.
	 */
	Boolean isValidJiraConnection = null;

	public SetupRMsisServer(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context, BuildUtilsInfo buildInfo) {
		this.rmsisHome = rmsisHome;
		this.installation = installation;
		if(buildInfo.getApplicationBuildNumber() >= JIRA_4_3_BUILD_NUMBER) {
			this.serverId = ComponentAccessor.getApplicationProperties().getText("jira.sid.key");
		} else {
			this.serverId = ComponentManager.getInstance().getApplicationProperties().getText("jira.sid.key");
		}
		
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
	}

	/**
	 * The buttons choose the source: with neither next-step nor test-jira-connection present the
	 * saved values are loaded, otherwise the form is copied. Keystore settings are read only for
	 * https. Exceptions are logged and can leave the fields partly filled.
	 */
	public void init(){
		try{
			if (request.getParameter("next-step") == null && request.getParameter("test-jira-connection") == null) {    // First time configuring server
				String serverPropertiesFilePath = rmsisHome.serverPropertiesFilePath;
				File serverFile = new File(serverPropertiesFilePath);
				if(serverFile.exists()){
					Properties prs = new Properties();
					prs.load(new FileInputStream(serverFile));
					
					scheme = prs.getProperty("scheme");
					// Any stored scheme other than "http" becomes "https". A missing scheme lands
					// in the else branch as "http", and with no file at all the field keeps its
					// "http" default.
					if(scheme != null && !scheme.trim().equals("http")) {
						this.scheme = "https";
						this.keystoreType = prs.getProperty("keystoreType");
						if(this.keystoreType == null) {
							// JKS is used when the file has no keystore type.
							this.keystoreType = "JKS";
						}
						this.keyAlias = prs.getProperty("keyAlias");
						this.keystoreFile = prs.getProperty("keystoreFile");
						this.keystorePass = prs.getProperty("keystorePass");
					} else {
						this.scheme = "http";
					}
				}
				
				// Values not stored in the file come from the configuration object, with port 3060
				// and the request's server name as fallbacks when it returns null.
				this.rmsisPort = Util.getString(conf.getRMsisPort());
				if(this.rmsisPort == null) {
					this.rmsisPort = "3060";
				}
				
				this.rmsisHostName = conf.getRMsisHostName();
				if(this.rmsisHostName == null) {
					this.rmsisHostName = request.getServerName();
				}
				
				this.jiraInternalUrl = conf.getJiraInternalURL(request);
				this.hasReverseProxy = conf.hasReverseProxy();
				this.reverseProxyScheme = conf.getReverseProxyScheme();
				this.reverseProxyHostName = conf.getReverseProxyHostName();
				this.reverseProxyPort = Util.getString(conf.getReverseProxyPort());
				
				this.jvmMinMemory = Util.getString(conf.getJVMMinMemory());
				this.jvmMaxMemory = Util.getString(conf.getJVMMaxMemory());
			} else {     //  Request came from server configuration form
				// On a form post each field mirrors the submission, so isValid judges exactly what
				// was sent.
				this.scheme = Util.get(request, "rmsis-scheme", null);
				if(this.scheme.equals("https")) {
					this.keystoreType = Util.get(request, "keystore-type", null);
					this.keyAlias = Util.get(request, "key-alias", null);
					this.keystoreFile = Util.get(request, "keystore-file", null);
					this.keystorePass = request.getParameter("keystore-pass");
				}
				
				this.jiraInternalUrl = Util.get(request, "jira-internal-url", null);
				this.rmsisPort = Util.get(request, "rmsis-port", null);
				this.rmsisHostName = Util.get(request, "rmsis-hostname", null);
				this.hasReverseProxy = Util.getBoolean(request, "enable-reverse-proxy", false);
				this.reverseProxyScheme = Util.get(request, "reverse-proxy-scheme", null);
				this.reverseProxyHostName = Util.get(request, "reverse-proxy-hostname", null);
				this.reverseProxyPort = Util.get(request, "reverse-proxy-port", null);
				
				this.jvmMinMemory = Util.get(request, "jvm-min-memory", null);
				this.jvmMaxMemory = Util.get(request, "jvm-max-memory", null);
			}
		}
		catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	protected String doExecute() throws Exception {
		try {
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			if(isAdmin == null) return null;
			
			if(isAdmin) {
				this.init();
				if (request.getParameter("next-step") != null || request.getParameter("test-jira-connection") != null) {
					if (isValid()) {
						if(request.getParameter("next-step") != null) {
							// Only next-step saves; the installation object receives the request
							// to read the settings from.
							installation.setupRMsisServerConfiguration(request);
							getRedirect("/secure/deployRMsis.jspa");
							return null;
						}
					}
				}

				return "setupRMsisServer";
			} else {
				this.message = RMsisSetupConstants.NON_ADMIN_INSTALL_MSG;
				return "message";
			}
		} catch (Exception e) {
			return handleException(e, "setupRMsisServer");
		}
	}
	
	/**
	 * The host, port, https and reverse-proxy checks run only for next-step, so a connection test
	 * validates only JVM memory and the JIRA internal URL. Each failure is stored in errorFields
	 * under the form field's name, and a later put for the same name replaces the earlier message.
	 * The result is true only when the map stays empty.
	 */
	public boolean isValid() {
		if(request.getParameter("next-step") != null) {
            if(rmsisHostName == null || rmsisHostName.trim().equals("")) {
                errorFields.put("rmsis-hostname", "This field is required");    
            } else if(rmsisHostName.startsWith("http://") || rmsisHostName.startsWith("https://")) {
                errorFields.put("rmsis-hostname", "Please provide only the hostname part of the URL.");
            }
            
            // A resolution failure replaces any earlier hostname message with "Unknown host name";
            // other exception types are ignored.
            try {
                InetAddress.getByName(rmsisHostName);
            } catch (Exception e) {
                if(e instanceof UnknownHostException) {
                    errorFields.put("rmsis-hostname", "Unknown host name");
                }   
            }
            
            if(rmsisPort == null || rmsisPort.trim().equals("")) {
                errorFields.put("rmsis-port", "This field is required");
            } else if (!Util.isNumeric(rmsisPort)){
                errorFields.put("rmsis-port", "Port number must be numeric");
            }
	        
	        if(scheme.equals("https")) {
	            String requiredFields[] = new String[] {"keystore-type", "keystore-file"};
	            for(String requiredField : requiredFields) {
	                String field = request.getParameter(requiredField);
	                if(field == null || field.trim().equals("")) {
	                    errorFields.put(requiredField, "This field is required");
	                }
	            }
	            
	            // Skipped when keystore-file was already reported missing; it tests the
	            // keystoreFile field, which init filled from the same parameter.
	            if(errorFields.get("keystore-file") == null) {
	                File file = new File(keystoreFile);
	                if(!file.exists()) {
	                    errorFields.put("keystore-file", "Keystore file doesn't exists");
	                } else if (!file.isFile()) {
	                    errorFields.put("keystore-file", "The provided path must be a file");
	                }
	            }
	        }
	        
	        if(hasReverseProxy) {
	            if(reverseProxyScheme == null || reverseProxyScheme.trim().equals("")) {
	                errorFields.put("reverse-proxy-scheme", "This field is required");
	            }
	            if(reverseProxyHostName == null || reverseProxyHostName.trim().equals("")) {
                    errorFields.put("reverse-proxy-hostname", "This field is required");
                }
	            if(reverseProxyPort == null || reverseProxyPort.trim().equals("")) {
                    errorFields.put("reverse-proxy-port", "This field is required");
                } else if(!Util.isNumeric(reverseProxyPort)) {
                    errorFields.put("reverse-proxy-port", "Port number must be numeric");
                }
	        }
		}
        
        // A blank value passes. Otherwise it must be numeric and at least 256, so "128" fails and
        // "256" passes.
        if(jvmMinMemory != null && !jvmMinMemory.equals("")) {
            if(!Util.isNumeric(jvmMinMemory)) {
                errorFields.put("jvm-min-memory", "Value must be numeric");
            } else {
                Integer minMemory = Util.getInteger(jvmMinMemory);
                if(minMemory != null && minMemory < 256) {
                    errorFields.put("jvm-min-memory", "Value must be greater than equal to 256");
                }
            }
        }
        
        // Checked only against its own floor of 512, independently of the minimum.
        if(jvmMaxMemory != null && !jvmMaxMemory.equals("")) {
            if(!Util.isNumeric(jvmMaxMemory)) {
                errorFields.put("jvm-max-memory", "Value must be numeric");
            } else {
                Integer maxMemory = Util.getInteger(jvmMaxMemory);
                if(maxMemory != null && maxMemory < 512) {
                    errorFields.put("jvm-max-memory", "Value must be greater than equal to 512");
                }
            }
        }

		if(jiraInternalUrl == null || jiraInternalUrl.trim().equals("")) {
			errorFields.put("jira-internal-url", "This field is required");
		} else {
			// Fetches the plugin configuration URL built from the given base; the result map
			// carries statusCode, errorCode and the response body.
			Map response = Diagnostics.checkURL(Util.getRMsisPluginConfigurationURL(jiraInternalUrl));
        	// Stays true unless a 200 response parses into a map whose server-id equals this
        	// instance's id.
        	boolean invalidUrl = true;
        	if(response != null) {
        		Integer statusCode = (Integer) response.get("statusCode");
        		Integer errorCode = (Integer) response.get("errorCode");
        		
        		if(statusCode != null && statusCode.equals(200)) {
        			String responseStr = Util.getString(response.get("response"));
        			if(responseStr != null) {
	        			ObjectMapper mapper = new ObjectMapper();
	        			try {
	        				// A body that fails to parse is logged, and the URL stays marked
	        				// invalid.
	        				response = mapper.readValue(responseStr, HashMap.class);
	        				if(response != null) {
	        					String jiraServerId = Util.getString(response.get("server-id"));
	        					if(jiraServerId != null) {
			        				if (jiraServerId.equals(this.serverId)) {
			        					invalidUrl = false;
			        					LOG.debug("URL "+Util.getRMsisPluginConfigurationURL(jiraInternalUrl)+" is valid.");
			        					if(request.getParameter("test-jira-connection") != null) {
			        						isValidJiraConnection = true;
			        					}
			        				} else {
			        					// A reachable JIRA reporting a different server id gets
			        					// this specific message.
			        					errorFields.put("jira-internal-url", "Please provide the url for this instance.");
			        				}
	        					}
	        				}
						} catch (IOException ioe) {
							LOG.error(ioe.getMessage(), ioe);
						}
	        			
        			}
        		} else if (errorCode != null && errorCode.equals(Diagnostics.SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE)) {
					errorFields.put("jira-internal-url", "RMsis will use this URL to communicate with JIRA, You need to install SSL certificate in JVM trust store.");
				}
        	}
        	
        	// The generic fallback is added only when no more specific JIRA URL message was set.
        	// For example, a 404 status or a response without server-id ends here.
        	if(invalidUrl && errorFields.get("jira-internal-url") == null) {
        		errorFields.put("jira-internal-url", "Invalid URL.");
        	}
		}
		
		return errorFields.isEmpty();
	}
	
	public String getScheme() {
        return scheme;
    }
    
    public String getRmsisPort() {
        return rmsisPort;
    }
    
    public String getRmsisHostName() {
        return rmsisHostName;
    }
    
    public String getJiraInternalUrl() {
        return jiraInternalUrl;
    }
    
    public String getKeystoreType() {
        return keystoreType;
    }
    
    public String getKeyAlias() {
        return keyAlias;
    }
    
    public String getKeystoreFile() {
        return keystoreFile;
    }
    
    public String getKeystorePass() {
        return keystorePass;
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
    
    public Boolean getIsValidJiraConnection() {
		return isValidJiraConnection;
	}
    
    public String getJvmMinMemory() {
        return jvmMinMemory;
    }
    
    public String getJvmMaxMemory() {
        return jvmMaxMemory;
    }
}
