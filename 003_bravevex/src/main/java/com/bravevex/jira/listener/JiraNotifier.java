/*
 * Spring application listener that builds a one-time startup report on the first event it receives
 * and starts Jira synchronization for later user-facing table and project events. The first call
 * clears isFirstTime, checks the requirement store (falling back to a license lookup if that check
 * throws), sets logger levels from configuration and logs the text from getLogStatistics. After
 * that, and on every call, the event is ignored unless the user is authenticated, the event is a
 * DomainEvent not sourced from Jira, and the session holds an organizationId. The event type then
 * chooses the jiraSync or rmsisSyncStatusManager calls. Any exception is logged and rethrown
 * unchecked.
 */
package com.bravevex.jira.listener;

import com.bravevex.ApplicationProperties;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import com.bravevex.utils.DataUtils;
import com.bravevex.utils.LogUtils;
import com.bravevex.utils.SystemUtils;
import com.bravevex.webapp.controller.InstallerController;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Listens to every ApplicationEvent, so the type filtering happens inside onApplicationEvent
 * rather than through a generic event type.
 */
public class JiraNotifier implements ApplicationListener {

    protected final Log log = LogFactory.getLog(getClass());
    
    @Autowired
    DataSource ds;
    
    @Autowired
    HttpSession session;
    
    @Autowired
    SecurityHelper security;
    
    @Autowired
    RequirementManager requirementManager;
    
    @Autowired
    ServletContext context;
    
    @Autowired
    JiraSync jiraSync;
    
    @Autowired
    InstallerController installerController;
    
    /**
     * Shared across all events; once cleared it is never set back, so the startup report is
     * produced at most once per listener instance.
     */
    boolean isFirstTime = true;
    
    @Autowired
    ArtifactManager artifactManager;
    
    @Autowired
    private ConfigManager configManager;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private CommentManager commentManager;

    @Autowired
    private AttachmentManager attachmentManager;
    
    @Autowired
    private RMsisSyncStatusManager rmsisSyncStatusManager;
    
    @Autowired
	private TestCaseManager testCaseManager;
    
    @Override
	public void onApplicationEvent(ApplicationEvent event) {		
		try {
            if (isFirstTime) {

                // Cleared before the startup work, so if that work throws, the report is not
                // attempted again on later events.
                isFirstTime = false;

                try {
                    // The return value is not used. If the call throws, the stack trace is printed
                    // and the latest license key is read. The outer catch swallows any failure
                    // from that, so logger setup and the report still run.
                    try{
                        requirementManager.hasAnyRequirement();
                    } catch (Exception e) {
                        e.printStackTrace();
                        licenseManager.getLatestLicenseKey();
                    }
                } catch (Exception e) {

                }

                // Initializing logger levels from db
                LogUtils.setRMsisLoggerLevel(configManager);
                
                // Built once and written as a single info entry.
                String infoLog = getLogStatistics();
                log.info(infoLog);
            }
			
                
                // These checks come after the first-time block, so the startup report is produced
                // even when the first event is unauthenticated or null.
                if ((!security.isAuthenticated()) || event == null || context == null) {
                    return;
                }
                // Events whose source id equals EventSource.JIRA fall through without any sync.
                if (event instanceof DomainEvent && !EventSource.JIRA.equals(((DomainEvent)event).getEventSourceId())) {
                    DomainEvent de = (DomainEvent)event;			
                    // Without an organizationId in the session, none of the sync branches below
                    // run.
                    Long orgId = DataUtils.getLong(session.getAttribute("organizationId"));				
                    if (orgId != null) {
                        if (de.getEventTypeId().compareTo(EventType.RELEASE_TABLE_PRE_LOAD) == 0) {
                            // The event entity is taken as the project id.
                            Long projectId = DataUtils.getLong(de.getEntity());
                            jiraSync.syncVersionsByProjectId(projectId, true);
                        } else if (de.getEventTypeId().compareTo(EventType.USER_TABLE_PRE_LOAD) == 0) {				
                            // Passes false, unlike the version and artifact syncs, which pass
                            // true.
                            jiraSync.forceSyncJiraUsers(false);
                        } else if (de.getEventTypeId().compareTo(EventType.PROJECT_CHANGE) == 0 || de.getEventTypeId().compareTo(EventType.MANAGE_PROJECT_USERS_TABLE_PRE_LOAD) == 0) {
                            Long projectId = DataUtils.getLong(de.getEntity());				
                            boolean withUsers = false;
                            
                            // withUsers is true only for the manage-project-users table. A plain
                            // PROJECT_CHANGE leaves it false.
                            if (((DomainEvent) event).getEventTypeId().compareTo(EventType.MANAGE_PROJECT_USERS_TABLE_PRE_LOAD) == 0) {
                                withUsers = true;
                            }
                            // Worked example for the age test: 86400 * 10 = 864000 ms, about 14.4
                            // minutes. A project last synced 20 minutes ago (1,200,000 ms) is
                            // synced again; one synced 10 minutes ago (600,000 ms) is synced only
                            // when withUsers is true.
                            Project project = projectManager.get(projectId);
                            // Sync Jira project if never synced, users are requested, or the last sync is older than 864000 ms
                            if (project != null && (withUsers || project.getSyncDate() == null || ((new Date()).getTime() - project.getSyncDate().getTime() > 86400 * 10))) {
                                // The third argument is true for a first sync or a users request.
                                // A sync triggered only by age passes false.
                                jiraSync.syncJiraProjectByProjectId(orgId, projectId, project.getSyncDate() == null || withUsers);
                            }
                        }
                        // A separate if rather than part of the chain above. For these four table
                        // events, versions are synced first, then artifacts, both for the entity's
                        // project id.
                        if ( de.getEventTypeId().compareTo(EventType.TRACEABILITY_TABLE_PRE_LOAD) == 0 ||
                            de.getEventTypeId().compareTo(EventType.ARTIFACT_TABLE_PRE_LOAD) == 0 ||
                            de.getEventTypeId().compareTo(EventType.TESTCASE_TABLE_PRE_LOAD) == 0 ||
                            de.getEventTypeId().compareTo(EventType.TESTRUN_TABLE_PRE_LOAD) == 0) {
                            Long projectId = DataUtils.getLong(de.getEntity());
                            jiraSync.syncVersionsByProjectId(projectId, true);
                            rmsisSyncStatusManager.syncArtifactsforProjectId(projectId, true);
                        }
                    }
                }
		}
		catch(Exception e) {
			// The rethrown RuntimeException holds only the message text, so this log entry is
			// where the original stack trace is recorded.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}
    
    /**
     * Builds the startup report as labelled, tab-indented sections. The file-path, license and
     * database sections each catch their own exceptions, so a failure there drops or shortens only
     * that section. The system-property and runtime sections have no guard of their own.
     */
    private String getLogStatistics(){
        StringBuilder infoLog = new StringBuilder();
        infoLog.append("\n");
        
        infoLog.append("\n\n --- Java system properties --- \n");
        Properties p = System.getProperties();
        Enumeration keys = p.keys();
        while (keys.hasMoreElements()) {
            // Printed in the order the Properties enumeration yields, which is not sorted.
            String key = (String)keys.nextElement();
            String value = (String)p.get(key);
            infoLog.append("\n\t").append(key).append("  :  ").append(value);
        }
        infoLog.append("\n\n");

        infoLog.append("\n\n --- Java runtime logs --- \n");
        // Runtime figures are a snapshot taken at the moment the report is built.
        infoLog.append("\n\tAvailable processors (cores): ").append(Runtime.getRuntime()
                .availableProcessors());
        infoLog.append("\n\tFree memory (bytes): ").append(Runtime.getRuntime().freeMemory());
        // This will return Long.MAX_VALUE if there is no preset limit
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Maximum amount of memory the JVM will attempt to use
        infoLog.append("\n\tMaximum memory (bytes): ").append(
                ( maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory ));
        infoLog.append("\n\tTotal memory available to JVM (bytes): ").append(Runtime.getRuntime()
                .totalMemory());
        // Get a list of all filesystem roots on this system
        File[] roots = File.listRoots();
        // One block per root returned by File.listRoots. The space queries return 0 when a root's
        // size cannot be determined.
        for(File root : roots ){
            infoLog.append("\n\tFile system root: ").append(root.getAbsolutePath());
            infoLog.append("\n\t\tTotal space (bytes): ").append(root.getTotalSpace());
            infoLog.append("\n\t\tFree space (bytes): ").append(root.getFreeSpace());
            infoLog.append("\n\t\tUsable space (bytes): ").append(root.getUsableSpace());
        }
        infoLog.append("\n\n");

        infoLog.append("\n\n--- Core Application Properties -------------------------\n");
        infoLog.append("\n\t Name                         : ").append(ApplicationProperties.appName);
        infoLog.append("\n\t Version                      : ").append(ApplicationProperties.appVersion);
        infoLog.append("\n\t Build #                      : ").append(ApplicationProperties.buildNumber);
        infoLog.append("\n\t Build Date                   : ").append(ApplicationProperties.releaseDate);

        try {
            // Both values come from servlet init parameters. If rmsisHome is absent, getFileLogs
            // throws on trim and the empty catch leaves the whole file-path section out.
            String rmsisHome = context.getInitParameter("rmsisHome");
            String rmsisExecHome = context.getInitParameter("rmsisExec");
            infoLog.append(getFileLogs(rmsisHome, rmsisExecHome));
        } catch (Exception e) {
            
        }

        
        /*--------------------Display License Details -----------------------*/
        infoLog.append("\n\n--- License Details -------------------------------------\n");
        
        try {
            // Only whether a key exists is reported.
            String license = licenseManager.getLatestLicenseKey();
            if (license != null) {
                // The key itself is not written to the log
                infoLog.append("\n\t License Key                  : ").append("[hidden]").append("\n");
            } else {
                infoLog.append("\n\t License is not set.");
            }
        } catch (Exception e) {
            // A lookup failure is written into the report instead of stopping it.
            infoLog.append("\n\t Error : ").append(e.getMessage());
        }       
 
        /*----------------------- Database Statistics -----------------------------*/    
        infoLog.append("\n\n--- Database Statistics ---------------------------------\n");
          
        try {
            // The connection is used only for metadata and is closed before the counts, which come
            // from the manager services.
            Connection conn = ds.getConnection();
            DatabaseMetaData dbMetaData = conn.getMetaData();
                
            infoLog.append("\n\t DBMS Type              : ").append(dbMetaData.getDatabaseProductName());
                
            infoLog.append("\n\t DBMS Version           : ").append(dbMetaData.getDatabaseProductVersion());
                
            // The JDBC URL is what appears under this label.
            infoLog.append("\n\t Database Name          : ").append(dbMetaData.getURL());
            
            conn.close();

            // If any count throws, the remaining counts are skipped and an error line follows
            // those already appended.
            infoLog.append("\n\t Projects                     : ").append(projectManager.getProjectsCount());
            infoLog.append("\n\t Requirements                 : ").append(requirementManager.getRequirementsCount());
            infoLog.append("\n\t Test Cases                   : ").append(testCaseManager.getTotalCount());
            infoLog.append("\n\t Users                        : ").append(userManager.getUsersCount());
            infoLog.append("\n\t Comments                     : ").append(commentManager.getCommentsCount());
            infoLog.append("\n\t Attachments                  : ").append(attachmentManager.getAttachmentsCount());
            infoLog.append("\n\t Artifacts                    : ").append(artifactManager.getTotalCount());
            
        } catch (Exception e) {
            infoLog.append("\n\t Error : ").append(e.getMessage());
        }       
        
        infoLog.append("\n");
        return infoLog.toString();
    }

    /**
     * rmsisHome must be non-null because it is trimmed. rmsisExecHome is passed on untrimmed.
     */
    private String getFileLogs(String rmsisHome, String rmsisExecHome){

        rmsisHome = rmsisHome.trim();
        StringBuilder fileLog = new StringBuilder();
        fileLog.append("\n\n--- File Paths ------------------------------------------\n");
        fileLog.append("\n\t RMsis Home                   : ").append(rmsisHome);
        // ".log" is appended to the path returned for the executable home.
        fileLog.append("\n\t RMsis Logs                   : ").append(SystemUtils.getRMsisLogFilePath(rmsisExecHome)+".log");
        fileLog.append("\n\t Database Configuration File  : ").append(SystemUtils.getDBConfFilePath(rmsisHome));
        fileLog.append("\n\t Mail Configuration File      : ").append(SystemUtils.getMailConfFilePath(rmsisHome));

        return fileLog.toString();
    }
}
