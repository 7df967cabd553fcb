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
        if (jiraVersion != null && (jiraVersion.trim().startsWith("6") || jiraVersion.trim().startsWith("7")))
            return true;

        return false;
    }
}
