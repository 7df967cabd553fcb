/*
 * Drives the admin page for the server settings step: each request fills the form fields, checks
 * them, then either shows the page again or saves the settings and moves on. init fills the fields
 * from stored server properties and RMsisConfiguration on a plain visit, or from request
 * parameters when the next-step or test-jira-connection button was submitted. doExecute calls init
 * before isValid, which reads those fields and records problems in errorFields. A valid next-step
 * stores the settings through RMsisInstallation and redirects to the deploy page. A valid
 * connection test only re-renders the page with isValidJiraConnection set.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

@SupportedMethods(RequestMethod.GET)
public class SetupRMsisServer extends RMsisSetupAction{
	private static final Logger LOG = Logger.getLogger(SetupRMsisServer.class);

	RMsisHome rmsisHome;
	RMsisInstallation installation;
	RMsisConfiguration conf;
	UserManager userManager;
	JiraAuthenticationContext context;
	
	/**
	 * This instance's server id, read from the jira.sid.key application property; isValid accepts
	 * the internal URL only when the plugin endpoint behind it reports the same id.
	 */
	String serverId;
	
	/**
	 * Starts as http, which stays in place when no stored server properties exist; init otherwise
	 * replaces it from storage or from the rmsis-scheme parameter.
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
	 * Default port; init restores the same value when the stored port converts to null.
	 */
	String rmsisPort = "3060";
	
	String jvmMinMemory;
	String jvmMaxMemory;
	
	boolean hasReverseProxy = false;
	
	/**
	 * Tri-state: null until a connection test succeeds, because isValid is the only code that sets
	 * it and it only ever sets it to true.
	 */
	Boolean isValidJiraConnection = null;
	
	public SetupRMsisServer(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context, BuildUtilsInfo buildInfo){
		this.rmsisHome = rmsisHome;
		this.installation = installation;
		this.serverId = ComponentAccessor.getApplicationProperties().getText("jira.sid.key");
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
	}
	
	public void init(){
		HttpServletRequest request = this.getHttpRequest();
		
		try{
			// A plain visit carries neither submit parameter, so the form is filled from what was
			// saved. Any submit takes every value from the posted form instead, so the user's
			// edits are what gets validated.
			if(request.getParameter("next-step") == null && request.getParameter("test-jira-connection") == null){
				Properties prs = rmsisHome.getServerProperties();
				
				if(prs != null){
					scheme = prs.getProperty("scheme");
					
					// Any stored scheme other than http after trimming is treated as https, e.g.
					// "HTTPS" or "ssl" both become "https" while " http " becomes "http"; keystore
					// settings are read only on the https branch, and keystoreType defaults to
					// JKS.
					if(scheme != null && !scheme.trim().equals("http")){
						scheme = "https";						
						keystoreType = prs.getProperty("keystoreType");
						
						if(keystoreType == null) keystoreType = "JKS";
						
						keyAlias = prs.getProperty("keyAlias");
						keystoreFile = prs.getProperty("keystoreFile");				
						keystorePass = prs.getProperty("keystorePass");
					}else{
						scheme = "http";
						
					}
				}
				
				// A null stored port falls back to 3060, and a missing stored host name falls back
				// to the host name of this request.
				rmsisPort = Util.getString(conf.getRMsisPort());
				
				if(rmsisPort == null){
					rmsisPort = "3060";
				}
				
				rmsisHostName = conf.getRMsisHostName();
				if(rmsisHostName == null){
					rmsisHostName = request.getServerName();			
				}
				
				jiraInternalUrl = conf.getJiraInternalURL(request);
				hasReverseProxy = conf.hasReverseProxy();

				reverseProxyScheme = conf.getReverseProxyScheme();		
				reverseProxyHostName = conf.getReverseProxyHostName();
				reverseProxyPort = Util.getString(conf.getReverseProxyPort());
				jvmMinMemory = Util.getString(conf.getJVMMinMemory());
				jvmMaxMemory = Util.getString(conf.getJVMMaxMemory());
			}else{
				scheme = Util.get(request, "rmsis-scheme", null);
				
				if(scheme.equals("https")){
					keystoreType = Util.get(request, "keystore-type", null);
					keyAlias = Util.get(request, "key-alias", null);
					keystoreFile = Util.get(request, "keystore-file", null);			
					// The password is read straight from the parameter, unlike the other fields,
					// which go through Util.get.
					keystorePass = request.getParameter("keystore-pass");
				}

				jiraInternalUrl = Util.get(request, "jira-internal-url", null);
			
				rmsisPort = Util.get(request, "rmsis-port", null);
				rmsisHostName = Util.get(request, "rmsis-hostname", null);
				
				// Reverse proxy fields are read even when the checkbox is off; isValid checks them
				// only when hasReverseProxy is true.
				hasReverseProxy = Util.getBoolean(request, "enable-reverse-proxy", false);
				reverseProxyScheme = Util.get(request, "reverse-proxy-scheme", null);		
				reverseProxyHostName = Util.get(request, "reverse-proxy-hostname", null);
				reverseProxyPort = Util.get(request, "reverse-proxy-port", null);
				
				jvmMinMemory = Util.get(request, "jvm-min-memory", null);
				jvmMaxMemory = Util.get(request, "jvm-max-memory", null);			
			}					
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		};
	}
	
	@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
	@DoesNotRequireXsrfCheck	
	protected String doExecute() throws Exception{
		HttpServletRequest request = this.getHttpRequest();
		
		try{			
			// Null from the admin check ends the action without a view; false shows a wait message
			// instead of the form.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, this.getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			
			if (isAdmin == null){
				return null;
			}else if(isAdmin){
				init();
				
				// isValid runs only for a submit, so a plain visit never triggers validation or
				// the outbound URL check; init must come first because isValid reads the fields it
				// sets.
				if((request.getParameter("next-step") != null || request.getParameter("test-jira-connection") != null) && isValid()){
					if(request.getParameter("next-step") != null){
						// Settings are stored from the request, then the action redirects to the
						// deploy step and returns no view.
						installation.setupRMsisServerConfiguration(request);
						this.getRedirect("/secure/deployRMsis.jspa");
						return null;	
					}else return "setupRMsisServer";
				}else{
					return "setupRMsisServer";
				}	
			}else{
				message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				return "message";
			}		
		}catch(Exception e){
			// Failures go to handleException with this page named as the view to use.
			return this.handleException(e, "setupRMsisServer");
		}
	}
	
	public boolean isValid(){
		HttpServletRequest request = this.getHttpRequest();

		// Host, port, keystore and proxy checks apply only to next-step; a connection test still
		// checks JVM memory and the internal URL below.
		if(request.getParameter("next-step") != null){
			if(rmsisHostName == null || rmsisHostName.trim().equals("")){
				errorFields.put("rmsis-hostname", "This field is required");				
			}else if(rmsisHostName.startsWith("http://") || rmsisHostName.startsWith("https://")){
				errorFields.put("rmsis-hostname", "Please provide only the hostname part of the URL.");
			}
	
			// Resolving the name catches hosts that DNS cannot find. Only UnknownHostException
			// adds an error and other failures are ignored; a put here replaces any earlier
			// message for the same field.
			try{
				InetAddress.getByName(rmsisHostName);			
			}catch(Exception e){
				if(e instanceof UnknownHostException){
					errorFields.put("rmsis-hostname", "Unknown host name");
				}
			}		
			
			if(rmsisPort == null || rmsisPort.trim().equals("")){
				errorFields.put("rmsis-port", "This field is required");
			}else{
				if(!Util.isNumeric(rmsisPort)){
					errorFields.put("rmsis-port", "Port number must be numeric");
				}
			}		
			
			// Required keystore fields are checked against the raw parameters. The file check runs
			// only when no keystore-file error was recorded, so an empty path never reaches new
			// File.
			if(scheme.equals("https")){			
				
				String[] requiredFields = new String[] {"keystore-type", "keystore-file"};
				
				for(String requiredField : requiredFields){
					String field = request.getParameter(requiredField);
					if(field == null || field.trim().equals("")) errorFields.put(requiredField, "This field is required");	
				}
				
				if(errorFields.get("keystore-file") == null){
					File file = new File(keystoreFile);
					
					if(!file.exists()){
						errorFields.put("keystore-file", "Keystore file doesn't exists");
					}else{
						if(!file.isFile()){
							errorFields.put("keystore-file", "The provided path must be a file");
						}
					}
				}	
			}
	
			if(hasReverseProxy){
				
				if(reverseProxyScheme == null || reverseProxyScheme.trim().equals("")){
					errorFields.put("reverse-proxy-scheme", "This field is required");
				}
				
				if(reverseProxyHostName == null || reverseProxyHostName.trim().equals("")){
					errorFields.put("reverse-proxy-hostname", "This field is required");
				}
				
				if(reverseProxyPort == null || reverseProxyPort.trim().equals("")){
					errorFields.put("reverse-proxy-port", "This field is required");
				}else{
					if(!Util.isNumeric(reverseProxyPort)){
						errorFields.put("reverse-proxy-port", "Port number must be numeric");
					}
				}
				
			}
		}
		
		// Memory values are optional: null or empty skips the check. A number below the floor
		// fails, e.g. a min of "128" fails the 256 minimum, while a max of "1024" passes the 512
		// minimum.
		if(jvmMinMemory != null && !jvmMinMemory.equals("")){
			if(!Util.isNumeric(jvmMinMemory)){
				errorFields.put("jvm-min-memory", "Value must be numeric");
			}else{
				Integer minMemory = Util.getInteger(jvmMinMemory);
				if(minMemory != null && minMemory < 256){
					errorFields.put("jvm-min-memory", "Value must be greater than equal to 256");
				}
			}
		}
		
		if(jvmMaxMemory != null && !jvmMaxMemory.equals("")){
			if(!Util.isNumeric(jvmMaxMemory)){
				errorFields.put("jvm-max-memory", "Value must be numeric");
			}else{
				Integer maxMemory = Util.getInteger(jvmMaxMemory);
				if(maxMemory != null && maxMemory < 512){
					errorFields.put("jvm-max-memory", "Value must be greater than equal to 512");
				}
			}
		}
		
		// The URL is checked live: Diagnostics.checkURL fetches the plugin configuration endpoint
		// derived from it, and only a 200 response whose JSON has a server-id equal to serverId
		// makes it valid.
		if(jiraInternalUrl == null || jiraInternalUrl.trim().equals("")){
			errorFields.put("jira-internal-url", "This field is required");
		}else{
			Map result = Diagnostics.checkURL(Util.getRMsisPluginConfigurationURL(jiraInternalUrl));
			
			// Stays true unless the server id matches; any other outcome ends in the generic
			// "Invalid URL." unless a more specific message was already stored.
			boolean invalidUrl = true;
			
			if(result != null){
				Integer statusCode = (Integer) result.get("statusCode");
				Integer errorCode = (Integer) result.get("errorCode");
				
				if(statusCode != null && statusCode.equals(200)){
					String responseStr = Util.getString(result.get("response"));
					
					if(responseStr != null){
						ObjectMapper mapper = new ObjectMapper();
						
						try{
							Map response = (Map)mapper.readValue(responseStr, HashMap.class);
							
							if(response != null){
								String jiraServerId = Util.getString(response.get("server-id"));
								
								if(jiraServerId != null){
									if(jiraServerId.equals(serverId)){
										invalidUrl = false;
										LOG.debug("URL " + Util.getRMsisPluginConfigurationURL(jiraInternalUrl) + " is valid.");
										if(request.getParameter("test-jira-connection") != null){
											isValidJiraConnection = true;
										}										
									}else{
										errorFields.put("jira-internal-url", "Please provide the url for this instance.");
									}
								}
							}
						}catch(IOException ioe){
							LOG.error(ioe.getMessage(), ioe);
						}
					}
				}else if(errorCode != null && errorCode.equals(Diagnostics.SSL_SECURITY_CERT_NOT_IN_JVM_TRUSTSTORE)){
					errorFields.put("jira-internal-url", "RMsis will use this URL to communicate with JIRA, You need to install SSL certificate in JVM trust store.");
				}
			}
			
			if(invalidUrl && errorFields.get("jira-internal-url") == null){
				errorFields.put("jira-internal-url", "Invalid URL.");
			}
		}
		
		// Errors recorded earlier in this request also count, since the whole shared map must be
		// empty.
		return this.errorFields.isEmpty();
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

	public boolean getHasReverseProxy(){
		return hasReverseProxy;
	}	
	
	public String getReverseProxyScheme() {
		return reverseProxyScheme;
	}

	public String getReverseProxyHostName(){
		return reverseProxyHostName;
	}	
	
	public String getReverseProxyPort() {
		return reverseProxyPort;
	}

	/**
	 * Null means no successful connection test happened in this request.
	 */
	public Boolean getIsValidJiraConnection(){
		return isValidJiraConnection;
	}

	public String getJvmMinMemory() {
		return jvmMinMemory;
	}

	public String getJvmMaxMemory() {
		return jvmMaxMemory;
	}

}
