/*
 * Declares name-keyed Preference storage: create and createIfNotExists take a name and a value,
 * and getByName reads a preference back.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Preference;

import com.bravevex.service.GenericManager;

public interface PreferenceManager extends GenericManager<Preference, Long>{
	Preference create(String name, String value);
	
	Preference createIfNotExists(String name, String value);
	
	Preference getByName(String name);
}
