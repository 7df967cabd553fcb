/*
 * Builds the directory and file paths of a plugin's working area from a Jira shared home and local
 * home, then reads and writes the properties files kept under that area. The constructor sets
 * every path once. Configuration, database and backups sit under the shared home, while base,
 * logs, jars and libs sit under the local home. Mail, JDBC and server properties are cached after
 * their first successful load, replaced on each set and re-read by the reload methods; licence
 * properties are read from disk on every call.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RMsisHome {
	private static final Logger LOG = Logger.getLogger(RMsisHome.class);
	
	public String jiraHomePath;
	public String jiraLocalHomePath;
	public String jiraLogsFilePath;
	
	public String rmsisHomePath;
	public String rmsisExecutionPath;
	public String baseDirPath;
	public String logsDirPath;
	public String jarsDirPath;
	public String backupsDirPath;
	public String dbDirPath;
	public String h2dbDirPath;
	public String confDirPath;
	public String pluginLogsFilePath;
	public String appLogsFilePath;
	public String tomcatLogsFilePath;
	/**
	 * Set first in init, since every path below is joined with it.
	 */
	public String sp;
	public String pluginVersion;
	public String libsDirPath;
	
	private String jvmParametersPropertiesFilePath;
	private String mailPropertiesFilePath;
	private String jdbcPropertiesFilePath;
	private String serverPropertiesFilePath;
	private String licencePropertiesFilePath;
	
	private Properties mailProperties = null;
	private Properties jdbcProperties = null;
	private Properties serverProperties = null;
	
	public RMsisHome(JiraHome jiraHome , PluginAccessor pluginAccessor) {
		jiraHomePath = jiraHome.getHome().getAbsolutePath();
		jiraLocalHomePath = jiraHome.getLocalHome().getAbsolutePath();
		pluginVersion = Util.getPluginVersion(pluginAccessor);
		// Runs after pluginVersion is assigned because the H2 directory is keyed by that version.
		init();
	}
	
	private void init(){
		this.sp = File.separator;
		jiraLogsFilePath = jiraLocalHomePath+sp+"log"+sp+"atlassian-jira.log";
		
		rmsisHomePath = jiraHomePath+sp+"rmsis";
		rmsisExecutionPath = jiraLocalHomePath+sp+"rmsis";
		baseDirPath = rmsisExecutionPath+sp+"base";
		logsDirPath = rmsisExecutionPath+sp+"logs";
		jarsDirPath = rmsisExecutionPath+sp+"jars";
		libsDirPath = rmsisExecutionPath+sp+"libs";
		backupsDirPath = rmsisHomePath+sp+"backups";
		dbDirPath = rmsisHomePath+sp+"db";
		// For a plugin version of 1.2 this yields dbDirPath + sp + "h2" + sp + "1.2", so each
		// version gets its own H2 folder.
		h2dbDirPath = getH2DirPath(pluginVersion);
		confDirPath = rmsisHomePath+sp+"conf";
		
		jdbcPropertiesFilePath = confDirPath+sp+"jdbc.properties";
		serverPropertiesFilePath = confDirPath+sp+"server.properties";
		mailPropertiesFilePath = confDirPath+sp+"mail.properties";
		licencePropertiesFilePath = confDirPath+sp+".licence.properties";
		jvmParametersPropertiesFilePath = confDirPath+sp+"jvm.properties";
		pluginLogsFilePath = logsDirPath+sp+"rmsis-jira.log";
		appLogsFilePath = logsDirPath+sp+"rmsis.log";
		tomcatLogsFilePath = logsDirPath+sp+"rmsis-tomcat.log";
	}
	
	/**
	 * Depends on dbDirPath and sp already being set, and can be given another version to find that
	 * version's H2 folder.
	 */
	public String getH2DirPath(String pluginVersion){
		return dbDirPath+sp+"h2"+sp+pluginVersion;
	}
	
	/**
	 * A missing jdbc.properties counts as not H2; any other read failure propagates as
	 * IOException.
	 */
	public boolean isDatabaseH2() throws RMsisPluginException, IOException {
		Properties jdbcProperties = new Properties();
		try {
			jdbcProperties.load(new FileInputStream(jdbcPropertiesFilePath));
		} catch(FileNotFoundException e) {
			return false;
		}
		
		return isDatabaseH2(jdbcProperties);
	}
	
	/**
	 * Any URL beginning with jdbc:h2 counts as H2, and a missing jdbc.url key raises an exception
	 * rather than returning false.
	 */
	public boolean isDatabaseH2(Properties jdbcProperties) throws RMsisPluginException {
		String jdbcURL = jdbcProperties.getProperty("jdbc.url");
		if(jdbcURL == null){
			throw new RMsisPluginException("Property \"jdbc.url\" not found in "+jdbcPropertiesFilePath);
		}
		if(jdbcURL.startsWith("jdbc:h2")){
			return true;
		}
		return false;
	}
	
	/**
	 * When the file is missing or unreadable this returns null and leaves the cache empty, so the
	 * next call tries the file again.
	 */
	public Properties getMailProperties(){
		if(null == mailProperties){
			mailProperties = getProperties(mailPropertiesFilePath);
		}
		
		return mailProperties;
	}
	
	/**
	 * The file is written before the cache is replaced, and a failed write is only logged, so the
	 * cache can then hold values the file lacks.
	 */
	public void setMailProperties(Properties mailProperties){
		setProperties(mailPropertiesFilePath, mailProperties);
		this.mailProperties = mailProperties;
	}
	
	public Properties getJdbcProperties(){
		if(null == jdbcProperties){
			jdbcProperties = getProperties(jdbcPropertiesFilePath);
		}
		
		return jdbcProperties;
	}
	
	public void setJdbcProperties(Properties jdbcProperties){
		setProperties(jdbcPropertiesFilePath, jdbcProperties);
		this.jdbcProperties = jdbcProperties;
	}
	
	/**
	 * Not cached, so edits to the licence file show up on the next call.
	 */
	public Properties getLicenceProperties(){
		Properties properties = getProperties(licencePropertiesFilePath); 
		return properties;
	}
	
	public Properties getServerProperties(){
		if(null == serverProperties){
			serverProperties = getProperties(serverPropertiesFilePath);
		}
		
		return serverProperties;
	}
	
	public void setServerProperties(Properties serverProperties){
		setProperties(serverPropertiesFilePath, serverProperties);
		this.serverProperties = serverProperties;
	}
	
	/**
	 * Returns null when the file does not exist, or when opening it fails.
	 */
	private Properties getProperties(String path){
		File file = new File(path);
		Properties properties = null;
		
		if(file.exists()){
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				properties = new Properties();
				properties.load(is);
			} catch(IOException e) {
				LOG.error("File not found or unable to load: "+path, e);
			} finally{
				if(is != null){
					try {
						is.close();
					} catch(IOException e1) {
						LOG.error("Unable to close: "+path, e1);
					}
				}
			}
		}
		return properties;
	}
	
	/**
	 * Replaces the whole file with the given entries, and any I/O error is logged, not thrown.
	 */
	private void setProperties(String path, Properties properties){
		FileOutputStream os = null;
		try{
			os = new FileOutputStream(path);
			// A null comment means store writes only its timestamp line above the entries.
			properties.store(os, null);
		}catch(IOException e){
			LOG.error("File not found or unable to load: "+path, e);
		} finally {
			if(os != null){
				try {
					os.close();
				} catch(IOException e1) {
					LOG.error("Unable to close: "+path, e1);
				}
			}
		}
	}
	
	public String getJDBCFilePath(){
		return jdbcPropertiesFilePath;
	}
	
	public String getMailFilePath(){
		return mailPropertiesFilePath;
	}
	
	public String getServerFilePath(){
		return serverPropertiesFilePath;
	}
	
	/**
	 * Replaces the cache unconditionally, so a file missing at this point resets the cache to
	 * null.
	 */
	public void reloadMailProperties(){
		mailProperties = getProperties(getMailFilePath());
	}
	
	public void reloadJDBCProperties(){
		jdbcProperties = getProperties(getJDBCFilePath());
	}
	
	public void reloadServerProperties(){
		serverProperties = getProperties(getServerFilePath());
	}
	
	public String getJVMParamsFilePath(){
		return jvmParametersPropertiesFilePath;
	}
	
}
