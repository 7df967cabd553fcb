/*
 * Adds an id-to-name map and id lookup by name to the external-entity contract.
 */
package com.bravevex.dao;

import java.io.Serializable;
import java.util.Map;

public interface ExternalNameDescriptionEntityDao<T, PK extends Serializable> extends ExternalEntityDao<T, PK> {
	Map<Long, String> getIdNameHash();
	Long getIdByName(String name);
}
