/*
 * Handles the admin upgrade page for an existing installation. Each request reads the stored JDBC
 * URL to get dbType and compares the host of the JIRA internal URL with the configured server
 * host. A configure-upgrade-rmsis submit only redirects to the next setup step. Other requests may
 * first migrate an old home directory, then check the support licence, and then prepare an H2
 * database and back it up, report a missing configuration, or flag a migration. The getters return
 * the flags set along the way.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class UpgradeRMsis extends RMsisSetupAction{
	private static final Logger LOG = Logger.getLogger(UpgradeRMsis.class);
	
	private final RMsisHome rmsisHome;

	private final RMsisConfiguration conf;
	private final RMsisInstallation installation;
	private final JiraAuthenticationContext context;
	
	/**
	 * True only on the branch where no JDBC file exists and Util.isUpgrade does not return true
	 * for the stored version.
	 */
	private boolean isMigration = false;
	private boolean hasBackupTaken = false;
	private boolean isEqualHostName = false;
	private String dbType = "";
	
	public UpgradeRMsis(RMsisHome rmsisHome, RMsisConfiguration conf, RMsisInstallation installation, JiraAuthenticationContext context){
		this.rmsisHome = rmsisHome;
		this.conf = conf;
		this.installation = installation;
		this.context = context;
	}
	
	/**
	 * A path passes only if it exists and holds a jdbc.properties file; the result is false if
	 * errorFields holds any entry, including ones added earlier in this request.
	 */
	private boolean validateOldRMsisHome(String oldRMsisHome){
		if(oldRMsisHome == null || oldRMsisHome.trim().equals("")){
			LOG.info("error field is null or blank.");
			errorFields.put("old-rmsis-home", "The field cannot be left blank.");
		}else{
			File file = new File(oldRMsisHome);
			if(!file.exists()) {
				LOG.info("file doesn't exists");
				errorFields.put("old-rmsis-home", "The old RMsis Home directory not found.");
			} else {
				File jdbcFile = new File(file.getAbsolutePath(), "jdbc.properties");
				if(!jdbcFile.exists()){
					errorFields.put("old-rmsis-home", "RMsis home directory is not a valid home directory. (jdbc.properties file not found.)");
				}
			}
		}		
		
		LOG.info(errorFields);
		return this.errorFields.isEmpty();
	}
	
	@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
	@DoesNotRequireXsrfCheck	
	protected String doExecute() throws Exception{
		HttpServletRequest request = this.getHttpRequest();	
		
		try{
			// Null from the admin check ends without a view; false shows a wait message.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, this.getPermissionManager(), "/secure/upgradeRMsis.jspa", this);
			if (isAdmin == null){
				return null;
			}else if(isAdmin){
				Properties prs = rmsisHome.getJdbcProperties();		
				String jdbcURL = prs.getProperty("jdbc.url");
				dbType = Util.getDBType(jdbcURL);
				
				String jiraHostName = new URI(conf.getJiraInternalURL()).getHost();
				// The routing below depends on this: a different host goes to the server settings
				// page, and a matching host goes to the database page for mysql or oracle and
				// straight to deploy otherwise.
				isEqualHostName = jiraHostName.equals(conf.getRMsisHostName());
				
				if (request.getParameter("configure-upgrade-rmsis") != null) {
					if(!isEqualHostName){
						this.getRedirect("/secure/configureRMsisServer.jspa");
						return null;
					} else{
						if(isEqualHostName && ("mysql".equals(dbType) || "oracle".equals(dbType))){
							this.getRedirect("/secure/configureRMsisDatabase.jspa");
							return null;	
						} else{
							this.getRedirect("/secure/deployRMsis.jspa");
							return null;
						}	
					}
				} else {
					// User can provide the old RMsis home directory
					// location on the update jsp
					if(request.getParameter("update-rmsis-home") != null){
						LOG.info("updating rmsis home ...");
						String oldRMsisHome = Util.get(request, "old-rmsis-home", null);
						// A new home is set up before resources are copied from the old one, and
						// only when the old path passed validation.
						if(validateOldRMsisHome(oldRMsisHome)){
							// Setup a new Home and then migrate resources from old 
							installation.setupRMsisHome(this.actionsMap, this.issues);
							installation.migrateRMsisHome(oldRMsisHome);
						}
					}
					
					// Checked after the optional home migration above; an expired support period
					// stops the upgrade with a message.
					if (!isValidLicenceUpgrade()){
						message = "Your support licence is expired, you cannot run upgrade. Please contact helpdesk@vendor.example.";
						return "message";
					}
					
					File jdbcFile = new File(rmsisHome.getJDBCFilePath());
					
					// An existing JDBC file means a configured database, and only H2 gets its
					// files moved and a backup. Every path here returns the upgrade view, with
					// hasBackupTaken true only when backupRMsis returned a path.
					if(jdbcFile.exists()){
						isMigration = false;
						if(rmsisHome.isDatabaseH2()){
							String h2DBPath = this.upgradeH2DB();
							this.actions.add("RMsis database has been switched to path " + h2DBPath);
							
							String filePath = installation.backupRMsis();
							if(filePath != null){
								hasBackupTaken = true;
								actions.add("RMsis database backup has been taken successfully and stored at <br/>" + filePath);
								return "upgradeRMsis";
							}
						}
						return "upgradeRMsis";
					}else{
						// Without a database configuration file, check whether the RMsis Home directory is present
						if(conf.getStoredPluginVersion() != null && Util.isUpgrade("1.3.0", conf.getStoredPluginVersion())){
							File rmsisHomeDir = new File(rmsisHome.rmsisHomePath);
							
							if(!rmsisHomeDir.exists()){
								message = "RMsis Home directory not found. Please re-configure RMsis to resolve this issue.";
							}else{
								message = "RMsis database configuration file not found. Please re-configure RMsis to resolve this issue.";
							}
							
							return "message";	
						}else{
							isMigration = true;
							this.actions.add("Your new RMsis Home directory will be at <p>" + rmsisHome.rmsisHomePath + "</p>");
							return "upgradeRMsis";
						}
					}
				}				
			}else{
				message = "RMsis upgrade is in progress. Please wait for some time and then try again later.";
				return "message";
			}			
		}catch(Exception e){
			// The view returned by handleException is discarded; the upgrade view is shown either
			// way.
			this.handleException(e, "upgradeRMsis");
			return "upgradeRMsis";
		}
	}

	/**
	 * Copies the H2 files for the stored plugin version into the new H2 directory, then switches
	 * the JDBC URL to the default; e.g. with db.name "demo" it copies demo.h2.db and
	 * demo.trace.db. A missing old directory, or any failure, ends in RMsisPluginException.
	 */
	private String upgradeH2DB() throws RMsisPluginException {
		try{						
			String oldPluginVersion = conf.getStoredPluginVersion();
			File oldH2DB = new File(rmsisHome.getH2DirPath(oldPluginVersion));
			File newH2DB = new File(rmsisHome.h2dbDirPath);
			// Creates the target before copying so the copies have a directory to land in.
			newH2DB.mkdirs();
			if(oldH2DB.exists()){
				String oldH2DBPath = oldH2DB.getAbsolutePath() + File.separator;
				String newH2DBPath = newH2DB.getAbsolutePath() + File.separator;
				
				Properties prs = rmsisHome.getJdbcProperties();
				String dbName = prs.getProperty("db.name");
				
				Util.copyFile(oldH2DBPath + dbName + ".h2.db", newH2DBPath + dbName + ".h2.db", false);
				Util.copyFile(oldH2DBPath + dbName + ".trace.db", newH2DBPath + dbName + ".trace.db", false);
				
				// Runs only after both copies; if either copy throws, the URL stays unchanged.
				installation.updateToDefaultDBURL();
		
				return newH2DB.getAbsolutePath(); 
			}	
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
			throw new RMsisPluginException("Unable to upgrade RMsis", e);
		}
		
		throw new RMsisPluginException("Unable to upgrade RMsis");
	}	
	
	public String getRmsisHomePath(){
		return rmsisHome.rmsisHomePath;
	}

	public boolean getIsMigration(){
		return isMigration;
	}
	
	public boolean getHasBackupTaken(){
		return hasBackupTaken;
	}

	public String getDbType() {
		return dbType;
	}

	public boolean getIsEqualHostName() {
		return isEqualHostName;
	}

	/**
	 * Valid unless isSupportLimited parses as true and supportTimestamp, read as milliseconds like
	 * Date.getTime, is earlier than now; e.g. a timestamp of 1000 fails at any current time.
	 * Missing properties, a missing timestamp or a parse error leave it valid.
	 */
	private boolean isValidLicenceUpgrade() {
		boolean isValid = true;
		Properties properties = rmsisHome.getLicenceProperties();
		if(null != properties){
			try{
				Boolean isSupportLimited = Boolean.parseBoolean(properties.getProperty("isSupportLimited"));
				if(Boolean.TRUE.equals(isSupportLimited)){
					String timeString = properties.getProperty("supportTimestamp");
					if(null != timeString){
						Long timestamp = Long.parseLong(timeString);
						Long currentTimestamp = (new Date()).getTime();
						if(currentTimestamp > timestamp){
							isValid = false;
						}
					}
				}
			} catch(Exception e){
				LOG.error("Error parsing licence properties", e);
			}
		}
		
		return isValid;
	}
}
