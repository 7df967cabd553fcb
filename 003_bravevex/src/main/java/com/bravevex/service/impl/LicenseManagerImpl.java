/*
 * License service whose methods, inherited ones included, all go to one LicenseDao. The
 * constructor gives that DAO to GenericManagerImpl and also keeps it under its own type for the
 * license calls. Those calls pass their arguments through and return the DAO's answer unchanged.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.LicenseDao;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.License;
import com.bravevex.service.LicenseManager;

public class LicenseManagerImpl extends GenericManagerImpl<License, Long> implements LicenseManager {

	private final LicenseDao licenseDao;

	public LicenseManagerImpl(LicenseDao licenseDao) {
		super(licenseDao);
		this.licenseDao = licenseDao;
	}

	public License create(String licenseKey, String type) {
		return licenseDao.create(licenseKey, type);
	}

	public String getLatestLicenseKey() {
		return licenseDao.getLatestLicenseKey();
	}

	public Boolean isLicenseValid(String type) {
		return licenseDao.isLicenseValid(type);
	}

	public Boolean isLicenseValid(String type, License latest) {
		return licenseDao.isLicenseValid(type, latest);
	}

	public LicenseKey getLicenseMap(String type) {
		return licenseDao.getLicenseMap(type);
	}

	public LicenseKey getLicenseMap(String productType, String licenseKey) {
		return licenseDao.getLicenseMap(productType, licenseKey);
	}

	public int noOfUsersRemainingInLicense(String type) {
		return licenseDao.noOfUsersRemainingInLicense(type);
	}

	public int getLicenseCount() {
		return licenseDao.getLicenseCount();
	}
}
