package com.bravevex;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A fresh PostgreSQL database on 127.0.0.1 and an RMsis home whose conf/jdbc.properties points at it,
 * made once for the whole test run; the home is handed to the war's configuration as rmsisHome.
 */
public class TestDatabase {

	/**
	 * The millisecond suffix gives each run its own database name.
	 */
	public static final String NAME = "rmsis_test_" + System.currentTimeMillis();

	private static String home;
	/** the mail server of the home's conf/mail.properties */
	public static GreenMail mail;

	/**
	 * The database, home and mail server are made once per JVM. The method is synchronized so
	 * concurrent first calls cannot make two.
	 */
	public static synchronized String home() throws Exception {
		if (home == null) {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement s = c.createStatement()) {
				s.executeUpdate("create database " + NAME);
			}
			// The database is dropped at JVM exit. "with (force)" ends any remaining connections
			// first, and failures are ignored.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
						Statement s = c.createStatement()) {
					s.executeUpdate("drop database " + NAME + " with (force)");
				} catch (Exception e) {
					// left for the next run's administrator
				}
			}));
			File dir = Files.createTempDirectory("rmsis-home").toFile();
			new File(dir, "conf").mkdirs();
			try (FileWriter w = new FileWriter(new File(dir, "conf/jdbc.properties"))) {
				w.write("db.name=" + NAME + "\njdbc.driverClassName=org.postgresql.Driver\n"
						+ "jdbc.url=jdbc:postgresql://127.0.0.1:5432/${db.name}\njdbc.username=postgres\njdbc.password=\n"
						+ "hibernate.dialect=org.hibernate.dialect.PostgreSQL82Dialect\n");
			}
			// dynamicPort picks a free SMTP port, and mail.properties is written with it
			// afterwards.
			mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
			mail.start();
			try (FileWriter w = new FileWriter(new File(dir, "conf/mail.properties"))) {
				w.write("mail.host=127.0.0.1\nmail.port=" + mail.getSmtp().getPort() + "\nmail.default.from=rmsis@example.com\n");
			}
			home = dir.getAbsolutePath();
			// The home is also set as a system property, for readers that do not take it from the
			// servlet context.
			System.setProperty("rmsisHome", home);
		}
		return home;
	}
}
