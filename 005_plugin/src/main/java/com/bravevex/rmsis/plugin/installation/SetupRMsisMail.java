/*
 * Drives the mail-settings step of the setup flow for JIRA administrators. doExecute checks admin
 * rights and then calls init. On a first visit init fills the fields from the saved mail
 * properties file, and on a post it fills them from the submitted form. doExecute then acts on the
 * button pressed. next-step validates, probes the connection when mail is enabled, saves through
 * the installation object and redirects. The test buttons only validate and probe. Validation
 * errors collect in the inherited errorFields map and probe results in globalMessage, and each
 * probe runs only after isValid passes.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SetupRMsisMail extends RMsisSetupAction {
    /**
     * Collaborators handed in by the constructor: rmsisHome supplies the mail properties file
     * path, installation persists the settings, and context feeds the admin check.
     */
    RMsisHome rmsisHome;
    RMsisInstallation installation;
    RMsisConfiguration conf;
    UserManager userManager;
    JiraAuthenticationContext context;
	
    /**
     * Either "enable" or "disable". It stays "disable" when no mail file exists, or when the
     * stored username is missing or is one of the two listed addresses.
     */
    String mailChoice = "disable";
    String mailFrom = ""; 
    String hostName = ""; 
    String protocol = ""; 
    String mailTo = ""; 
    String username = "";
    String password = "";
    String port = "";
    /**
     * Remains null until init loads it from the file or the form; no default is ever assigned.
     */
    String tls = null;
    /**
     * Only overwritten from the properties file, never from the form.
     */
    String timeout = "10000";
    /**
     * Copied from the admin check in doExecute, so it can be null when that check returns null.
     */
    Boolean isJiraAdmin = false;
    
    private static final Logger LOG = Logger.getLogger(SetupRMsisMail.class);
    
    public SetupRMsisMail(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context) {
        this.rmsisHome = rmsisHome;
        this.installation = installation;
        this.conf = conf;
        this.userManager = userManager;
        this.context = context;
    }
    
    /**
     * The absence of the email-status parameter marks a first visit and loads the properties file;
     * otherwise the submitted values are copied, but only when the choice is "enable". The
     * password is read raw from the request and is never loaded from the file. Any exception, such
     * as a file that cannot be opened, is logged, and the fields keep whatever they held.
     */
    public void init() {
		try{
	    	if (request.getParameter("email-status") == null) {    // First time enter in mail configuration
	    		String mailPropertiesFilePath = rmsisHome.mailPropertiesFilePath;
	    		File mailFile = new File(mailPropertiesFilePath);
	    		if(mailFile.exists()){
		    		Properties prs = new Properties();
		    		prs.load(new FileInputStream(mailFile));
		    		String username = prs.getProperty("mail.username");
		    		// A missing username or either of these two addresses counts as mail not
		    		// configured, so the choice falls back to "disable".
		    		if (username != null && !username.trim().equals("messenger@example.com") && !username.trim().equals("messanger@example.com")) {
		    			mailChoice = "enable";
		    			mailFrom = prs.getProperty("mail.default.from");
		    			protocol = prs.getProperty("mail.transport.protocol"); 
		    	        hostName = prs.getProperty("mail.host");
		    	        port = prs.getProperty("mail.port");
		    	        tls = prs.getProperty("mail.smtp.starttls.enable");
		    	        timeout = prs.getProperty("mail.smtp.timeout");
		    	        // Assigned through this because the local username declared above shadows
		    	        // the field.
		    	        this.username = prs.getProperty("mail.username");
		    		}else
		    			mailChoice = "disable";
	    		}
	    	} else {     //  It came from form
	    		// From here the fields mirror the form; when the choice is not "enable" the other
	    		// fields keep their defaults.
	    		mailChoice = Util.get(request, "email-status", null);
		    	if (mailChoice.equals("enable")) {
		    		mailFrom = Util.get(request, "from-address", null);
			        hostName = Util.get(request, "hostname", null);
			        protocol = Util.get(request, "protocol", null);
			        port = Util.get(request, "smtp-port", null);
			        tls = Util.get(request, "tls", null);
			        username = Util.get(request, "username", null);
			        password = request.getParameter("password");
			        this.mailTo = Util.get(request, "to-address", null);
		    	}
	    	}
		}catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
    }
    
    @Override
    protected String doExecute() throws Exception {
    	try {
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			isJiraAdmin = isAdmin;
			// A null result from the admin check ends the action without a view.
			if(isAdmin == null) return null;
			
			if(isAdmin) {
			    this.init();
			    if (request.getParameter("next-step") != null) {
			        // Short-circuiting means testConnection runs only for the enabled choice; a
			        // disabled choice is saved after validation alone. With email-status=enable
			        // and a server that refuses the login, the probe sets a failure message, and
			        // the setup view is shown again without saving.
			        if (isValid() && (mailChoice.equals("disable") || (mailChoice.equals("enable") && testConnection()))) {
			            Map<String, Object> shared = new HashMap<String, Object>();
			            // The map starts empty; the installation object also receives the request,
			            // so the submitted values reach it that way.
			            installation.setupRMsisMail(request, shared);
			            // On an embedded server the next page is the server step, or the deploy
			            // page with conf=true after installation; otherwise setup ends on the main
			            // page.
			            if(conf.isEmbeddedServer()) {
			            	if(isPostInstall()) {
			            		getRedirect("/secure/deployRMsis.jspa?conf=true");
			            	} else {
			            		getRedirect("/secure/configureRMsisServer.jspa");
			            	}
			            	return null;
			            } else {
			                getRedirect("/secure/rmsis.jspa");
			                return null;
			            }
			        }
			    } else if (request.getParameter("test-connection") != null) {
			        if (isValid()) {
			            testConnection();
			        }
			    } else if (request.getParameter("send-test-mail") != null) {
			        if (isValid()) {
			            sendTestEmail();
			        }
			    }
			} else {
				message = RMsisSetupConstants.NON_ADMIN_INSTALL_MSG;
				return "message";
			}
		} catch (Exception e) {
			if(isPostInstall()) {
    			return handleException(e, "postInstall");
			} else {
				return handleException(e, "setupRMsisMail");
			}
		}
    	
    	if(isPostInstall()) {
    		return "postInstall";
    	} else {
    		return "setupRMsisMail";
    	}
    }
    
    /**
     * Probes the mail server using values read straight from the request, not the fields init
     * filled. A missing port becomes 25, a missing protocol becomes smtp, and a missing tls flag
     * means TLS off. Success sets an info message and returns true. A false result sets a failure
     * message. An RMsisPluginException sets the same message plus the exception text as the
     * description. Both failure cases return false.
     */
    public boolean testConnection() {
        String hostname = Util.get(request, "hostname", "");
        Integer port = Util.getInteger(request, "smtp-port", 25);
        String protocol = Util.get(request, "protocol", "smtp");
        Boolean tls = Util.getBoolean(request, "tls", false);
        String username = Util.get(request, "username", "");
        String password = Util.get(request, "password", "");
        String fromAddr = Util.get(request, "from-address", "");
        
        try {
            boolean isSuccess = Util.testMailConnection(hostname, protocol, username, password, port, tls, fromAddr);
            if(isSuccess) {
                this.globalMessage = "Mail connection successful.";
                this.globalMessageType = "info";
                return true;
            } else {
                this.globalMessage = "Mail connection failed.";
            }
        } catch(RMsisPluginException rpe) {
            this.globalMessage = "Mail connection failed.";
            this.globalMessageDesc = rpe.getMessage();
        }
        
        return false;
    }
    
    /**
     * Uses the same request reading and defaults as testConnection, adds to-address, and asks Util
     * to send a message. Messages are set the same way, with different wording for the false and
     * exception cases.
     */
    public boolean sendTestEmail() {
        String hostname = Util.get(request, "hostname", "");
        Integer port = Util.getInteger(request, "smtp-port", 25);
        String protocol = Util.get(request, "protocol", "smtp");
        Boolean tls = Util.getBoolean(request, "tls", false);
        String username = Util.get(request, "username", "");
        String password = Util.get(request, "password", "");
        String fromAddr = Util.get(request, "from-address", "");
        String toAddr = Util.get(request, "to-address", "");

        try {
            boolean isSuccess = Util.testMailConnectionOrSendEmail(hostname, protocol, username, password, port, tls, fromAddr, toAddr);
            if(isSuccess) {
                this.globalMessage = "Test mail sent successfully.";
                this.globalMessageType = "info";
                return true;
            } else {
                this.globalMessage = "Unable to send mail, Please check the configuration and try again.";
            }
        } catch(RMsisPluginException rpe) {
            this.globalMessage = "Unable to send mail.";
            this.globalMessageDesc = rpe.getMessage();
        }
        
        return false;
    }
    
    /**
     * Adds messages to the inherited errorFields map and returns true only when the map ends
     * empty, so entries added earlier in the request also make it false. Without email-status an
     * enable-status error is added; "disable" adds nothing; "enable" runs the checks below.
     */
    public boolean isValid() {
    	String emailStatus = Util.get(request, "email-status", null);
    	if (emailStatus != null){
    		if (emailStatus.equals("enable")) {
    			// Only hostname is required here; a value that is blank or only whitespace counts
    			// as missing.
    			String fields[] = new String[]{"hostname"};
    	        for(String field : fields) {
    	            String parameter = request.getParameter(field);            
    	            if(parameter == null || parameter.trim().equals("")) {
    	                errorFields.put(field, "This field is required.");
    	            }
    	        }
    	        
    	        // The TLS rule runs only when no error is recorded yet, so a blank host never also
    	        // produces a TLS error.
    	        if(errorFields.size() == 0) {
	    	        String hostName = Util.get(request, "hostname", "");
	    	        String protocol = Util.get(request, "protocol", "");
	    	        
	    	        // For protocol smtp with host smtp.gmail.com, a tls parameter that is absent
	    	        // or false adds a tls error.
	    	        if(protocol.equals("smtp") && hostName.equals("smtp.gmail.com")) {
	    	        	Boolean tls = Util.getBoolean(request, "tls", false);
	    	        	if(tls == false) {
	    	        		errorFields.put("tls", "TLS security must be on when host name is \"smtp.gmail.com\" and protocol is \"SMTP\"");
	    	        	}
	    	        }
    	        }
    	        
    	        String from = Util.get(request, "from-address", null);
    	        if(from != null) {
    	        	if(!Util.validateEmail(from)) {
            		    errorFields.put("from-address","Invalid email address.");
            		}
    	        }
    	        
    	        // A blank port passes here, and testConnection then uses 25; a non-blank port must
    	        // pass Util.isNumeric.
    	        String port = Util.get(request, "smtp-port", null);
    	        if (port != null && !port.trim().equals("")) {
    	        	if (!Util.isNumeric(port))
    	        		errorFields.put("smtp-port", "Port number must be numeric.");
    	        }
    	        
    	        // The to-address is checked only when the send-test-mail button was pressed.
    	        if (request.getParameter("send-test-mail") != null) {
        	        String to = Util.get(request, "to-address", null);
        	        if(from != null) {
        	        	if (!Util.validateEmail(to)) {
        	        		errorFields.put("to-address","Invalid email address.");
        	        	}
        	        }
    	        }
    		}
    	}else {
    		errorFields.put("enable-status", "Please select a choice.");
    	}
        return errorFields.isEmpty();
    }
	
	/**
     * @return the mailChoice
     */
    public String getMailChoice() {
		return mailChoice;
	}
    /**
     * @return the mailFrom
     */
    public String getMailFrom() {
		return mailFrom;
	}
    /**
     * @return the mailTo
     */
    public String getMailTo() {
		return mailTo;
	}
	/**
     * @return the hostName
     */
    public String getHostName() {
		return hostName;
	}
    /**
     * @return the protocol
     */
    public String getProtocol() {
		return protocol;
	}
    /**
     * @return the username
     */
    public String getUsername() {
		return username;
	}
    /**
     * @return the password
     */
    public String getPassword() {
		return password;
	}
	/**
     * @return the port
     */
    public String getPort() {
		return port;
    }
    /**
     * @return the tls
     */
    public String getTls() {
		return tls;
	}
    /**
     * @return the timeout
     */
    public String getTimeout() {
		return timeout;
	}
    
    public Boolean getIsJiraAdmin() {
    	return isJiraAdmin;
    }
    
    public String getTabName() {
    	return "mail-config";
    }
    
    public String getSupportEmail() {
    	return RMsisSetupConstants.SUPPORT_EMAIL;
    }
    
    /**
     * True only when the post parameter equals exactly "1"; it decides the view names and the
     * redirect target after saving.
     */
    public boolean isPostInstall() {
    	return (request.getParameter("post") != null && request.getParameter("post").equals("1"))?true:false;
    }
}
