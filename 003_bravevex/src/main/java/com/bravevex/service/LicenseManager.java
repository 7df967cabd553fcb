/*
 * Declares License storage and checks keyed by a type string. create stores a key with its type,
 * isLicenseValid and getLicenseMap evaluate a type, and two count methods return ints.
 */
package com.bravevex.service;

import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.License;

import com.bravevex.service.GenericManager;

public interface LicenseManager extends GenericManager<License, Long> {
	License create(String licenseKey, String type);
	String getLatestLicenseKey();
	Boolean isLicenseValid(String type);
	/**
	 * This form also takes the License to check against, instead of only the type.
	 */
	Boolean isLicenseValid(String type, License latest);
	LicenseKey getLicenseMap(String type);
	LicenseKey getLicenseMap(String productType, String licenseKey);
	
	public int noOfUsersRemainingInLicense(String type);
	
	int getLicenseCount();
}
