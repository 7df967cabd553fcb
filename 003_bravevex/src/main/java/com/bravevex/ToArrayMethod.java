/*
 * Contract for entities that expose their fields as a raw Map.
 */
package com.bravevex;

import java.util.Map;

public interface ToArrayMethod {

	public Map toArray();
}
