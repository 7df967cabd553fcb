/*
 * Runs the RMsis web application as a separate Java child process next to the plugin, as a Spring
 * bean. After Spring sets the bean up, initServer checks the installation state on a background
 * thread and starts the child only for an embedded server; destroy stops it. start stops any
 * earlier child and wipes the base directory. It then copies the bundled launcher jar and war,
 * checks the required files, and records a free internal port in server.properties. Finally it
 * launches java on a new thread that drains the child's output until it exits. The process field
 * is shared between that thread and stop/isRMsisProcessRunning, and each launch adds a shutdown
 * hook that destroys its child.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JVMParamsUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RMsisServer implements InitializingBean, DisposableBean {
	RMsisHome rmsisHome;
	RMsisConfiguration conf;
	
	/**
	 * Written by the launcher thread in start and read by stop and isRMsisProcessRunning; it stays
	 * null until the first launch reaches pb.start().
	 */
	Process process = null;
	/**
	 * Reads the child's merged output; the lines are read only to keep the pipe drained, since a
	 * child can block once the OS pipe buffer is full.
	 */
	BufferedReader psInputStream = null;
	private String pluginVersion=null;
	/**
	 * Ends with a separator so a file name can be appended directly, as validateStart and start do
	 * with the launcher jar.
	 */
	private String jarsDir = null;
	private String rmsisLauncherJar = "rmsis-launcher-0.1.jar";
	private static final Logger LOG = Logger.getLogger(RMsisServer.class);
	/**
	 * Filled by addJVMParams during start; null or empty adds nothing to the command line.
	 */
	private String extraJVMParam = "";

	public RMsisServer(RMsisHome rmsisHome, RMsisConfiguration conf, PluginAccessor pluginAccessor) {
		this.rmsisHome = rmsisHome;
		this.conf = conf;
		this.jarsDir = rmsisHome.jarsDirPath + File.separator;
		this.pluginVersion=Util.getPluginVersion(pluginAccessor);
	}

	@Override
	public void afterPropertiesSet() {
		initServer();
	}
	
	@Override
	public void destroy() {
		try{
			stop();
		} catch(Exception e) {
			LOG.error("An error occurred while stopping RMsis Server.", e);
		}
	}
	
	/**
	 * Only an embedded server is started. The work runs on a single-thread executor so Spring
	 * initialisation does not wait on the file copying and process launch. start runs only for the
	 * three states where the same version is installed but not running properly, or the state is
	 * unknown; any exception, including a busy port from stop, is logged and not rethrown.
	 */
	public void initServer() {
		if(conf.isEmbeddedServer()) {
			Runnable serverStarter = new Runnable() {
				@Override
				public void run() {
					try{
						int result = JiraUtil.getInstallationState(conf, pluginVersion);
						if(result == InstallationState.SAME_VERSION_APP_NOT_RUNNING 
								|| result == InstallationState.SAME_VERSION_APP_NOT_RUNNING_PROPERLY
								|| result == InstallationState.UNKNOWN) {
							LOG.info("Starting RMsis Server ...");
							start();			
							LOG.info("RMsis Server started.");
						}
					} catch(Exception e) {
						LOG.error("An error occurred while starting RMsis Server.", e);						
					}
				}
			};
			
			ExecutorService exec = Executors.newSingleThreadExecutor();
			exec.submit(serverStarter);
		}
	}
	
	/**
	 * Extracts the launcher jar into the jars directory and rm.war to appWarFilePath from the
	 * plugin's own class loader, on every start.
	 */
	private void copyResources() throws Exception {
		
		ClassLoader cl = this.getClass().getClassLoader();
		String targetLocation = rmsisHome.jarsDirPath + File.separator + rmsisLauncherJar;
		Util.copyFileFromInputStream("jars/" + rmsisLauncherJar, 
									cl.getResourceAsStream("jars/" + rmsisLauncherJar), 
									targetLocation, true);
		
		targetLocation = rmsisHome.appWarFilePath;
		
		Util.copyFileFromInputStream("jars/rm.war", 
									cl.getResourceAsStream("jars/rm.war"), 
									targetLocation, true);
	}
	
	/**
	 * Deletes the base directory tree and recreates it empty; a failed delete is only logged, and
	 * mkdir is still attempted.
	 */
	private void clearTomcatCache() throws Exception {
		File file = new File(rmsisHome.baseDirPath);
		boolean success = true;		
		if(file.exists()) {
			success = Util.deleteDir(file);
			if(!success) {
				LOG.error("Unable to clear RMsis server cache.");				
			} else {
				LOG.debug("RMsis Server cache cleared.");
			}
		}
		
		file.mkdir();
	}
	
	/**
	 * Gathers every missing file before throwing, so one HTML message lists them all with a link
	 * to reconfigure; it returns true or throws.
	 */
	public boolean validateStart() throws RMsisPluginException {
		
		List<String> notFoundFiles = new ArrayList<String>();
		File file = new File(jarsDir + rmsisLauncherJar);
		
		if(!file.exists()) {
			notFoundFiles.add(file.getAbsolutePath());
		}
		
		File jdbcFile = new File(rmsisHome.jdbcPropertiesFilePath);
		
		if(!jdbcFile.exists()) {
			notFoundFiles.add(jdbcFile.getAbsolutePath());
		} else {
			//Changes all places MySQL driver found to MariaDB driver.
			Util.updateMysqlToMariaDbDriver(rmsisHome.jdbcPropertiesFilePath);
		}
		
		File mailFile = new File(rmsisHome.mailPropertiesFilePath);
		
		if(!mailFile.exists()) {
			notFoundFiles.add(mailFile.getAbsolutePath());
		}
		
		if(notFoundFiles.size() > 0) {
			String msg = "The following files are not found : <br/>";
			for(String notFoundFile: notFoundFiles) {
				msg += notFoundFile + "<br/>";
			}
			msg += "Please re-configure RMsis to resolve these problems. <a href=\"resetRMsisConfiguration.jspa\"><b>Re-Configure RMsis</b></a>";
			
			throw new RMsisPluginException(msg);
		}
		
		String baseURL = conf.getRMsisBaseURL();
		if(baseURL == null) {
			throw new RMsisPluginException("Invalid RMsis Configuration.");
		}
		
		return true;
	}
	
	/**
	 * The order matters. stop must run first, to end an earlier child and fail early if the port
	 * is taken. copyResources must come before validateStart, which checks that the launcher jar
	 * exists. registerInternalPort must finish before launch so server.properties already holds
	 * internal.port. The method returns once the launcher thread starts, not when the server is
	 * up.
	 */
	public void start() throws Exception{
		
		stop();
		
		clearTomcatCache();
		
		File jarsDirectory = new File(rmsisHome.jarsDirPath);
		if(!jarsDirectory.exists()) {
			jarsDirectory.mkdir();			
		}
		
		copyResources();		
		
		validateStart();
		String jarPath = jarsDir + rmsisLauncherJar;		
		
		registerInternalPort();
		
		addJVMParams();
		
		String javaHome = System.getProperty("java.home");
	    // Uses the java executable of the JRE that runs the host, so the child runs on the same
	    // Java installation.
	    String cmd = javaHome + File.separator+"bin"+File.separator+"java";
	    LOG.info("Command : " + cmd);
	    
	    ArrayList<String> wk = new ArrayList<String>();//seperate all parameter into multiple value list to be processed by processor
	    wk.add(cmd);
	    wk.add("-Xms" + conf.getJVMMinMemory() + "m");
	    wk.add("-Xmx" + conf.getJVMMaxMemory() + "m");
	    // PermGen is half the max heap with integer division, e.g. a max of 1025 gives
	    // -XX:MaxPermSize=512m.
	    wk.add("-XX:MaxPermSize=" + (conf.getJVMMaxMemory().intValue() / 2) + "m");
	    
	    LOG.info("Extra JVM Params: " + extraJVMParam);
	    if(null != extraJVMParam && !extraJVMParam.equals("")){
	    	wk.add(extraJVMParam);
	    }
	    
	    wk.add("-Djava.awt.headless=true");//disable GUI for JIRA node
	    wk.add("-jar");
	    wk.add(jarPath);
	    // Arguments after the jar are positional: home path, port, context path, then scheme, host
	    // and port only when a reverse proxy is configured.
	    wk.add(rmsisHome.rmsisHomePath);
	    wk.add(Util.getString(conf.getRMsisPort()));
	    wk.add(conf.getRMsisContextPath());
	    if(conf.hasReverseProxy()) {
	    	wk.add(conf.getReverseProxyScheme());
	    	wk.add(conf.getReverseProxyHostName());
	    	wk.add(Util.getString(conf.getReverseProxyPort()));
	    }
	    
	    ProcessBuilder pb = new ProcessBuilder(wk);
	    // Merges stderr into stdout so the single reader below drains both streams.
	    pb.redirectErrorStream(true);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {	
					LOG.debug("Starting RMsis Process ... ");					
					process = pb.start();
					// The hook and waitFor use this local copy, so they act on this child even
					// after a later start replaces the process field.
					final Process rmsisProcess = process;
					try {
						// Saves the plugin version only after the launch succeeded; failures are
						// swallowed so draining still starts.
						saveRMsisConfiguration();
					} catch(Exception e) {
						//do nothing
					}
					
					LOG.debug("RMsis Process started. ");					
					Thread hook = new Thread() {
						@Override
						public void run() {
							deleteProcess(rmsisProcess);
						}
					};
					// Each call to start registers another hook, one for each child launched.
					Runtime.getRuntime().addShutdownHook(hook);
					psInputStream = new BufferedReader(
							new InputStreamReader(rmsisProcess.getInputStream()));
					// Reads until end of stream, which comes when the child closes its output; the
					// lines are discarded.
					while (psInputStream.readLine() != null) {
					}
					
					try {
						rmsisProcess.waitFor();
					} catch (InterruptedException ie) {
						LOG.error(ie.getMessage(), ie);
					}
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		});
		
		LOG.info("Starting RMsis Server ...");		
		t.start();
	}
	
	public boolean isRMsisProcessRunning() {
		return Util.isProcessRunning(process);
	}
	
	/**
	 * Because start calls this first, a port held by another application aborts the whole start
	 * with this exception. The check runs only when a port is configured and the server is
	 * embedded.
	 */
	public void stop() throws RMsisPluginException {
		if(isRMsisProcessRunning()) {
			LOG.debug("RMsis instance seems to be running.");			
			deleteProcess(process);
		} else {
			LOG.debug("Previous RMsis instance seems to be not running.");	
		}
		
		Integer port = conf.getRMsisPort();
		if(port != null) {
			if(conf.isEmbeddedServer() && !Util.isPortAvailable(port)) {
				throw new RMsisPluginException("An application is already running on port "+port+". To fix this problem, either change the port for RMsis or close the application which is listening on port "+port+".");
			}
		}
	}
	
	/**
	 * Blocks until the child has exited, then logs its exit value and the elapsed time; a null
	 * process only logs the timing.
	 */
	public void deleteProcess(Process process) {
		long t0 = System.currentTimeMillis();
		LOG.debug("Stopping RMsis Process ... ");
		if(process != null) {
			process.destroy();
			try {
				process.waitFor();
				LOG.debug("RMsis Process exit value : " + process.exitValue());
			} catch (InterruptedException ie) {
				LOG.error(ie.getMessage(), ie);
			}
		}
		
		LOG.debug("RMsis Process stopped in " + (System.currentTimeMillis() - t0) + "ms.");
	}
	
	/**
	 * Keeps the previous version for upgrade handling: stored "A" and current "B" set old to "A"
	 * and stored to "B". A null stored version or the same version leaves old untouched.
	 */
	public void saveRMsisConfiguration() throws Exception {
		String oldPluginVersion = conf.getStoredPluginVersion();
		if(oldPluginVersion != null && !oldPluginVersion.equals(pluginVersion)) {
			conf.setOldPluginVersion(oldPluginVersion);
		}
		
		conf.setStoredPluginVersion(pluginVersion);
	}

    /**
     * Add extra JVM parameters
     * @throws Exception
     */
	private void addJVMParams() throws Exception {
		JVMParamsUtil.add(rmsisHome.jvmParametersPropertiesFilePath);
		extraJVMParam = JVMParamsUtil.getValue(rmsisHome.jvmParametersPropertiesFilePath);
	}

    /**
     * The search starts from min.internal.port in server.properties. A blank value, or one
     * Util.getInteger cannot turn into a number, is replaced by BASE_INTERNAL_PORT and written
     * back. Util.getAvailableInternalPort picks the port, which is saved as internal.port. An
     * IOException on reading or writing is wrapped in a general Exception.
     */
    private void registerInternalPort() throws Exception {
        LOG.info("Loading server property file for registerting spare port");
        Properties properties = new Properties();
        try {
            properties.load(new FileInputStream(rmsisHome.serverPropertiesFilePath));
            LOG.info("Server property file successfully loaded");
            int basePort = RMsisSetupConstants.BASE_INTERNAL_PORT;
            String minInternalPort = properties.getProperty("min.internal.port");
            if (null == minInternalPort || minInternalPort.trim().equals("")) {
                minInternalPort = basePort + "";
                properties.setProperty("min.internal.port", minInternalPort);
            }

            Integer port = Util.getInteger(minInternalPort);
            if (null == port) {
                port = basePort;
                minInternalPort = basePort + "";
                properties.setProperty("min.internal.port", minInternalPort);
            }

            String availablePort = Util.getAvailableInternalPort(port);
            if (null == availablePort) {
                throw new RMsisPluginException("No free port available for internal usage, please config min.internal.port to different value in server.properties file");
            } else {
                properties.setProperty("internal.port", availablePort);
                // Properties.store rewrites the whole file with a timestamp header, so comments in
                // the original file are not kept.
                properties.store(new FileOutputStream(rmsisHome.serverPropertiesFilePath), null);
            }
        } catch (IOException e) {
            throw new Exception("Unable to get internal port ready", e);
        }
    }
}
