// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.cluster;
public class Node {
	private final String nodeId;
	private final String ip;

	public Node(String nodeId, String ip) {
		this.nodeId = nodeId;
		this.ip = ip;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getIp() {
		return ip;
	}
}
