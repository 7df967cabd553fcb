/*
 * Hibernate data access shared by weighted option types, such as priorities, that requirements
 * point to through an id property. Options are soft deleted through a "remove" flag, and most
 * queries go through optionsCriteria so removed rows drop out. One option at a time is meant to
 * carry isDefault: setDefaultOptionId clears it on the others, and deleteOptions promotes a
 * remaining option when needed. deleteOptions first counts the requirements that use the options,
 * then asks for confirmation or moves those requirements to replacement options before marking the
 * options removed.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.WeightageEntityDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.WeightageEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Options with a weight and one default (priority, criticality, feasibility, technical risk), soft deleted.
 * Requirements refer to them by the property named after the class (priorityId, criticalityId …).
 */
public abstract class WeightageEntityDaoHibernate<T extends WeightageEntity, PK extends Serializable> extends BaseDaoHibernate<T, PK> implements WeightageEntityDao<T, PK> {
	/**
	 * Kept as well as passed to super because the reflective creation, criteria and HQL property
	 * name in this class all need the concrete class.
	 */
	private final Class<T> persistentClass;

	public WeightageEntityDaoHibernate(Class<T> persistentClass) {
		super(persistentClass);
		this.persistentClass = persistentClass;
	}

	/**
	 * Builds the Requirement column name from the class name. For example, "Priority" gives "p" +
	 * "riority" + "Id" = "priorityId". Renaming a subclass therefore changes which requirement
	 * property deleteOptions updates.
	 */
	private String requirementProperty() {
		String name = persistentClass.getSimpleName();
		return Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Id";
	}

	/**
	 * Limits every criteria-based query to options with remove = false, so soft-deleted options
	 * are not listed, counted, defaulted or matched by name.
	 */
	private Criteria optionsCriteria() {
		return getSessionFactory().getCurrentSession().createCriteria(persistentClass)
				.add(Restrictions.eq("remove", Boolean.FALSE));
	}

	/**
	 * Needs a no-argument constructor on the concrete class. Reflection failures become an
	 * unchecked IllegalStateException.
	 */
	public T create(String name, Integer weight, boolean isDefault) {
		try {
			T obj = persistentClass.newInstance();
			obj.setName(name);
			obj.setWeight(weight);
			obj.setIsDefault(isDefault);
			return save(obj);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public Long getDefaultOptionId() {
		List<T> options = optionsCriteria().add(Restrictions.eq("isDefault", Boolean.TRUE)).list();
		// If several non-removed options have isDefault set, the first row returned is used. If
		// none has it, the result is null.
		return options.isEmpty() ? null : options.get(0).getId();
	}

	public List<T> getAllOptions() {
		return optionsCriteria().addOrder(Order.desc("weight")).list();
	}

	/**
	 * Runs only when getAll returns nothing. Each row is {name, weight, default}, for example
	 * {"High", "3", "true"}. A weight that is not a number throws NumberFormatException partway
	 * through the batch.
	 */
	public void firstTimeInsert(String[][] options) {
		if(!getAll().isEmpty()) return;
		for(String[] option : options) {
			create(option[0], Integer.valueOf(option[1]), Boolean.parseBoolean(option[2]));
		}
	}

	/**
	 * Built from getAll, not from optionsCriteria.
	 */
	public Map<Long, String> getIdNameHash() {
		Map<Long, String> hash = new HashMap<Long, String>();
		for(T obj : getAll()) {
			hash.put(obj.getId(), obj.getName());
		}
		return hash;
	}

	public String getNameById(Long id) {
		// Loads by primary key without the remove filter, so an option that was soft deleted still
		// resolves to its name.
		if(id == null) return null;
		T obj = getSessionFactory().getCurrentSession().get(persistentClass, id);
		return obj == null ? null : obj.getName();
	}

	public Long getIdByName(String name) {
		List<T> options = optionsCriteria().add(Restrictions.eq("name", name)).list();
		return options.isEmpty() ? null : options.get(0).getId();
	}

	public List<T> getOptions(Map<String, Object> filter) throws RMsisException {
		return setPaginatorFilter(optionsCriteria().addOrder(Order.desc("weight")), filter).list();
	}

	/**
	 * Counts all non-removed options.
	 */
	public Integer getOptionsCount(Map<String, Object> filter) throws RMsisException {
		return getCriteriaCount(optionsCriteria());
	}

	/**
	 * Soft deletes the options. Requirements using one of them move to the option that optionMap gives for its id,
	 * else to the default option; without confirm the caller is asked first when requirements use them.
	 */
	public Map deleteOptions(List<Long> optionIds, Map optionMap, Boolean confirm) throws RMsisException {
		// Every return path carries hasErrors = false. A confirmation prompt is signalled by the
		// extra "confirm" key, not by an error.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hasErrors", false);
		if(optionIds == null || optionIds.isEmpty()) return result;

		// The options that survive this delete, highest weight first. At least one must remain, so
		// that requirements always have a target.
		List<T> remaining = optionsCriteria().add(Restrictions.not(Restrictions.in("id", optionIds))).addOrder(Order.desc("weight")).list();
		if(remaining.isEmpty()) {
			throw new RMsisException(ET.CANNOT_DELTEE_ALL_OPTIONS, null);
		}
		String property = requirementProperty();
		// The property name is joined into the HQL text, while the ids are bound as a parameter
		// list.
		Long used = (Long) getSessionFactory().getCurrentSession()
				.createQuery("select count(r.id) from Requirement r where r." + property + " in (:ids)")
				.setParameterList("ids", optionIds).uniqueResult();
		// Without confirm == TRUE, nothing changes yet. For example, if 5 requirements use the
		// options, the caller gets "5 requirement(s) use..." and must call again with confirm.
		if(used > 0 && !Boolean.TRUE.equals(confirm)) {
			result.put("confirm", used + " requirement(s) use the selected option(s). Do you want to delete them?");
			return result;
		}

		T defaultOption = null;
		for(T option : remaining) {
			if(Boolean.TRUE.equals(option.getIsDefault())) defaultOption = option;
		}
		// If no surviving option is the default, the highest-weight survivor is promoted before it
		// is used as the fallback target.
		if(defaultOption == null) {
			defaultOption = remaining.get(0);
			defaultOption.setIsDefault(true);
			getHibernateTemplate().saveOrUpdate(defaultOption);
		}
		for(Long optionId : optionIds) {
			// optionMap is keyed by the String form of the old id, for example "7". The value is
			// converted with Util.getLong.
			Long newId = optionMap == null ? null : Util.getLong(optionMap.get(String.valueOf(optionId)));
			// A replacement that is missing, or is also being deleted, falls back to the default.
			// For example, deleting 3 and 4 with {"3": 4} moves option 3's requirements to the
			// default, not to 4.
			if(newId == null || optionIds.contains(newId)) newId = defaultOption.getId();
			getSessionFactory().getCurrentSession()
				.createQuery("update Requirement set " + property + "=:newId where " + property + "=:oldId")
				.setParameter("newId", newId).setParameter("oldId", optionId).executeUpdate();

			// The requirements are repointed before the option is marked removed and stripped of
			// its default flag.
			T option = getSessionFactory().getCurrentSession().get(persistentClass, optionId);
			if(option != null) {
				option.setIsDefault(false);
				option.setRemove(true);
				getHibernateTemplate().saveOrUpdate(option);
			}
		}
		// Flushes the pending updates before the result is returned.
		getHibernateTemplate().flush();
		return result;
	}

	public T saveOrUpdateOptionAttribute(Long optionId, String name, Integer weight, Boolean isDefault) throws RMsisException {
		T option;
		// An id of null or 0 means a new option. It is always created as non-default, and the
		// default flag is applied below only through setDefaultOptionId.
		if(optionId == null || optionId == 0) {
			option = create(name, weight, false);
		} else {
			// For an existing option, null name or weight leaves that field unchanged. isDefault
			// false does not clear an existing default.
			option = get((PK) optionId);
			if(name != null) option.setName(name);
			if(weight != null) option.setWeight(weight);
		}
		if(Boolean.TRUE.equals(isDefault)) {
			return setDefaultOptionId(option.getId());
		}
		return save(option);
	}

	public T setDefaultOptionId(Long optionId) throws RMsisException {
		T option = getSessionFactory().getCurrentSession().get(persistentClass, optionId);
		// A removed option cannot become the default and is reported as not found.
		if(option == null || Boolean.TRUE.equals(option.getRemove())) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Option");
		}
		// Clears the flag on every other non-removed option, so only the given option remains the
		// default.
		for(T other : getAllOptions()) {
			if(Boolean.TRUE.equals(other.getIsDefault()) && !other.getId().equals(optionId)) {
				other.setIsDefault(false);
				getHibernateTemplate().saveOrUpdate(other);
			}
		}
		option.setIsDefault(true);
		return save(option);
	}
}
