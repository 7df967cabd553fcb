/*
 * Prepares the files and command line used to start the RMsis command-line launcher in a separate
 * Java process, using the jar and library directories given at construction.
 */
package com.bravevex.rmsis.plugin.installation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class LauncherBase {
    private static final Logger LOG = Logger.getLogger(LauncherBase.class);
	private static final String EXT_JARS = "*";
    protected Path jarsDir;
    protected Path libsDir;

	
    public LauncherBase(Path jarPath, Path libPath) {
        this.jarsDir = jarPath;
        this.libsDir = libPath;
    }
    
    protected void copyArchiveToFS(String archiveName, Path dirPath) throws IOException {
        // Reads jars/<archiveName> through this class's class loader and overwrites any file of
        // that name in dirPath; a missing resource throws NullPointerException before anything is
        // written.
        try(InputStream is = Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("jars/"+archiveName))) {
        	Files.copy(is, dirPath.resolve(archiveName), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected List<String> createCommandArgs(List<String> jvmParams, String command) {
        List<String> wk = new ArrayList<>();
        Path javaHome = Paths.get(System.getProperty("java.home"));
        String cmd = javaHome.resolve("bin").resolve("java").toString(); 
        String launcherJarPath = jarsDir.resolve("rmsis-launcher.jar").toString();
        String extLibPath = libsDir + File.separator + EXT_JARS;
        String classPath = launcherJarPath + File.pathSeparator + extLibPath;
        LOG.info("Command : "+cmd);
        wk.add(cmd);
        wk.add("-cp");
        wk.add(classPath);
        if (jvmParams != null && !jvmParams.isEmpty()) {
            wk.addAll(jvmParams);
        }
        wk.add("com.bravevex.rmsis.launcher.RMsisCLI");
        wk.add(command);
        return wk;
    }

}
