/*
 * Declares the service for EntityLink records. Each link joins an entity id of one entity type to
 * a linked entity id of another type, under a link type and within a project. Entity types and
 * link types are addressed either by Long ids or by String names, so many operations exist in an
 * id form and a name form with nearly matching parameters. Creation, IfNotExists creation, lookup
 * and removal work on single links, on collections of linked ids or on id maps, and copy methods
 * rebuild link sets through Long-to-Long id maps. Most methods declare RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.EntityLink;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bravevex.service.GenericManager;

public interface EntityLinkManager extends GenericManager<EntityLink, Long> {
    /**
     * Fully id-based form: entity, entity type, linked entity, linked entity type and link type
     * are all Long ids, followed by a reverse flag and the project id.
     */
    EntityLink create(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean reverse, Long projectId) throws RMsisException;
    
    /**
     * Name-based form: the linked entity type and the link type are given as Strings, so callers
     * need not resolve ids first; here the linked type name comes before the linked entity id.
     */
    EntityLink create(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    /**
     * Mixed form that takes both the Long id and the String name for the linked entity type and
     * for the link type.
     */
    EntityLink create(Long entityId, Long entityTypeId, Long linkedEntityId, String linkedEntityTypeName, Long linkTypeId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    /**
     * Creates links from one entity to each id in linkedEntityIds and returns them as a list.
     */
    List<EntityLink> create(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    /**
     * Takes a list of entity type ids for a single entity id, alongside a list of linked entity
     * ids.
     */
    List<EntityLink> create(Long entityId, List<Long> entityTypeIds, String linkedEntityTypeName, List<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    /**
     * The parameter order differs from the other overloads: linkedEntityIds comes second, the
     * linked type is given by both name and id, and the flag is named bidirectionalPropagation.
     */
    List<EntityLink> create(Long entityId, Collection<Long> linkedEntityIds, String linkedEntityTypeName, Long linkedEntityTypeId, String linkType, boolean bidirectionalPropagation, Long projectId) throws RMsisException;
    /**
     * Works project-wide from a Long-to-Long id map instead of a single source entity, taking
     * entity and linked type names, propagate and isSpecLink flags, and the acting userId.
     */
    List<EntityLink> create(Long projectId, Map<Long, Long> linkedEntityIds, String entityType, String linkedEntityType, boolean propagate, boolean isSpecLink, Long userId) throws RMsisException;
    /**
     * Multi-value counterpart of the Map<Long, Long> overload: each key carries a List of ids, so
     * one entity can gain several links in one call.
     */
    List<EntityLink> createByMultiMap(Long projectId, Map<Long, List<Long>> linkedEntityIds, String entityType, String linkedEntityType, boolean propagate, boolean isSpecLink, Long userId) throws RMsisException;


    /**
     * The IfNotExists overloads repeat the parameters of the id, name and collection create
     * overloads exactly, so a caller can swap one for the other without changing arguments.
     */
    EntityLink createIfNotExists(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean reverse, Long projectId) throws RMsisException;
    
    EntityLink createIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    List<EntityLink> createIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException;

    /**
     * Looks up a link by entity id, entity type, linked entity id and linked entity type, in id
     * form here and in name form below; the link type is not part of this key.
     */
    EntityLink get(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId) throws RMsisException;
    
    EntityLink get(Long entityId, String entityTypeName, Long linkedEntityId, String linkedEntityTypeName) throws RMsisException;
    
    /**
     * The remove overloads mirror the create forms (ids, names, or a name with a collection of
     * linked ids) and add a singleLinkDeletion flag and the project id.
     */
    void remove(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean singleLinkDeletion, Long projectId) throws RMsisException;
    
    void remove(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean singleLinkDeletion, Long projectId) throws RMsisException;
    
    void remove(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean singleLinkDeletion, Long projectId) throws RMsisException;
    
    /**
     * The first two overloads return linked ids for one entity; the two-argument overload and
     * getEntityIds take no entity id and work from a linked type name and a link type name only.
     */
    List<Long> getLinkedEntityIds(Long entityId, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException;

    List<Long> getLinkedEntityIds(Long entityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException;

    List<Long> getLinkedEntityIds(String linkedEntityTypeName, String linkTypeName) throws RMsisException;

    List<Long> getEntityIds(String linkedEntityTypeName, String linkTypeName) throws RMsisException;

    /**
     * Boolean check over the same three inputs that getLinkedEntityIdByEntityId uses to return a
     * single Long.
     */
    boolean hasLinkedEntityIds(Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    
    Long getLinkedEntityIdByEntityId(Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    
    /**
     * The result is keyed by entity id with a List of ids per key; excludeEntityIds and
     * projectEntityTypeName are extra inputs to the lookup.
     */
    Map<Long, List<Long>> getLinkedEntityIdsMapByEntityIds(Collection<Long> entityIds, String linkedEntityTypeName, String linkType, Set<Long> excludeEntityIds, String projectEntityTypeName) throws RMsisException;
    
    /**
     * removeByLinkedEntityId(s) and removeByEntityId(s) share one argument shape, a linked type
     * name plus one or many Long ids, so the method name alone selects which side of the link is
     * matched.
     */
    void removeByLinkedEntityId(String linkedEntityTypeName, Long linkedEntityId) throws RMsisException;
    
    void removeByLinkedEntityIds(String linkedEntityTypeName, Collection<Long> linkedEntityIds) throws RMsisException;
    
    void removeByEntityIdAndLinkedEntityIds(Long entityId, String entityTypeName, Long linkedEntityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, boolean singleLinkDeletion) throws RMsisException;
    
    void removeByEntityId(String linkedEntityTypeName, Long linkedEntityId) throws RMsisException;

    void removeByEntityIds(String linkedEntityTypeName,
			Collection<Long> linkedEntityIds) throws RMsisException;
	
    /**
     * Update-style call keyed by entity, entity type, linked type name and link type name, with a
     * twoWayLinking flag; returns the resulting EntityLink.
     */
    EntityLink updateLinkedEntityIdIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean twoWayLinking, Long projectId) throws RMsisException;
	
	/**
	 * Maps each parent entity id to a single Long, unlike getLinkedEntityIdsMapByEntityIds, which
	 * maps each id to a List.
	 */
	Map<Long, Long> getEntityLinkedEntityIdMapByEntityIds(Collection<Long> parentEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException;

	/**
	 * Batch save of EntityLink objects the caller has already built; unlike most methods here, it
	 * declares no checked exception.
	 */
	void saveOrUpdateAll(List<EntityLink> entityLinks);
    Collection<Long> getEntityIdsByLinkedEntityNameIdMap(Map<String, List<Long>> columnValueMap, String linkedEntityTypeName, Collection<Long> linkedEntityIDs) throws RMsisException;

    Map<Long, List<Long>> getEntityIdsMapByLinkedEntityIds(String linkedEntityTypeName, String linkTypeName, List<Long> linkedEntityIds, Set<Long> entityIDs) throws RMsisException;

    /**
     * Copies links of the given entity ids using a list of linked-id column names, translating ids
     * through idMap.
     */
    List<EntityLink> copyEntityLinks(List<Long> entityIds, String linkedEntityTypeName, List<String> linkedEntityIdColumnNames, Map<Long, Long> idMap) throws RMsisException;

    /**
     * Copies an existing link list, translating the linked side through linkedEntityIdMap and the
     * entity side through entityIdMap.
     */
    List<EntityLink> copyEntityLinks(List<EntityLink> prevLinks, Map<Long, Long> linkedEntityIdMap, Map<Long, Long> entityIdMap) throws RMsisException;
    List<Long> getEntityIdsByLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    List<EntityLink> getByLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    List<EntityLink> getByLinkedEntityIdsButNotEntityId(Collection<Long> linkedEntityIds, Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    /**
     * filterEntityIds and filterLinkedEntityIds take the filter as a boxed Boolean, so it can be
     * null as well as true or false.
     */
    List<Long> filterEntityIds(Collection<Long> entityIds, String linkedEntityTypeName, String linkTypeName, Boolean filter) throws RMsisException;
    List<Long> filterLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName,
                                                  String linkTypeName, Boolean filter) throws RMsisException;
    /**
     * getByEntityIds takes type names, while getByEntityIdsLong takes type ids;
     * getByEntityIdsLongStateless takes the same id arguments, with the entity ids as a List.
     */
    List<EntityLink> getByEntityIds(Collection<Long> entityIds, String entityTypeName,
                                              String linkedEntityTypeName, String linkTypeName) throws RMsisException;
    List<EntityLink> getByEntityIdsLong(Collection<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException;
    Long getEntityIdByLinkedEntityId(Long linkedEntityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException;
    EntityLink getEntityLinkByLinkedEntityId(Long linkedEntityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException;
    List<Long> getLinkedEntityIdsByEntityIds(String entityTypeName, String linkedEntityTypeName, Collection<Long> entityIds) throws RMsisException;
    /**
     * Takes the entity type names to process, the linked ids, and removedEntitiesMap as a
     * Long-to-Long map.
     */
    List<EntityLink> copyEntities(List<String> entitiesToProcess, String entityTypeName, List<Long> linkedEntityIds, Map<Long, Long> removedEntitiesMap) throws RMsisException;
    List<EntityLink> getRemovedEntityLinks(String linkedEntityTypeName, String entityTypeName);

    List<EntityLink> getByEntityIdsLongStateless(List<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId);

    List<EntityLink> getEntityLinks(String entityTypeName, String linkedEntityTypeName);

    /**
     * Removes links for the given entities across several linked type names in one call.
     */
    void removeByEntityIdsAndLinkedTypes(List<Long> entityIds, String entityTypeName, List<String> linkedEntityTypeNames);

    /**
     * The count and list forms take the same artifactIds and filter map, so they can be kept
     * consistent.
     */
    Integer getRequirementLinksCountByFilter(List<Long> artifactIds, Map<String, Object> filter) throws RMsisException;

    List<EntityLink> getRequirementLinksByFilter(List<Long> artifactIds, Map<String, Object> filter) throws RMsisException;

    /**
     * Removal by a List of ids, declaring no checked exception.
     */
    void remove(List<Long> ids);
}
