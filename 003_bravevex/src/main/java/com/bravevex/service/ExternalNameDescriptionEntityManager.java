/*
 * Adds id-to-name and name-to-id lookups to the external entity contract for entities of type T.
 */
package com.bravevex.service;

import java.io.Serializable;
import java.util.Map;

public interface ExternalNameDescriptionEntityManager<T, PK extends Serializable> extends ExternalEntityManager<T, PK> {
	Map<Long, String> getIdNameHash();
	Long getIdByName(String name);
}
