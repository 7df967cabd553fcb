/*
 * Drives the mail step of RMsis setup for administrators. After the admin check, init() fills the
 * view fields from the saved mail properties on first display, or from the submitted form. The
 * "next-step", "test-connection" and "send-test-mail" submissions each validate first. The mail
 * test and the test send read the request directly with their own defaults, so they do not depend
 * on init(). A successful "next-step" saves through RMsisInstallation and redirects by server mode
 * and the post-install flag. The "post" parameter set to "1" also selects the postInstall view.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Only GET is allowed at class level; doExecute widens this to GET and POST for form submissions.
 */
@SupportedMethods({ RequestMethod.GET })
public class SetupRMsisMail extends RMsisSetupAction {
	private static final Logger LOG = Logger.getLogger(SetupRMsisMail.class);
	RMsisHome rmsisHome;
	RMsisInstallation installation;
	RMsisConfiguration conf;
	
	UserManager userManager;
	
	//properties
	String mailChoice = "disable";
	// View fields that init() fills; they are not used by testConnection or sendTestEmail.
	String mailFrom = "";
	String hostName = "";
	String protocol = "";
	String mailTo = "";
	String username = "";
	String password = "";
	String port = "";
	// Stays null until a saved mail.smtp.starttls.enable value or a submitted "tls" sets it.
	String tls = null;
	// Replaced only from saved properties, never from the form.
	String timeout = "10000";
	
	Boolean isJiraAdmin = false;
	
	JiraAuthenticationContext context;
	
	public SetupRMsisMail(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context){
		this.rmsisHome = rmsisHome;
		this.installation = installation;
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
	}

	// Branches on whether "email-status" was submitted. Exceptions are logged and swallowed,
	// leaving the defaults or partly filled fields.
	public void init() {
		HttpServletRequest request = getHttpRequest();
		try{			
			if(request.getParameter("email-status") == null){
				Properties prs = rmsisHome.getMailProperties();
				//no form submitted: prefill from the saved mail properties
				if(prs != null){
					String username = prs.getProperty("mail.username");
					// A missing username, or one equal to either listed address after trimming,
					// shows mail as disabled. Any other username shows it enabled and prefills the
					// other saved settings, but not the password.
					if(username == null || (username.trim().equals("messenger@example.com") || username.trim().equals("messanger@example.com"))){
						this.mailChoice = "disable";
					} else {
						this.mailChoice = "enable";
						mailFrom = prs.getProperty("mail.default.from");
						protocol = prs.getProperty("mail.transport.protocol");
						hostName = prs.getProperty("mail.host");
						port = prs.getProperty("mail.port");
						tls = prs.getProperty("mail.smtp.starttls.enable");
						timeout = prs.getProperty("mail.smtp.timeout");
						this.username = prs.getProperty("mail.username");
					}
				}
			} else {
				mailChoice = Util.get(request, "email-status", null);
				// With "disable", the server fields keep their defaults.
				if(mailChoice.equals("enable")){
					mailFrom = Util.get(request, "from-address", null);
					hostName = Util.get(request, "hostname", null);
					protocol = Util.get(request, "protocol", null);
					port = Util.get(request, "smtp-port", null);
					tls = Util.get(request, "tls", null);
					username = Util.get(request, "username", null);
					password = request.getParameter("password");
					mailTo = Util.get(request, "to-address", null);
				}
			}
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}

	@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
	@DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		HttpServletRequest request = getHttpRequest();
		try {
			// Gives three outcomes: null ends with no view name, false shows a wait message, and
			// true continues.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			this.isJiraAdmin = isAdmin;
			if(isAdmin == null){
				return null;
			}
			
			if(!isAdmin){
				message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				return "message";
			}
			
			// Fills the view fields so a redisplay after validation errors keeps what the user
			// entered.
			init();
			
			if(request.getParameter("next-step") !=null){
				// The mail connection is tested only after validation passes and only when mail is
				// enabled; a failure redisplays the form with messages.
				if(this.isValid() && (mailChoice.equals("disable") || (mailChoice.equals("enable") && testConnection()))){
					installation.setupRMsisMail(request);					
					// Embedded-server installs continue to server configuration, or to the deploy
					// page during post-install. Other installs go straight to the main RMsis page.
					if(conf.isEmbeddedServer()){
						if(isPostInstall()){
							this.getRedirect("/secure/deployRMsis.jspa?conf=true");
							return null;
						}
						this.getRedirect("/secure/configureRMsisServer.jspa");
						return null;
					}
					this.getRedirect("/secure/rmsis.jspa");
					return null;
				}
			} else if(request.getParameter("test-connection") !=null){
				if(this.isValid()){
					testConnection();
				}
			} else if(request.getParameter("send-test-mail") !=null) {
				if(this.isValid()){
					sendTestEmail();
				}
			}
		}catch(Exception e){
			if(isPostInstall()){
				return this.handleException(e, "postInstall");
			}
			return this.handleException(e, "setupRMsisMail");
		}
		
		if(isPostInstall()){
			return "postInstall";	
		}
		
		return "setupRMsisMail";
	}
	
	// Reads the request with defaults: port 25, protocol "smtp" and tls false. A form that leaves
	// smtp-port out is therefore tested on port 25. Only a true result sets the info message type;
	// a plain failure and an exception give the same message, and only the exception adds a
	// description.
	public boolean testConnection(){
		
		HttpServletRequest request = getHttpRequest();
		
		String hostname = Util.get(request, "hostname", "");
		Integer port = Util.getInteger(request, "smtp-port", 25);
		String protocol = Util.get(request, "protocol", "smtp");
		Boolean tls = Util.getBoolean(request, "tls", false);
		String username = Util.get(request, "username", "");
		String password = Util.get(request, "password", "");
		String fromAddr = Util.get(request, "from-address", "");
		
		try {
			boolean isSuccess = Util.testMailConnection(hostname, protocol, username, password, port, tls, fromAddr);			
			if(isSuccess){
				this.globalMessage = "Mail connection successful.";
				this.globalMessageType = "info";
				return true;
			}else{
				this.globalMessage = "Mail connection failed.";
			}
		} catch (RMsisPluginException rpe) {
			this.globalMessage = "Mail connection failed.";
			this.globalMessageDesc = rpe.getMessage();			
		}
		return false;
	}
	
	// Uses the same request-derived settings and defaults as testConnection, plus "to-address".
	// The three outcomes set different messages.
	public boolean sendTestEmail(){
		
		HttpServletRequest request = getHttpRequest();
		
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
			if(isSuccess){
				this.globalMessage = "Test mail sent successfully.";
				this.globalMessageType = "info";
				return true;
			}else{
				this.globalMessage = "Unable to send mail, Please check the configuration and try again.";
			}
		} catch (RMsisPluginException rpe) {
			this.globalMessage = "Unable to send mail.";
			this.globalMessageDesc = rpe.getMessage();			
		}
		return false;
	}
	
	// Reads "email-status" from the request rather than the mailChoice field. Every check below
	// runs only when mail is enabled.
	public boolean isValid(){
		
		HttpServletRequest request = getHttpRequest();
		
		String emailStatus = Util.get(request, "email-status", null);
		if(emailStatus != null){
			if(emailStatus.equals("enable")){
				String[] fields = {"hostname"};
				for(String field : fields){
					String parameter = request.getParameter(field);
					if(parameter == null || parameter.trim().equals("")){
						this.errorFields.put(field, "This field is required.");
					}
				}
				// The TLS rule applies only when no errors are recorded so far. For example,
				// protocol "smtp" with host smtp.gmail.com and tls off records a "tls" error.
				if(this.errorFields.size() == 0){
					String hostName = Util.get(request, "hostname", "");
					String protocol = Util.get(request, "protocol", "");
					if(protocol.equals("smtp") && hostName.equals("smtp.gmail.com")){
						Boolean tls = Util.getBoolean(request, "tls", false);
						if(!tls){
							this.errorFields.put("tls", "TLS security must be on when host name is \"smtp.gmail.com\" and protocol is \"SMTP\"");
						}
					}
				}
				
				// Checked only when a value is present; a missing sender address is not an error
				// here.
				String from = Util.get(request, "from-address", null);
				if(from != null){
					if(!Util.validateEmail(from)){
						errorFields.put("from-address", "Invalid email address.");
					}
				}
				
				// A blank port is accepted, since testConnection then falls back to 25; only a
				// non-blank, non-numeric value is rejected.
				String port = Util.get(request, "smtp-port", null);
				if(port != null && !port.trim().equals("") && !Util.isNumeric(port)){
					errorFields.put("smtp-port", "Port number must be numeric.");
				}
				
				// The recipient is validated only for a test send, because only that path uses it.
				if(request.getParameter("send-test-mail") != null){
					String to = Util.get(request, "to-address", null);
					if(to != null){
						if(!Util.validateEmail(to)){
							errorFields.put("to-address", "Invalid email address.");
						}
					}
				}
			}
		} else {
			errorFields.put("enable-status", "Please select a choice.");
		}
		
		return errorFields.isEmpty();
	}
	
	public String getMailChoice() {
		return mailChoice;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String getMailTo() {
		return mailTo;
	}

	public String getHostName() {
		return hostName;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}

	public String getTls() {
		return tls;
	}

	public String getTimeout() {
		return timeout;
	}

	public Boolean getIsJiraAdmin() {
		return isJiraAdmin;
	}

	public String getTabName(){
		return "mail-config";
	}

	@Override
	public String getSupportEmail() {
		return "support@vendor.example";
	}

	// True only when "post" is exactly "1"; any other value or no parameter gives false.
	public boolean isPostInstall(){
		HttpServletRequest request = getHttpRequest();
		return request.getParameter("post") != null && request.getParameter("post").equals("1");
	}
}
