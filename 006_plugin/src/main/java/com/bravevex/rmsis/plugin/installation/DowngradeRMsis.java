/*
 * Web action that, for a Jira administrator, switches an RMsis H2 database back to the default
 * database URL when the expected H2 files are present. doExecute checks admin rights first, then
 * tests the JDBC file, the H2 flag and canDowngradeH2DB in that order. It records the outcome in
 * hasRestored and in the inherited actions list for the downgradeRMsis view.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.DoesNotRequireXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import java.io.File;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET})
public class DowngradeRMsis extends RMsisSetupAction {
    private static final Logger LOG = Logger.getLogger(DowngradeRMsis.class);
    RMsisHome rmsisHome;
    RMsisInstallation installation;
    UserManager userManager;
    boolean hasRestored = false;
    JiraAuthenticationContext context;

    public DowngradeRMsis(RMsisHome rmsisHome, RMsisInstallation installation, UserManager userManager, JiraAuthenticationContext context) {
        this.rmsisHome = rmsisHome;
        this.installation = installation;
        this.userManager = userManager;
        this.context = context;
    }

    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    @DoesNotRequireXsrfCheck
    protected String doExecute() throws Exception {
        HttpServletRequest request = getHttpRequest();
        try {
            Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/downgradeRMsis.jspa", this);
            // A null answer from JiraUtil.isAdmin yields no view name.
            if(isAdmin == null) {
                return null;
            } else if (isAdmin) {
                File jdbcFile = new File(rmsisHome.getJDBCFilePath());
                // The && chain stops early, so the H2 files are inspected only when the JDBC file
                // exists and the database is H2.
                if(jdbcFile.exists() && rmsisHome.isDatabaseH2() && canDowngradeH2DB()) {
                    installation.updateToDefaultDBURL();
                    hasRestored = true;
                    actions.add("RMsis database has automatically switched to path "+ rmsisHome.h2dbDirPath);
                }
                return "downgradeRMsis";
            } else {
                message = "RMsis downgrade is in progress. Please wait for some time and then try again later.";
                return "message";
            }
        } catch (Exception e) {
            // Failures are passed to handleException and the same view is still shown, with
            // hasRestored as it stood when the failure happened.
            handleException(e, "downgradeRMsis");
            return "downgradeRMsis";
        }
    }
    
    // True only if the H2 directory holds both <db.name>.h2.db and <db.name>.trace.db; for a
    // db.name of rmsis that means rmsis.h2.db and rmsis.trace.db. Any exception, for example while
    // reading the JDBC properties, is logged and gives false.
    private boolean canDowngradeH2DB() {
    	try {
	    	Properties prs = rmsisHome.getJdbcProperties();
	    	String dbName = prs.getProperty ( "db.name" );
	    	File h2db = new File(rmsisHome.h2dbDirPath);
	    	if(!h2db.exists()) {
	    		return false;
	    	}
	    	File h2dbFile = new File(h2db.getAbsolutePath() + File.separator + dbName + ".h2.db");
	    	File h2traceFile = new File(h2db.getAbsolutePath() + File.separator + dbName + ".trace.db");
	    	if(!h2dbFile.exists() || !h2traceFile.exists()) {
	    		return false;
	    	}
    	} catch(Exception e) {
    		LOG.error(e.getMessage(), e);
    		return false;
    	}
    	
    	return true;
    }

    // Read by the view to tell whether the database URL was switched during this request.
    public boolean getHasRestored() {
        return hasRestored;
    }
}
