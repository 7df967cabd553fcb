// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.util.system;
import java.util.Map;

public interface ExtendedSystemInfoUtils {
	Map<String, String> getProps(boolean showSensitiveInfo);
}
