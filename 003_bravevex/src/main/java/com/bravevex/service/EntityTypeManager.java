/*
 * Declares EntityType lookup and creation by String name, plus conversion between names and Long
 * ids. getEntityTypeNameIdMapByNames builds a name-to-id map for the given names only, while
 * getNameIdHash and getIdNameHash take no filter and give the mapping in each direction.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.EntityType;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface EntityTypeManager extends GenericManager<EntityType, Long> {
    Long getIdByName(String name);
    
    EntityType getByName(String name);
    
    EntityType create(String name);
    
    EntityType createIfNotExists(String name);

    Map<String, Long> getEntityTypeNameIdMapByNames(List<String> entityTypeNames);
    
    Map<String, Long> getNameIdHash();

    Map<Long, String> getIdNameHash();
    
    String getNameById(Long id);
}
