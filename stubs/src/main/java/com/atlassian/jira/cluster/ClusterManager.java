// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.cluster;
import java.util.Collection;
import java.util.Collections;

/** This node, clustered (Data Center) or not. */
public class ClusterManager {
	private final Node node;
	private final boolean clustered;

	public ClusterManager(Node node, boolean clustered) {
		this.node = node;
		this.clustered = clustered;
	}

	public boolean isClustered() {
		return clustered;
	}

	public String getNodeId() {
		return node.getNodeId();
	}

	public Collection<Node> findLiveNodes() {
		return Collections.singletonList(node);
	}
}
