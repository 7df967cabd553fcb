/*
 * Web action for the database step of RMsis setup, where an admin picks the internal H2 database
 * or an external one. init fills the form fields from the existing jdbc.properties on first
 * display, or from the submitted request. doExecute checks admin rights first. On next-step it
 * validates, tests external connections and hands the request to RMsisInstallation before
 * redirecting; on test-connection it only tests. isValid refuses the JIRA database itself by
 * connecting and looking for the jiraissue table, and the getters expose the state to the view.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SetupRMsisDatabase extends RMsisSetupAction{
	RMsisInstallation installation;
	RMsisHome rmsisHome;
	UserManager userManager;
	RMsisConfiguration conf;
	JiraAuthenticationContext context;
	
	/**
	 * Defaults shown when no jdbc.properties exists yet: internal choice with empty external
	 * fields.
	 */
	String dbChoice = "internal";
	String dbType = "", hostName = "", port = "", db = "", username="", password="";
	Boolean isJiraAdmin = false;
    private static final String JIRA_TABLE_TO_VALIDATE = "jiraissue";

	private static final Logger LOG = Logger.getLogger(SetupRMsisDatabase.class);
	
	public SetupRMsisDatabase(RMsisHome rmsisHome,
							RMsisInstallation installation,
							RMsisConfiguration conf, UserManager userManager,
							JiraAuthenticationContext context) {
		this.rmsisHome = rmsisHome;
		this.installation = installation;		
		this.conf = conf;
		this.userManager = userManager;
		this.context = context;
	}
	
	/**
	 * Without a database-choice parameter the form is prefilled from jdbc.properties: H2 means
	 * internal, otherwise type, host and port come from jdbc.url, with db.name and jdbc.username.
	 * The password is never read from the file, so it stays empty. With the parameter, external
	 * fields come from the request. Any exception is logged and the defaults remain.
	 */
	public void init() {
		try{
			if(request.getParameter("database-choice") == null) {
				String jdbcPropertiesFilePath = rmsisHome.jdbcPropertiesFilePath;
				File jdbcFile = new File(jdbcPropertiesFilePath);
				if(jdbcFile.exists()) {
					Properties prs = new Properties();
					prs.load(new FileInputStream(jdbcFile));
					if(rmsisHome.isDatabaseH2(prs)) {
						dbChoice = "internal";
					} else {
						dbChoice = "external";
						String jdbcURL = prs.getProperty("jdbc.url");
						dbType = Util.getDBType(jdbcURL);
						hostName = Util.getDBHostName(jdbcURL);
						port = Util.getDBPort(jdbcURL);
						db = prs.getProperty("db.name");
						username = prs.getProperty("jdbc.username");
					}
				}
			} else {
				dbChoice = request.getParameter("database-choice");
				if(dbChoice.equals("external")) {
					dbType = Util.get(request, "database-type", null);
					hostName = Util.get(request, "hostname", null);
					port = Util.get(request, "port", null);
					db = Util.get(request, "database", null);
					username = Util.get(request, "username", null);
					password = request.getParameter("password");
				}
			}
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	@Override
	protected String doExecute() throws Exception {
		try{
			// Tri-state result: null is returned unchanged as the action result, false shows the
			// install-in-progress message view.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/configureRMsisHome.jspa", this);
			isJiraAdmin = isAdmin;
			if(isAdmin == null) {
				return null;
			} else if(!isAdmin) {
				message = RMsisSetupConstants.NON_ADMIN_INSTALL_MSG;
				return "message";
			}
			
			init();		
		
			if(request.getParameter("next-step") != null) {
				if(isValid()) {
					// Internal databases skip the connection test; external ones are saved only
					// when testConnection succeeds, otherwise the form is shown again with its
					// message.
					if(dbChoice.equals("internal") || (dbChoice.equals("external") && testConnection())) {
						installation.setupRMsisDatabase(request, new HashMap<String, Object>());
						// post=1 means the page was opened after installation, so it goes to
						// deployment instead of the mail step.
						if(isPostInstall()) {
							getRedirect("/secure/deployRMsis.jspa?conf=true");
						} else {					
							getRedirect("/secure/configureRMsisMail.jspa");
						}
						return null;
					}
				}
			} else if(request.getParameter("test-connection") != null) {
				if(isValid()) {
					testConnection();
				}
			}
		} catch (Exception e) {
			// The error view matches the page the request came from, chosen by the same post flag.
			if(isPostInstall()) {
				return handleException(e, "postInstall");
			}else {
				return handleException(e, "setupRMsisDatabase");
			}
		}
		
		if(isPostInstall()) {
			return "postInstall";
		} else {
			return "setupRMsisDatabase";
		}
	}
	
	/**
	 * Builds the URL and driver from the fields set by init. Success sets an info message and
	 * returns true. A false result, or an RMsisPluginException whose text becomes the description,
	 * sets the failure message and returns false.
	 */
	public boolean testConnection() {
		String url = Util.getConnectionURL(dbType, hostName, port, db);
		String driver = Util.getJDBCDriver(dbType);
			
		try{
			boolean isConnected = Util.testJDBCConnection(driver, url, username, password);
			if(isConnected) {
				LOG.info("RMsis Database Connection is successful");
				globalMessage = "Database connection successful.";
				globalMessageType = "info";
				return true;
			} else {
				LOG.info("RMsis Database Connection is not successful");
				globalMessage = "Database connection failed.";
			}
		} catch(RMsisPluginException rpe) {
			globalMessage = "Database connection failed.";
			globalMessageDesc = rpe.getMessage();
		}

		return false;
	}
	
	public boolean isValid() {
		if(dbChoice != null) {
			if(dbChoice.equals("external")) {
				// Required fields are checked on the raw request parameters, and each blank one
				// gets its own error. The numeric port check then runs only when the port has no
				// error yet.
				String[] fields = new String[]{"database-type", "hostname", "port", "database"};
				for(String field1: fields) {
					String field = request.getParameter(field1);
					if(field == null || field.trim().equals("")) {
						errorFields.put(field1, "This field is required.");
					}				
				}
				
				if(!errorFields.containsKey("port")) {
					if(!Util.isNumeric(port)) {
						errorFields.put("port", "Port number must be numeric.");
					}
				}

                if(!errorFields.containsKey("database")) {
                    try{
                           // Reads JIRA's own system info. The JIRA-table check opens a connection
                           // only when both the database URL and type are reported. Any exception
                           // is logged and adds no error.
                           ExtendedSystemInfoUtils utils = new ExtendedSystemInfoUtilsImpl(getI18nHelper());
                           Map<String, String> props = utils.getProps(true);

                        String jiraDBURL = props.get("Database URL");
                        String jiraDBType = props.get("Database type");

                        // Inform user if they specified the JIRA database as the external one (if same database schema is selected for RMsis then it will override JIRA tables).
                        if (jiraDBURL != null && jiraDBType != null && validateIsJiraDatabase()) {
                            errorFields.put("database", "RMsis uses its own independent database. You can not use JIRA database here.");
                        }

                    } catch(Exception e ) {
                        log.error(e.getMessage(), e);
                    }
                }
			}
		} else {
			errorFields.put("database-choice", "Please select a choice.");
		}
		
		return errorFields.isEmpty();
	}

    /**
     * Lists every TABLE visible to the connection, with no catalog, schema or name filter, and
     * compares names case-insensitively, so JIRAISSUE matches. A null connection or any exception
     * returns false.
     */
    public boolean validateIsJiraDatabase() {
        String url = Util.getConnectionURL(dbType, hostName, port, db);
		String driver = Util.getJDBCDriver(dbType);
        Connection connection = Util.getJDBCConnection(driver, url, username, password);
        //Get all tables
        if (null != connection) {
            try{
                DatabaseMetaData metadata = connection.getMetaData();
                ResultSet resultSet = metadata.getTables(null, null, null, new String[]{"TABLE"});

                while (resultSet.next()) {
                    String name = resultSet.getString("TABLE_NAME").toLowerCase();
                    if (name.equals(JIRA_TABLE_TO_VALIDATE)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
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

	@Override
	public String getTabName() {
		return "database-config";
	}

    public String getSupportEmail() {
        return RMsisSetupConstants.SUPPORT_EMAIL;
    }
	
	/**
	 * True only when the post parameter is exactly "1".
	 */
	public boolean isPostInstall() {
		return (request.getParameter("post") != null && request.getParameter("post").equals("1"));
	}

}
