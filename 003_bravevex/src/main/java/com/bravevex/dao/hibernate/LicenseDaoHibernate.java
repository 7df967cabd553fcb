/*
 * Stores license keys and answers questions about the most recent one. Every read goes through the
 * row with the highest id, which is treated as the current license. Validity needs two checks to
 * pass: a KeyParser built from that key, the system code and the active-user count from
 * UserManager must report the key valid, and the stored passcode must match the key.
 * noOfUsersRemainingInLicense builds on getLicenseMap to turn the parsed user limits into a
 * remaining-seat count.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.LicenseDao;
import com.bravevex.rmsis.license.KeyParser;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.License;
import com.bravevex.service.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("licenseDao")
public class LicenseDaoHibernate extends BaseDaoHibernate<License, Long> implements LicenseDao, ApplicationContextAware {
	
	@Autowired
	private UserManager userManager;
    private ApplicationContext ctx;
    
    @Override
	public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }
    
	public LicenseDaoHibernate() {
		super(License.class);
	}
	
	/**
	 * The passcode is derived from the system code and key at creation time and stored with the
	 * key, so later validity checks can compare against it.
	 */
	public License create(String systemCode, String key){
		License license = new License();
		license.setKey(key);
		license.setPasscode(KeyParser.getPasscode(systemCode, key));
		return save(license);
	}
	
	/**
	 * Takes the row with the highest id as the latest. The query fetches every license in
	 * descending id order and keeps the first, and returns null when the table is empty.
	 */
	private License getLatestLicense(){
		List<License> ls = (List<License>)getHibernateTemplate().find("from License l order by l.id desc");
		if(!ls.isEmpty()){
			return ls.get(0);
		}
		
		return null;
	}
	
	@Override
	public String getLatestLicenseKey(){
		// Same ordering as getLatestLicense, but only the key column is selected.
		List<String> ls = (List<String>)getHibernateTemplate().find("select l.key from License l order by l.id desc");
		if(!ls.isEmpty()){
			return ls.get(0);
		}
		
		return null;
	}

	@Override
	public Boolean isLicenseValid(String systemCode){
		License license = getLatestLicense();
		return isLicenseValid(systemCode, license);
	}
	
	/**
	 * Returns true only when the license is non-null, the parser yields a LicenseKey, that key
	 * reports itself valid and the stored passcode matches. A null license or unparseable key
	 * gives false.
	 */
	@Override
	public Boolean isLicenseValid(String systemCode, License license){
		if(license != null){
			// The active-user count is passed in so the parser can weigh it against the key's user
			// limit.
			KeyParser parser = new KeyParser(license.getKey(), systemCode, userManager.getActiveUsersCount());
			LicenseKey key = parser.getLicenseKey();
			if(key != null){
				if(key.isLicenseValid() && KeyParser.isValidPasscode(systemCode, license.getKey(), license.getPasscode())){
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	@Override
	public LicenseKey getLicenseMap(String systemCode){
		License license = getLatestLicense();
		
		String licenseKey = null;
		String passcode = null;
		
		if(license != null){
			licenseKey = license.getKey();
			passcode = license.getPasscode();
		}
		
		// With no stored license, the key and passcode stay null and the parser is still built
		// from them.
		KeyParser parser = new KeyParser(licenseKey, systemCode, userManager.getActiveUsersCount());
		LicenseKey key = parser.getLicenseKey();
		Map licenseMap = key.getLicenseMap();
		boolean isValidPasscode = KeyParser.isValidPasscode(systemCode, licenseKey, passcode);
		// Both flags are written into the map held by the returned LicenseKey, so callers read the
		// combined result from it. isLicenseValid is false when the key's own flag is null.
		licenseMap.put("isValidPasscode", isValidPasscode);
		licenseMap.put("isLicenseValid", key.isLicenseValid()!=null && key.isLicenseValid() && isValidPasscode);
		
		return key;
	}

	@Override
	public LicenseKey getLicenseMap(String systemCode, String licenseKey) {
		KeyParser parser = new KeyParser(licenseKey, systemCode, userManager.getActiveUsersCount());
		return parser.getLicenseKey();
	}

	/**
	 * Returns -1 when no key is installed or the key has no user limit, 0 when either count is
	 * missing, and otherwise the limit minus current users, floored at 0.
	 */
	@Override
	public int noOfUsersRemainingInLicense(String systemCode) {
		Map<String, Object> license = null;
		
		LicenseKey licenseKey = getLicenseMap(systemCode);
		if(licenseKey != null && licenseKey.isKeyInstalled() != null && licenseKey.isKeyInstalled()){
			license = new HashMap<String, Object>();
			license.put("isUserLimited", licenseKey.isUserLimited());
			license.put("noOfUsers", licenseKey.getNoOfUsers());
			license.put("currentNoOfUsers", licenseKey.getCurrentNoOfUsers());
		}
		
		if(license == null)
			return -1;
		
		if(license.get("isUserLimited")!=null && ((boolean)license.get("isUserLimited")) == false)
			return -1;
		
		if(license.get("noOfUsers")==null || license.get("currentNoOfUsers") == null)
			return 0;
		
		Integer noOfUsers = Integer.valueOf(license.get("noOfUsers").toString());
		Integer currentNoOfUsers = Integer.valueOf(license.get("currentNoOfUsers").toString());
		
		// Example: a limit of 10 with 7 current users gives 3, while 12 current users gives -2,
		// which the next line turns into 0.
		int noOfUsersRemaining = noOfUsers - currentNoOfUsers;
				
		return noOfUsersRemaining > 0 ? noOfUsersRemaining: 0;
	}

	/**
	 * Counts by loading every license row through getAll.
	 */
	@Override
	public int getLicenseCount(){
		List<License> licenses = getAll();
		return licenses.size();
	}
}
