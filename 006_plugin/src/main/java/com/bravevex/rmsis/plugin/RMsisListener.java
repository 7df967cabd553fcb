/*
 * Listens for Jira issue events and mirrors the relevant ones through ArtifactSync. workflowEvent
 * acts only within a web request that has a signed-in user. Creation, updates, assignment,
 * closing, reopening, resolution, worklog changes and moves go to createOrUpdateArtifact, and
 * deletion goes to deleteArtifact. Any other event type triggers an update only if its change log
 * touches the status field. destroy runs when Spring disposes the bean; it unregisters the
 * listener and refreshes the listener manager.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.bravevex.rmsis.plugin.sync.ArtifactSync;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;

import webwork.action.ServletActionContext;

public class RMsisListener extends AbstractIssueEventListener implements DisposableBean {

    private static final Logger LOG = Logger.getLogger(RMsisListener.class);
    private final ArtifactSync artifactSync;
    private final ListenerManager listenerManager;

    public RMsisListener(ArtifactSync artifactSync, ListenerManager listenerManager) {
        this.artifactSync = artifactSync;
        this.listenerManager = listenerManager;
    }

    /**
     * First tries ListenerManager.deleteListener(Class) through reflection. If that method does
     * not exist, it falls back to deleting the entry by listener name and class name. A failure is
     * logged rather than thrown, so bean disposal goes on.
     */
    public void destroy() {
        try {
            LOG.debug("Removing RMsis Listener ...");
            try {
                JiraUtil.invokeMethodWithException(listenerManager, "deleteListener", new Class[] { Class.class }, new Object[] { RMsisListener.class });
            } catch(NoSuchMethodException nsme) {
                String clazz = "com.bravevex.rmsis.plugin.RMsisListener";
                HashMap<String, Object> listener = new HashMap<String, Object>();
                listener.put("name", "rmsisListener");
                listener.put("clazz", clazz);
                JiraUtil.deleteListener(listener);
            }
            // Runs after either removal path.
            listenerManager.refresh();
            LOG.debug("RMsis Listener removed.");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public String getDescription() {
        return "RMsis issue event listener";
    }

    /**
     * Marks the listener so that only one instance of it should be registered.
     */
    @Override
    public boolean isUnique() {
        return true;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public void workflowEvent(IssueEvent event) {
        LOG.info("Issue workflow event");
        try {
            // Events with no current request, or a request without a user principal, are ignored.
            HttpServletRequest request = ServletActionContext.getRequest();

            Issue issue;
            User user;
            Long eventTypeId = event.getEventTypeId();
            if (request != null && request.getUserPrincipal() != null) {
                issue = event.getIssue();
                user = UserUtil.getUserByIssueEvent(event);
                Class.forName("com.atlassian.jira.event.type.EventType");
                // compareTo(...) == 0 compares the Long event ids by value rather than by
                // reference.
                if (eventTypeId.compareTo(EventType.ISSUE_CREATED_ID) == 0) {
                    LOG.info("Issue created event");
                    artifactSync.createOrUpdateArtifact(issue, user);
                } else if (
                    eventTypeId.compareTo(
                        EventType.ISSUE_UPDATED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_ASSIGNED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_CLOSED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_REOPENED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_RESOLVED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_WORKLOGGED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_WORKLOG_UPDATED_ID
                    ) == 0 || eventTypeId.compareTo(
                        EventType.ISSUE_WORKLOG_DELETED_ID
                    ) == 0
                ) {
                    LOG.info("Issue updated event");
                    artifactSync.createOrUpdateArtifact(issue, user);
                } else if (eventTypeId.compareTo(EventType.ISSUE_DELETED_ID) == 0) {
                    LOG.info("Issue deleted event");
                    artifactSync.deleteArtifact(issue, user);
                } else if (eventTypeId.compareTo(EventType.ISSUE_MOVED_ID) == 0) {
                    LOG.info("Issue moved event");
                    artifactSync.createOrUpdateArtifact(issue, user);
                } else {
                    // Other event types scan the change items and keep only the new value of the
                    // status field; the map serves only as a non-empty flag.
                    HashMap<String, Object> changeMap = new HashMap<String, Object>();
                    if (event.getChangeLog() != null) {
                        List changes = event.getChangeLog().getRelated("ChildChangeItem");

                        for (Object change : changes) {
                            GenericValue gv = (GenericValue) change;
                            String field = (String) gv.get("field");
                            if (field.equals("status")) {
                                changeMap.put(field, gv.get("newstring"));
                            }
                        }
                    }
                    // sync the artifact only when the status was changed
                    if (!changeMap.isEmpty()) {
                        artifactSync.createOrUpdateArtifact(issue, user);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so they do not propagate out of the listener
            // into the code that fired the event.
            LOG.error("RMsisListener error : ", e);
        }
    }
}
