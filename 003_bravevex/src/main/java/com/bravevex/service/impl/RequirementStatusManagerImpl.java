/*
 * Manages requirement statuses, which its own HQL query splits into groups by isPlanned. Twelve
 * methods only forward to RequirementStatusDao; the rest add color backfill and parsing, trimmed
 * create-or-rename with a duplicate check, soft deletion that first moves requirements to a
 * replacement status, and id lists read from that ordered query on Hibernate's current session.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.enums.Color;
import com.bravevex.service.RequirementStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RequirementStatusManagerImpl extends GenericManagerImpl<RequirementStatus, Long> implements RequirementStatusManager {

	private final RequirementStatusDao requirementStatusDao;

	@Autowired
	private SessionFactory sessionFactory;

	public RequirementStatusManagerImpl(RequirementStatusDao requirementStatusDao) {
		super(requirementStatusDao);
		this.requirementStatusDao = requirementStatusDao;
	}

	public List<RequirementStatus> getRequirementStatusList(boolean lightWeight) {
		return requirementStatusDao.getRequirementStatusList(lightWeight);
	}

	public Long getDefaultRequirementStatusId(boolean lightWeight) {
		return requirementStatusDao.getDefaultRequirementStatusId(lightWeight);
	}

	public Long getIdByName(String name, boolean lightWeight) {
		return requirementStatusDao.getIdByName(name, lightWeight);
	}

	public RequirementStatus getByName(String name, boolean lightWeight) {
		return requirementStatusDao.getByName(name, lightWeight);
	}

	public RequirementStatus create(String name, boolean actionState, boolean endState, int order) {
		return requirementStatusDao.create(name, actionState, endState, order);
	}

	public RequirementStatus createIfNotExists(String name, boolean actionState, boolean endState, int order) {
		return requirementStatusDao.createIfNotExists(name, actionState, endState, order);
	}

	public RequirementStatus updateIfNotExists(String name, boolean actionState, boolean endState, int order) {
		return requirementStatusDao.updateIfNotExists(name, actionState, endState, order);
	}

	public Map<String, Long> getNameIdHash(boolean lightWeight) {
		return requirementStatusDao.getNameIdHash(lightWeight);
	}

	public Map<Long, String> getIdNameHash(boolean lightWeight) {
		return requirementStatusDao.getIdNameHash(lightWeight);
	}

	public String getNameById(Long id) {
		return requirementStatusDao.getNameById(id);
	}

	public List<Long> getIdsByNames(List<String> names, boolean bulk) throws RMsisException {
		return requirementStatusDao.getIdsByNames(names, bulk);
	}

	public List<RequirementStatus> getByNames(List<String> names, boolean bulk) throws RMsisException {
		return requirementStatusDao.getByNames(names, bulk);
	}

	/**
	 * Gives Color.UNKNOW to each status lacking a color and saves only those, so repeated calls
	 * change nothing further.
	 */
	public void initializeColors() {
		for (RequirementStatus status : getAll()) {
			if (status.getColor() == null) {
				status.setColor(Color.UNKNOW);
				save(status);
			}
		}
	}

	/**
	 * releaseId holds the status id: null creates, anything else renames that status. The name is
	 * trimmed before both the lookup and the save; a blank name fails, and a name held by a
	 * different status fails, while keeping a status's own name passes. A new status goes last in
	 * its group: with four statuses there, its order is 5.
	 */
	public RequirementStatus upsurt(Long releaseId, String name, boolean bulk) throws RMsisException {
		if (name == null || name.trim().isEmpty()) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Status");
		}
		name = name.trim();
		RequirementStatus existing = requirementStatusDao.getByName(name, bulk);
		if (existing != null && !existing.getId().equals(releaseId)) {
			throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, "Status");
		}
		if (releaseId == null) {
			return requirementStatusDao.create(name, bulk, true, getFullRequirementStatusList(bulk).size() + 1);
		}
		RequirementStatus status = get(releaseId);
		status.setName(name);
		return save(status);
	}

	/**
	 * The name is upper-cased before Color.valueOf, so "blue" is looked up as "BLUE"; an unknown
	 * name becomes an RMsisException with INTERNAL_ERROR, and null clears the color.
	 */
	public RequirementStatus updateColor(Long id, String color) throws RMsisException {
		RequirementStatus status = get(id);
		try {
			status.setColor(color == null ? null : Color.valueOf(color.toUpperCase()));
		} catch (IllegalArgumentException e) {
			throw new RMsisException(ET.INTERNAL_ERROR, "Invalid color " + color);
		}
		return save(status);
	}

	/**
	 * For each id, every Requirement using it is moved to a replacement and the status is
	 * deactivated, not removed. The replacement comes from filterMap under the id's string key; if
	 * that is missing or is also being deleted, the default for the status's isPlanned group is
	 * used, and if that is also missing or listed, the call fails. Example: deleting [3, 4] with
	 * {"3": "4"} skips 4 and falls back to the default. Ids before a failing one have already been
	 * processed in this session.
	 */
	public Map<String, Object> deleteOptions(List<Long> ids, Map<String, Object> filterMap, Boolean selectAll) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Long> statusIds = new ArrayList<Long>(ids);
		for (Long id : statusIds) {
			RequirementStatus status = get(id);
			Long newId = filterMap == null ? null : Util.getLong(filterMap.get(String.valueOf(id)));
			if (newId == null || statusIds.contains(newId)) {
				newId = requirementStatusDao.getDefaultRequirementStatusId(status.getIsPlanned());
			}
			if (newId == null || statusIds.contains(newId)) {
				throw new RMsisException(ET.CANNOT_DELTEE_ALL_OPTIONS, null);
			}
			session().createQuery("update Requirement set requirementStatusId = :newId where requirementStatusId = :oldId")
					.setParameter("newId", newId).setParameter("oldId", id).executeUpdate();
			status.setIsActive(false);
			save(status);
		}
		result.put("hasErrors", false);
		return result;
	}

	/**
	 * Keeps statuses of the group whose name exactly equals none of the eleven SC system names.
	 */
	public List<Long> getCustomStatusIds(boolean lightWeightStatus) {
		List<String> systemNames = Arrays.asList(SC.RPT_OPEN, SC.RPT_ASSIGNED, SC.RPT_REVIEW, SC.RPT_REQUEST_APPROVAL, SC.RPT_APPROVED,
				SC.RPT_COMPLETED, SC.RPT_CLOSED, SC.RUT_NEW, SC.RUT_VALID, SC.RUT_INVALID, SC.RUT_DEFERRED);
		List<Long> ids = new ArrayList<Long>();
		for (RequirementStatus status : getFullRequirementStatusList(lightWeightStatus)) {
			if (!systemNames.contains(status.getName())) {
				ids.add(status.getId());
			}
		}
		return ids;
	}

	public List<Long> getAllIds(boolean lightWeightStatus) {
		List<Long> ids = new ArrayList<Long>();
		for (RequirementStatus status : getFullRequirementStatusList(lightWeightStatus)) {
			ids.add(status.getId());
		}
		return ids;
	}

	/**
	 * Includes rows regardless of isActive; upsurt's new sort position, getCustomStatusIds and
	 * getAllIds all read this list.
	 */
	public Collection<RequirementStatus> getFullRequirementStatusList(boolean lightWeightStatus) {
		return session().createQuery("from RequirementStatus rs where rs.isPlanned = :isPlanned order by rs.sortNumber asc")
				.setParameter("isPlanned", lightWeightStatus).list();
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
