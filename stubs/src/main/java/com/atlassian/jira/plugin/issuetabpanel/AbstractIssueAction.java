// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.plugin.issuetabpanel;
import java.util.Date;
import java.util.Map;

/** An entry of an issue tab panel (Jira 4). */
public abstract class AbstractIssueAction {
	protected final IssueTabPanelModuleDescriptor descriptor;

	public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	protected abstract void populateVelocityParams(Map params);

	public abstract Date getTimePerformed();
}
