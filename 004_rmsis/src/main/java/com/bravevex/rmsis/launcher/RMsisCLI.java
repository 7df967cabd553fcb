package com.bravevex.rmsis.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.bravevex.rmsis.Launcher;

/**
 * Command line front of the launcher, as the Jira plugin runs it:
 * <pre>
 * RMsisCLI tomcat --home-dir H --exec-dir E --host N --port P --context-path C [--proxy-scheme S --proxy-host N --proxy-port P]
 * RMsisCLI dbcheck --driver-class D --url U --user U [--jira-db]
 * </pre>
 * dbcheck takes the password from the environment variable RMSIS_DB_PASS.
 * dbcheck exits with 0 when a connection can be made (with --jira-db: to a Jira database).
 */
public class RMsisCLI {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(2);
			boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
			options.put(name, hasValue ? args[++i] : "true");
		}
		if ("dbcheck".equals(args[0])) {
			options.put("pass", System.getenv("RMSIS_DB_PASS"));
			System.exit(dbcheck(options));
		} else if ("tomcat".equals(args[0])) {
			tomcat(options);
		} else {
			System.err.println("Unknown command: " + args[0]);
			System.exit(2);
		}
	}

	static int dbcheck(Map<String, String> options) {
		try {
			Class.forName(options.get("driver-class"));
			try (Connection connection = DriverManager.getConnection(options.get("url"), options.get("user"),
					options.get("pass"))) {
				System.out.println("Connected to " + connection.getMetaData().getDatabaseProductName());
				if (options.containsKey("jira-db")) {
					// --jira-db: 0 only when the database is Jira's own (it has Jira's issue table)
					for (String table : new String[] { "jiraissue", "JIRAISSUE" }) {
						try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
							if (tables.next()) {
								return 0;
							}
						}
					}
					return 1;
				}
				return 0;
			}
		} catch (Exception e) {
			System.out.println("Connection failed: " + e.getMessage());
			return 1;
		}
	}

	static void tomcat(Map<String, String> options) throws Exception {
		String home = options.get("home-dir");
		String exec = options.containsKey("exec-dir") ? options.get("exec-dir") : home;
		String contextPath = options.get("context-path");
		// the plugin leaves rm.war in <exec>/jars; the launcher serves <exec>/base/rm.war
		File war = new File(exec, "jars" + File.separator + "rm.war");
		File base = new File(exec, "base");
		base.mkdirs();
		if (war.exists()) {
			Files.copy(war.toPath(), new File(base, "rm.war").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("rmsisExec", exec);
		System.setProperty("jira", "true");
		System.setProperty("systemCode", md5(appURL(home, options)));

		List<String> launcherArgs = new ArrayList<String>();
		launcherArgs.add(home);
		launcherArgs.add(options.get("port"));
		launcherArgs.add(contextPath);
		if (options.containsKey("proxy-scheme")) {
			launcherArgs.add(options.get("proxy-scheme"));
			launcherArgs.add(options.get("proxy-host"));
			launcherArgs.add(options.get("proxy-port"));
		}
		Launcher.main(launcherArgs.toArray(new String[0]));
	}

	/** The address users open RMsis at, as the server's RequestUtil.getAppURL builds it */
	static String appURL(String home, Map<String, String> options) throws Exception {
		Properties server = new Properties();
		File file = new File(home, "conf" + File.separator + "server.properties");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				server.load(in);
			}
		}
		boolean proxy = options.containsKey("proxy-scheme");
		String scheme = proxy ? options.get("proxy-scheme") : server.getProperty("scheme", "http");
		String port = options.get(proxy ? "proxy-port" : "port");
		boolean defaultPort = ("http".equals(scheme) && "80".equals(port)) || ("https".equals(scheme) && "443".equals(port));
		return scheme + "://" + options.get(proxy ? "proxy-host" : "host") + (defaultPort ? "" : ":" + port)
				+ options.get("context-path") + "/";
	}

	static String md5(String text) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(text.getBytes(), 0, text.length());
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
