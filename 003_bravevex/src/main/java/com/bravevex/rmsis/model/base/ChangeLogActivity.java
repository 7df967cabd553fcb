/*
 * Contract for entities that expose their value, string value and version as text.
 */
package com.bravevex.rmsis.model.base;

public interface ChangeLogActivity {
	public String getEntityStringValue();
	public String getEntityValue();
	public String getEntityVersion();
}
