/*
 * Holds the result of checking a license key: the key and system code, the time, support and user
 * limits, whether each has been reached, and the key and licence validity flags. KeyParser builds
 * it with the short constructor and fills it through add; the long constructor does both steps and
 * also fills the error list. getLicenseMap exposes the fields as a map and caches the first one it
 * builds, while setErrors turns failed checks into messages.
 */
package com.bravevex.rmsis.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKey {

	private String licenseKey = null;
	private String systemCode = null;
	private Boolean isTimeLimited = null;
	private Boolean isUserLimited = null;
	/**
	 * False by default, so an object never filled through add reports an invalid key and licence.
	 */
	private Boolean isKeyValid = false;
	private Boolean isLicenseValid = false;
	private Boolean isKeyInstalled = null;
	
	private Boolean isUserLimitExceeded = null;
	private Boolean hasTimeExpired = null;
	
	private Boolean isSupportTimeLimited = null;
	private Boolean hasSupportTimeExpired = null;
	
	private Boolean isTrialLicense = null;
	private Boolean isDevelopmentLicense = null;
	private Boolean hasConfluenceSupport = null;
	
	private Long licenseId = null;
	
	private Long expiryTimestamp = null;
	private Long supportExpiryTimestamp = null;
	
	/**
	 * The constructor and add replace these zeros and can set them to null.
	 */
	private Long noOfUsers = 0l;
	private Long currentNoOfUsers = 0l;
	
	/**
	 * Filled only by setErrors, so it stays empty for objects built with the four-argument
	 * constructor.
	 */
	List<String> errors = new ArrayList<String>();

	Map licenseMap = null;
	public LicenseKey(String systemCode, String licenseKey, Long currentNoOfUsers, Boolean isKeyInstalled) {
		this.systemCode = systemCode;
		this.licenseKey = licenseKey;
		this.currentNoOfUsers = currentNoOfUsers;
		this.isKeyInstalled = isKeyInstalled;
	}
	
	public LicenseKey(String systemCode, String licenseKey, Long licenseId, Boolean isTimeLimited, Long expiryTimestamp, Boolean isSupportTimeLimited, Long supportExpiryTimestamp, Boolean isUserLimited, Long noOfUsers, Long currentNoOfUsers, Boolean isUserLimitExceeded, Boolean isTrialLicense, Boolean isKeyValid, Boolean isLicenseValid, Boolean isKeyInstalled, Boolean hasTimeExpired, Boolean hasSupportTimeExpired) {
		this(systemCode, licenseKey, currentNoOfUsers, isKeyInstalled);
		add(licenseId, isTimeLimited, expiryTimestamp, isSupportTimeLimited, supportExpiryTimestamp, isUserLimited, noOfUsers, isUserLimitExceeded, isTrialLicense, isKeyValid, isLicenseValid, hasTimeExpired, hasSupportTimeExpired);
		// Runs after add so the messages reflect the flags just passed in.
		setErrors();
	}
	
	/**
	 * Overwrites all thirteen parse results, nulls included. The key, system code, current user
	 * count, install flag and the development and hasConfluenceSupport flags stay as they were.
	 * Returns this for chaining.
	 */
	public LicenseKey add(Long licenseId, Boolean isTimeLimited, Long expiryTimestamp, Boolean isSupportTimeLimited, Long supportExpiryTimestamp, Boolean isUserLimited, Long noOfUsers, Boolean isUserLimitExceeded, Boolean isTrialLicense, Boolean isKeyValid, Boolean isLicenseValid, Boolean hasTimeExpired, Boolean hasSupportTimeExpired) {
		this.licenseId = licenseId;
		this.isTimeLimited = isTimeLimited;
		this.expiryTimestamp = expiryTimestamp;
		this.isSupportTimeLimited = isSupportTimeLimited;
		this.supportExpiryTimestamp = supportExpiryTimestamp;
		this.isUserLimited = isUserLimited;
		this.noOfUsers = noOfUsers;
		this.isUserLimitExceeded = isUserLimitExceeded;
		this.isTrialLicense = isTrialLicense;
		this.isKeyValid = isKeyValid;
		this.isLicenseValid = isLicenseValid;
		this.hasTimeExpired = hasTimeExpired;
		this.hasSupportTimeExpired = hasSupportTimeExpired;
		
		return this;
	}
	
	public Long getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(Long licenseId) {
		this.licenseId = licenseId;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public Boolean isTimeLimited() {
		return isTimeLimited;
	}

	public void setIsTimeLimited(Boolean isTimeLimited) {
		this.isTimeLimited = isTimeLimited;
	}

	public Long getExpiryTimestamp() {
		return expiryTimestamp;
	}

	public void setExpiryTimestamp(Long expiryTimestamp) {
		this.expiryTimestamp = expiryTimestamp;
	}
	
	/**
	 * Reads the timestamp as milliseconds, which is what KeyParser stores after scaling seconds by
	 * 1000; a zero timestamp still gives a Date, not null.
	 */
	public Date getExpiryDate() {
		if(expiryTimestamp != null) {
			return new Date(expiryTimestamp);
		}
		return null;
	}

	public Boolean isSupportTimeLimited() {
		return isSupportTimeLimited;
	}

	public void setIsSupportTimeLimited(Boolean isSupportTimeLimited) {
		this.isSupportTimeLimited = isSupportTimeLimited;
	}
	
	public Long getSupportExpiryTimestamp() {
		return supportExpiryTimestamp;
	}

	public void setSupportExpiryTimestamp(Long supportExpiryTimestamp) {
		this.supportExpiryTimestamp = supportExpiryTimestamp;
	}
	
	/**
	 * Follows the same rule as getExpiryDate, applied to the support timestamp.
	 */
	public Date getSupportExpiryDate() {
		if(supportExpiryTimestamp != null) {
			return new Date(supportExpiryTimestamp);
		}
		return null;
	}


	public Boolean isUserLimited() {
		return isUserLimited;
	}

	public void setIsUserLimited(Boolean isUserLimited) {
		this.isUserLimited = isUserLimited;
	}

	public Long getNoOfUsers() {
		return noOfUsers;
	}

	public void setNoOfUsers(Long noOfUsers) {
		this.noOfUsers = noOfUsers;
	}

	public Long getCurrentNoOfUsers() {
		return currentNoOfUsers;
	}
	
	public void setCurrentNoOfUsers(Long currentNoOfUsers) {
		this.currentNoOfUsers = currentNoOfUsers;
	}
	
	public Boolean isUserLimitExceeded() {
		return isUserLimitExceeded;
	}

	public void setIsUserLimitExceeded(Boolean isUserLimitExceeded) {
		this.isUserLimitExceeded = isUserLimitExceeded;
	}

	public Boolean isKeyValid() {
		return isKeyValid;
	}

	public void setIsKeyValid(Boolean isKeyValid) {
		this.isKeyValid = isKeyValid;
	}
	
	
	public Boolean isLicenseValid() {
		return isLicenseValid;
	}

	public void setIsLicenseValid(Boolean isLicenseValid) {
		this.isLicenseValid = isLicenseValid;
	}
	public Boolean isKeyInstalled() {
		return isKeyInstalled;
	}

	public void setIsKeyInstalled(Boolean isKeyInstalled) {
		this.isKeyInstalled = isKeyInstalled;
	}

	public Boolean hasTimeExpired() {
		return hasTimeExpired;
	}

	public void setHasExpired(Boolean hasTimeExpired) {
		this.hasTimeExpired = hasTimeExpired;
	}
	
	public Boolean hasSupportTimeExpired() {
		return hasSupportTimeExpired;
	}
	
	public void setHasSupportTimeExpired(Boolean hasSupportTimeExpired) {
		this.hasSupportTimeExpired = hasSupportTimeExpired;
	}
	
	public Boolean isTrialLicense() {
		return isTrialLicense;
	}
	
	public Boolean isDevelopmentLicense() {
		return isDevelopmentLicense;
	}
	
	public void setIsDevelopmentLicense(Boolean isDevelopmentLicense) {
		this.isDevelopmentLicense = isDevelopmentLicense;
	}
	
	/**
	 * hasConfluenceSupport has no getter; it can be read only through the license map.
	 */
	public void setHasConfluenceSupport(Boolean hasConfluenceSupport) {
		this.hasConfluenceSupport = hasConfluenceSupport;
	}
	
	/**
	 * Rebuilds the cache from the current fields. The expiry timestamp goes under the key
	 * "expiryTimestmap", so readers must use that exact string.
	 */
	public Map setLicenseMap() {
		licenseMap = new HashMap();
		licenseMap.put("licenseId", licenseId); 
		licenseMap.put("systemCode", systemCode);
		licenseMap.put("licenseKey", licenseKey);
		licenseMap.put("isTimeLimited", isTimeLimited);
		licenseMap.put("expiryTimestmap", expiryTimestamp);
		licenseMap.put("expiryDate", getExpiryDate());
		licenseMap.put("isSupportTimeLimited", isSupportTimeLimited);
		licenseMap.put("supportExpiryTimestamp", supportExpiryTimestamp);
		licenseMap.put("supportExpiryDate", getSupportExpiryDate());
		licenseMap.put("isUserLimited", isUserLimited);
		licenseMap.put("noOfUsers", noOfUsers);
		licenseMap.put("currentNoOfUsers", currentNoOfUsers);
		licenseMap.put("isUserLimitExceeded", isUserLimitExceeded);
		licenseMap.put("isTrialLicense", isTrialLicense);
		licenseMap.put("isDevelopmentLicense", isDevelopmentLicense);
		licenseMap.put("hasConfluenceSupport", hasConfluenceSupport);
		licenseMap.put("isKeyValid", isKeyValid); 
		licenseMap.put("isLicenseValid", isLicenseValid);
		licenseMap.put("isKeyInstalled", isKeyInstalled);
		licenseMap.put("hasTimeExpired", hasTimeExpired);
		licenseMap.put("hasSupportTimeExpired", hasSupportTimeExpired);
		
		return licenseMap;
	}
	
	public Map getLicenseMap() {
		// The map is built only once; later changes through setters stay hidden until
		// setLicenseMap is called again.
		if(licenseMap == null) {
			setLicenseMap();
		}
		return licenseMap;
	}
	
	/**
	 * A null flag counts as a failure, so an object with unresolved checks gets all three
	 * messages. Each call appends again, so calling it twice repeats them.
	 */
	public void setErrors() {
		// The null test comes first so a null Boolean is never unboxed.
		if(isKeyValid == null || isKeyValid == false) {
			errors.add("License key is not valid");
		}
		if(hasTimeExpired == null || hasTimeExpired == true) {
			errors.add("Your license has expired");
		}
		if(isUserLimitExceeded== null || isUserLimitExceeded == true) {
			errors.add("Number of active users has exceeded the permissible limit");
		}
	}
}
