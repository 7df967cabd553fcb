// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.plugin.web;
import java.util.Map;

/** Decides whether a web item shows; the host calls init with the condition's params, then shouldDisplay. */
public interface Condition {
	void init(Map<String, String> params);

	boolean shouldDisplay(Map<String, Object> context);
}
