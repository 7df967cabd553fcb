/*
 * Runs the admin-only RMsis upgrade screen and picks the view to show. doExecute either redirects
 * to deployment, or validates and migrates an old home directory. It then checks for
 * jdbc.properties in the current home. If that file exists and the database is H2, upgradeH2DB
 * copies the H2 files and a backup is taken; if it is missing, a re-configure message or a
 * migration flag follows. The getters read back the flags set along the way.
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
import java.util.Properties;

import org.apache.log4j.Logger;

public class UpgradeRMsis extends RMsisSetupAction {
	RMsisHome rmsisHome;
	RMsisConfiguration conf;
	RMsisInstallation installation;
	UserManager userManager;
	RMsisServer server;
	/**
	 * Set true only when the current home has no jdbc.properties and the stored-version check does
	 * not end in a message.
	 */
	boolean isMigration = false;
	/**
	 * Becomes true only when backupRMsis returns a non-null path.
	 */
	boolean hasBackupTaken = false;
	JiraAuthenticationContext context;

	private static final Logger LOG = Logger.getLogger(UpgradeRMsis.class);

	public UpgradeRMsis(RMsisHome rmsisHome, RMsisConfiguration conf,
						RMsisInstallation installation, RMsisServer server,
						UserManager userManager, JiraAuthenticationContext context) {
		this.rmsisHome = rmsisHome;
		this.conf = conf;
		this.installation = installation;
		this.server = server;
		this.userManager = userManager;
		this.context = context;
	}

	/**
	 * Adds at most one entry under "old-rmsis-home" to the inherited errorFields. It returns true
	 * only if errorFields is empty as a whole, so an error left there earlier also fails
	 * validation. A null, whitespace-only, missing or jdbc.properties-less path fails.
	 */
	private boolean validateOldRMsisHome(String oldRMsisHome){
		if (oldRMsisHome != null && !oldRMsisHome.trim().equals(("")))  {
			File file = new File(oldRMsisHome);
			if(!file.exists()){
				LOG.info("file doesn't exists");
				errorFields.put("old-rmsis-home", "The old RMsis Home directory not found.");
			} else {
				File jdbcFile = new File(file.getAbsolutePath(), "jdbc.properties");
				if(!jdbcFile.exists()) {
					errorFields.put("old-rmsis-home", "RMsis home directory is not a valid home directory. (jdbc.properties file not found.)");
				}
			}
		} else {
			LOG.info("error field is null or blank.");
			errorFields.put("old-rmsis-home", "The field cannot be left blank.");
		}
		LOG.info(errorFields);
		return errorFields.isEmpty();
	}

	protected String doExecute() throws Exception {
		try {
			// A null result ends the action with no view; true and false choose the admin and
			// non-admin branches.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/upgradeRMsis.jspa", this);
			if(isAdmin == null){
				return null;
			} else if(isAdmin){
				if (request.getParameter("upgrade-rmsis") != null) {
					if (conf.getJiraInternalURL() == null) {
						getRedirect("/secure/configureRMsisServer.jspa");
						return null;
					}
					getRedirect("/secure/deployRMsis.jspa" + "?upgrade=true");
					return null;
				} else if (request.getParameter("update-rmsis-home") != null) {
					LOG.info("updating rmsis home ...");
					String oldRMsisHome = Util.get(request,"old-rmsis-home",null);
					// Setup and migration run only when validation passes; otherwise the flow
					// continues below with the errors recorded.
					if(validateOldRMsisHome(oldRMsisHome)){
						installation.setupRMsisHome(request, actionsMap, issues);
						installation.migrateRMsisHome(oldRMsisHome);
					}
				}
				File jdbcFile = new File(
						rmsisHome.jdbcPropertiesFilePath);
				if (jdbcFile.exists()) {
					isMigration = false;
					if (rmsisHome.isDatabaseH2()) {
						// If the old H2 directory is missing, upgradeH2DB throws, the outer catch
						// handles it, and no backup is attempted.
						String h2DBPath = upgradeH2DB();// get h2 db directory path
						actions.add("RMsis database has been switched to path " + h2DBPath);
						String filePath = installation.backupRMsis();
						if (filePath != null) {
							hasBackupTaken = true;
							actions.add(
									"RMsis database backup has been taken successfully and stored at <br/>" + filePath);
							return "upgradeRMsis";
						}else{
							return "upgradeRMsis";
						}
					}else{
						return "upgradeRMsis";
					}

				} else {
					// Reached without jdbc.properties; a message is shown only when a stored
					// version exists and Util.isUpgrade("1.3.0", it) is true, else control falls
					// through to migration.
					if (conf.getStoredPluginVersion() != null && Util.isUpgrade("1.3.0",conf.getStoredPluginVersion())) {
						File rmsisHomeDir = new File(rmsisHome.rmsisHomePath);
						if (rmsisHomeDir.exists()) {
							message = "RMsis database configuration file not found. Please re-configure RMsis to resolve this issue.";
							return "message";
						} else {
							message = "RMsis Home directory not found. Please re-configure RMsis to resolve this issue.";
							return "message";
						}
					}
				}
				isMigration = true;
				actions.add("Your new RMsis Home directory will be at <p>" + this.rmsisHome.rmsisHomePath + "</p>");
				return "upgradeRMsis";
			} else {
				message = RMsisSetupConstants.NON_ADMIN_UPGRADE_MSG;
				return "message";
			}
		} catch (Exception e) {
			handleException(e, "upgradeRMsis");
		}
		return "upgradeRMsis";
	}


	/**
	 * Copies <db.name>.h2.db and <db.name>.trace.db from the stored version's H2 directory into
	 * h2dbDirPath, then resets the database URL and returns the new path. With db.name "rmsis",
	 * rmsis.h2.db and rmsis.trace.db are copied.
	 */
	public String upgradeH2DB() throws RMsisPluginException {
		try {
			String oldPluginVersion = conf.getStoredPluginVersion();
			File oldH2DB = new File(rmsisHome.getH2DirPath(oldPluginVersion));
			File newH2DB = new File(rmsisHome.h2dbDirPath);
			// Created before the old directory is checked, so it exists even when the method
			// throws.
			newH2DB.mkdirs();

			if (oldH2DB.exists()) {
				String oldH2DBPath = oldH2DB.getAbsolutePath() + File.separator;
				String newH2DBPath = newH2DB.getAbsolutePath() + File.separator;

				Properties prs = new Properties();
				prs.load(new FileInputStream(rmsisHome.jdbcPropertiesFilePath));
				String dbName = prs.getProperty("db.name");

				Util.copyFile(oldH2DBPath + dbName + ".h2.db", newH2DBPath + dbName + ".h2.db", false);
				Util.copyFile(oldH2DBPath + dbName + ".trace.db", newH2DBPath + dbName + ".trace.db", false);

				installation.updateToDefaultDBURL();
				return newH2DB.getAbsolutePath();

			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new RMsisPluginException("Unable to upgrade RMsis", e);
		}
		// Reached only when the old H2 directory does not exist.
		throw new RMsisPluginException("Unable to upgrade RMsis");
	}

	public String getRmsisHomePath() {
		return this.rmsisHome.rmsisHomePath;
	}

	public boolean getIsMigration() {
		return this.isMigration;
	}

	public boolean getHasBackupTaken() {
		return this.hasBackupTaken;
	}

}
