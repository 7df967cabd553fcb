package com.bravevex.jira.scheduler;

import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;

import java.util.concurrent.ScheduledFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Resets the Jira issue sync of every enabled, not deleted project on the cron of JIRA_RESET_SYNC_CRON,
 * so that the next sync fetches the issues again from the project's issue sync date.
 */
@Component("jiraPeriodicResetScheduler")
public class JiraPeriodicResetScheduler implements InitializingBean, DisposableBean {
	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	private ConfigManager configManager;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private RMsisSyncStatusManager rmsisSyncStatusManager;

	private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
	private ScheduledFuture<?> future;

	public void afterPropertiesSet() {
		scheduler.initialize();
		String cron = SimpleConstants.DEFAULT_JIRA_RESET_SYNC_CRON;
		try {
			cron = configManager.getJiraResetSyncCron();
		} catch(Exception e) {
			log.warn("Jira reset sync cron could not be read, using " + cron, e);
		}
		reset(cron);
	}

	/** Schedules the reset on the given cron expression (an invalid one throws and keeps the old schedule). */
	public synchronized void reset(String cron) {
		CronTrigger trigger = new CronTrigger(cron);
		if(future != null) {
			future.cancel(false);
		}
		future = scheduler.schedule(new Runnable() {
			public void run() {
				resetAll();
			}
		}, trigger);
	}

	private void resetAll() {
		for(Project project : projectManager.getAllActiveProjects()) {
			try {
				rmsisSyncStatusManager.resetArtifactSyncforProjectId(project.getId());
			} catch(Exception e) {
				log.error("Jira sync reset failed for project " + project.getId(), e);
			}
		}
	}

	public void destroy() {
		scheduler.shutdown();
	}
}
