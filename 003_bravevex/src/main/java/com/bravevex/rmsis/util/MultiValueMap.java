package com.bravevex.rmsis.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from a key to the list of values put under it (each value once per key when unique). */
public class MultiValueMap<K, V> {
	private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
	private final boolean unique;

	public MultiValueMap() {
		this(false);
	}

	public MultiValueMap(boolean unique) {
		this.unique = unique;
	}

	public void put(K key, V value) {
		List<V> values = getOrCreate(key);
		if(!unique || !values.contains(value)) {
			values.add(value);
		}
	}

	public void putList(K key, List<V> values) {
		for(V value : values) {
			put(key, value);
		}
	}

	private List<V> getOrCreate(K key) {
		List<V> values = map.get(key);
		if(values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		return values;
	}

	public List<V> get(Object key) {
		return map.get(key);
	}

	/** The values of the key; an empty list instead of null when notNull. */
	public List<V> get(Object key, boolean notNull) {
		List<V> values = map.get(key);
		return values == null && notNull ? new ArrayList<V>() : values;
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public Set<Map.Entry<K, List<V>>> entrySet() {
		return map.entrySet();
	}

	public Map<K, List<V>> getMap() {
		return map;
	}

	public void clear() {
		map.clear();
	}
}
