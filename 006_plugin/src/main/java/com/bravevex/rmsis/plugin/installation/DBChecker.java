/*
 * Runs a database connection check as a separate process. A lazily created singleton copies the
 * launcher jar into the jars directory once. Each check then builds a dbcheck command through the
 * base class and returns the child's exit code.
 */
package com.bravevex.rmsis.plugin.installation;

import com.bravevex.rmsis.plugin.exception.RMsisPluginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

public class DBChecker extends LauncherBase {
	private static final Logger LOG = Logger.getLogger(DBChecker.class);
	
	private static DBChecker dbChecker = null;
	private DBChecker(RMsisHome rmsisHome) {
		super(Paths.get(rmsisHome.jarsDirPath), Paths.get(rmsisHome.libsDirPath));
	}

	/**
	 * Only one instance is ever built, because the method is synchronized. The field is assigned
	 * only after initialize succeeds, so a failed copy leaves it null and the next call retries.
	 * The rmsisHome passed on later calls is ignored.
	 */
	public static synchronized DBChecker init(RMsisHome rmsisHome) throws IOException {
		if(dbChecker == null) {
			DBChecker dbChecker = new DBChecker(rmsisHome);
			dbChecker.initialize();
			DBChecker.dbChecker = dbChecker;
		}
		
		return dbChecker;
	}

	private void initialize() throws IOException {
		// mkdirs returns false when the directory already exists, so false is not an error here.
		boolean isCreated = this.jarsDir.toFile().mkdirs();
		if(isCreated) {
			LOG.info("Directory created by DBChecker: "+this.jarsDir);
		}
		copyArchiveToFS("rmsis-launcher.jar", this.jarsDir);
	}
	
	public int testDB(String driver, String url, String username, String password) throws RMsisPluginException {
		return testDB(driver, url, username, password, false);
	}
	
	public int testJira(String driver, String url, String username, String password) throws RMsisPluginException {
		return testDB(driver, url, username, password, true);
	}
	
	/**
	 * testJira differs from testDB only by adding the --jira-db flag.
	 */
	private int testDB(String driver, String url, String username, String password, boolean isJira) throws RMsisPluginException {
		// Stays -1 if the wait is interrupted, so callers get -1 instead of an exit code.
		int retVal = -1;
		List<String> wk = createCommandArgs(null, "dbcheck");
		wk.add("--driver-class");
		wk.add(driver);
		wk.add("--url");
		wk.add(url);
		wk.add("--user");
		wk.add(username);
		if(isJira) {
			wk.add("--jira-db");
		}
		ProcessBuilder pb = new ProcessBuilder(wk);
		// The password goes in through the environment, which keeps it out of the process argument
		// list.
		pb.environment().put("RMSIS_DB_PASS", password);
		pb.redirectErrorStream(true);
		try {
			LOG.debug("Starting DBCheck ... ");
			Process process = pb.start();
			LOG.debug("DBCheck started. ");
			// Drains the merged output on its own thread, so the child cannot block on a full pipe
			// while waitFor runs.
			Thread outReader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(System.out::println));
			outReader.start();
			try {
				retVal = process.waitFor();
			} catch (InterruptedException ie) {
				LOG.error(ie.getMessage(), ie);
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			throw new RMsisPluginException(e.getMessage(), e);
		}
		LOG.debug("DBCheck Done: " + retVal);
		return retVal;
	}
}
