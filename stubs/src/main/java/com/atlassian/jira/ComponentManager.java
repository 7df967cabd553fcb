// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

/** The locator of Jira before 4.3. */
public class ComponentManager {
	private static final ComponentManager INSTANCE = new ComponentManager();

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public ApplicationProperties getApplicationProperties() {
		return ComponentAccessor.getApplicationProperties();
	}
}
