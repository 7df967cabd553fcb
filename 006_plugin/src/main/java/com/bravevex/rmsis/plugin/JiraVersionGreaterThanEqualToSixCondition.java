/*
 * Web-fragment condition that shows an item only when the leading major number of the running Jira
 * version is 6 or higher; the version string comes from the injected build info.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class JiraVersionGreaterThanEqualToSixCondition implements Condition {

    BuildUtilsInfo buildInfo;

    public JiraVersionGreaterThanEqualToSixCondition(BuildUtilsInfo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        String jiraVersion = buildInfo.getVersion();
        if (jiraVersion != null && majorVersion(jiraVersion.trim()) >= 6)
            return true;

        return false;
    }

    private static int majorVersion(String version) {
        int i = 0;
        while (i < version.length() && Character.isDigit(version.charAt(i))) i++;
        // "7.13.0" gives 7. A string with no leading digit, or with more than nine digits (too
        // many for int), gives -1, which hides the item.
        if (i == 0 || i > 9) return -1;
        return Integer.parseInt(version.substring(0, i));
    }
}
