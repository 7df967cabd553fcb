/*
 * Drives the RMsis setup wizard over HTTP against a JiraServer on a free port, with a GreenMail
 * SMTP server on another. startJira runs once for the class: it adds the administrator, starts
 * both servers, takes the base URL from jira.baseurl and requests the home step, which must create
 * rmsis/conf under the Jira home. Each test posts form strings as that administrator through http.
 * It then checks the messages on the returned page and reads the properties files the steps wrote
 * into that directory. The server, the mail server and the conf directory are static and shared by
 * both tests.
 */
package com.bravevex.rmsis.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravevex.rmsis.jirahost.JiraServer;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The setup wizard's steps on the Jira stand-in: their checks and the files they write, and the log files. */
public class SetupWizardTest {
	private static JiraServer jira;
	private static GreenMail mail;
	private static String base;
	/**
	 * The rmsis/conf directory under the Jira home; each step that passes writes its properties
	 * file here, and load reads from it.
	 */
	private static File conf;

	@BeforeClass
	public static void startJira() throws Exception {
		File home = Files.createTempDirectory("jira-home").toFile();
		// freePort closes its socket before returning, so the server binds a port that was free a
		// moment before.
		jira = new JiraServer(freePort(), home);
		jira.host.addUser("admin", "admin@example.com", "Administrator", "secret", "jira-administrators");
		jira.start();
		base = jira.host.applicationProperties.getString("jira.baseurl");
		mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		mail.start();
		conf = new File(home, "rmsis/conf");
		// A null form makes this a GET; the home step has to create conf before any test can read
		// files from it.
		http("/secure/configureRMsisHome.jspa", null);
		assertTrue(conf.isDirectory());
	}

	@AfterClass
	public static void stopJira() throws Exception {
		((RMsisConfiguration) jira.host.resolve(RMsisConfiguration.class)).reset();
		mail.stop();
		jira.stop();
	}

	@Test
	public void databaseAndServerStepsCheckTheirInputAndWriteTheirFiles() throws Exception {
		// The string ends in port= so that appending 5432 fills the port; the first post leaves it
		// empty and must come back with the required-field message.
		String db = "database-choice=external&database-type=postgresql&hostname=127.0.0.1&username=postgres&password=&port=";
		assertTrue(http("/secure/configureRMsisDatabase.jspa", db + "&database=postgres&next-step=1").contains("port: This field is required."));
		// RMsisCLI dbcheck through DBChecker
		assertTrue(http("/secure/configureRMsisDatabase.jspa", db + "5432&database=no_such_rmsis_db&test-connection=1").contains("Database connection failed."));
		assertTrue(http("/secure/configureRMsisDatabase.jspa", db + "5432&database=postgres&test-connection=1").contains("Database connection successful."));
		http("/secure/configureRMsisDatabase.jspa", db + "5432&database=postgres&next-step=1");
		Properties jdbc = load("jdbc.properties");
		assertEquals("postgres", jdbc.getProperty("db.name"));
		// The URL keeps the ${db.name} placeholder rather than the database name, which sits in
		// db.name.
		assertEquals("jdbc:postgresql://127.0.0.1:5432/${db.name}", jdbc.getProperty("jdbc.url"));

		String server = "rmsis-scheme=http&rmsis-hostname=127.0.0.1&rmsis-port=3060&jvm-min-memory=256&jvm-max-memory=1024&next-step=1&jira-internal-url=";
		// An internal Jira URL on port 1 of the loopback address must be rejected as Invalid URL,
		// and the next line checks that the step then wrote no server.properties.
		assertTrue(http("/secure/configureRMsisServer.jspa", server + "http://127.0.0.1:1/").contains("jira-internal-url: Invalid URL."));
		assertTrue(!new File(conf, "server.properties").exists());
		// Jira's own base URL with a trailing slash passes, and server.properties appears with the
		// chosen scheme.
		http("/secure/configureRMsisServer.jspa", server + base + "/");
		assertEquals("http", load("server.properties").getProperty("scheme"));
	}

	@Test
	public void mailStepTestsTheMailServerAndLogFilesAreMailed() throws Exception {
		// Ends in smtp-port= so that each post appends the port it needs.
		String form = "email-status=enable&from-address=rmsis@example.com&hostname=127.0.0.1&protocol=smtp&to-address=admin@example.com&smtp-port=";
		// A port from freePort has just been closed, so no SMTP server should answer there, and
		// the connection test fails.
		assertTrue(http("/secure/configureRMsisMail.jspa", form + freePort() + "&test-connection=1").contains("Mail connection failed."));
		assertTrue(http("/secure/configureRMsisMail.jspa", form + mail.getSmtp().getPort() + "&send-test-mail=1").contains("Test mail sent successfully."));
		// The test mail is the first message GreenMail received; the log-file mail below is
		// expected as the second.
		assertEquals("RMsis test mail", mail.getReceivedMessages()[0].getSubject());
		http("/secure/configureRMsisMail.jspa", form + mail.getSmtp().getPort() + "&next-step=1");
		assertEquals(String.valueOf(mail.getSmtp().getPort()), load("mail.properties").getProperty("mail.port"));

		// send=true mails the log files, and the first recipient of that second message must be
		// the help-desk address.
		assertTrue(http("/secure/sendRMsisLogFiles.jspa?send=true", null).contains("Your query has been sent successfully."));
		assertEquals("helpdesk@vendor.example", mail.getReceivedMessages()[1].getAllRecipients()[0].toString());
		// zip=true answers with the log files as a zip; only the content type is checked and the
		// body is never read.
		HttpURLConnection zip = open("/secure/sendRMsisLogFiles.jspa?zip=true");
		assertEquals("application/zip", zip.getContentType());

		http("/secure/configureRMsisMail.jspa", "email-status=disable&next-step=1");
		assertEquals("smtp.gmail.com", load("mail.properties").getProperty("mail.host"));
	}

	/**
	 * Reads one properties file from conf; a missing file throws FileNotFoundException and fails
	 * the test.
	 */
	private static Properties load(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(conf, name))) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns that
	 * number; another process could take it before it is used.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Redirects are not followed, so a step that redirects returns its own response; the Basic
	 * header sends admin:secret, the credentials startJira gave the administrator.
	 */
	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		return connection;
	}

	/** The page of a GET, or of a POST of the form, as the administrator */
	private static String http(String path, String form) throws IOException {
		HttpURLConnection connection = open(path);
		// Setting doOutput turns the request into a POST with the form as its body; no
		// Content-Type header is set here.
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws an IOException for an error status such as 404 or 500, so a
		// failing page fails the test instead of returning its text.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
