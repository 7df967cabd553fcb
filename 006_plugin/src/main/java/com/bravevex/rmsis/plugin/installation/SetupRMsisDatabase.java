/*
 * Drives the database step of RMsis setup as a web action that only administrators can use. Each
 * request first checks admin status. Then init() fills the form fields, either from the saved JDBC
 * properties on first display or from the submitted parameters, and builds a DBChecker. A
 * "next-step" submission is validated and, for an external database, connection-tested before
 * RMsisInstallation saves it and the user is redirected onward. A "test-connection" submission
 * only validates and tests. Errors and connection messages collect in inherited fields that the
 * view reads.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Only GET is allowed at class level; doExecute widens this to GET and POST so the form can
 * submit.
 */
@SupportedMethods({ RequestMethod.GET })
public class SetupRMsisDatabase extends RMsisSetupAction {
	private static final Logger LOG = Logger.getLogger(SetupRMsisDatabase.class);
	RMsisInstallation installation;
	RMsisHome rmsisHome;
	UserManager userManager;
	
	RMsisConfiguration conf;
	
	//properties
	String dbChoice = "internal";
	// These form fields start empty, init() overwrites them, and the getters expose them to the
	// view.
	String dbType = "";
	String hostName = "";
	String port = "";
	String db = "";
	String username = "";
	// Never prefilled from saved properties, so a redisplay of saved settings shows a blank
	// password.
	String password = "";
	
	// Copied from the admin check in doExecute, so it can become null when that check returns
	// null.
	Boolean isJiraAdmin = false;
	
	// Built in init(); it stays null if init() fails before that line, and testConnection then
	// reports failure.
	DBChecker dbChecker;
	JiraAuthenticationContext context;
	
	public SetupRMsisDatabase(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, UserManager userManager, JiraAuthenticationContext context){
		this.rmsisHome = rmsisHome;
		this.installation = installation;
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
		
	}
	
	// Picks its source by whether "database-choice" was submitted. Exceptions are logged and
	// swallowed, which can leave the fields partly filled and dbChecker unset.
	public void init() {
		HttpServletRequest request = getHttpRequest();
		try{			
			if(request.getParameter("database-choice") == null){
				Properties prs = rmsisHome.getJdbcProperties();
				//no form submitted: prefill from the saved JDBC properties
				if(prs != null){
					// A saved H2 configuration maps to the internal choice; any other is external,
					// with type, host and port parsed out of jdbc.url.
					if(rmsisHome.isDatabaseH2(prs)){
						this.dbChoice = "internal";
					} else {
						this.dbChoice = "external";
						String jdbcURL = prs.getProperty("jdbc.url");
						this.dbType = Util.getDBType(jdbcURL);
						this.hostName = Util.getDBHostName(jdbcURL);
						this.port = Util.getDBPort(jdbcURL);
						this.db = prs.getProperty("db.name");
						this.username = prs.getProperty("jdbc.username");
					}
				}
			} else {
				dbChoice = request.getParameter("database-choice");
				// With the internal choice, the external fields keep their defaults.
				if(dbChoice.equals("external")){
					dbType = Util.get(request, "database-type", null);
					hostName = Util.get(request, "hostname", null);
					port = Util.get(request, "port", null);
					db = Util.get(request, "database", null);
					username = Util.get(request, "username", null);
					password = request.getParameter("password");
				}
			}
			
			// Runs on both paths, so validation and testing always have a checker once init()
			// completes.
			dbChecker = DBChecker.init(rmsisHome);
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}

	@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
	@DoesNotRequireXsrfCheck
	protected String doExecute() throws Exception {
		HttpServletRequest request = getHttpRequest();
		try {
			// Gives three outcomes: null ends the action with no view name, false shows a wait
			// message, and true continues.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			this.isJiraAdmin = isAdmin;
			if(isAdmin == null){
				return null;
			}
			
			if(!isAdmin){
				message = "RMsis installation is in progress. Please wait for some time and then try again later.";
				return "message";
			}
			
			// Must come after the admin check and before isValid() and testConnection(), which
			// read the fields and dbChecker it sets.
			init();
			
			if(request.getParameter("next-step") !=null){
				// Short-circuit order: the connection is tested only after validation passes and
				// only for an external database. A failed check falls through and redisplays the
				// form with its messages.
				if(this.isValid() && (dbChoice.equals("internal") || (dbChoice.equals("external")  && this.testConnection()))){
					installation.setupRMsisDatabase(request, new HashMap<String, String>());
					
					// Post-install goes to the deploy page with conf=true; a first install moves
					// on to mail configuration.
					if(isPostInstall()){
						this.getRedirect("/secure/deployRMsis.jspa?conf=true");
						return null;	
					}
					
					this.getRedirect("/secure/configureRMsisMail.jspa");
					return null;
				}
			} else if(request.getParameter("test-connection") !=null){
				if(this.isValid()){
					testConnection();
				}
			}
		}catch(Exception e){
			// The view name given to handleException follows the same post-install switch as a
			// normal return.
			if(isPostInstall()){
				return this.handleException(e, "postInstall");
			}
			return this.handleException(e, "setupRMsisDatabase");
		}
		
		if(isPostInstall()){
			return "postInstall";	
		}
		
		return "setupRMsisDatabase";
	}
	
	// Builds the URL and driver from the current fields; a testDB result of 0 counts as success. A
	// null checker or a non-zero result gives the failure message. A checker exception adds its
	// message as the description. globalMessageType is set only on success.
	public boolean testConnection(){
		String url = Util.getConnectionURL(dbType, hostName, port, db);
		String driver = Util.getJDBCDriver(dbType);
		try {
			if(dbChecker != null && dbChecker.testDB(driver, url, username, password) == 0){
				LOG.info("RMsis Database Connection is successful");
				this.globalMessage = "Database connection successful.";
				this.globalMessageType = "info";
				return true;
			}else{
				LOG.info("RMsis Database Connection is not successful");
				this.globalMessage = "Database connection failed.";
			}
		} catch (RMsisPluginException rpe) {
			this.globalMessage = "Database connection check failed.";
			this.globalMessageDesc = rpe.getMessage();			
		}
		return false;
	}
	
	// Required fields are checked on the raw request parameters. The numeric port check runs only
	// if port is not already flagged. The JIRA-database check runs only when database has no error
	// and JIRA reports its own database URL and type. Exceptions in that check are logged, not
	// recorded as errors. Returns true only when errorFields is empty.
	public boolean isValid(){
		if(dbChoice != null){
			if(dbChoice.equals("external")){
				String[] fields = {"database-type", "hostname", "port", "database"};
				for(String field : fields){
					String value = getHttpRequest().getParameter(field);
					if(value == null || value.trim().equals("")){
						this.errorFields.put(field, "This field is required.");
					}
				}
				if(!errorFields.containsKey("port")){
					if(!Util.isNumeric(port)){
						errorFields.put("port", "Port number must be numeric.");
					}
				}
				
				if(!errorFields.containsKey("database")){
					try{
						ExtendedSystemInfoUtils utils = new ExtendedSystemInfoUtilsImpl(
								getI18nHelper());
						Map<String, String> props = utils.getProps(true);
						String jiraDBURL = props.get("Database URL");
						String jiraDBType = props.get("Database type");
						if(jiraDBURL != null && jiraDBType != null){
							// A testJira result of 0 means the entered target is JIRA's own
							// database, which is rejected.
							if(this.validateIsJiraDatabase()){
								errorFields.put("database", "RMsis uses its own independent database. You can not use JIRA database here.");
							}
						}
					}catch(Exception e){
						log.error(e.getMessage(), e);
					}
				}
			}
		} else {
			errorFields.put("database-choice", "Please select a choice.");
		}
		
		return errorFields.isEmpty();
	}

	// Uses the same URL and driver derivation as testConnection, so both checks target the same
	// database.
	public boolean validateIsJiraDatabase() throws RMsisPluginException{
		String url = Util.getConnectionURL(dbType, hostName, port, db);
		String driver = Util.getJDBCDriver(dbType);
		return (dbChecker.testJira(driver, url, username, password) == 0);
	}
	
	public String getDbChoice() {
		return dbChoice;
	}

	public String getDbType() {
		return dbType;
	}

	public String getDb() {
		return db;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Boolean getIsJiraAdmin() {
		return isJiraAdmin;
	}

	public String getTabName(){
		return "database-config";
	}

	@Override
	public String getSupportEmail() {
		return "support@vendor.example";
	}
	// True only when "post" is exactly "1"; for example, post=true gives false.
	public boolean isPostInstall(){
		return getHttpRequest().getParameter("post") != null && getHttpRequest().getParameter("post").equals("1");
	}
}
