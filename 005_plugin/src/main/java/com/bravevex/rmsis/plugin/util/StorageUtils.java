/*
 * Stores typed values (bytes, dates, longs, strings, text and Properties) under entry ids in one
 * opensymphony PropertySet, using the "ofbiz" storage layer by default or the "memory" one. The
 * PropertySet is built lazily on first use from the storage name and parameters, plus an entity
 * name and id from getPluginId and getStorageId. After that, every call on the instance shares it.
 * Each accessor rethrows PropertyException as a plain Exception that keeps the message and cause.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.core.util.map.EasyMap;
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
     * Selects the "ofbiz" layer with an empty extra-parameter map.
     */
    public static StorageUtils makeDefault() {
        return new StorageUtils("ofbiz", EasyMap.build());
    }

    /**
     * Same layer; the given map is kept and copied only when the PropertySet is first built.
     */
    public static StorageUtils makeDefault(Map<String, String> extraParameters) {
        return new StorageUtils("ofbiz", extraParameters);
    }

    /**
     * Selects the "memory" storage layer with no extra parameters.
     */
    public static StorageUtils makeInMemory() {
        return new StorageUtils("memory", EasyMap.build());
    }

    /**
     * Guards the one-time creation in getPropertySet; volatile on propertySetInstance lets the
     * unsynchronised first check see a fully built instance.
     */
    private final Object lock = new Object();
    private final String underlyingStorageName;
    private final Map<String, String> underlyingStorageParameters;
    private volatile PropertySet propertySetInstance;

    /**
     * extraParams is kept by reference and read only when the PropertySet is first built, so
     * changes made to that map before the first access take effect.
     */
    public StorageUtils(String storageLayerId, Map<String, String> extraParams) {
        this.underlyingStorageName = storageLayerId;
        this.underlyingStorageParameters = extraParams;
    }

    public byte[] getData(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            return ofbizPs.getData(entryId);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public Date getDate(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            return ofbizPs.getDate(entryId);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public Long getNumber(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            return ofbizPs.getLong(entryId);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Uses the runtime class, so a subclass in another package stores under a different entity
     * name and sees different entries.
     */
    protected String getPluginId() {
        return this.getClass().getPackage().getName();
    }

    /**
     * Reads the entry as text and parses it as a properties file. An absent entry gives null,
     * matching saveProperties, which removes the entry when given null.
     */
    public Properties getProperties(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            String data = ofbizPs.getText(entryId);
            if (data == null)
                return null;
            Properties props = new Properties();
            // Text written by saveProperties holds only ASCII, since store escapes other
            // characters as unicode escapes, so this byte conversion leaves it unchanged for load.
            props.load(new ByteArrayInputStream(data.getBytes()));
            return props;

        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Uses double-checked creation. The parameters are copied, so the caller's map gains no keys,
     * and delegator.name, entityName and entityId override extra parameters of the same name. For
     * example, a default instance of this class gets entityName "com.bravevex.rmsis.plugin.util"
     * and entityId 127.
     */
    protected PropertySet getPropertySet() throws Exception {
        if (propertySetInstance == null) {
            synchronized (lock) {
                if (propertySetInstance == null) {
                    Map ofbizArgs = new HashMap(getUnderlyingStorageParameters());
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
     * Every instance of this class passes 127, so instances differ only by storage layer and
     * parameters unless a subclass overrides this.
     */
    protected Long getStorageId() {
        return 127L;
    }

    public String getString(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            return ofbizPs.getString(entryId);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public String getText(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            return ofbizPs.getText(entryId);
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

    public void saveData(String entryId, byte[] data) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.setData(entryId, data);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void saveDate(String entryId, Date date) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.setDate(entryId, date);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void saveNumber(String entryId, Long number) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.setLong(entryId, number);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * A null Properties removes the entry instead of storing text. Otherwise store writes comment
     * lines, including a timestamp, which load ignores when reading back.
     */
    public void saveProperties(String entryId, Properties properties) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            if (properties != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                properties.store(bos, "");
                String text = new String(bos.toByteArray());
                ofbizPs.setText(entryId, text);
            } else {
                ofbizPs.remove(entryId);
            }
        } catch (ClassCastException e) {
            // Properties.store can throw ClassCastException when a key or value is not a String,
            // so it is wrapped like the other failures.
            throw new Exception(e.getMessage(), e);
        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void saveString(String entryId, String string) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.setString(entryId, string);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void saveText(String entryId, String text) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.setText(entryId, text);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void remove(String entryId) throws Exception {
        PropertySet ofbizPs = getPropertySet();
        try {
            ofbizPs.remove(entryId);
        } catch (PropertyException e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
