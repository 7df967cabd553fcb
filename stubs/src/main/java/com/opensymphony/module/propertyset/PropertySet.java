// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.opensymphony.module.propertyset;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Typed settings by key; a long that was never set reads 0, as in Jira. */
public class PropertySet {
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public String getString(String key) { return (String) get(key, String.class); }
	public void setString(String key, String value) { set(key, value); }
	/**
	 * Text and string values share one slot here, so getText reads what setString stored and the
	 * reverse; OpenSymphony keeps them as separate types.
	 */
	public String getText(String key) { return (String) get(key, String.class); }
	public void setText(String key, String value) { set(key, value); }
	public Date getDate(String key) { return (Date) get(key, Date.class); }
	public void setDate(String key, Date value) { set(key, value); }
	public byte[] getData(String key) { return (byte[]) get(key, byte[].class); }
	public void setData(String key, byte[] value) { set(key, value); }

	public long getLong(String key) {
		Long value = (Long) get(key, Long.class);
		return value == null ? 0 : value;
	}

	public void setLong(String key, long value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	private Object get(String key, Class<?> type) {
		Object value = values.get(key);
		if (value != null && !type.isInstance(value)) {
			throw new PropertyException("Property " + key + " is not a " + type.getSimpleName());
		}
		return value;
	}

	private void set(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}
