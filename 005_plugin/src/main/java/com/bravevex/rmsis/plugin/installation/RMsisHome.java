/*
 * Builds every filesystem path the plugin uses under the Jira home directory, once, at
 * construction. It also reports whether the configured database is H2 by reading the JDBC
 * properties file at one of those paths. The constructor records the Jira home's absolute path and
 * the plugin version, then calls init(). init() builds the paths in dependency order: the RMsis
 * home first, then the directories under it, then the files under the conf, base and logs
 * directories. The public fields are read directly by other classes such as RMsisInstallation.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class RMsisHome {
    public String jiraHomePath;
    public String jiraLogsFilePath;
    public String rmsisHomePath;
    public String baseDirPath;
    public String logsDirPath;
    public String jarsDirPath;
    public String backupsDirPath;
    public String dbDirPath;
    public String mailPropertiesFilePath;
    public String jdbcPropertiesFilePath;
    public String serverPropertiesFilePath;
    public String h2dbDirPath;
    public String confDirPath;
    public String pluginLogsFilePath;
    public String appWarFilePath;
    public String appLogsFilePath;
    /**
     * Set to the platform separator in init(), and every path below is joined with it, so on
     * Windows the paths contain backslashes.
     */
    public String sp;
    /**
     * Names the version-specific H2 directory, so each plugin version has its own H2 data
     * location.
     */
    public String pluginVersion;
    public String jvmParametersPropertiesFilePath;


    public RMsisHome(JiraHome jiraHome, PluginAccessor pluginAccessor) {
        jiraHomePath = jiraHome.getHome().getAbsolutePath();
        this.pluginVersion = Util.getPluginVersion(pluginAccessor);
        // Must run last, because init() reads jiraHomePath and pluginVersion, which the two lines
        // above set.
        init();
    }

    private void init() {

        sp = File.separator;
        jiraLogsFilePath = jiraHomePath + sp + "log" + sp + "atlassian-jira.log";

        rmsisHomePath = jiraHomePath + sp + RMsisSetupConstants.RMSIS_DIR_NAME;
        baseDirPath = rmsisHomePath + sp + RMsisSetupConstants.BASE_DIR_NAME;
        logsDirPath = rmsisHomePath + sp + RMsisSetupConstants.LOGS_DIR_NAME;
        jarsDirPath = rmsisHomePath + sp + RMsisSetupConstants.JARS_DIR_NAME;
        backupsDirPath = rmsisHomePath + sp + RMsisSetupConstants.BACKUPS_DIR_NAME;
        dbDirPath = rmsisHomePath + sp + RMsisSetupConstants.DB_DIR_NAME;
        // Must come after the dbDirPath assignment, because getH2DirPath concatenates dbDirPath
        // and sp; called earlier, it would build a path beginning with the text null.
        h2dbDirPath = getH2DirPath(pluginVersion);

        confDirPath = rmsisHomePath + sp + RMsisSetupConstants.CONF_DIR_NAME;
        jdbcPropertiesFilePath = confDirPath + sp + RMsisSetupConstants.JDBC_PROPERTIES_FILE_NAME;
        serverPropertiesFilePath = confDirPath + sp + RMsisSetupConstants.SERVER_PROPERTIES_FILE_NAME;
        mailPropertiesFilePath = confDirPath + sp + RMsisSetupConstants.MAIL_PROPERTIES_FILE_NAME;
        jvmParametersPropertiesFilePath = confDirPath + sp + RMsisSetupConstants.JVM_PARAM_PROPERTIES_FILE_NAME;

        appWarFilePath = baseDirPath + sp + RMsisSetupConstants.APP_WAR_NAME;

        pluginLogsFilePath = logsDirPath + sp + RMsisSetupConstants.PLUGIN_LOG_FILE_NAME;
        appLogsFilePath = logsDirPath + sp + RMsisSetupConstants.APP_LOG_FILE_NAME;
    }

    /**
     * Builds a path such as <dbDirPath>/<H2 dir name>/1.2.3 for version 1.2.3, so different plugin
     * versions never share H2 files.
     */
    public String getH2DirPath(String pluginVersion) {
        return dbDirPath + sp + RMsisSetupConstants.H2_DIR_NAME + sp + pluginVersion;
    }

    /**
     * A missing jdbc.properties file counts as "not H2" rather than as an error. Any other read
     * failure propagates as an IOException.
     */
    public boolean isDatabaseH2() throws RMsisPluginException, IOException {
        Properties jdbcProperties = new Properties();
        try {
            jdbcProperties.load(new FileInputStream(jdbcPropertiesFilePath));
        }catch(FileNotFoundException fe) {
            return false;
        }
        return isDatabaseH2(jdbcProperties);
    }

    public boolean isDatabaseH2(Properties jdbcProperties) throws RMsisPluginException {
        String jdbcURL = jdbcProperties.getProperty("jdbc.url");
        if (jdbcURL == null) {
            throw new RMsisPluginException("Property \"jdbc.url\" not found in " + jdbcPropertiesFilePath);
        }

        if(jdbcURL.startsWith("jdbc:h2")) {
            return true;
        }
        return false;
    }
}
