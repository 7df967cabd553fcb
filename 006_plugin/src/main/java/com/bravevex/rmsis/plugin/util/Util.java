/*
 * Static helpers shared across the plugin, which keep no mutable state of their own; only
 * setContextKey writes state, into the servlet context. The parameter readers turn request values
 * into typed results through getLong and getBoolean, returning null or a caller default instead of
 * throwing on blank or malformed input. The JDBC helpers form a chain: getDBType classifies a URL,
 * getJDBCDriver and getConnectionURL build on that type, and updateJDBCSettings uses them to
 * rewrite jdbc.properties through load and store. Every mail entry point ends in sendMail, which
 * connects and only sends a message when a recipient is given.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.RMsisSetupConstants;
import com.bravevex.rmsis.plugin.installation.SupportedDBs;
import com.bravevex.rmsis.plugin.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import webwork.action.ServletActionContext;

/**
 * Helpers of the plugin: request parameters and conversions, plugin version, keys shared with RMsis,
 * files and zips, ports and processes, JDBC URLs and mail.
 */
public class Util {
	public static final String PLUGIN_KEY = "com.bravevex.rmsis.plugin";
	private static final String SUPPORT_EMAIL = "helpdesk@vendor.example";
	/**
	 * Connection and read timeout in milliseconds that sendMail uses when no positive timeout is
	 * given.
	 */
	private static final int MAIL_TIMEOUT = 10000;
	private static final Pattern DB_HOST_PORT = Pattern.compile("(?://|@)([^:/;?]+)(?::(\\d+))?");
	private static final Logger LOG = Logger.getLogger(Util.class);

	public static String get(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// Blank and whitespace-only values count as absent, so ?name=%20 yields the default;
		// present values come back trimmed.
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static String getString(Object value) {
		return value == null ? null : value.toString();
	}

	public static Integer getInteger(Object value) {
		Long number = getLong(value);
		// Narrowed with Long.intValue, so a value beyond int range wraps rather than failing:
		// 4294967297 becomes 1.
		return number == null ? null : number.intValue();
	}

	public static Integer getInteger(Object value, Integer defaultValue) {
		Integer number = getInteger(value);
		return number == null ? defaultValue : number;
	}

	public static Integer getInteger(HttpServletRequest request, String name, Integer defaultValue) {
		return getInteger(request.getParameter(name), defaultValue);
	}

	public static Long getLong(Object value) {
		if (value instanceof Number) {
			// Numbers are truncated toward zero by longValue, so 2.9 gives 2; any other value goes
			// through its trimmed string.
			return ((Number) value).longValue();
		}
		try {
			// Null, blank and non-numeric text such as 12a all give null, which is what lets the
			// overloads fall back to their default.
			return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Boolean getBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		String s = value.toString().trim();
		// Only true and on, in any case, count as true; any other non-blank text, including yes or
		// 1, is false, while null and blank stay null.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on");
	}

	public static boolean getBoolean(Object value, boolean defaultValue) {
		Boolean b = getBoolean(value);
		return b == null ? defaultValue : b;
	}

	public static boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		return getBoolean(request.getParameter(name), defaultValue);
	}

	@SuppressWarnings("rawtypes")
	public static List getList(Object value) {
		return value instanceof List ? (List) value : null;
	}

	public static List<String> split(String value, String separator) {
		// The separator is quoted, so a dot or pipe splits literally; String.split drops trailing
		// empty parts, so a,,b, split on a comma gives a, an empty string and b. The result is a
		// new mutable list, also for null.
		return value == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(Pattern.quote(separator))));
	}

	public static boolean isNumeric(String value) {
		return value != null && value.trim().matches("\\d+");
	}

	public static boolean validateEmail(String email) {
		return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getCurrentDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String getRandomString() {
		// Masking off the sign bit keeps the value non-negative, so the base-36 text never starts
		// with a minus and is at most 13 characters.
		return Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
	}

	public static String md5(String value) {
		if (value == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder();
			// Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 32
			// characters; if MD5 or UTF-8 is unavailable the failure surfaces as
			// IllegalStateException.
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Request parameters from a map; lists and maps are sent as JSON. */
	@SuppressWarnings("rawtypes")
	public static Set<NameValuePair> convertHashMapToNameValuePair(Map map) throws IOException {
		Set<NameValuePair> params = new HashSet<NameValuePair>();
		ObjectMapper mapper = new ObjectMapper();
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			Object value = entry.getValue();
			// Null values are skipped, so their names are not sent at all.
			if (value != null) {
				// A list [1, 2] is sent as the text [1,2], and any other value uses toString; the
				// result is a HashSet, so the order of the map is not kept.
				String text = value instanceof Collection || value instanceof Map ? mapper.writeValueAsString(value) : value.toString();
				params.add(new NameValuePair(entry.getKey().toString(), text));
			}
		}
		return params;
	}

	public static String getPluginVersion(PluginAccessor pluginAccessor) {
		Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
		// Null when the accessor finds no plugin under PLUGIN_KEY; the build number below is read
		// from the plugin's parameters under the name build.
		return plugin == null ? null : plugin.getPluginInformation().getVersion();
	}

	public static String getPluginBuildNumber(PluginAccessor pluginAccessor) {
		Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
		return plugin == null ? null : plugin.getPluginInformation().getParameters().get("build");
	}

	/** True when newVersion is later than oldVersion (dotted numbers). */
	public static boolean isUpgrade(String oldVersion, String newVersion) {
		// Both versions must be non-null. Parts split at dots and hyphens are compared left to
		// right, with missing parts counting as 0, so 2.1 and 2.1.0 are equal and not an upgrade,
		// while 2.1.9 to 2.1.10 is one.
		String[] oldParts = oldVersion.split("[.-]");
		String[] newParts = newVersion.split("[.-]");
		for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
			// Each part keeps only its leading digits: 3rc1 counts as 3, and a part such as rc
			// with no leading digit becomes empty and counts as 0 through getInteger's default.
			int o = i < oldParts.length ? getInteger(oldParts[i].replaceAll("\\D.*", ""), 0) : 0;
			int n = i < newParts.length ? getInteger(newParts[i].replaceAll("\\D.*", ""), 0) : 0;
			if (o != n) {
				return n > o;
			}
		}
		return false;
	}

	/** The key RMsis knows the user by: kept both ways (key to userkey, userkey to key) in Jira's servlet context. */
	public static String setContextKey(String userkey) {
		return setContextKey(ServletActionContext.getServletContext(), userkey);
	}

	public static String setContextKey(ServletContext context, String userkey) {
		// Both directions live in the same attribute namespace, so looking up the userkey finds an
		// existing random key; repeated calls for one user return the same key, and only the first
		// call stores the pair.
		String key = (String) context.getAttribute(userkey);
		if (key == null) {
			key = getRandomString();
			context.setAttribute(key, userkey);
			context.setAttribute(userkey, key);
		}
		return key;
	}

	public static String addTrailingSlash(String url) {
		return url == null || url.endsWith("/") ? url : url + "/";
	}

	public static String removeTrailingSlash(String path) {
		return path == null ? null : path.replaceAll("[/\\\\]+$", "");
	}

	public static String encodeUrl(String url) {
		try {
			return url == null ? null : URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Jira's URL as the browser sees it, with a trailing slash. */
	public static String getJiraBaseUrl(HttpServletRequest request) {
		// With a request the base URL comes from JiraUtil; without one it falls back to Jira's
		// configured base URL property.
		if (request != null) {
			return JiraUtil.getJiraBaseUrl(request);
		}
		return addTrailingSlash(ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
	}

	public static String getBaseUrl(HttpServletRequest request) {
		return removeTrailingSlash(getJiraBaseUrl(request));
	}

	public static String getEnJiraBaseUrl(HttpServletRequest request) {
		return encodeUrl(getJiraBaseUrl(request));
	}

	public static String getRMsisPluginConfigurationURL(String jiraInternalUrl) {
		// Appends SyncUtil's REST path and configuration resource plus .json to the internal Jira
		// URL, adding a slash first only if it lacks one.
		return addTrailingSlash(jiraInternalUrl) + SyncUtil.REST_API_URL + SyncUtil.GET_RMSIS_PLUGIN_CONFIGURATION_URL + ".json";
	}

	public static boolean deleteDir(File dir) {
		// listFiles is null for a plain file, so the recursion stops there; children are deleted
		// first because a directory can only be deleted once empty, and only the top-level result
		// is returned.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		return dir.delete();
	}

	/** Copies the file unless the source is missing or the target exists and overwrite is false. */
	public static boolean copyFile(String source, String target, boolean overwrite) throws IOException {
		if (!new File(source).exists()) {
			return false;
		}
		try (InputStream in = new FileInputStream(source)) {
			return copyFileFromInputStream(source, in, target, overwrite);
		}
	}

	public static boolean copyFileFromInputStream(String sourceName, InputStream in, String target, boolean overwrite) throws IOException {
		// Checked before copying so the overwrite flag decides; the stream is left to the caller,
		// which owns and closes it.
		if (!overwrite && new File(target).exists()) {
			LOG.debug("Not copying " + sourceName + ": " + target + " exists.");
			return false;
		}
		// REPLACE_EXISTING is needed for the overwrite case, because Files.copy otherwise fails
		// when the target exists.
		Files.copy(in, Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/** Zips the files under their names in the map. */
	public static void createZipFile(Map<String, File> files, String zipFilePath) throws IOException {
		// Each map key becomes the entry name inside the zip, so files are stored under those
		// names regardless of their paths on disk; the stream is closed even if a copy fails.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			for (Map.Entry<String, File> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				Files.copy(file.getValue().toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	public static boolean isPortAvailable(Integer port) {
		if (port == null) {
			return false;
		}
		try (ServerSocket socket = new ServerSocket()) {
			// Binds to the given port on all local addresses; the socket is closed right after, so
			// the port is tested, not held.
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The first free port from the given one up. */
	public static String getAvailableInternalPort(Integer fromPort) {
		// Scans upward to 65535 one bind at a time and returns null if none is free; fromPort must
		// not be null because it is unboxed.
		for (int port = fromPort; port <= 65535; port++) {
			if (isPortAvailable(port)) {
				return String.valueOf(port);
			}
		}
		return null;
	}

	public static boolean isProcessRunning(Process process) {
		return process != null && process.isAlive();
	}

	/** mysql, postgresql, oracle, mssql or h2 from a JDBC URL. */
	public static String getDBType(String jdbcURL) {
		if (jdbcURL == null) {
			return null;
		}
		// MariaDB URLs are treated as mysql and jTDS URLs as mssql, so each type maps to one
		// driver and one URL format below.
		String[][] types = {{"jdbc:mysql:", "mysql"}, {"jdbc:mariadb:", "mysql"}, {"jdbc:postgresql:", "postgresql"},
				{"jdbc:oracle:", "oracle"}, {"jdbc:sqlserver:", "mssql"}, {"jdbc:jtds:", "mssql"}, {"jdbc:h2:", "h2"}};
		for (String[] type : types) {
			if (jdbcURL.startsWith(type[0])) {
				return type[1];
			}
		}
		return null;
	}

	public static String getDBHostName(String jdbcURL) {
		// A null URL is matched as empty text and so gives null; find takes the leftmost // or @
		// in the URL.
		Matcher m = DB_HOST_PORT.matcher(jdbcURL == null ? "" : jdbcURL);
		return m.find() ? m.group(1) : null;
	}

	public static String getDBPort(String jdbcURL) {
		Matcher m = DB_HOST_PORT.matcher(jdbcURL == null ? "" : jdbcURL);
		return m.find() ? m.group(2) : null;
	}

	public static String getJDBCDriver(String dbType) {
		switch (dbType == null ? "" : dbType) {
			case "mysql": return "com.mysql.cj.jdbc.Driver";
			case "postgresql": return "org.postgresql.Driver";
			case "oracle": return "oracle.jdbc.OracleDriver";
			case "mssql": return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			case "h2": return "org.h2.Driver";
			default: return null;
		}
	}

	/** The JDBC URL of a database, as RMsisInstallation writes it with the name filled in. */
	public static String getConnectionURL(String dbType, String hostName, String port, String db) {
		switch (dbType == null ? "" : dbType) {
			case "mysql": return "jdbc:mysql://" + hostName + ":" + port + "/" + db + "?useUnicode=true&characterEncoding=utf-8";
			case "postgresql": return "jdbc:postgresql://" + hostName + ":" + port + "/" + db;
			case "oracle": return "jdbc:oracle:thin:@" + hostName + ":" + port + ":" + db;
			case "mssql": return "jdbc:sqlserver://" + hostName + ":" + port + ";databaseName=" + db + ";encrypt=true;trustServerCertificate=true;";
			default: return null;
		}
	}

	/** Brings jdbc.properties up to date (the MySQL driver of older versions) and tells its database. */
	public static SupportedDBs updateJDBCSettings(String jdbcFilePath) {
		// An unreadable file yields empty properties, so the type is null and the result is
		// UNKNOWN without any write.
		Properties properties = load(jdbcFilePath);
		String dbType = getDBType(properties.getProperty("jdbc.url"));
		// Only a MySQL file whose driver class differs from getJDBCDriver's is rewritten; files
		// for other databases are read but never stored.
		if ("mysql".equals(dbType) && !getJDBCDriver(dbType).equals(properties.getProperty("jdbc.driverClassName"))) {
			properties.setProperty("jdbc.driverClassName", getJDBCDriver(dbType));
			store(properties, jdbcFilePath);
		}
		switch (dbType == null ? "" : dbType) {
			case "mysql": return SupportedDBs.MYSQL;
			case "postgresql": return SupportedDBs.POSTGRESQL;
			case "oracle": return SupportedDBs.ORACLE;
			case "mssql": return SupportedDBs.MSSQL;
			case "h2": return SupportedDBs.POSTGRESQL; // the internal database: its driver ships with the launcher, as PostgreSQL's does
			default: return SupportedDBs.UNKNOWN;
		}
	}

	/** Brings server.properties up to date: a scheme, and sslProtocol for the SSLProtocol of older versions. */
	public static void updateServerSettings(String serverFilePath) {
		Properties properties = load(serverFilePath);
		boolean changed = false;
		// A file without scheme gets http, matching the default that RMsisCLI.appURL assumes when
		// scheme is missing.
		if (properties.getProperty("scheme") == null) {
			properties.setProperty("scheme", "http");
			changed = true;
		}
		if (properties.getProperty("SSLProtocol") != null) {
			// The value moves keys, so SSLProtocol=X becomes sslProtocol=X and the old key is
			// gone.
			properties.setProperty("sslProtocol", (String) properties.remove("SSLProtocol"));
			changed = true;
		}
		// Written back only after a change, so a file that is already current is left untouched.
		if (changed) {
			store(properties, serverFilePath);
		}
	}

	private static Properties load(String path) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			LOG.error("Unable to read " + path, e);
		}
		return properties;
	}

	private static void store(Properties properties, String path) {
		// Properties.store rewrites the whole file, dropping the original comments and key order;
		// write failures are only logged.
		try (OutputStream out = new FileOutputStream(path)) {
			properties.store(out, null);
		} catch (IOException e) {
			LOG.error("Unable to write " + path, e);
		}
	}

	public static boolean testMailConnection(String hostName, String protocol, String username, String password, Integer port, Boolean tls, String from) throws RMsisPluginException {
		return testMailConnectionOrSendEmail(hostName, protocol, username, password, port, tls, from, null);
	}

	/** Connects to the mail server and, when a to address is given, sends it a test mail. */
	public static boolean testMailConnectionOrSendEmail(String hostName, String protocol, String username, String password, Integer port, Boolean tls, String from, String to) throws RMsisPluginException {
		try {
			// A blank to becomes null, which makes sendMail only connect; passing 0 as the timeout
			// selects MAIL_TIMEOUT.
			sendMail(hostName, protocol, username, password, port, tls, 0, from, to == null || to.trim().isEmpty() ? null : to, null,
					"RMsis test mail", "This mail tests the mail configuration of RMsis.", null);
			return true;
		} catch (Exception e) {
			LOG.error("Mail connection failed", e);
			// Failures are rethrown as RMsisPluginException carrying the cause's message, so this
			// method returns true or throws, never false.
			throw new RMsisPluginException(e.getMessage(), e);
		}
	}

	/** Whether the mail settings of conf/mail.properties reach their server; the "disabled" settings do not. */
	public static boolean testMailConnection(Properties mail) {
		// Missing or disabled settings give false without any connection attempt.
		if (mail == null || isMailDisabled(mail)) {
			return false;
		}
		try {
			// from and to are null, so only a connection is made; a missing
			// mail.transport.protocol defaults to smtp, and a missing or zero timeout to
			// MAIL_TIMEOUT.
			sendMail(mail.getProperty("mail.host"), mail.getProperty("mail.transport.protocol", "smtp"), mail.getProperty("mail.username"),
					mail.getProperty("mail.password"), getInteger(mail.getProperty("mail.port")), getBoolean(mail.getProperty("mail.smtp.starttls.enable"), false),
					getInteger(mail.getProperty("mail.smtp.timeout"), 0), null, null, null, null, null, null);
			return true;
		} catch (Exception e) {
			LOG.error("Mail connection failed", e);
			return false;
		}
	}

	/** Mails the log files, zipped, to support with the organization, user, RMsis URL and home. */
	public static boolean sendLogFiles(String organization, User user, String rmsisURL, String rmsisHome, Properties mail, Map<String, File> files) {
		if (mail == null || isMailDisabled(mail)) {
			return false;
		}
		File zip = null;
		try {
			// The temporary zip is created before zipping and deleted in the finally block whether
			// sending succeeds or fails.
			zip = File.createTempFile("rmsisLogs-" + getCurrentDate("dd-MMM-yyyy") + "-", ".zip");
			createZipFile(files, zip.getAbsolutePath());
			// A null user leaves the User line empty; the list of log files shows the entry names
			// given as map keys.
			String text = "Organization: " + organization + "\nUser: " + (user == null ? "" : user.getName() + " <" + user.getEmail() + ">")
					+ "\nRMsis URL: " + rmsisURL + "\nRMsis home: " + rmsisHome + "\nLog files: " + files.keySet();
			// Sent to the support address with the user's email as reply-to and the zip as
			// attachment; a timeout of 0 falls back to MAIL_TIMEOUT.
			sendMail(mail.getProperty("mail.host"), mail.getProperty("mail.transport.protocol", "smtp"), mail.getProperty("mail.username"),
					mail.getProperty("mail.password"), getInteger(mail.getProperty("mail.port")), getBoolean(mail.getProperty("mail.smtp.starttls.enable"), false),
					getInteger(mail.getProperty("mail.smtp.timeout"), 0), mail.getProperty("mail.default.from"), SUPPORT_EMAIL,
					user == null ? null : user.getEmail(), RMsisSetupConstants.DEFAULT_RMSIS_MAIL_SUBJECT + " - " + organization, text, zip);
			return true;
		} catch (Exception e) {
			LOG.error("Unable to send the log files", e);
			return false;
		} finally {
			if (zip != null) {
				zip.delete();
			}
		}
	}

	private static boolean isMailDisabled(Properties mail) {
		String username = mail.getProperty("mail.username", "").trim();
		// The comparison is on the trimmed username and is case-sensitive; either of the two fixed
		// usernames marks the settings as unconfigured, and a missing username counts as not
		// disabled.
		return username.equals("messenger@example.com") || username.equals("messanger@example.com");
	}

	private static void sendMail(String hostName, String protocol, String username, String password, Integer port, Boolean tls, Integer timeout,
			String from, String to, String replyTo, String subject, String text, File attachment) throws Exception {
		// Property names depend on the protocol: smtp gives mail.smtp.auth and so on, so a
		// protocol such as smtps gets its own keys here.
		String prefix = "mail." + protocol + ".";
		// A null, zero or negative timeout becomes 10000 ms, while 5000 stays 5000; the same value
		// is used for both connecting and reading.
		String millis = String.valueOf(timeout == null || timeout <= 0 ? MAIL_TIMEOUT : timeout);
		// Authentication is turned on only for a non-blank username; otherwise the connect below
		// passes no credentials, even if a password is set.
		boolean auth = username != null && !username.trim().isEmpty();
		Properties properties = new Properties();
		properties.setProperty(prefix + "starttls.enable", String.valueOf(Boolean.TRUE.equals(tls)));
		properties.setProperty(prefix + "auth", String.valueOf(auth));
		properties.setProperty(prefix + "connectiontimeout", millis);
		properties.setProperty(prefix + "timeout", millis);
		Session session = Session.getInstance(properties);
		Transport transport = session.getTransport(protocol);
		try {
			// A null port is passed as -1, which JavaMail reads as the protocol's default port.
			transport.connect(hostName, port == null ? -1 : port, auth ? username : null, auth ? password : null);
			// Without a recipient the call ends after a successful connect, which is how the
			// connection tests work.
			if (to != null) {
				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(from));
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
				if (replyTo != null) {
					message.setReplyTo(InternetAddress.parse(replyTo));
				}
				message.setSubject(subject);
				// With an attachment, the text and the file become two parts of a multipart body,
				// and the file is always named rmsisLogs.zip whatever the temp file is called.
				if (attachment == null) {
					message.setText(text);
				} else {
					MimeBodyPart body = new MimeBodyPart();
					body.setText(text);
					MimeBodyPart file = new MimeBodyPart();
					file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
					file.setFileName("rmsisLogs.zip");
					Multipart parts = new MimeMultipart();
					parts.addBodyPart(body);
					parts.addBodyPart(file);
					message.setContent(parts);
				}
				message.setSentDate(new Date());
				transport.sendMessage(message, message.getAllRecipients());
			}
		} finally {
			// Closed in finally so that a failed connect or send still releases the transport.
			transport.close();
		}
	}
}
