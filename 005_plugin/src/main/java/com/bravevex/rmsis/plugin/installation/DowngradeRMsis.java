package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class handles downgrading the RMsis plugin by switching an H2 database
 * back to the default database URL when its files exist in the h2db folder.
 */
public class DowngradeRMsis extends RMsisSetupAction {

	RMsisHome rmsisHome;
	RMsisInstallation installation;
	UserManager userManager;
	boolean hasRestored = false;
	JiraAuthenticationContext context;
    private static final Logger LOG = Logger.getLogger(DowngradeRMsis.class);

	/**
	 * Instantiates a new downgrade RMsis handler class.
	 * 
	 * @param rmsisHome
	 *            the rmsis home
	 * @param installation
	 *            the installation
	 * @param userManager
	 *            the user manager
	 * @param context
	 *            the context
	 */
	public DowngradeRMsis(RMsisHome rmsisHome, RMsisInstallation installation, UserManager userManager, JiraAuthenticationContext context) {
		super();
		this.rmsisHome = rmsisHome;
		this.installation = installation;
		this.userManager = userManager;
		this.context = context;

	}

	@Override
	protected String doExecute() throws Exception {
		try {

			// A null from isAdmin ends the action with a null result. Only true runs the
			// downgrade, and false shows the non-admin message.
			Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/downgradeRMsis.jspa", this);

			if(isAdmin == null) {
				return null;
			}
			else if(isAdmin) {
				File jdbcFile = new File(rmsisHome.jdbcPropertiesFilePath);
				// If h2 db and canDowngradeH2DB automatically downgrade the
				// database url
				if(jdbcFile.exists() && rmsisHome.isDatabaseH2() && canDowngradeH2DB()) {
					installation.updateToDefaultDBURL();
					hasRestored = true;
					actions.add("RMsis database has automatically switched to path " + rmsisHome.h2dbDirPath);
				}
				return "downgradeRMsis";
			}
			else {
				message = RMsisSetupConstants.NON_ADMIN_DOWNGRADE_MSG;
				return "message";
			}
		}
		catch(Exception e) {
			// After handleException, the downgrade page is still returned.
			handleException(e, "downgradeRMsis");
		}
		return "downgradeRMsis";
	}

	/**
	 * This method checks whether the h2 database and trace files exist in the
	 * h2db folder.
	 * 
	 * @return true if database can be migrated to h2db
	 */
	public boolean canDowngradeH2DB() {
		// Any read failure, including a missing jdbc properties file, counts as cannot downgrade.
		// Example: db.name "x" needs x.h2.db and x.trace.db in the h2db folder. If db.name is
		// absent, the names become null.h2.db and null.trace.db.
		try {
			Properties prs = new Properties();
			prs.load(new FileInputStream(rmsisHome.jdbcPropertiesFilePath));

			String dbName = prs.getProperty("db.name");

			File h2db = new File(rmsisHome.h2dbDirPath);
			if(!h2db.exists()) {
				return false;
			}

			File h2dbFile = new File(h2db.getAbsolutePath() + File.separator + dbName + ".h2.db");
			File h2traceFile = new File(h2db.getAbsolutePath() + File.separator + dbName + ".trace.db");

			if(!h2dbFile.exists() || !h2traceFile.exists()) {
				return false;
			}
			return true;
		}
		catch(Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Checks if it has restored.
	 * 
	 * @return the hasRestored
	 */
	public boolean getHasRestored() {
		return hasRestored;
	}
}
