/*
 * Prepares the RMsis home under Jira's home and writes the configuration files the RMsis server
 * needs: a directory tree, a JDBC properties file, a mail properties file and server connector
 * properties. It can also migrate files from an older home, start the server and zip the H2
 * database files as a backup. Each setup step records its completion in the shared
 * RMsisConfiguration (home, DB and mail flags), so callers can track which steps are done. Both
 * property files go through private writers that build key=value text, overwrite the file, then
 * ask RMsisHome to reload. This keeps RMsisHome's loaded properties in step with the file on disk.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RMsisInstallation {

	private static final Logger LOG = Logger.getLogger(RMsisInstallation.class);
	
	/**
	 * Collaborators supplied by the constructor. rmsisHome supplies every target path, conf stores
	 * settings and step flags, and server is only used to start deployment.
	 */
	RMsisHome rmsisHome;
	RMsisConfiguration conf;
	RMsisServer server;
	
	/**
	 * The Jira home path and the two RMsis paths are read once at construction, so later
	 * reassignment of the RMsisHome fields is not seen here. The other directory paths are read
	 * from rmsisHome at call time.
	 */
	private String jiraHomePath;
	private String rmsisHomePath;
	private String rmsisExecutionPath;

	public RMsisInstallation(JiraHome jiraHome, PluginAccessor pluginAccessor, RMsisHome rmsisHome, 
			RMsisConfiguration conf, RMsisServer server){
		jiraHomePath = jiraHome.getHome().getAbsolutePath();
		this.rmsisHome = rmsisHome;
		this.conf = conf;
		this.server = server;
		this.rmsisHomePath = rmsisHome.rmsisHomePath;
		this.rmsisExecutionPath = rmsisHome.rmsisExecutionPath;
	}

	/**
	 * Appends readable problems to issues and, on success, maps a display label to each
	 * directory's absolute path in actionsMap. An existing directory is not an error: its entry is
	 * recorded even when mkdir/mkdirs returns false.
	 */
	public void setupRMsisHome(Map<String, String> actionsMap, List<String> issues){
		String javaHome;
		File f = new File(jiraHomePath);	
		// Reads the running JVM's java.home system property and passes it through
		// Util.removeTrailingSlash.
		javaHome = Util.removeTrailingSlash(System.getProperty("java.home"));
		// Writability of Jira home is checked first, so an unwritable home reports only that
		// problem and creates nothing.
		if(!f.canWrite()) {
			issues.add("Jira Home directory is not writable. Please allow write permissions to Jira Home directory at "+f.getAbsolutePath());
		} else if (javaHome == null){
			issues.add("JAVA_HOME environment variable not set.");
		} else {
			//create target directory for RMsis
			File rmsisHomeDir = new File(rmsisHomePath);
			// mkdir creates only the last path element, so the home's parent must already exist.
			// The directories below use mkdirs, which also creates missing parents.
			if(rmsisHomeDir.mkdir()){
				LOG.debug("Creating RMsis home directory...");
			}
			actionsMap.put("RMsis Home directory", rmsisHomeDir.getAbsolutePath());

			//create execution directory for RMsis
			File rmsisExecutionDir = new File(rmsisExecutionPath);
			if(rmsisExecutionDir.mkdir()){
				LOG.debug("Creating RMsis exec directory...");
			}
			actionsMap.put("RMsis Execution directory", rmsisExecutionDir.getAbsolutePath());

			//create backups directory
			File backups = new File(rmsisHome.backupsDirPath);
			if(backups.mkdirs()){
				LOG.debug("Creating RMsis backups directory...");
			}
			actionsMap.put("Backups directory", backups.getAbsolutePath());

			//create conf directory
			File confDir = new File(rmsisHome.confDirPath);
			if(confDir.mkdirs()){
				LOG.debug("Creating RMsis conf directory...");
			}
			actionsMap.put("Configuration directory", confDir.getAbsolutePath());
			
			//create logs directory
			File logs = new File(rmsisHome.logsDirPath);
			if(logs.mkdirs()){
				LOG.debug("Creating RMsis logs directory...");
			}
			actionsMap.put("Logs directory", logs.getAbsolutePath());

			//create db directory
			File db = new File(rmsisHome.dbDirPath);
			if(db.mkdirs()){
				LOG.debug("Creating RMsis db directory...");
			}
			actionsMap.put("DB directory", db.getAbsolutePath());	
			
			//create lib directory
			File libs = new File(rmsisHome.libsDirPath);
			if(libs.mkdirs()){
				LOG.debug("Creating RMsis db directory...");
			}
			actionsMap.put("DB directory", db.getAbsolutePath());
			
			// Reached only in the success branch, so a failed check leaves the home flag
			// unchanged.
			conf.setHasRMsisHomeSetup(true);
			
			LOG.debug("Step 1: RMsis Home : " + rmsisHomePath);
		}

		// issues may already hold entries from the caller, and those also trigger this log line.
		if(issues.size() > 0){
			LOG.debug("Step 1: Error while setup RMsis Home : " + issues);
		}
	}

	/**
	 * For "internal", writes the default H2 file. Otherwise reads the server connection fields
	 * from the request and writes a file for that database type. The DB flag is set only if the
	 * writer added no new field errors.
	 */
	void setupRMsisDatabase(HttpServletRequest request, Map<String, String> fieldErrors) throws Exception {
		String dbChoice = Util.get(request, "database-choice", null);
		if(dbChoice.equals("internal")){
			setupDefaultJDBCPropertiesFile();
		}else{
			String dbType = Util.get(request, "database-type", null);
			
			String hostname = Util.get(request, "hostname", null);
			String port = Util.get(request, "port", null);
			String dbName = Util.get(request, "database", null);
			String username = Util.get(request, "username", null);
			String password = request.getParameter("password");
			
			// Snapshot of the error count, so only errors added by the writer stop the flag. For
			// example, 1 prior error plus an unknown type gives size 2 > 1, so it returns.
			int errorCount = fieldErrors.size();
			setupJDBCPropertiesFile(true, dbType, dbName, hostname, port, username, password, fieldErrors);
			if(fieldErrors.size() > errorCount) {
				return;
			}
		}
		
		this.conf.setHasRMsisDBSetup(true);
	}

	/**
	 * Rewrites the JDBC file with the default H2 URL. The name, driver, credentials and dialect
	 * are taken from the currently loaded JDBC properties.
	 */
	public void updateToDefaultDBURL() throws Exception {
		String dbURL = getDefaultDBURL();
		
		Properties prs = rmsisHome.getJdbcProperties();
		setupJDBCPropertiesFile(true, Util.getString(prs.get("db.name")), 
				Util.getString(prs.get("jdbc.driverClassName")),
				dbURL,
				Util.getString(prs.get("jdbc.username")),
				Util.getString(prs.get("jdbc.password")),
				Util.getString(prs.get("hibernate.dialect")));
	}
	
	/**
	 * Backslashes become forward slashes so Windows paths form a valid URL. For example, C:\rm\h2
	 * gives jdbc:h2:C:/rm/h2/${db.name}. The ${db.name} placeholder is written literally, not
	 * expanded.
	 */
	public String getDefaultDBURL(){
		String h2dbDirPath = rmsisHome.h2dbDirPath;
		return "jdbc:h2:" + h2dbDirPath.replace('\\', '/') + "/${db.name}";
	}
	
	/**
	 * Creates the H2 directory, ignoring the mkdirs result, then writes a fixed database name,
	 * driver, user "sa", empty password and H2 dialect.
	 */
	public void setupDefaultJDBCPropertiesFile() throws Exception {
		String h2dbDirPath = rmsisHome.h2dbDirPath;
		String dbName = "rmsis";
		String driver = "org.h2.Driver";
		String url = getDefaultDBURL();
		String username = "sa";
		String password = "";
		String dialect = "org.hibernate.dialect.H2Dialect";
		
		File h2db = new File(h2dbDirPath);
		h2db.mkdirs();

		setupJDBCPropertiesFile(true, dbName, driver, url, username, password, dialect);
	}
	
	private void setupJDBCPropertiesFile(boolean forceUpdate, String dbType, String dbName, String dbHost, String dbPort, String username, String password, Map<String, String> fieldErrors) throws Exception {
		if(dbType == null || dbName == null || dbHost == null || dbPort == null || username == null) {
			fieldErrors.put("global.error", "Invalid arguments");
		} else {
			String driver = null;
			String jdbcUrl = null;
			String dialect = null;
		
			switch (dbType) {
				case "mysql" :
					dialect = "org.hibernate.dialect.MySQL57Dialect";
					jdbcUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/${db.name}?useUnicode=true&characterEncoding=utf-8";
					driver = "com.mysql.cj.jdbc.Driver";
					break;
				case "postgresql" :
					dialect = "org.hibernate.dialect.PostgreSQL82Dialect";
					jdbcUrl = "jdbc:postgresql://" + dbHost + ":" + dbPort + "/${db.name}";
					driver = "org.postgresql.Driver";
				break;
				case "oracle" :
					dialect = "org.hibernate.dialect.Oracle12cDialect";
					// The Oracle thin URL separates the name with a colon, not a slash.
					jdbcUrl = "jdbc:oracle:thin:@" + dbHost + ":" + dbPort + ":${db.name}";
					driver = "oracle.jdbc.OracleDriver";
				break;
				case "mssql" :
					dialect = "com.bravevex.rmsis.hibernate.dialect.SQLServerUnicodeDialect";
					driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
					// SQL Server takes the database name as a semicolon-separated property rather
					// than as a path.
					jdbcUrl = "jdbc:sqlserver://"+dbHost+":"+dbPort+";databaseName=${db.name};encrypt=true;trustServerCertificate=true;";
				break;
				default :
					fieldErrors.put("dbType", "Please select a database type.");
				return;
			}	

			setupJDBCPropertiesFile(forceUpdate, dbName, driver, jdbcUrl, username, password, dialect);
		}
	}

	/**
	 * Writes only when the file is missing or forceUpdate is set. Every caller in this class
	 * passes true, so the file is rewritten on each call.
	 */
	private void setupJDBCPropertiesFile(boolean forceUpdate, String dbName, String jdbcDriver, String jdbcUrl, String username, String password, String dialect) throws Exception {

		File jdbcFile = new File(rmsisHome.getJDBCFilePath());
		
		LOG.debug("Step 2: DB - " + dbName + " URL - " + jdbcUrl);

		if(!jdbcFile.exists() || forceUpdate) {
			String jdbcConf = getJDBCProperties(dbName, jdbcDriver, jdbcUrl, username, password, dialect);
			try {
				// FileWriter truncates any existing file. Only an IOException is wrapped;
				// exceptions from the reload propagate unchanged.
				FileWriter fw = new FileWriter(jdbcFile);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(jdbcConf);
				bw.close();
				fw.close();
				// The reload runs after both writers are closed, so it reads the fully flushed
				// file.
				rmsisHome.reloadJDBCProperties();
			} catch (IOException e) {
				throw new Exception("Unable to write RMsis jdbc configuration", e);
			}
		}
	}

	/**
	 * The keys written here are the ones updateToDefaultDBURL reads back. Values are concatenated
	 * as they are, using the platform line separator.
	 */
	private String getJDBCProperties(String dbName, String jdbcDriver, String jdbcUrl, String username, String password, String dialect) {
		String eol = System.getProperty("line.separator");
		return "db.name=" + dbName + eol
				+ "jdbc.driverClassName=" + jdbcDriver + eol
				+ "jdbc.url=" + jdbcUrl + eol
				+ "jdbc.username=" + username + eol
				+ "jdbc.password=" + password + eol
				+ "hibernate.dialect=" + dialect + eol;
	}

	/**
	 * "disable" writes the placeholder defaults. Otherwise request fields are used, with defaults
	 * of protocol smtp, port 25, TLS off and timeout 0. The mail flag is set in both branches.
	 */
	public void setupRMsisMail(HttpServletRequest request) throws Exception {
		String mailChoice = Util.get(request, "email-status", null);
		
		if(mailChoice.equals("disable")){
			LOG.debug("Step 3: Mail Configuration disabled.");
			setupDefaultMailPropertiesFile();
		} else {
		
		String defaultFrom = Util.get(request, "from-address", "");
		String hostname = Util.get(request, "hostname", "");
		String protocol = Util.get(request, "protocol", "smtp");
		Integer port = Util.getInteger(request, "smtp-port", 25);
		Boolean tls = Util.getBoolean(request, "tls", false);
		String username = Util.get(request, "username", "");
		String password = request.getParameter("password");
		// A missing password is stored as an empty string.
		if(password == null) { password = "";}
		
		Integer timeout = Util.getInteger(request, "timeout", 0);
		
		// in case this attribute is present in the system properties (only)
		String ntlmDomain = System.getProperty("mail.smtp.auth.ntlm.domain");
		
		setupMailPropertiesFile(true, defaultFrom, protocol, hostname, port, username, password, tls, timeout, ntlmDomain);
		
		String msg = "Step 3: Mail Configuration - Host Name : " + hostname + " tls : " + tls + " port : " + port;
		if(ntlmDomain != null){
			msg += " mail.smtp.auth.ntlm.domain : " + ntlmDomain;
		}
		LOG.debug(msg);
		}
		this.conf.setHasRMsisMailSetup(true);
	}

	/**
	 * Writes fixed placeholder settings with TLS enabled and no NTLM line.
	 */
	public void setupDefaultMailPropertiesFile() throws Exception {
		String defaultFrom = "admin@example.com";
		String protocol = "smtp";
		String host = "smtp.gmail.com";
		int port = 25;
		String username = "messenger@example.com";
		String password = "password";
		int timeout = 0;
		
		setupMailPropertiesFile(true, defaultFrom, protocol, host, port, username, password, true, timeout, null);
	}
	
	/**
	 * Rewrites the mail file from already loaded properties. A missing port becomes 25 and a
	 * missing timeout becomes 0. TLS defaults to true only when the host is smtp.gmail.com.
	 */
	public void setupDefaultMailPropertiesFile(Properties prs) throws Exception {
		String defaultFrom = prs.getProperty("mail.default.from");
		String protocol = prs.getProperty("mail.transport.protocol");
		String host = prs.getProperty("mail.host");
		Integer port = Util.getInteger(prs.getProperty("mail.port"), 25);
		String username = prs.getProperty("mail.username");
		String password = prs.getProperty("mail.password");
		
		boolean defaultTls = false;
		if(host != null && host.equals("smtp.gmail.com"))
			defaultTls = true;
		
		Boolean tls = Util.getBoolean(prs.getProperty("mail.smtp.starttls.enable"), defaultTls);
		
		Integer timeout = Util.getInteger(prs.getProperty("mail.smtp.timeout"), 0);
		String ntlmDomain = prs.getProperty("mail.smtp.auth.ntlm.domain");
		
		setupMailPropertiesFile(true, defaultFrom, protocol, host, port, username, password, tls, timeout, ntlmDomain);
	}

	/**
	 * Ensures a context path exists, then stores scheme, port, host and the Jira internal URL in
	 * conf. JVM memory and connector properties are written only for the embedded server. The
	 * reverse-proxy flag is always stored, but its address only when enabled.
	 */
	public void setupRMsisServerConfiguration(HttpServletRequest request) throws Exception {
		setupDefaultAppProperties();
		String serverScheme = Util.get(request, "rmsis-scheme", null);
		conf.setRMsisScheme(serverScheme);
		
		conf.setRMsisPort(Util.get(request, "rmsis-port", null));
		conf.setRMsisHostName(Util.get(request, "rmsis-hostname", null));
		conf.setJiraInternalURL(Util.get(request, "jira-internal-url", null));

		String debugConf = "";
		if(conf.isEmbeddedServer()){
			conf.setJVMMinMemory(Util.get(request, "jvm-min-memory", null));
			conf.setJVMMaxMemory(Util.get(request, "jvm-max-memory", null));
			debugConf += "Step 4: RMsis Server Configuration - Scheme : " + serverScheme + " HostName : " + conf.getRMsisHostName() + " Port : " + conf.getRMsisPort() + " JiraInternalURL : " + conf.getJiraInternalURL() + " jvm-min-memory : " + conf.getJVMMinMemory() + " jvm-max-memory : " + conf.getJVMMaxMemory();

			Properties properties = rmsisHome.getServerProperties();

			// Starts from the existing server properties when present, so keystore values left
			// blank in the form keep their earlier settings.
			if(null == properties){
				properties = new Properties();
			}

			properties.setProperty("scheme", serverScheme);

			// HTTPS adds keystore settings plus fixed connector attributes: no client auth, TLS
			// protocol, SSL enabled. keyAlias is stored even when empty, while the other keystore
			// values are stored only when non-empty.
			if (serverScheme.equals("https")) {
				String keystoreType = Util.get(request, "keystore-type", null);
				String keyAlias = Util.get(request, "key-alias", null);
				String keystoreFile = Util.get(request, "keystore-file", null);
				// Read with getParameter rather than Util.get, and left out of the debug message
				// at the end of this branch.
				String keystorePass = request.getParameter("keystore-pass");

				if (keystoreType != null && !keystoreType.equals("")){
					properties.setProperty("keystoreType", keystoreType);
				}

				if (keyAlias != null ){
					properties.setProperty("keyAlias", keyAlias);
				}

				if (keystoreFile != null && !keystoreFile.equals("")){
					properties.setProperty("keystoreFile", keystoreFile);
				}

				if (keystorePass != null && !keystorePass.equals("")){
					properties.setProperty("keystorePass", keystorePass);
				}

				properties.setProperty("clientAuth", "false");
				properties.setProperty("sslProtocol", "TLS");
				properties.setProperty("SSLEnabled", "true");
				debugConf += " KeystoreType : " + keystoreType + " KeyAlias : " + keyAlias + " KeystoreFile : " + keystoreFile;
			}
			rmsisHome.setServerProperties(properties);
		}
		boolean hasReverseProxy = Util.getBoolean(request, "enable-reverse-proxy", false);
		conf.setHasReverseProxy(hasReverseProxy);
		if(hasReverseProxy){
			conf.setReverseProxyScheme(Util.get(request, "reverse-proxy-scheme", null));
			conf.setReverseProxyHostName(Util.get(request, "reverse-proxy-hostname", null));
			conf.setReverseProxyPort(Util.get(request, "reverse-proxy-port", null));
			debugConf += " reverse-proxy-scheme : " + conf.getReverseProxyScheme() + " reverse-proxy-hostname : " + conf.getReverseProxyHostName() + " reverse-proxy-port : " + conf.getReverseProxyPort();
		}else{
			debugConf += " reverse-proxy : disabled";
		}

		LOG.debug(debugConf);
	}

	/**
	 * Sets "/rm" only when no context path is configured, so a custom path is kept.
	 */
	private void setupDefaultAppProperties() throws Exception {
		if(conf.getRMsisContextPath()==null){
			conf.setRMsisContextPath("/rm");
		}
	}

	/**
	 * Same write-then-reload pattern as the JDBC writer. IOException is wrapped with a
	 * mail-specific message.
	 */
	private void setupMailPropertiesFile(boolean forceUpdate, String defaultFrom, String protocol, String host, int port, String username, String password, boolean tls, int timeout, String ntlmDomain) throws Exception {

		File mailFile = new File(rmsisHome.getMailFilePath());

		if(!mailFile.exists() || forceUpdate) {
			String mailConf = getMailProperties(defaultFrom, protocol, host, port, username, password, tls, timeout, ntlmDomain);

			try {
				FileWriter fw = new FileWriter(mailFile);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(mailConf);
				bw.close();
				fw.close();
				rmsisHome.reloadMailProperties();
			} catch (IOException e) {
				throw new Exception("Unable to write RMsis mail configuration", e);
			}
		}		
	}

	/**
	 * The NTLM line is appended only when a domain is given. Unlike the JDBC text, the last line
	 * has no trailing separator.
	 */
	private String getMailProperties(String defaultFrom, String protocol, String host, int port, String username, String password, boolean tls, int timeout, String ntlmDomain) {
		String eol = System.getProperty("line.separator");
		String properties = "mail.default.from=" + defaultFrom + eol
				+ "mail.transport.protocol=" + protocol + eol
				+ "mail.host=" + host + eol
				+ "mail.port=" + port + eol
				+ "mail.username=" + username + eol
				+ "mail.password=" + password + eol
				+ "mail.smtp.starttls.enable=" + tls + eol
				+ "mail.smtp.timeout=" + timeout;

		if(ntlmDomain != null){
			properties += eol + "mail.smtp.auth.ntlm.domain=" + ntlmDomain;
		}
		
		return properties;
	}

	/**
	 * jdbc.properties must exist in the old home, because FileInputStream throws otherwise, and it
	 * is copied before the DB flag is set. A present mail file is copied and then rewritten from
	 * rmsisHome.getMailProperties(); otherwise the defaults are written.
	 */
	public void migrateRMsisHome(String oldRMsisHome) throws Exception {
		File jdbcFile = new File(oldRMsisHome, "jdbc.properties");
		FileInputStream fin = new FileInputStream(jdbcFile);
		Util.copyFileFromInputStream(jdbcFile.getAbsolutePath(), fin, this.rmsisHome.getJDBCFilePath(), false);
		fin.close();
		this.conf.setHasRMsisDBSetup(true);
		
		File mailFile = new File(oldRMsisHome, "mail.properties");
		if(mailFile.exists()){
			fin = new FileInputStream(mailFile);
			Util.copyFileFromInputStream(mailFile.getAbsolutePath(), fin, this.rmsisHome.getMailFilePath(), false);
			this.setupDefaultMailPropertiesFile(this.rmsisHome.getMailProperties());
			fin.close();
		}else{
			this.setupDefaultMailPropertiesFile();
		}
		this.conf.setHasRMsisMailSetup(true);
	}

	public void addDebugInfo() {
	}

	/**
	 * Deployment is delegated entirely to the server's lockStart.
	 */
	public void deployRMsis() throws Exception {
		server.lockStart();
	}

	/**
	 * Zips rmsis.h2.db, plus rmsis.trace.db when present, into the backups directory as "rmsis-"
	 * followed by day-month-year. Returns the zip path, or null when the main file is missing or
	 * any exception is caught and logged.
	 */
	public String backupRMsis() {
		try {
			Map<String, File> files = new HashMap<String, File>();
			
			String basePath = this.rmsisHome.h2dbDirPath;

			String file1Name = "rmsis.h2.db";			
			File file1 = new File(basePath, file1Name);
			if(file1.exists()) {
				files.put(file1Name, file1);
			}

			String file2Name = "rmsis.trace.db";			
			File file2 = new File(basePath, file2Name);
			if(file2.exists()) {
				files.put(file2Name, file2);
			}

			// The trace file alone is not enough to produce a backup.
			if(!files.containsKey(file1Name)) {
				return null;
			}

			String targetZipFileName = this.rmsisHome.backupsDirPath + File.separator + "rmsis-"  + Util.getCurrentDate("dd-MMM-yyyy") +".zip";
			
			Util.createZipFile(files, targetZipFileName);
			return targetZipFileName;
		}catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} 

		return null;
	}
}
