// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.cluster;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Messages between the nodes of a cluster; this stand-in is one node, so a remote message reaches no one. */
public class ClusterMessagingService {
	private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<>();

	public void registerListener(String channel, ClusterMessageConsumer consumer) {
		consumers.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
	}

	public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
		List<ClusterMessageConsumer> list = consumers.get(channel);
		if (list != null) {
			list.remove(consumer);
		}
	}

	public void sendRemote(String channel, String message) {
		// delivered to the consumers of the other nodes only: there are none here
	}
}
