/*
 * Registers a Spring repository bean named preferenceDao for Preference; all of its behaviour
 * comes from NameDescriptionEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.PreferenceDao;
import com.bravevex.rmsis.model.Preference;

import org.springframework.stereotype.Repository;

@Repository("preferenceDao")
public class PreferenceDaoHibernate extends NameDescriptionEntityDaoHibernate<Preference, Long> implements PreferenceDao {

	public PreferenceDaoHibernate() {
		super(Preference.class);
	}
}
