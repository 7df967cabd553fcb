/*
 * Web condition that shows an item only when the host build version's leading integer is at least
 * 6.
 */
package com.bravevex.rmsis.plugin;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class JiraVersionGreaterThanEqualToSixCondition implements Condition{

    BuildUtilsInfo buildInfo;

    public JiraVersionGreaterThanEqualToSixCondition(BuildUtilsInfo buildInfo){
        this.buildInfo = buildInfo;
    }

    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        String version = buildInfo.getVersion();
        if (version == null) {
            return false;
        }
        // Keeps the leading digits, e.g. "7.2.1" gives "7"; without leading digits the string
        // stays whole, parsing fails and the item hides.
        String major = version.trim().replaceFirst("^(\\d+).*$", "$1");
        try {
            return Integer.parseInt(major) >= 6;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
