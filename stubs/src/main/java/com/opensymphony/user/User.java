// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.opensymphony.user;
/** The user of Jira 4. */
public interface User {
}
