/*
 * Records and reads change history for projects by delegating to the ChangeGroupDao. Creation
 * comes in three overloads. The short one takes user, project, entity type name and entity id. The
 * two long forms add a changed item's entity type, field name, operation, old and new values,
 * strings, database values, versions and an existing change group id. They differ only in giving
 * entity types as Long ids or as Strings. Entity link changes can be recorded singly or as a list.
 * History is read per project with filters, per entity, or as a count.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ChangeGroupDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.service.ChangeGroupManager;

import java.util.List;
import java.util.Map;

public class ChangeGroupManagerImpl extends GenericManagerImpl<ChangeGroup, Long> implements ChangeGroupManager {

	private final ChangeGroupDao changeGroupDao;

	public ChangeGroupManagerImpl(ChangeGroupDao changeGroupDao) {
		super(changeGroupDao);
		this.changeGroupDao = changeGroupDao;
	}

	public ChangeGroup addEntityLinkHistory(Long userId, Long projectId, EntityLink el, String operationType, Long changeGroupId) throws RMsisException {
		return changeGroupDao.addEntityLinkHistory(userId, projectId, el, operationType, changeGroupId);
	}

	/**
	 * List form of addEntityLinkHistory; it takes the same user, project, operation and change
	 * group id for all links and returns a list of change groups.
	 */
	public List<ChangeGroup> addEntityLinksHistory(Long userId, Long projectId, List<EntityLink> els, String operationType, Long changeGroupId) throws RMsisException {
		return changeGroupDao.addEntityLinksHistory(userId, projectId, els, operationType, changeGroupId);
	}

	public ChangeGroup create(Long userId, Long projectId, String entityType, Long entityId) throws RMsisException {
		return changeGroupDao.create(userId, projectId, entityType, entityId);
	}

	/**
	 * Entity types are given as Long ids here; the overload at the end of the class takes the same
	 * fields with String type names.
	 */
	public ChangeGroup create(Long userId, Long projectId, Long entityTypeId, Long entityId, Long ciEntityTypeId, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		return changeGroupDao.create(userId, projectId, entityTypeId, entityId, ciEntityTypeId, fieldName, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}

	/**
	 * Removes the change groups and change items selected by operation name in one DAO call.
	 */
	public void deleteChangeGroupAndChangeItemByOperations(List<String> operations) {
		changeGroupDao.deleteChangeGroupAndChangeItemByOperations(operations);
	}

	public List<ChangeGroup> getChangeGroups(Long projectId, Map<String,Object> filters) throws RMsisException {
		return changeGroupDao.getChangeGroups(projectId, filters);
	}

	public List<ChangeGroup> getChangeGroupsByEntityId(Long projectId, Long entityId, String entityType) throws RMsisException {
		return changeGroupDao.getChangeGroupsByEntityId(projectId, entityId, entityType);
	}

	/**
	 * Takes the same filter map as getChangeGroups, so a count and its page of results can be
	 * asked for with one filter.
	 */
	public Integer getChangeGroupsCount(Long projectId, Map<String,Object> filters) throws RMsisException {
		return changeGroupDao.getChangeGroupsCount(projectId, filters);
	}

	public ChangeGroup create(Long userId, Long projectId, String entityType, Long entityId, String ciEntityType, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		return changeGroupDao.create(userId, projectId, entityType, entityId, ciEntityType, fieldName, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}
}
