/*
 * Exposes links between entities as a service. create takes an entity id and type, a linked entity
 * id and type, a link type and a project, and every method here forwards its arguments to the one
 * EntityLinkDao held in a field, which is also passed to GenericManagerImpl. Most operations come
 * in overload families that name the entity type, linked type and link type either by id or by
 * name, for one linked id or for a collection. The class keeps no state of its own, and any
 * checked RMsisException from the DAO passes through unchanged.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.service.EntityLinkManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityLinkManagerImpl extends GenericManagerImpl<EntityLink, Long> implements EntityLinkManager {

	/**
	 * The same DAO passed to the generic base, kept with its EntityLinkDao type so the many
	 * link-specific overloads can be called without a cast.
	 */
	private final EntityLinkDao entityLinkDao;

	public EntityLinkManagerImpl(EntityLinkDao entityLinkDao) {
		super(entityLinkDao);
		this.entityLinkDao = entityLinkDao;
	}

	/**
	 * Here the types and link type are given as ids. The next overloads take names, and Long and
	 * String positions shift between them, so argument order must match the chosen overload
	 * exactly. A call with null literals in the third and fifth places fits both this overload and
	 * the next, and Java rejects it as ambiguous.
	 */
	public EntityLink create(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, linkTypeId, reverse, projectId);
	}

	public EntityLink create(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, entityTypeId, linkedEntityTypeName, linkedEntityId, linkTypeName, reverse, projectId);
	}

	/**
	 * Takes the link type both as id and as name, eight arguments in all. The linked entity id
	 * comes before its type name here, the reverse of the preceding overload.
	 */
	public EntityLink create(Long entityId, Long entityTypeId, Long linkedEntityId, String linkedEntityTypeName, Long linkTypeId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, entityTypeId, linkedEntityId, linkedEntityTypeName, linkTypeId, linkTypeName, reverse, projectId);
	}

	/**
	 * Collection form of the name-based create: one entity id with many linked ids under a single
	 * linked type name and link type name, returning a list of links.
	 */
	public List<EntityLink> create(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, entityTypeId, linkedEntityTypeName, linkedEntityIds, linkTypeName, reverse, projectId);
	}

	/**
	 * Takes a list of entity type ids alongside the list of linked ids; how the two lists pair up
	 * is decided in the DAO, not here.
	 */
	public List<EntityLink> create(Long entityId, List<Long> entityTypeIds, String linkedEntityTypeName, List<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, entityTypeIds, linkedEntityTypeName, linkedEntityIds, linkTypeName, reverse, projectId);
	}

	/**
	 * Here the second argument is the collection of linked ids and the fourth a single linked type
	 * id. Despite having the same arity as the overloads above, its positions mean different
	 * things, and its flag is named bidirectionalPropagation rather than reverse.
	 */
	public List<EntityLink> create(Long entityId, Collection<Long> linkedEntityIds, String linkedEntityTypeName, Long linkedEntityTypeId, String linkType, boolean bidirectionalPropagation, Long projectId) throws RMsisException {
		return entityLinkDao.create(entityId, linkedEntityIds, linkedEntityTypeName, linkedEntityTypeId, linkType, bidirectionalPropagation, projectId);
	}

	/**
	 * Unlike the other create overloads, this one starts with the project id and ends with a user
	 * id, and takes the links as a map of one Long to one Long.
	 */
	public List<EntityLink> create(Long projectId, Map<Long, Long> linkedEntityIds, String entityType, String linkedEntityType, boolean propagate, boolean isSpecLink, Long userId) throws RMsisException {
		return entityLinkDao.create(projectId, linkedEntityIds, entityType, linkedEntityType, propagate, isSpecLink, userId);
	}

	/**
	 * This cannot be another create overload: a Map<Long, Long> parameter and a Map<Long,
	 * List<Long>> parameter erase to the same Map type, and Java rejects two methods that differ
	 * only there, so it carries its own name.
	 */
	public List<EntityLink> createByMultiMap(Long projectId, Map<Long, List<Long>> linkedEntityIds, String entityType, String linkedEntityType, boolean propagate, boolean isSpecLink, Long userId) throws RMsisException {
		return entityLinkDao.createByMultiMap(projectId, linkedEntityIds, entityType, linkedEntityType, propagate, isSpecLink, userId);
	}

	/**
	 * The createIfNotExists overloads repeat the parameter shapes of the id-based, name-based and
	 * collection-based create; any check for an existing link happens in the DAO.
	 */
	public EntityLink createIfNotExists(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.createIfNotExists(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, linkTypeId, reverse, projectId);
	}

	public EntityLink createIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.createIfNotExists(entityId, entityTypeId, linkedEntityTypeName, linkedEntityId, linkTypeName, reverse, projectId);
	}

	public List<EntityLink> createIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean reverse, Long projectId) throws RMsisException {
		return entityLinkDao.createIfNotExists(entityId, entityTypeId, linkedEntityTypeName, linkedEntityIds, linkTypeName, reverse, projectId);
	}

	/**
	 * Looks up one link by type ids. The next overload takes type names in the same positions, so
	 * null literals in both type positions make the call ambiguous.
	 */
	public EntityLink get(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId) throws RMsisException {
		return entityLinkDao.get(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId);
	}

	public EntityLink get(Long entityId, String entityTypeName, Long linkedEntityId, String linkedEntityTypeName) throws RMsisException {
		return entityLinkDao.get(entityId, entityTypeName, linkedEntityId, linkedEntityTypeName);
	}

	/**
	 * The remove overloads follow the create shapes: ids here, names in the next, and a collection
	 * of linked ids in the third. singleLinkDeletion is passed through unchanged for the DAO to
	 * act on.
	 */
	public void remove(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long linkTypeId, boolean singleLinkDeletion, Long projectId) throws RMsisException {
		entityLinkDao.remove(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, linkTypeId, singleLinkDeletion, projectId);
	}

	public void remove(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean singleLinkDeletion, Long projectId) throws RMsisException {
		entityLinkDao.remove(entityId, entityTypeId, linkedEntityTypeName, linkedEntityId, linkTypeName, singleLinkDeletion, projectId);
	}

	public void remove(Long entityId, Long entityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, String linkTypeName, boolean singleLinkDeletion, Long projectId) throws RMsisException {
		entityLinkDao.remove(entityId, entityTypeId, linkedEntityTypeName, linkedEntityIds, linkTypeName, singleLinkDeletion, projectId);
	}

	/**
	 * Three overloads: by entity id with type ids, by entity id with type names, and a
	 * two-argument form that takes only a linked type name and a link type name, with no entity
	 * id.
	 */
	public List<Long> getLinkedEntityIds(Long entityId, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
		return entityLinkDao.getLinkedEntityIds(entityId, entityTypeId, linkedEntityTypeId);
	}

	public List<Long> getLinkedEntityIds(Long entityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException {
		return entityLinkDao.getLinkedEntityIds(entityId, entityTypeName, linkedEntityTypeName);
	}

	public List<Long> getLinkedEntityIds(String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getLinkedEntityIds(linkedEntityTypeName, linkTypeName);
	}

	/**
	 * Has the same two String parameters as the last getLinkedEntityIds overload, so only the
	 * method name tells the two calls apart, and swapping them still compiles.
	 */
	public List<Long> getEntityIds(String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getEntityIds(linkedEntityTypeName, linkTypeName);
	}

	public boolean hasLinkedEntityIds(Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.hasLinkedEntityIds(entityId, linkedEntityTypeName, linkTypeName);
	}

	public Long getLinkedEntityIdByEntityId(Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getLinkedEntityIdByEntityId(entityId, linkedEntityTypeName, linkTypeName);
	}

	public Map<Long, List<Long>> getLinkedEntityIdsMapByEntityIds(Collection<Long> entityIds, String linkedEntityTypeName, String linkType, Set<Long> excludeEntityIds, String projectEntityTypeName) throws RMsisException {
		return entityLinkDao.getLinkedEntityIdsMapByEntityIds(entityIds, linkedEntityTypeName, linkType, excludeEntityIds, projectEntityTypeName);
	}

	/**
	 * Has exactly the parameter types and names of removeByEntityId below, so calling the wrong
	 * one of the two still compiles.
	 */
	public void removeByLinkedEntityId(String linkedEntityTypeName, Long linkedEntityId) throws RMsisException {
		entityLinkDao.removeByLinkedEntityId(linkedEntityTypeName, linkedEntityId);
	}

	/**
	 * Same pairing as above: identical parameters to removeByEntityIds, so only the method name
	 * decides which DAO removal runs.
	 */
	public void removeByLinkedEntityIds(String linkedEntityTypeName, Collection<Long> linkedEntityIds) throws RMsisException {
		entityLinkDao.removeByLinkedEntityIds(linkedEntityTypeName, linkedEntityIds);
	}

	/**
	 * Takes the linked type both as an id and as a name, alongside the entity type given by name.
	 */
	public void removeByEntityIdAndLinkedEntityIds(Long entityId, String entityTypeName, Long linkedEntityTypeId, String linkedEntityTypeName, Collection<Long> linkedEntityIds, boolean singleLinkDeletion) throws RMsisException {
		entityLinkDao.removeByEntityIdAndLinkedEntityIds(entityId, entityTypeName, linkedEntityTypeId, linkedEntityTypeName, linkedEntityIds, singleLinkDeletion);
	}

	public void removeByEntityId(String linkedEntityTypeName, Long linkedEntityId) throws RMsisException {
		entityLinkDao.removeByEntityId(linkedEntityTypeName, linkedEntityId);
	}

	public void removeByEntityIds(String linkedEntityTypeName, Collection<Long> linkedEntityIds) throws RMsisException {
		entityLinkDao.removeByEntityIds(linkedEntityTypeName, linkedEntityIds);
	}

	public EntityLink updateLinkedEntityIdIfNotExists(Long entityId, Long entityTypeId, String linkedEntityTypeName, Long linkedEntityId, String linkTypeName, boolean twoWayLinking, Long projectId) throws RMsisException {
		return entityLinkDao.updateLinkedEntityIdIfNotExists(entityId, entityTypeId, linkedEntityTypeName, linkedEntityId, linkTypeName, twoWayLinking, projectId);
	}

	/**
	 * Returns one Long per key, while getLinkedEntityIdsMapByEntityIds returns a list per key.
	 */
	public Map<Long, Long> getEntityLinkedEntityIdMapByEntityIds(Collection<Long> parentEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getEntityLinkedEntityIdMapByEntityIds(parentEntityIds, linkedEntityTypeName, linkTypeName);
	}

	/**
	 * Declares no checked exception, so the DAO method it calls declares none either, and any
	 * failure here is unchecked. The same holds for getRemovedEntityLinks,
	 * getByEntityIdsLongStateless, getEntityLinks, removeByEntityIdsAndLinkedTypes and the id-list
	 * remove.
	 */
	public void saveOrUpdateAll(List<EntityLink> entityLinks) {
		entityLinkDao.saveOrUpdateAll(entityLinks);
	}

	public Collection<Long> getEntityIdsByLinkedEntityNameIdMap(Map<String, List<Long>> columnValueMap, String linkedEntityTypeName, Collection<Long> linkedEntityIDs) throws RMsisException {
		return entityLinkDao.getEntityIdsByLinkedEntityNameIdMap(columnValueMap, linkedEntityTypeName, linkedEntityIDs);
	}

	public Map<Long, List<Long>> getEntityIdsMapByLinkedEntityIds(String linkedEntityTypeName, String linkTypeName, List<Long> linkedEntityIds, Set<Long> entityIDs) throws RMsisException {
		return entityLinkDao.getEntityIdsMapByLinkedEntityIds(linkedEntityTypeName, linkTypeName, linkedEntityIds, entityIDs);
	}

	/**
	 * Two copy forms: this one starts from entity ids and column names with a single id map; the
	 * next copies given links using separate maps for linked ids and entity ids.
	 */
	public List<EntityLink> copyEntityLinks(List<Long> entityIds, String linkedEntityTypeName, List<String> linkedEntityIdColumnNames, Map<Long, Long> idMap) throws RMsisException {
		return entityLinkDao.copyEntityLinks(entityIds, linkedEntityTypeName, linkedEntityIdColumnNames, idMap);
	}

	public List<EntityLink> copyEntityLinks(List<EntityLink> prevLinks, Map<Long, Long> linkedEntityIdMap, Map<Long, Long> entityIdMap) throws RMsisException {
		return entityLinkDao.copyEntityLinks(prevLinks, linkedEntityIdMap, entityIdMap);
	}

	public List<Long> getEntityIdsByLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getEntityIdsByLinkedEntityIds(linkedEntityIds, linkedEntityTypeName, linkTypeName);
	}

	public List<EntityLink> getByLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getByLinkedEntityIds(linkedEntityIds, linkedEntityTypeName, linkTypeName);
	}

	public List<EntityLink> getByLinkedEntityIdsButNotEntityId(Collection<Long> linkedEntityIds, Long entityId, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getByLinkedEntityIdsButNotEntityId(linkedEntityIds, entityId, linkedEntityTypeName, linkTypeName);
	}

	/**
	 * The filter flag is a Boolean object, not a primitive, so a null filter reaches the DAO as
	 * null instead of failing on unboxing here; filterLinkedEntityIds does the same.
	 */
	public List<Long> filterEntityIds(Collection<Long> entityIds, String linkedEntityTypeName, String linkTypeName, Boolean filter) throws RMsisException {
		return entityLinkDao.filterEntityIds(entityIds, linkedEntityTypeName, linkTypeName, filter);
	}

	public List<Long> filterLinkedEntityIds(Collection<Long> linkedEntityIds, String linkedEntityTypeName, String linkTypeName, Boolean filter) throws RMsisException {
		return entityLinkDao.filterLinkedEntityIds(linkedEntityIds, linkedEntityTypeName, linkTypeName, filter);
	}

	public List<EntityLink> getByEntityIds(Collection<Long> entityIds, String entityTypeName, String linkedEntityTypeName, String linkTypeName) throws RMsisException {
		return entityLinkDao.getByEntityIds(entityIds, entityTypeName, linkedEntityTypeName, linkTypeName);
	}

	/**
	 * The type-id counterpart of getByEntityIds, which takes type names; this form has no link
	 * type argument.
	 */
	public List<EntityLink> getByEntityIdsLong(Collection<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
		return entityLinkDao.getByEntityIdsLong(entityIds, entityTypeId, linkedEntityTypeId);
	}

	public Long getEntityIdByLinkedEntityId(Long linkedEntityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException {
		return entityLinkDao.getEntityIdByLinkedEntityId(linkedEntityId, entityTypeName, linkedEntityTypeName);
	}

	public EntityLink getEntityLinkByLinkedEntityId(Long linkedEntityId, String entityTypeName, String linkedEntityTypeName) throws RMsisException {
		return entityLinkDao.getEntityLinkByLinkedEntityId(linkedEntityId, entityTypeName, linkedEntityTypeName);
	}

	public List<Long> getLinkedEntityIdsByEntityIds(String entityTypeName, String linkedEntityTypeName, Collection<Long> entityIds) throws RMsisException {
		return entityLinkDao.getLinkedEntityIdsByEntityIds(entityTypeName, linkedEntityTypeName, entityIds);
	}

	public List<EntityLink> copyEntities(List<String> entitiesToProcess, String entityTypeName, List<Long> linkedEntityIds, Map<Long, Long> removedEntitiesMap) throws RMsisException {
		return entityLinkDao.copyEntities(entitiesToProcess, entityTypeName, linkedEntityIds, removedEntitiesMap);
	}

	public List<EntityLink> getRemovedEntityLinks(String linkedEntityTypeName, String entityTypeName) {
		return entityLinkDao.getRemovedEntityLinks(linkedEntityTypeName, entityTypeName);
	}

	public List<EntityLink> getByEntityIdsLongStateless(List<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) {
		return entityLinkDao.getByEntityIdsLongStateless(entityIds, entityTypeId, linkedEntityTypeId);
	}

	public List<EntityLink> getEntityLinks(String entityTypeName, String linkedEntityTypeName) {
		return entityLinkDao.getEntityLinks(entityTypeName, linkedEntityTypeName);
	}

	public void removeByEntityIdsAndLinkedTypes(List<Long> entityIds, String entityTypeName, List<String> linkedEntityTypeNames) {
		entityLinkDao.removeByEntityIdsAndLinkedTypes(entityIds, entityTypeName, linkedEntityTypeNames);
	}

	public Integer getRequirementLinksCountByFilter(List<Long> artifactIds, Map<String, Object> filter) throws RMsisException {
		return entityLinkDao.getRequirementLinksCountByFilter(artifactIds, filter);
	}

	public List<EntityLink> getRequirementLinksByFilter(List<Long> artifactIds, Map<String, Object> filter) throws RMsisException {
		return entityLinkDao.getRequirementLinksByFilter(artifactIds, filter);
	}

	public void remove(List<Long> ids) {
		entityLinkDao.remove(ids);
	}
}
