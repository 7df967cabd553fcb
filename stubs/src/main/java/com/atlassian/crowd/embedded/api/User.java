// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.crowd.embedded.api;
public interface User {
}
