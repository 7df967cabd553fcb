/*
 * Stores typed values by key in an OpenSymphony PropertySet that is built once per instance, on
 * first use. The factories pick the storage name "ofbiz" or "memory"; getPropertySet adds
 * delegator name, entity name and entity id to the given parameters and asks PropertySetManager
 * for the set. Each accessor fetches the set first and rethrows PropertyException, plus IO and
 * cast errors for Properties, as a plain Exception with the same message. Subclasses can change
 * the target by overriding getPluginId or getStorageId.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.util.collect.MapBuilder;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StorageUtils {
	/**
	 * Guards the one-time creation of the property set.
	 */
	private final Object lock = new Object();
	private final String underlyingStorageName;
	private final Map<String, String> underlyingStorageParameters;
	/**
	 * volatile so a thread that sees a non-null instance in the unlocked check also sees it fully
	 * built.
	 */
	private volatile PropertySet propertySetInstance;
	
	/**
	 * The parameters map is kept as given; getPropertySet copies it before adding its own entries.
	 */
	public StorageUtils(final String ofbizDelegateName, final Map<String, String> paramsWithoutName)
	{
		this.underlyingStorageName = ofbizDelegateName;
		this.underlyingStorageParameters = paramsWithoutName;
	}
	public static StorageUtils makeDefault() {
		final MapBuilder<String, String> builder = MapBuilder.<String, String>newBuilder();
		return new StorageUtils("ofbiz", builder.toMap());
	}
	
	public static StorageUtils makeDefault(Map<String, String> map) {
		return new StorageUtils("ofbiz", map);
	}
	
	public static StorageUtils makeInMemory() {
		final MapBuilder<String, String> builder = MapBuilder.<String, String>newBuilder();
		return new StorageUtils("memory", builder.toMap());
	}
	
	public byte[] getData(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			return ofbizPs.getData(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public Date getDate(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			return ofbizPs.getDate(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public Long getNumber(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			return ofbizPs.getLong(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	/**
	 * Uses the runtime class's package, so a subclass in another package gets a different entity
	 * name.
	 */
	protected String getPluginId() {
		return this.getClass().getPackage().getName();
	}

	public Properties getProperties(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			final String data = ofbizPs.getText(key);
			// A missing key gives null rather than an empty Properties.
			if(data == null) {
				return null;
			}
			final Properties props = new Properties();
			// getBytes uses the platform default charset, the same one saveProperties uses to
			// build the text.
			props.load(new ByteArrayInputStream(data.getBytes()));
			return props;
		} catch (IOException e) {
			throw new Exception(e.getMessage(), e);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	protected com.opensymphony.module.propertyset.PropertySet getPropertySet() throws Exception {
		// Double-checked locking: the unlocked check skips the lock once the set exists, and the
		// second check stops two threads from both creating it.
		if (this.propertySetInstance == null) {
			synchronized (lock) {
				if (this.propertySetInstance == null) {
					// Copying keeps the puts below out of the caller's map.
					final Map ofbizArgs = new HashMap(getUnderlyingStorageParameters());

					ofbizArgs.put("delegator.name", "default");
					ofbizArgs.put("entityName", getPluginId());
					ofbizArgs.put("entityId", getStorageId());

					propertySetInstance = PropertySetManager.getInstance(getUnderlyingStorageName(), ofbizArgs);
				}
			}
		}
		return propertySetInstance;
	}

	/**
	 * Every instance of this class uses the same id unless a subclass overrides it.
	 */
	protected Long getStorageId() {
		return 127L;
	}

	public String getString(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			return ofbizPs.getString(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public String getText(final String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			return ofbizPs.getText(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public String getUnderlyingStorageName() {
		return underlyingStorageName;
	}

	public Map<String, String> getUnderlyingStorageParameters() {
		return underlyingStorageParameters;
	}

	public void saveData(final String key, final byte[] data) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.setData(key, data);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public void saveDate(final String key, Date date) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.setDate(key, date);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public void saveNumber(String key, Long number) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.setLong(key, number);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	/**
	 * Saving null removes the key instead of storing empty text.
	 */
	public void saveProperties(final String key, final Properties properties) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			if(properties != null) {
				final java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				// store writes a date comment line, so saving the same Properties twice can give
				// different text.
				properties.store(bos, "");
				final String text = new String(bos.toByteArray());
				ofbizPs.setText(key, text);
			} else {
				ofbizPs.remove(key);
			}
		} catch (ClassCastException e) {
			throw new Exception(e.getMessage(), e);
		} catch (IOException e) {
			throw new Exception(e.getMessage(), e);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public void saveString(final String key, final String string) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.setString(key, string);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void saveText(final String key, final String string) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.setText(key, string);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}
	}
	
	public void remove(String key) throws Exception {
		final PropertySet ofbizPs = getPropertySet();
		try {
			ofbizPs.remove(key);
		} catch (PropertyException e) {
			throw new Exception(e.getMessage(), e);
		}

	}
}
