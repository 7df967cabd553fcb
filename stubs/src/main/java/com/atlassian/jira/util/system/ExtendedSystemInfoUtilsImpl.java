// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.util.system;
import com.atlassian.jira.util.I18nHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/** The system information page; this stand-in keeps its data in memory and so has no "Database" rows. */
public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {
	public ExtendedSystemInfoUtilsImpl(I18nHelper i18n) {
	}

	public Map<String, String> getProps(boolean showSensitiveInfo) {
		Map<String, String> props = new LinkedHashMap<>();
		props.put("Java Version", System.getProperty("java.version"));
		props.put("Java Vendor", System.getProperty("java.vendor"));
		props.put("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		return props;
	}
}
