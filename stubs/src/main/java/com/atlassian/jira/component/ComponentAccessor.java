// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.component;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jira's component locator: the host registers its components here. */
public class ComponentAccessor {
	private static final List<Object> COMPONENTS = new CopyOnWriteArrayList<>();

	public static void register(Object component) {
		COMPONENTS.add(0, component);
	}

	public static <T> T getComponent(Class<T> type) {
		for (Object component : COMPONENTS) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
		}
		return null;
	}

	/**
	 * Searches the same list as getComponent, whereas Jira looks this up among OSGi services.
	 */
	public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
		return getComponent(type);
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
		return getComponent(IssueTypeSchemeManager.class);
	}

	public static IssueFactory getIssueFactory() {
		return getComponent(IssueFactory.class);
	}

	public static CustomFieldManager getCustomFieldManager() {
		return getComponent(CustomFieldManager.class);
	}
}
