/*
 * Service contract for ChangeGroup records. It creates groups from entity changes and from
 * entity-link operations, and queries them by project with a filter map or by entity. It also
 * deletes groups together with their change items by a list of operation names.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.EntityLink;

import java.util.List;
import java.util.Map;

public interface ChangeGroupManager extends GenericManager<ChangeGroup, Long> {
	ChangeGroup addEntityLinkHistory(Long userId, Long projectId, EntityLink el, String operationType, Long changeGroupId) throws RMsisException;

	/**
	 * List form of addEntityLinkHistory: it takes several EntityLinks with one operation type and
	 * change-group id.
	 */
	List<ChangeGroup> addEntityLinksHistory(Long userId, Long projectId, List<EntityLink> els, String operationType, Long changeGroupId) throws RMsisException;

	ChangeGroup create(Long userId, Long projectId, String entityType, Long entityId) throws RMsisException;

	/**
	 * The two long create overloads differ only in naming the entity and change-item types by Long
	 * ids or by Strings. Both carry old and new values as text, display strings, database ids and
	 * versions, plus a change-group id.
	 */
	ChangeGroup create(Long userId, Long projectId, Long entityTypeId, Long entityId, Long ciEntityTypeId, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException;

	ChangeGroup create(Long userId, Long projectId, String entityType, Long entityId, String ciEntityType, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException;

	void deleteChangeGroupAndChangeItemByOperations(List<String> operations);

	/**
	 * getChangeGroups and getChangeGroupsCount take the same project id and filters map.
	 */
	List<ChangeGroup> getChangeGroups(Long projectId, Map<String,Object> filters) throws RMsisException;

	List<ChangeGroup> getChangeGroupsByEntityId(Long projectId, Long entityId, String entityType) throws RMsisException;

	Integer getChangeGroupsCount(Long projectId, Map<String,Object> filters) throws RMsisException;
}
