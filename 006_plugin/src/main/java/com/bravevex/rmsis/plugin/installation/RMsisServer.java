/*
 * Runs the RMsis web application as a separate Tomcat process beside Jira and keeps the cluster
 * nodes informed of whether it is running. On a non-clustered instance, Spring initialisation
 * starts the server on a background executor when the installation state says the current version
 * is not running, not running properly, or unknown. Starting has several steps: stop any earlier
 * process, wipe the base directory, copy the launcher jar and war, pick a free internal port,
 * validate the configuration files, then launch the process on its own thread. The fields process,
 * isRunning and insideStartup are shared between that launcher thread, callers of stop and the
 * cluster message consumer. Messages sent on the channel make remote nodes flip isRunning or kill
 * their own copy.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.plugin.PluginAccessor;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.util.JVMParamsUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The superclass gets the jars and libs directories; jarsDir, copyArchiveToFS and
 * createCommandArgs used below come from it.
 */
public class RMsisServer extends LauncherBase implements InitializingBean, DisposableBean {

    private static final Logger LOG = Logger.getLogger(RMsisServer.class);
    /**
     * The consumer compares the channel against the same literal, so changing this value alone
     * would make every message be ignored.
     */
    private static final String CLUSTER_CHANNEL = "RMSIS_CHANNEL";

    private final RMsisHome rmsisHome;
    private final RMsisConfiguration conf;
    /**
     * Written only by the launcher thread once pb.start succeeds; stop and stopViaMessage read it
     * from other threads.
     */
    Process process = null;
    private final String pluginVersion;
    private final MessageConsumer messageConsumer;
    private final ClusterMessagingService clusterMessagingService;
    private final ClusterManager clusterManager;

    // this flag gets updated via message channel, so its flag does not imply that instance of RMsis Process is running on this machine
    private boolean isRunning = false;

    // this flag is used to mark when start method was called, this is to prevent stop(false) call to delete process by message channel
    // otherwise new Process must be launched before old instance is deleted by message
    private boolean insideStartup = false;

    public RMsisServer(RMsisHome rmsisHome, RMsisConfiguration conf, PluginAccessor pluginAccessor, ClusterMessagingService clusterMessagingService, ClusterManager clusterManager) {
        super(Paths.get(rmsisHome.jarsDirPath), Paths.get(rmsisHome.libsDirPath));
        this.rmsisHome = rmsisHome;
        this.conf = conf;
        this.pluginVersion = Util.getPluginVersion(pluginAccessor);
        this.clusterManager = clusterManager;
        this.clusterMessagingService = clusterMessagingService;
        this.messageConsumer = new MessageConsumer();
        // The listener is registered here, before afterPropertiesSet, so stop messages are handled
        // even on nodes that never start the server; destroy removes it.
        clusterMessagingService.registerListener(CLUSTER_CHANNEL, messageConsumer);
    }

    // this method gets called when spring bean is initialized
    public void afterPropertiesSet () {

    	LOG.info("After Properties Set on Node: " + clusterManager.getNodeId());

    	// initialize server only when JIRA instance is not clustered
    	// because in case of datacenter, start in cluster viaMessage
        if (!clusterManager.isClustered()) {
        	LOG.info("Auto starting RMsis server of non data center instance");
			initServer();
        }
    }

    @Override
    public void destroy() {
        try {
            // stop(false) kills a local process without broadcasting; if stop throws, for instance
            // because the port is still busy, the sleep and unregistering are skipped and only the
            // error is logged.
            stop(false);
            Thread.sleep(2000);
            clusterMessagingService.unregisterListener(CLUSTER_CHANNEL, messageConsumer);
        } catch (Exception e) {
            LOG.error("An error occurred while stopping RMsis Server.", e);
        }
    }

    private void initServer() {
        // When the server is not embedded, no process is launched from this node.
        if (conf.isEmbeddedServer()) {
            final Runnable ls = () -> {
                try {
                    int result = JiraUtil.getInstallationState(conf, pluginVersion);
                    // Any other installation state leaves the server untouched.
                    if (result == InstallationState.SAME_VERSION_APP_NOT_RUNNING || result == InstallationState.SAME_VERSION_APP_NOT_RUNNING_PROPERLY || result == InstallationState.UNKNOWN) {
                        LOG.info("Starting RMsis Server ...");
                        lockStart();
                        LOG.info("RMsis Server started.");
                    }
                } catch (Exception e) {
                    LOG.error("An error occurred while starting RMsis Server.", e);
                }
            };
            // Running on its own executor thread lets afterPropertiesSet return at once while the
            // copy, validation and launch work proceeds.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.submit(ls);
        }
    }

    private void copyResources() throws IOException {
        //RMsis launcher jar
        copyArchiveToFS(RMsisSetupConstants.RMSIS_LAUNCHER_JAR, jarsDir);
        //RMsis war
        copyArchiveToFS(RMsisSetupConstants.APP_WAR_NAME, jarsDir);
    }

    /**
     * Deletes the whole base directory tree and recreates it empty; mkdir only creates the last
     * path element and returns false if the directory still exists because deletion failed.
     */
    private void clearTomcatCache() {
        File file = new File(rmsisHome.baseDirPath);
        if (file.exists()) {
            boolean success = Util.deleteDir(file);
            if (!success) {
                LOG.error("Unable to clear RMsis server cache.");
            } else {
                LOG.debug("RMsis Server cache cleared.");
            }
        }
        if(file.mkdir()) {
            LOG.debug("Base directory recreated");
        }
    }

    /**
     * Collects every missing file before failing, so one exception lists all problems as an HTML
     * message linking to the reset action. Reading the JDBC file also yields the database type
     * used for the driver check below.
     */
    private void validateStart() throws RMsisPluginException {
        SupportedDBs db = SupportedDBs.UNKNOWN;
        List<String> notFoundFiles = new ArrayList<String>();
        File file;
        file = jarsDir.resolve(RMsisSetupConstants.RMSIS_LAUNCHER_JAR).toFile();

        if (!file.exists())
            notFoundFiles.add(file.getAbsolutePath());

        file = new File(rmsisHome.getJDBCFilePath());
        if (!file.exists()) {
            notFoundFiles.add(file.getAbsolutePath());
        } else {
            db = Util.updateJDBCSettings(rmsisHome.getJDBCFilePath());
            rmsisHome.reloadJDBCProperties();
        }

        file = new File(rmsisHome.getMailFilePath());
        if (!file.exists())
            notFoundFiles.add(file.getAbsolutePath());

        // The server properties file is required, and refreshed, only for an embedded server.
        if(conf.isEmbeddedServer()) {
            file = new File(rmsisHome.getServerFilePath());
            if (!file.exists())
                notFoundFiles.add(file.getAbsolutePath());
            else {
                Util.updateServerSettings(rmsisHome.getServerFilePath());
                rmsisHome.reloadServerProperties();
            }
        }

        if (!notFoundFiles.isEmpty()) {
            StringBuilder msg = new StringBuilder("The following files are not found : <br/>");
            for (String notFoundFile : notFoundFiles)
                msg.append(notFoundFile).append("<br/>");
            msg.append("Please re-configure RMsis to resolve these problems. ")
                    .append("<a href=\"resetRMsisConfiguration.jspa\"><b>Re-Configure RMsis</b></a>");
            throw new RMsisPluginException(msg.toString());
        }

        if (!db.isIncluded()) {
            File libDir = Paths.get(rmsisHome.libsDirPath).toFile();
            FilenameFilter ff = (dir, name) -> name.endsWith(".jar");
            // Example: if the libs directory did not exist, mkdir creates it and returns true, so
            // the driver jars are known to be absent and start is refused. If it exists but holds
            // only non-jar files, listFiles returns zero entries and start is refused too.
            if (libDir.mkdir() || (libDir.isDirectory() && (libDir.listFiles(ff)).length == 0))
                throw new RMsisPluginException("Please add relevant libs for configured Database in the libs directory:" + libDir.getAbsolutePath());
        }

        String baseURL = conf.getRMsisBaseURL();
        if (baseURL == null)
            throw new RMsisPluginException("Invalid RMsis Configuration.");
    }


    /**
     * Clears insideStartup when start fails, so later RMSIS_STOP messages are not ignored forever;
     * on success the launcher thread clears it instead.
     */
    void lockStart() throws Exception {
        try {
            start();
        } catch (Exception e) {
            insideStartup = false;
            throw e;
        }
    }

    /**
     * Order matters: insideStartup is set before anything else so a stop message cannot kill the
     * process being built. copyResources must run before validateStart, because validateStart
     * checks for the launcher jar in jarsDir.
     */
    private void start () throws Exception {
    	insideStartup = true;
    	// Kills a local process or, when none exists, broadcasts RMSIS_STOP so a copy on another
    	// node stops. It throws if the port is still taken, which aborts start before any files
    	// are touched.
    	stop(true);
        clearTomcatCache();
        File jarsDirectory = jarsDir.toFile();
        if (jarsDirectory.mkdir()) {
            LOG.debug("Jars directory created");
        }

        copyResources();
        setInternalHostAndPort();
        validateStart();

        List<String> jvmParams = jvmParams();
        // The JVM options come first; the home, execution, host, port and context-path pairs
        // follow as flag and value arguments.
        List<String> wk = createCommandArgs(jvmParams, "tomcat");

        wk.add("--home-dir");
        wk.add(rmsisHome.rmsisHomePath);

        wk.add("--exec-dir");
        wk.add(rmsisHome.rmsisExecutionPath);

        wk.add("--host");
        wk.add(conf.getRMsisHostName());

        wk.add("--port");
        wk.add(Util.getString(conf.getRMsisPort()));

        wk.add("--context-path");
        wk.add(conf.getRMsisContextPath());

        // The three proxy pairs are added only when a reverse proxy is configured.
        if (conf.hasReverseProxy()) {
            wk.add("--proxy-scheme");
            wk.add(conf.getReverseProxyScheme());

            wk.add("--proxy-host");
            wk.add(conf.getReverseProxyHostName());

            wk.add("--proxy-port");
            wk.add(Util.getString(conf.getReverseProxyPort()));
        }

        ProcessBuilder pb = new ProcessBuilder(wk);

        //Redirect error stream to process normal output stream
        pb.redirectErrorStream(true);
        // the server's console is the RMsis Tomcat log that diagnostics and the log sender collect
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(rmsisHome.tomcatLogsFilePath)));
        // The flag is set before the process actually exists; pb.start runs later on the thread
        // below.
        isRunning = true;
        Thread t = new Thread(() -> {
            try {
                LOG.debug("Starting RMsis Process ... ");
                process = pb.start();
                // Once a process exists, incoming stop messages may delete it again.
                insideStartup = false;
                // The final local copy lets the hook and waitFor keep referring to this process
                // even if a later start replaces the field.
                final Process rmsisProcess = process;

                //Saving RMsis configuration
                try {
                	// Records the plugin version; an exception here does not stop the launch.
                	saveRMsisConfiguration();
                } catch (Exception e1) {}

                LOG.debug("RMsis Process started. ");

                //notify other cluster nodes that RMsis is running
                clusterMessagingService.sendRemote(CLUSTER_CHANNEL, "RMSIS_RUNNING");

                // Destroys this process when the Jira JVM exits.
                Thread hook = new Thread(() -> deleteProcess(rmsisProcess));
                Runtime.getRuntime().addShutdownHook(hook);

                BufferedReader psInputStream = new BufferedReader(new InputStreamReader(rmsisProcess.getInputStream()));

                //Need to read entire stream otherwise process may be hanged
                while ((psInputStream.readLine()) != null);

                try {
                    // Keeps the thread alive until the Tomcat process exits.
                    rmsisProcess.waitFor();
                } catch (InterruptedException ie) {
                    LOG.error(ie.getMessage(), ie);
                }

            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        	// Reached on every exit path of the thread, including pb.start failing with
        	// IOException.
        	insideStartup = false;
        });

        LOG.info("Starting RMsis Server ...");
        t.start();
    }

    /**
     * Example: min 512 and max 1024 give "-Xms512m" and "-Xmx1024m". The extra text from the JVM
     * params file is appended as one element when non-empty, followed by the headless flag.
     */
    private List<String> jvmParams() throws Exception {
        ArrayList<String> jvmParams = new ArrayList<>();
        jvmParams.add("-Xms" + conf.getJVMMinMemory() + "m");
        jvmParams.add("-Xmx" + conf.getJVMMaxMemory() + "m");
        // Java 17: no -XX:MaxPermSize; open what Spring 4.3, javassist and Tomcat reach into
        for (String opens : new String[] {"java.base/java.lang", "java.base/java.io", "java.base/java.util", "java.base/java.util.concurrent", "java.rmi/sun.rmi.transport"}) {
            jvmParams.add("--add-opens=" + opens + "=ALL-UNNAMED");
        }
        String extraJVMParams = addJVMParams();
        LOG.info("Extra JVM Params: " + extraJVMParams);
        if (!extraJVMParams.equals(""))
            jvmParams.add(extraJVMParams);
        jvmParams.add("-Djava.awt.headless=true");
        return jvmParams;
    }

    /**
     * Delegates to Util with the current field, which is null before the first successful launch.
     */
    private boolean isRMsisProcessRunning () {
    	return Util.isProcessRunning(process);
    }

    /**
     * passMessage matters only when no local process is found. After any kill, the port check
     * runs: for example, if the configured port is held by another application, the method throws
     * even though the process was stopped.
     */
    public void stop (boolean passMessage) throws RMsisPluginException {

        if(isRMsisProcessRunning()) {
            LOG.debug("RMsis instance seems to be running.");
            deleteProcess(process);
            isRunning = false;
        }
        else {
        	if (passMessage) {
        		clusterMessagingService.sendRemote(CLUSTER_CHANNEL, "RMSIS_STOP");
        	}
            LOG.debug("Previous RMsis instance seems to be not running.");
        }

        // Validate Port
        Integer port = conf.getRMsisPort();
        if (port != null && conf.isEmbeddedServer() && !Util.isPortAvailable(port)) {
            throw new RMsisPluginException("An application is already running on port "+ port +
                    ". To fix this problem, either change the port for RMsis or close the application which is listening on port " + port + ".");
        }
    }

    /**
     * Same as stop, but never broadcasts; while insideStartup is set it does nothing at all,
     * including the port check.
     */
    private void stopViaMessage () throws RMsisPluginException {

    	// don't delete process if its already executing start method
    	if (!insideStartup) {
	        if(isRMsisProcessRunning()) {
	            LOG.debug("RMsis instance seems to be running.");
	            deleteProcess(process);
	            isRunning = false;
	        }
	        // Validate Port
	        Integer port = conf.getRMsisPort();
	        if (port != null && conf.isEmbeddedServer() && !Util.isPortAvailable(port)) {
	            throw new RMsisPluginException("An application is already running on port "+ port +
	                    ". To fix this problem, either change the port for RMsis or close the application which is listening on port " + port + ".");
	        }
    	}
    }

    /**
     * destroy followed by waitFor blocks until the process has exited, so the port is released
     * before stop checks it. For a null process only the elapsed time is logged.
     */
    private void deleteProcess(Process process) {
        long t0 = System.currentTimeMillis();
        LOG.debug("Stopping RMsis Process ... ");
        if (process != null) {
            process.destroy();

            try {
                process.waitFor();
                LOG.debug("RMsis Process exit value : " + process.exitValue());
            } catch (InterruptedException ie) {
                LOG.error(ie.getMessage(), ie);
            }
        }
        long t1 = System.currentTimeMillis();
        LOG.debug("RMsis Process stopped in " + (t1-t0) + "ms.");
    }

    /**
     * Example: stored version "A" and current "B" set the old version to "A" and the stored one to
     * "B". When the stored version is null or equal to the current one, only the stored version is
     * written.
     */
    private void saveRMsisConfiguration() {
        String oldPluginVersion = conf.getStoredPluginVersion();
        if(oldPluginVersion != null && !oldPluginVersion.equals(pluginVersion)) {
            conf.setOldPluginVersion(oldPluginVersion);
        }
        conf.setStoredPluginVersion(pluginVersion);
    }

    /**
     * Both calls use the same JVM params file path; the value returned is what jvmParams logs and
     * appends.
     */
    private String addJVMParams() throws Exception {
        JVMParamsUtil.add(rmsisHome.getJVMParamsFilePath());
        return JVMParamsUtil.getValue(rmsisHome.getJVMParamsFilePath());
    }

    /**
     * Chooses the internal port and host and writes them back through rmsisHome. Example: a
     * missing, blank or non-numeric min.internal.port becomes BASE_INTERNAL_PORT and is stored. A
     * value of "43000" makes the search start at 43000. If no free port is found, start fails with
     * an exception.
     */
    private void setInternalHostAndPort () throws Exception {
        LOG.info("Loading server property file for registering spare port");
        Properties properties = rmsisHome.getServerProperties();
        if (null == properties) {
            properties = new Properties();
        }
        LOG.info("Server property file successfully loaded");
        int basePort = RMsisSetupConstants.BASE_INTERNAL_PORT;
        String minInternalPort = properties.getProperty("min.internal.port");
        if (null == minInternalPort || minInternalPort.trim().equals("")){
            minInternalPort = basePort+"";
            properties.setProperty("min.internal.port", minInternalPort);
        }

        Integer port = Util.getInteger(minInternalPort);
        if (null == port) {
            port = basePort;
            minInternalPort = basePort+"";
            properties.setProperty("min.internal.port", minInternalPort);
        }

        String availablePort = Util.getAvailableInternalPort(port);
        if (null == availablePort) {
            throw new RMsisPluginException("No free port available for internal usage, please config min.internal.port to different value in server.properties file");
        }
        properties.setProperty("internal.port", availablePort);
        // The host is this node's IP from the configuration.
        properties.setProperty("internal.host", conf.getNodeIP());

        rmsisHome.setServerProperties(properties);
    }

    private void setRunning (boolean state) {
    	this.isRunning = state;
    }

    /**
     * Runs on the cluster messaging thread. setRunning(false) happens even when stopViaMessage
     * skipped its work because of startup; if stopViaMessage throws, the flag is left unchanged
     * and the error is only logged.
     */
    private class MessageConsumer implements ClusterMessageConsumer {
        public void receive (String channel, String message, String senderID) {

        	LOG.info("Channel: "+channel+" Message: "+message + " Sender: " + senderID);

            if ("RMSIS_CHANNEL".equals(channel)) {

            	try {
                	if ("RMSIS_STOP".equals(message)) {

                		stopViaMessage();
                        setRunning(false);
                	} else if ("RMSIS_RUNNING".equals(message)) {
                    	setRunning(true);
                    }
            	} catch (Exception e) {
            		LOG.error("Some error in channel messaging", e);
            	}
            }
        }
    }
}
