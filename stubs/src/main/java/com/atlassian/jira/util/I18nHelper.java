// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.util;
public interface I18nHelper {
}
