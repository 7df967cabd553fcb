/*
 * Gathers plugin, application, JIRA and Tomcat log files for an admin page, which can then serve
 * them as a zip download or mail them. doExecute checks admin rights, then calls getLogFiles,
 * which fills the inherited issues and actions lists and returns a name-to-file map kept in files.
 * downloadZipFile and getCanSend both read that map, so getLogFiles must run first in the same
 * request. Non-admins get the message result instead.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.RMsisHome;
import com.bravevex.rmsis.plugin.installation.RMsisInstallation;
import com.bravevex.rmsis.plugin.installation.RMsisSetupAction;
import com.bravevex.rmsis.plugin.installation.RMsisSetupConstants;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class RMsisLogFileSender extends RMsisSetupAction{
    
    RMsisHome rmsisHome;
    RMsisInstallation installation;
    UserManager userManager;
    RMsisConfiguration conf;
    JiraAuthenticationContext context;

    /**
     * Starts empty, so getCanSend is false until doExecute has filled it.
     */
    Map<String, File> files = new HashMap<String, File>();
    
    private static final Logger LOG = Logger.getLogger(RMsisLogFileSender.class);
    
    public RMsisLogFileSender(RMsisHome rmsisHome, RMsisInstallation installation, RMsisConfiguration conf, 
            UserManager userManager, JiraAuthenticationContext context) {
        this.rmsisHome = rmsisHome;
        this.installation = installation;
        this.conf = conf;
        this.userManager = userManager;
        this.context = context;
    }
    
    protected String doExecute() throws Exception {
        try {
            // A null result stops the action with a null result. Only true goes on to collect
            // logs, and false shows the non-admin message.
            Boolean isAdmin = JiraUtil.isAdmin(request, context, getPermissionManager(), "/secure/sendRMsisLogFiles.jspa", this);
            
            if(isAdmin == null)
                return null;
            
            if(isAdmin) {
                
                // Runs on every admin request, before the zip or send branch, so the page always
                // lists found and missing files.
                files = getLogFiles(issues, actions);
                
                // zip is checked before send. If both parameters are "true", only the download
                // happens.
                if(request.getParameter("zip")!=null && ((String) request.getParameter("zip")).equals("true")){
                    downloadZipFile();
                    return "sendRMsisLogFiles";
                }
                else if(request.getParameter("send")!=null && ((String) request.getParameter("send")).equals("true")){
                    User user = UserUtil.getUser(UserUtil.getLoggedInUser(context));
                    //Send mail
                    boolean hasSent = Util.sendLogFiles(JiraUtil.getOrganizationName(getApplicationProperties()), user, 
                            conf.getRMsisExternalBaseURL(), rmsisHome.rmsisHomePath, rmsisHome.mailPropertiesFilePath, files);
                    // On failure only globalMessage is set and control falls through to the same
                    // view, leaving globalMessageType unchanged.
                    if(hasSent){
                        LOG.info("RMsis issue has been sent.");
                        globalMessage = "Your query has been sent successfully.";
                        globalMessageType = "info";
                        return "sendRMsisLogFiles";
                    }
                    else{
                        LOG.info("Unable to send log files.");
                        globalMessage = "Unable to send log files. Either you have not set RMsis mail configuration or an error has occurred. You can also download the zip of log files and send it to support@vendor.example.";
                    }
                }
                
                return "sendRMsisLogFiles";
            }
            else{
                message = RMsisSetupConstants.NON_ADMIN_MSG;
                return "message";
            }
        }
        catch(Exception e) {
            // Also catches the RMsisPluginException thrown by downloadZipFile, so a failed
            // download shows the same view with the handled error.
            handleException(e, "sendRMsisLogFiles");
            return "sendRMsisLogFiles";
        }
    }
    
    public Map<String, File> getFiles() {
        return this.files;
    }
    
    /**
     * The issues and actions lists passed in are appended to, so they must be non-null and
     * modifiable. Each found file adds an HTML fragment to actions and each missing one adds a
     * fragment to issues.
     */
    public Map<String, File> getLogFiles(List<String> issues, List<String> actions) {
        
        Map<String, File> files = new HashMap<String, File>();
        
        List<File> fileList = new ArrayList<File>();
        
        Map<String, Integer> fileNumber = new HashMap<String, Integer>();

        //RMsis plugin log
        File rmsisPluginLog = new File(this.rmsisHome.pluginLogsFilePath);
        if(rmsisPluginLog.exists()) {
            //Add debug info in the rmsis plugin log file
            this.installation.addDebugInfo();
            fileList.add(rmsisPluginLog);
            actions.add("<b>RMsis Plugin Log File</b> <br/>" + rmsisPluginLog.getAbsolutePath());
        }
        else{
            issues.add("<b>RMsis Plugin Log File [not found]</b> <br/>" + rmsisPluginLog.getAbsolutePath());
        }
        
        //RMsis log
        File rmsisLog = new File(this.rmsisHome.appLogsFilePath);
        if(rmsisLog.exists()) {
            fileList.add(rmsisLog);
            actions.add("<b>RMsis Application Log File</b> <br/>" + rmsisLog.getAbsolutePath());
        }
        else{
            issues.add("<b>RMsis Application Log File [not found]</b> <br/>This file will be generated after successful installation of RMsis<br/>" + rmsisLog.getAbsolutePath());
        }
        
        //JIRA Log file
        File jiraLog = new File(this.rmsisHome.jiraLogsFilePath);
        if(jiraLog.exists()) {
            fileList.add(jiraLog);
            actions.add("<b>JIRA Application Log File</b> <br/>" + jiraLog.getAbsolutePath());
        }
        else{
            issues.add("<b>JIRA Application Log File [not found]</b> <br/>" + jiraLog.getAbsolutePath());
        }
        
        //JIRA Tomcat log file
        String catalinaBase = System.getProperty("catalina.base");
        
        List<String> jiraTomcatLogFiles = new ArrayList<String>();
        
        // If catalina.base is unset, string concatenation turns it into the text "null", and that
        // path is reported as not found.
        jiraTomcatLogFiles.add(catalinaBase + File.separator + "logs" + File.separator + "catalina.out");
        jiraTomcatLogFiles.add(catalinaBase + File.separator + "logs" + File.separator + "catalina." + Util.getCurrentDate("yyyy-MM-dd") + ".log");
        
        String catalinaHome = System.getProperty("catalina.home");
        // The home directory is searched only when it differs from base, so the same two files are
        // not listed twice.
        if(catalinaHome != null && !catalinaHome.equals(catalinaBase)) {
            jiraTomcatLogFiles.add(catalinaHome + File.separator + "logs" + File.separator + "catalina.out");
            jiraTomcatLogFiles.add(catalinaHome + File.separator + "logs" + File.separator + "catalina." + Util.getCurrentDate("yyyy-MM-dd") + ".log");
        }
        
        // Tomcat files form one combined entry. If any of them exists, only the found paths go to
        // actions and the missing ones are dropped. Otherwise every tried path goes to issues.
        boolean hasJiraTomcatLogFiles = false;
        String action = "<b>JIRA Tomcat Log Files";
        String issue = action + " [not found]</b>";
        action += "</b>";
        for(String jiraTomcatLogFile : jiraTomcatLogFiles) {
            File jiraTomcatLog = new File(jiraTomcatLogFile);
            if(jiraTomcatLog.exists()) {
                hasJiraTomcatLogFiles = true;
                fileList.add(jiraTomcatLog);
                action += "<br/>" + jiraTomcatLog.getAbsolutePath();
            }
            else{
                issue += "<br/>" + jiraTomcatLog.getAbsolutePath();
            }
        }
        
        if(!hasJiraTomcatLogFiles) {
            issues.add(issue);
        }
        else {
            actions.add(action);
        }
        
        //Create the map with file name and file
        for(File file : fileList) {
            // Keys must be unique because files with the same name from different folders would
            // overwrite each other. The first keeps its plain name and later ones get a counter
            // suffix. For example, two catalina.out files give "catalina.out", then number 0 makes
            // "catalina.out0", and a third would be "catalina.out1".
            String fileName = file.getName();
            Integer number = fileNumber.get(fileName);
            if(number == null) {
                fileNumber.put(fileName, 0);
            }
            else { 
                String numString = number.toString();
                number = number + 1;
                fileNumber.put(fileName, number);
                fileName += numString;
            }
            files.put(fileName, file);
        }
        
        return files;
    }
    
    public boolean getCanSend() {
        // The && short-circuits, so the mail connection test is skipped when no log file was
        // found.
        return (this.files.size()>0 && Util.testMailConnection(rmsisHome.mailPropertiesFilePath));
    }
    
    public String getSupportEmail() {
        return RMsisSetupConstants.SUPPORT_EMAIL;
    }
    
    public void downloadZipFile() throws RMsisPluginException{
        
        ServletOutputStream os = null;
        BufferedInputStream in = null;

        try{
            
            HttpServletResponse response = ServletActionContext.getResponse();
            
            // Falls back to the RMsis home folder when the temp directory property is missing or
            // blank.
            String tmpDir = System.getProperty("java.io.tmpdir");
            
            if(tmpDir == null || tmpDir.trim().equals(""))
                tmpDir = this.rmsisHome.rmsisHomePath;
            
            // The name holds only the day, so downloads on the same day use the same path.
            String zipFileName = "rmsisLogs-" + Util.getCurrentDate("dd-MMM-yyyy") + ".zip";
            String zipFilePath = tmpDir + File.separator + zipFileName;
            
            LOG.debug("Writing Log files to send ... " + zipFilePath);
            
            Util.createZipFile(this.files, zipFilePath);
                                            
            in = new BufferedInputStream(new FileInputStream(zipFilePath));
            os = response.getOutputStream();
            // The header and content type are set before the first write, while the response is
            // still uncommitted.
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment;filename=\"" + zipFileName + "\"");
            
            byte[] data = new byte[1024];
            int x=0;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((x = in.read(data, 0, 1024)) >= 0) {
                os.write(data, 0, x);
            }
            
            response.flushBuffer();
            
        } catch (Exception e) {
            // Logged here and rethrown wrapped, so doExecute's catch decides what the user sees.
            LOG.error(e.getMessage(), e);
            throw new RMsisPluginException(e.getMessage(), e);
        } finally {
            // Both streams are closed whatever happened, and errors while closing are ignored.
            try {
                if(os != null) os.close();

                if(in != null) in.close();
            } catch (Exception e) {
                
            }
        }
    }    
}
