/*
 * Keeps field options, each tied to a field id and optionally to a parent option, ordered by
 * sortNumber then id, using the inherited generic DAO for single rows and HQL on Hibernate's
 * current session for the rest. Saving checks the text and sibling uniqueness before creating or
 * renaming; deleting first migrates or deletes stored field values that hold option ids as
 * strings; the hash methods build id lookups and a per-field hierarchy.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.GenericDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.EntityTypeName;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.FieldOptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FieldOptionManagerImpl extends GenericManagerImpl<FieldOption, Long> implements FieldOptionManager {

	@Autowired
	private SessionFactory sessionFactory;

	public FieldOptionManagerImpl(GenericDao<FieldOption, Long> fieldOptionDao) {
		super(fieldOptionDao);
	}

	/**
	 * optionId null or 0 appends a new option to the field's order: with three options already
	 * present its sortNumber becomes 4. Any other id loads that option and changes only its text,
	 * keeping its field, parent and position; parentFieldOptionId then only scopes the duplicate
	 * check.
	 */
	public FieldOption saveOrUpdateFieldOption(Long fieldId, Long optionId, String option, Long parentFieldOptionId) throws RMsisException {
		if (fieldId == null || option == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		if (option.trim().isEmpty()) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Option");
		}
		if (option.length() > 255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Option");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		// A clash needs the same parent (two nulls count as equal), exactly equal case-sensitive
		// untrimmed text and a different id, so re-saving an option under its own name passes.
		for (FieldOption fo : getByFieldId(fieldId)) {
			boolean sameParent = parentFieldOptionId == null ? fo.getParentFieldOptionId() == null : parentFieldOptionId.equals(fo.getParentFieldOptionId());
			if (sameParent && option.equals(fo.getOption()) && (optionId == null || !fo.getId().equals(optionId))) {
				throw new RMsisException("Option with this value already exists.");
			}
		}
		FieldOption fieldOption;
		if (optionId == null || optionId.equals(0L)) {
			fieldOption = new FieldOption();
			fieldOption.setFieldId(fieldId);
			fieldOption.setSortNumber(getByFieldId(fieldId).size() + 1);
			fieldOption.setParentFieldOptionId(parentFieldOptionId);
		} else {
			fieldOption = get(optionId);
		}
		fieldOption.setOption(option);
		return save(fieldOption);
	}

	/**
	 * Collects the option and only its direct children, one query deep. Each id's field values,
	 * stored as the id's string, are rewritten when migrate is set and optionMap holds a
	 * replacement under that string key, otherwise deleted: deleting 7 with child 9 and optionMap
	 * {"7": "12"} turns values "7" into "12" and deletes values "9". Any entity type other than
	 * the test-step constant targets RequirementField.
	 */
	public Map deleteFieldOption(Long fieldOptionId, String entityType, Map optionMap, boolean migrate) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		FieldOption fieldOption = get(fieldOptionId);
		List<Long> ids = new ArrayList<Long>();
		ids.add(fieldOption.getId());
		for (FieldOption child : (List<FieldOption>) session().createQuery("from FieldOption fo where fo.parentFieldOptionId = :id")
				.setParameter("id", fieldOption.getId()).list()) {
			ids.add(child.getId());
		}
		String entityField = EntityTypeName.TESTSTEP.equals(entityType) ? "TestStepField" : "RequirementField";
		for (Long id : ids) {
			String newValue = optionMap == null ? null : Util.getString(optionMap.get(String.valueOf(id)));
			if (migrate && newValue != null) {
				session().createQuery("update " + entityField + " set value = :newValue where fieldId = :fieldId and value = :oldValue")
						.setParameter("newValue", newValue).setParameter("fieldId", fieldOption.getFieldId())
						.setParameter("oldValue", String.valueOf(id)).executeUpdate();
			} else {
				session().createQuery("delete from " + entityField + " where fieldId = :fieldId and value = :oldValue")
						.setParameter("fieldId", fieldOption.getFieldId()).setParameter("oldValue", String.valueOf(id)).executeUpdate();
			}
		}
		// Removes in reverse collection order, children first and the requested option last.
		for (int i = ids.size() - 1; i >= 0; i--) {
			remove(ids.get(i));
		}
		result.put("hasErrors", false);
		return result;
	}

	public Map<String, String> getIdStringOptionHash() {
		Map<String, String> hash = new HashMap<String, String>();
		for (FieldOption fo : getAll()) {
			hash.put(fo.getId().toString(), fo.getOption());
		}
		return hash;
	}

	/**
	 * Groups option maps by field id in sortNumber-then-id order, then swaps each group for the
	 * hierarchy Util.makeFieldOptionHierarchy builds with idOptionHash, which holds every option's
	 * map by id across all fields. Fields keep the LinkedHashMap order of their first option, and
	 * replacing values of existing keys inside the keySet loop is not a structural change.
	 */
	public Map<Long, List<Map>> getFieldIdOptionsHash() {
		MultiValueMap<Long, Map> map = new MultiValueMap<Long, Map>();
		Map<Long, Map> idOptionHash = new HashMap<Long, Map>();
		for (FieldOption fo : (List<FieldOption>) session().createQuery("from FieldOption fo order by fo.sortNumber, fo.id").list()) {
			Map optionMap = fo.toMap();
			map.put(fo.getFieldId(), optionMap);
			idOptionHash.put(fo.getId(), optionMap);
		}
		Map<Long, List<Map>> fieldIdOptionsHash = map.getMap();
		for (Long fieldId : fieldIdOptionsHash.keySet()) {
			fieldIdOptionsHash.put(fieldId, Util.makeFieldOptionHierarchy(fieldIdOptionsHash.get(fieldId), idOptionHash));
		}
		return fieldIdOptionsHash;
	}

	public Map<Long, String> getIdOptionHash() {
		return getIdOptionHash(false);
	}

	public Map<Long, String> getIdOptionHash(boolean includeDeleted) {
		Map<Long, String> hash = new HashMap<Long, String>();
		for (FieldOption fo : getAll()) {
			hash.put(fo.getId(), fo.getOption());
		}
		return hash;
	}

	public List<FieldOption> getByFieldId(Long fieldId) {
		return session().createQuery("from FieldOption fo where fo.fieldId = :fieldId order by fo.sortNumber, fo.id")
				.setParameter("fieldId", fieldId).list();
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
