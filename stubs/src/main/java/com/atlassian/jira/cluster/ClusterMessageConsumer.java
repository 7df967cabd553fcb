// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.cluster;
public interface ClusterMessageConsumer {
	void receive(String channel, String message, String senderId);
}
