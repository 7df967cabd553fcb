package com.bravevex.rmsis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Launcher {

	// Get log4j Logger
	private static final Logger LOG = Logger.getLogger("com.bravevex.rmsis");

	/**
	 * Main program
	 * 
	 * @param args
	 *            Array of program arguments or parameters
	 */
	public static void main(String[] args) {
		try {
			// Fetch arguments
			if (args.length < 3) {
				throw new Exception("Not enough parameters ...");
			}

			final String rmsisHome = args[0];
			// Logs and the server's working files go to the execution directory (RMsisCLI --exec-dir), else the home
			final String rmsisExec = System.getProperty("rmsisExec", rmsisHome);

			// Attach a rolling log file under the home directory
			String serverLogFilePath = rmsisExec + File.separator + "logs" + File.separator + "rmsis.log";
			// A failed appender is only logged; startup continues without the file log.
			try {
				RollingFileAppender appender = new RollingFileAppender(new PatternLayout(
						"%d %5p [%t] (%F:%L) - %m%n"), serverLogFilePath, true);
				// Each file holds about 10000 KB and 5 backups are kept, so at most six files,
				// about 60 MB.
				appender.setMaxFileSize("10000KB");
				appender.setMaxBackupIndex(5);
				LOG.addAppender(appender);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			LOG.debug("RMsis Home Path : " + rmsisHome);

			// Port
			String portStr = args[1];

			// Context path
			String contextPath = args[2];

			// Extract base directory location and application base location
			final String baseDir = rmsisExec + File.separator + "base";
			String appBase = baseDir + File.separator + "rm.war";
			new File(baseDir, "webapps").mkdirs();

			String scheme = "http";
			// fetch the security scheme
			Properties prs = new Properties();
			FileInputStream fin = null;
			// If server.properties cannot be read, scheme stays http and no internal connector is
			// added.
			try {
				fin = new FileInputStream(rmsisHome + File.separator + "conf" + File.separator + "server.properties");
				prs.load(fin);
				scheme = prs.getProperty("scheme", "http");
			} catch (IOException ioe) {
				LOG.error(ioe.getMessage(), ioe);
			} finally {
				if (fin != null) {
					fin.close();
				}
			}
			if(scheme == null) {
				scheme = "http";
			}
			// create tomcat server instance
			final Tomcat tomcat = new Tomcat();

			// Set base directory location
			tomcat.setBaseDir(baseDir);

			// Port
			tomcat.setSilent(false);
			// A non-numeric port throws here and is caught at the outer handler, so no server
			// starts.
			int port = Integer.parseInt(portStr);
			tomcat.setPort(port);

			// fetch server connector
			Connector connector = tomcat.getConnector();
			// The comparison is case-sensitive, so "HTTPS" leaves a plain http connector.
			if (scheme.equals("https")) {
				// mark the connector as secure
				connector.setSecure(true);

				// set https config attributes
				Enumeration<String> keys = (Enumeration<String>) prs.propertyNames();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// In https mode every property except scheme and port becomes a connector
					// attribute, including internal.port and internal.host.
					if (key != null && (!key.equals("scheme") && !key.equals("port"))) {
						connector.setAttribute(key, prs.getProperty(key));
					}
				}
			}

			// Proxy settings apply only when arguments 3 to 5 are all given; four or five
			// arguments are ignored.
			if (args.length >= 6) {
				String proxyScheme = args[3];
				String proxyHostName = args[4];
				int proxyPort = Integer.parseInt(args[5]);

				connector.setScheme(proxyScheme);
				connector.setProxyName(proxyHostName);
				connector.setProxyPort(proxyPort);
			}

			// The port the Jira plugin calls the server on
			if (prs.getProperty("internal.port") != null) {
				Connector internal = new Connector();
				internal.setPort(Integer.parseInt(prs.getProperty("internal.port")));
				internal.setProperty("address", prs.getProperty("internal.host", "127.0.0.1"));
				tomcat.getService().addConnector(internal);
			}

			// Print port number
			LOG.debug("Port Number : " + port);

			// Print servlet context path
			LOG.debug("Context Path : " + contextPath);

			// Get standard server
			StandardServer server = (StandardServer) tomcat.getServer();

			// Add Apr-Life cycle listener to the server
			AprLifecycleListener listener = new AprLifecycleListener();
			server.addLifecycleListener(listener);

			// Add webapp to the server
			Context context = tomcat.addWebapp(contextPath, appBase);
			// Backslashes become forward slashes, so the webapp gets one separator style on every
			// platform.
			context.addParameter("rmsisHome", rmsisHome.replace('\\', '/'));
			context.addParameter("rmsisExec", rmsisExec.replace('\\', '/'));
			context.addParameter("rmsisScheme", scheme);
			for (String name : new String[] { "systemCode", "jira" }) {
				if (System.getProperty(name) != null) {
					context.addParameter(name, System.getProperty(name));
				}
			}

			// Starts the server. No need of separate thread here as it
			// internally
			// creates one.
			try {
				LOG.debug("Starting tomcat server ...");
				tomcat.start();
				LOG.debug("Tomcat server started.");
			} catch (Exception e) {
				LOG.error("Error : " + e.getMessage(), e);
			}

			// Add shutdown hook for graceful shutdown
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					try {
						tomcat.stop();
						Runtime.getRuntime().runFinalization();
					} catch (LifecycleException e) {
						LOG.error("Life Cycle Exception : " + e.getMessage(), e);
					}
				}
			});

			// This line will ensure that we don't exit from main.
			tomcat.getServer().await();
		} catch (Exception e) {
			LOG.error("Error : " + e.getMessage(), e);
		}
	}
}
