/*
 * Data access for license records tied to a system code. It stores keys, reads the latest key, and
 * builds a LicenseKey from a stored or given key. It also checks validity and reports how many
 * users remain in the license.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.License;

public interface LicenseDao extends BaseDao<License, Long> {
	License create(String systemCode, String key);
	String getLatestLicenseKey();
	int getLicenseCount();
	LicenseKey getLicenseMap(String systemCode);
	LicenseKey getLicenseMap(String systemCode, String licenseKey);
	Boolean isLicenseValid(String systemCode);
	Boolean isLicenseValid(String systemCode, License license);
	int noOfUsersRemainingInLicense(String systemCode);
}
