/*
 * Data access for preferences that uses the name-and-description lookup and creation contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Preference;

public interface PreferenceDao extends NameDescriptionEntityDao<Preference, Long> {
}
