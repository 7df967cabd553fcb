/*
 * Lets an entity expose its stored values as a map keyed by property name.
 */
package com.bravevex;

import java.util.Map;

public interface EntityMap {
	public Map<String, Object> toMap();
}
