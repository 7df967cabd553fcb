/*
 * Wraps one requirement, held as a map of named fields, as an issue action that the tab panel can
 * render. The view receives the action itself and reads each field through the getters, which look
 * up a fixed key and cast its value.
 */
package com.bravevex.rmsis.plugin.issuetabpanel;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

public class IssueRequirementsAction extends AbstractIssueAction {
    protected Map requirementMap;

    public IssueRequirementsAction(Map requirementMap,
        IssueTabPanelModuleDescriptor descriptor) {
        super(descriptor);
        this.requirementMap = requirementMap;
    }

    /**
     * Puts this object in the view as "requirement", so the template calls the getters below.
     */
    protected void populateVelocityParams(Map params) {
        params.put("requirement", this);
    }

    /**
     * Returns the moment of the call, not a stored time; the created and updated getters do the
     * same.
     */
    public Date getTimePerformed() {
        return new Date();
    }

    public String getRequirementKey() {
        return (String) requirementMap.get("requirementKey");
    }

    public String getSummary() {
        return (String) requirementMap.get("summary");
    }

    /**
     * The cast throws ClassCastException if the map holds a non-Integer under "version".
     */
    public Integer getVersion() {
        return (Integer) requirementMap.get("version");
    }

    public String getStatus() {
        return (String) requirementMap.get("status");
    }

    public Date getCreatedAt() {
        return new Date();
    }

    public Date getUpdatedAt() {
        return new Date();
    }
}
