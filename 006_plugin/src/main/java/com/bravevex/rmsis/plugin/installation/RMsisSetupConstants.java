/*
 * Holds the shared names and text of the RMsis setup. These are the directory and file names under
 * the RMsis home, the archive names copied at start, the default context path and internal port,
 * and the user-facing messages shown by the setup actions.
 */
package com.bravevex.rmsis.plugin.installation;

public class RMsisSetupConstants {

    public static final String LICENCE_PROPERTIES_FILE_NAME = ".licence.properties";
    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String DEFAULT_RMSIS_MAIL_SUBJECT = "Error during RMsis Installation";
    public static final String RMSIS_DIR_NAME = "rmsis";
    public static final String BACKUPS_DIR_NAME = "backups";
    public static final String LOGS_DIR_NAME = "logs";
    public static final String LIBS_DIR_NAME = "libs";
    public static final String DB_DIR_NAME = "db";
    public static final String H2_DIR_NAME = "h2";
    public static final String H2_DB_NAME = "rmsis";
    public static final String CONF_DIR_NAME = "conf";
    public static final String JARS_DIR_NAME = "jars";
    public static final String BASE_DIR_NAME = "base";
    /**
     * RMsisServer.validateStart requires the JDBC, mail and, for an embedded server, the server
     * properties files to exist before launching.
     */
    public static final String JDBC_PROPERTIES_FILE_NAME = "jdbc.properties";
    public static final String MAIL_PROPERTIES_FILE_NAME = "mail.properties";
    public static final String SERVER_PROPERTIES_FILE_NAME = "server.properties";
    public static final String JVM_PARAM_PROPERTIES_FILE_NAME = "jvm.properties";
    public static final String PLUGIN_LOG_FILE_NAME = "rmsis-jira.log";
    public final static String APP_LOG_FILE_NAME = "rmsis.log";
    public static final String TOMCAT_LOG_FILE_NAME = "rmsis-tomcat.log";
    
    public static final String DEFAULT_CONTEXT_PATH = "/rm";
    /**
     * Starting point of the free internal port search whenever min.internal.port in the server
     * properties is missing, blank or not a number.
     */
    public static final int BASE_INTERNAL_PORT = 42045;
    /**
     * The war and the launcher jar are copied into the jars directory on every start; the launcher
     * jar must be present there or validation fails.
     */
    public static final String APP_WAR_NAME = "rm.war";
    public static final String RMSIS_LAUNCHER_JAR = "rmsis-launcher.jar";
    public static final String NON_ADMIN_MSG = "Please contact to your administrator.";
    /**
     * Built by concatenation, so it always ends with the text of NON_ADMIN_MSG.
     */
    public static final String NON_ADMIN_UNAUTHORIZED_MSG = "You are not authorized to perfrom this operation. " + NON_ADMIN_MSG;
    public static final String NON_ADMIN_INSTALL_MSG = "RMsis installation is in progress. Please wait for some time and then try again later.";
    public static final String NON_ADMIN_UPGRADE_MSG = "RMsis upgrade is in progress. Please wait for some time and then try again later.";
    public static final String NON_ADMIN_DOWNGRADE_MSG = "RMsis downgrade is in progress. Please wait for some time and then try again later.";
    /**
     * Contains HTML markup with a link, so it must be rendered unescaped to appear as a link.
     */
    public static final String SAME_VERSION_APP_NOT_RUNNING_ADMIN_MSG = "RMsis server is not running. <a title=\"Start RMsis Server\" href=\"deployRMsis.jspa?conf=true\">Start RMsis Server</a>";
    public static final String SAME_VERSION_APP_NOT_RUNNING_NON_ADMIN_MSG = "RMsis server is not running. Please contact your administrator to fix the problem.";
    public static final String NETWORK_FIREWALL_TIME_OUT = "It seems that network firewall is either blocking the commnunication or dropping the packets. Please make sure that mentioned host and port are accessible on your network.";
    public static final String KEYSTORE_MIS_CONFIGURED = "It seems that you have mis-configured RMsis keystore configurations.";
}
