// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.util.collect;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {
	private final Map<K, V> map = new LinkedHashMap<>();

	public static <K, V> MapBuilder<K, V> newBuilder() {
		return new MapBuilder<>();
	}

	public Map<K, V> toMap() {
		return new LinkedHashMap<>(map);
	}
}
