/*
 * Entry action for the RMsis page. It logs version details and lets a Jira admin switch off the
 * embedded server or clear the stored plugin version, then maps the installation state to a view.
 * A same-version install that runs properly gets a context key and the Jira listener before the
 * success view renders. Other states send admins to the configure, detail, upgrade or downgrade
 * pages, or show a message to everyone else. Any exception is stored in fields that the error view
 * reads through the getters.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.InstallationState;
import com.bravevex.rmsis.plugin.installation.RMsisServer;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class RMsisAction extends JiraWebActionSupport {
	
	private static final Logger LOG = Logger.getLogger(RMsisAction.class);
    private static final String MESSAGE_TEMPLATE = "message";

    private final ListenerManager listenerManager;
    private final UserManager userManager;
    private final BuildUtilsInfo buildInfo;
    private final PluginAccessor pluginAccessor;
    private final RMsisConfiguration conf;
    private final RMsisServer server;
    private final JiraAuthenticationContext context;
    
    /**
     * Key passed to the view through getRandom; it stays empty unless saveInitialConfig runs.
     */
    private String key;
    private String message;
    private ApplicationProperties prs;

	private Boolean error = false;
	private Boolean isJiraAdmin = false;
	/**
	 * exception and stackTrace are set only when doExecute catches an exception.
	 */
	private Exception exception = null;
	private String stackTrace = "";
    
    public RMsisAction(UserManager userManager, ListenerManager listenerManager,
    		BuildUtilsInfo buildInfo, PluginAccessor pluginAccessor, RMsisConfiguration conf, 
    		RMsisServer server, JiraAuthenticationContext context) {
        this.userManager = userManager;
        this.key = "";
        // Read once here; the server id and organization name getters use it.
        this.prs = getApplicationProperties();
		this.listenerManager = listenerManager;
		this.buildInfo = buildInfo;
		this.pluginAccessor = pluginAccessor;
		this.conf = conf;
		this.server = server;
		this.context = context;
    }
    
    private String getRandomString() {
    	SecureRandom r = new SecureRandom();
    	// Base-36 rendering, e.g. 35 gives "z" and 36 gives "10".
    	return Long.toString(Math.abs(r.nextLong()), 36);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    protected String doExecute() throws Exception
    {
    	
    	try {
			String pluginVersion = Util.getPluginVersion(pluginAccessor);
			
			LOG.info("Jira Version : " + buildInfo.getVersion());

			LOG.info("JIRA-RMsis plugin version : " + pluginVersion);

			LOG.info("JIRA-RMsis plugin build number: " + Util.getPluginBuildNumber(pluginAccessor));
			
			HttpServletRequest request = getHttpRequest();
	             
	    	// The result is a Boolean that can be null. When it is null, every branch below is
	    	// skipped and the method reaches the final return null.
	    	isJiraAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/rmsis.jspa", this);
	    	if(isJiraAdmin != null) {
				if(isJiraAdmin) {
					
					// The presence of the parameter, whatever its value, writes it to the
					// configuration. The parsed flag, which defaults to true, decides whether the
					// running embedded server is stopped. The log line is written in both cases.
					if(request.getParameter("isEmbedded") != null) {
	                	LOG.info("Stopping embedded RMsis Server.");
						boolean isEmbedded = Util.getBoolean(request, "isEmbedded", true);
						conf.setEmbeddedServer(Util.get(request, "isEmbedded", "false"));
	                    if (!isEmbedded) {
	                        server.stop(true);
	                    }
	                }
					
					// Only admins can clear the stored version, and it happens before the
					// installation state is computed on the next line.
					if(request.getParameter("upgrade") != null && request.getParameter("upgrade").equals("true")) {
						conf.unsetStoredPluginVersion();
					}
				}
	
				// Computed for admins and non-admins alike, after the admin-only changes above.
				int result = JiraUtil.getInstallationState(conf, pluginVersion);
		
				if (result == InstallationState.SAME_VERSION_APP_RUNNING_PROPERLY) {
					
					// The listener and context key are set up only on this path, before the
					// success view reads getRandom.
					saveInitialConfig();
					
					return SUCCESS;
					
				} else if (result == InstallationState.NOT_EMBEDDED_SERVER_AND_NOT_RUNNING) {
					if(isJiraAdmin) {
						// The redirect comes from getRedirect, but its return value is dropped and
						// null is returned instead; each admin redirect below follows the same
						// pattern.
						getRedirect("/secure/configureRMsis.jspa");
						return null;
					} else {
						message = "RMsis server is not running. Please contact your administrator to fix the problem.";
	                	return MESSAGE_TEMPLATE;
					}
				} else {
					if(isJiraAdmin) {
	                    if (result == InstallationState.FIRST_TIME_INITIALIZATION) {
							getRedirect("/secure/rmsisDetail.jspa");
							return null;
	                        
	                    } else if(result == InstallationState.UPGRADE || result == InstallationState.UPGRADE_LESS_THAN_EQ_1_2_1) {
	                    	getRedirect("/secure/upgradeRMsis.jspa");
	                    	return null;
	                    	
	                    } else if(result == InstallationState.SAME_VERSION_APP_NOT_RUNNING 
	                    		|| result == InstallationState.SAME_VERSION_APP_NOT_RUNNING_PROPERLY 
	                    		|| result == InstallationState.UNKNOWN) {
	                    	
	                    	// Only admins get a link to deployRMsis.jspa with conf=true to start
	                    	// the server; non-admins get plain text in the else branch.
	                    	message = "RMsis server is not running. <a title=\"Start RMsis Server\" href=\"deployRMsis.jspa?conf=true\">Start RMsis Server</a>";
				        	
				        	return MESSAGE_TEMPLATE;
	                    	
	                    } else if(result == InstallationState.DOWNGRADE) {
	                    	getRedirect("/secure/downgradeRMsis.jspa");
	                    	return null;
	                    }
					} else {
						
	                    if (result == InstallationState.FIRST_TIME_INITIALIZATION) {
	                    	message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				        	
				        	return MESSAGE_TEMPLATE;
	                    } else if(result == InstallationState.UPGRADE || result == InstallationState.UPGRADE_LESS_THAN_EQ_1_2_1) {
	                    	message = "RMsis upgrade is in progress. Please wait for some time and then try again later.";
				        	
				        	return MESSAGE_TEMPLATE;
	                    } else if(result == InstallationState.SAME_VERSION_APP_NOT_RUNNING 
	                    		|| result == InstallationState.SAME_VERSION_APP_NOT_RUNNING_PROPERLY 
	                    		|| result == InstallationState.UNKNOWN) {
	                    	message = "RMsis server is not running. Please contact your administrator to fix the problem.";
				        	
				        	return MESSAGE_TEMPLATE;
	                    } else if(result == InstallationState.DOWNGRADE) {
	                    	message = "RMsis downgrade is in progress. Please wait for some time and then try again later.";
				        	
				        	return MESSAGE_TEMPLATE;
	                    }
					}
	
				}
				
				// Reached when the state matches none of the branches above. The catch below
				// handles it, so the error view is shown.
				throw new RMsisPluginException("Unknown error...");
	    	}
    	} catch(Exception e) {
    		// The logged exception and its stack trace text feed the error view through
    		// getException and getStackTrace.
    		LOG.error("RMsisAction error : ", e);
    		exception = e;
    		stackTrace = Util.getStackTrace(e);
    		
    		return ERROR;
    	}

        return null;
    }

	/**
	 * The key starts as a random string. When a user is logged in, it is replaced by what
	 * Util.setContextKey returns for that user's key. Next, the listener is created by reflection
	 * through createListener(String, Class). If that method does not exist,
	 * JiraUtil.registerListener receives the listener's name and class name instead. A failure in
	 * that fallback is only logged, so the page still renders.
	 */
	public void saveInitialConfig() throws Exception {
        Object jiraUser = UserUtil.getLoggedInUser(context);
        User user = UserUtil.getUser(jiraUser);
        
        key = this.getRandomString();
        if (user != null) {
            String userkey = user.getUserkey();
            key = Util.setContextKey(userkey);
        }

        // The lookup uses the name rmsisListener, so later page loads skip creating it again.
        if (!listenerManager.getListeners().containsKey("rmsisListener")) {
            try {
            	JiraUtil.invokeMethodWithException(listenerManager, "createListener", new Class[]{String.class, Class.class}, new Object[]{"rmsisListener", RMsisListener.class});
			} catch (NoSuchMethodException nsme) {
			    String clazz = "com.bravevex.rmsis.plugin.RMsisListener";
    			HashMap<String, Object> listener = new HashMap<String, Object>();
    			listener.put("name", "rmsisListener");
    			listener.put("clazz", clazz);
   
    	    	try {
    				JiraUtil.registerListener(listener);
    				
    				LOG.debug("Registering RMsis listener into jira listeners.");
    			} catch (Exception e) {
    				LOG.debug("Error in registering RMsis listener into jira listeners.");
    				LOG.error(e.getMessage(), e);
    			}
			}
        }        
    }

    /**
     * Holds the key set by saveInitialConfig; it is an empty string on every other path.
     */
    public String getRandom() {
        return key;
    }
    
    public String getPluginVersion() {
    	return Util.getPluginVersion(pluginAccessor);
    }

	public Boolean getError() {
		return error;
	}
    
    public String getMessage() {
		return message;
	}		

	public Exception getException() {
		return exception;
	}

	public String getStackTrace() {
		return stackTrace;
	}
	
	public String getJiraInternalUrl() {
    	// Node URL for the current request, URL-encoded so it can be embedded in the page.
    	return Util.encodeUrl(conf.getNodeUrl(this.getHttpRequest()));
    }
	
	public String getBaseRMUrl() throws Exception {
    	return conf.getRMsisExternalBaseURL();
    }
	
	public String getBaseUrl() {
		return Util.getBaseUrl(this.getHttpRequest());
	}
	
	public String getJiraExternalUrl() {
		return Util.getEnJiraBaseUrl(this.getHttpRequest());
	}
	
	public Boolean hasReverseProxy() {
		return conf.hasReverseProxy();
	}
	
    public String getJiraServerId() {
    	// Reads the jira.sid.key text property from the application properties captured in the
    	// constructor.
    	return prs.getText("jira.sid.key");
    }
    
    public String getOrganizationName() {
    	// The single-argument URLEncoder.encode uses the platform default charset, e.g. "My Org"
    	// becomes "My+Org".
    	return URLEncoder.encode(prs.getText("jira-title"));
    }
    
    public Boolean getIsJiraAdmin() {
		return isJiraAdmin;
	}
    
    public Boolean getIsEmbeddedServer() {
    	return conf.isEmbeddedServer();
    }
    
}
