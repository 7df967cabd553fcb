/*
 * Serves the license page and the RMsis upgrade-license page, building a result map that a view
 * renders. Both handlers read the system code from the request. They compare the stored license
 * with a submitted key, check whether a trial key is allowed and store the key only after it
 * passes. If a valid, unexpired key allows fewer users than are active, users are enabled or
 * disabled to fit the key's user count, and the key is evaluated again before it is stored. Any
 * exception is written into the result and shown through the messageTemplate view.
 */
package com.bravevex.webapp.controller;

import com.bravevex.ApplicationProperties;
import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.exception.RMsisUpgradeException;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LicenseController {

	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private LicenseManager licenseManager;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private RequirementManager requirementManager;
	
	@Autowired
	private OrganizationManager orgManager;
	
	@Autowired
	private InstallerController installerController;
	
	@Autowired
	private ConfigManager configManager;
		
	@SuppressWarnings("unchecked")
	@RequestMapping("/license")
	public ModelAndView license(HttpServletRequest request, HttpSession session) {	
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			String systemCode = Util.getSystemCode(request);
			
			result.put("systemCode", systemCode);
			// These defaults make sure the view always gets these keys, including for non-admin
			// callers who skip the whole block below.
			result.put("canInsertTrial", true);
			result.put("isNewLicenseSubmitted", false);
			
			Long orgId = (Long)session.getAttribute("organizationId");
			// A missing or false isAdmin attribute is treated as non-admin, so those callers see
			// only the defaults and the system code.
			Boolean isAdmin = (Boolean) request.getAttribute("isAdmin");		
		
			if(isAdmin != null && isAdmin) {
				if(request.getParameter("add-license") != null) {
					result.put("isNewLicenseSubmitted", true);
					String reqLicenseKey = request.getParameter("licenseKey");
					LicenseKey newLicense = licenseManager.getLicenseMap(systemCode, reqLicenseKey);
					// Stays true unless the submitted key is actually stored below.
					Boolean hasErrors = true;
					
					LicenseKey oldLicense = licenseManager.getLicenseMap(systemCode);
					boolean canInsertTrial = Util.canInsertTrialLicense(requirementManager, orgManager, licenseManager, oldLicense, newLicense);    				
					
					// A trial key is refused when the trial check fails; a null isTrialLicense
					// counts as not a trial.
					if(newLicense.isTrialLicense() != null && newLicense.isTrialLicense() && !canInsertTrial) {
						result.put("hasErrors", true);
						result.put("newLicense", newLicense.getLicenseMap());
						result.put("newTrialError", RMsisException.generateMessage(123, null));
					} else {					
						if(newLicense.isKeyValid()) {
							// Users are enabled or disabled to the key's user count before the
							// validity check. The key is then evaluated again, so isLicenseValid
							// reflects the new user count.
							if(!newLicense.hasTimeExpired() && newLicense.isUserLimitExceeded()){
								userManager.enableDisableUsers(orgId, newLicense.getNoOfUsers().intValue());
								newLicense = licenseManager.getLicenseMap(systemCode, reqLicenseKey);
							}
							if(newLicense.isLicenseValid() != null && newLicense.isLicenseValid()){
								// The key is stored only when it is valid; otherwise hasErrors
								// stays true and the key's map is shown with the errors.
								licenseManager.create(systemCode, reqLicenseKey);
								hasErrors = false;
							}				
						} 		
					}
					result.put("newLicense", newLicense.getLicenseMap());
					// The same license map is also set as the licenseMap request attribute, not
					// only in the model.
					request.setAttribute("licenseMap", newLicense.getLicenseMap());
					result.put("hasErrors", hasErrors);				
				}
				
				// validate for upgrade - overriding flag in case of rmsis major upgrade
				if(Util.hasRMsisUpgrade(configManager)){
					result.put("upgradeRequired", true);
					result.put("currentVersion", ApplicationProperties.appVersion);
				}				
				
				// The license is read again after a possible create, so the page shows the stored
				// license. The trial check here uses only that license.
				LicenseKey licenseKeyObj = licenseManager.getLicenseMap(systemCode);
				result.put("canInsertTrial", Util.canInsertTrialLicense(requirementManager, orgManager, licenseManager, licenseKeyObj));
				result.put("license", licenseKeyObj.getLicenseMap());
			} 
			return new ModelAndView("license").addAllObjects(result);
		} catch(Exception e){
			// The handler falls through to messageTemplate, with the error details that
			// handleException put into result.
			Util.handleException(e, result, log);
		}
		return new ModelAndView("messageTemplate").addObject("result", result);
	}

	/**
	 * Upgrade flow. Without a stored license, or with a license whose support and overall time are
	 * unexpired, or with no upgrade pending, it only points the user back. Otherwise it shows the
	 * expiry reason and accepts a new key, which installerController must approve before the key
	 * is stored.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/upgradeLicense")
	public ModelAndView upgradeLicense(HttpServletRequest request) {	
		Map<String, Object> result = new HashMap<String, Object>();
		
		String systemCode = Util.getSystemCode(request);
		
		result.put("systemCode", systemCode);
		result.put("canInsertTrial", true);
		result.put("isNewLicenseSubmitted", false);
		try {
			LicenseKey oldLicense = licenseManager.getLicenseMap(systemCode);
			result.put("canInsertTrial", Util.canInsertTrialLicense(requirementManager, orgManager, licenseManager, oldLicense));
			
			// check if license is not expired (support, overall)
			if(oldLicense == null || (oldLicense.hasSupportTimeExpired() != null && !oldLicense.hasSupportTimeExpired()
					&& oldLicense.hasTimeExpired() != null && !oldLicense.hasTimeExpired())|| !Util.hasRMsisUpgrade(configManager)){
				// This branch runs only when both expiry flags are non-null and false, or when no
				// license or no upgrade is pending.
				result.put("hasErrors", false);
				result.put("message", "Please click on RMsis menu in jira menu bar.");
			} else {
				// A null or false isKeyValid adds no expiry message, but the form is still shown.
				if(oldLicense.isKeyValid() != null && oldLicense.isKeyValid()) {
					// check if support time has not expired
					if(oldLicense.hasSupportTimeExpired() != null && !oldLicense.hasSupportTimeExpired()) {
						// check if time limit has expired
						if(oldLicense.hasTimeExpired() == null || oldLicense.hasTimeExpired()){
							// Support is current, but the overall time has expired or is unknown.
							result.put("existingLicenseError", "This license has expired. Please upgrade your license to upgrade RMsis.");
						}
					} else {
						// The support time has expired or is unknown.
						result.put("existingLicenseError", "Support time of this license has expired. Please upgrade your license to upgrade RMsis.");
					}
				}
				
				result.put("license", oldLicense.getLicenseMap());	
				
				// A plain visit, with no add-license parameter, just shows the upgrade form.
				if(request.getParameter("add-license") == null) {
					return new ModelAndView("upgradeLicense").addAllObjects(result);
				}
				
				result.put("isNewLicenseSubmitted", true);
				String reqLicenseKey = request.getParameter("licenseKey");
				LicenseKey newLicense = licenseManager.getLicenseMap(systemCode, reqLicenseKey);
				if(!newLicense.isKeyValid()) {
					result.put("hasErrors", true);
					result.put("error", "License key is not valid");			
					return new ModelAndView("upgradeLicense").addAllObjects(result);
				}
				
				try {
					// An RMsisUpgradeException from this call or the lines below is reported as
					// Invalid license.
					Boolean canUpgrade = installerController.canUpgradeRMsis(systemCode, reqLicenseKey);
					boolean canInsertTrial = Util.canInsertTrialLicense(requirementManager, orgManager, licenseManager, oldLicense, newLicense);					
					
					if(newLicense.isTrialLicense() != null && newLicense.isTrialLicense() && !canInsertTrial) {
						result.put("hasErrors", true);
						result.put("error", RMsisException.generateMessage(123, null));
						return new ModelAndView("upgradeLicense").addAllObjects(result);
					}
							
					// When canUpgrade is false, nothing is stored and messageTemplate renders a
					// result with no message or hasErrors.
					if(canUpgrade) {
						// make sure user limit is not exceeded
						Organization organization = orgManager.getOrganization();
						// Here the organization comes from orgManager rather than the session. A
						// null organization skips the user-limit adjustment.
						if(organization != null && !newLicense.hasTimeExpired() && newLicense.isUserLimitExceeded()){
							userManager.enableDisableUsers(organization.getId(), newLicense.getNoOfUsers().intValue());
							newLicense = licenseManager.getLicenseMap(systemCode, reqLicenseKey);
						}

						licenseManager.create(systemCode, reqLicenseKey);
						result.put("hasErrors", false);
						result.put("message", "License successfully upgraded. Please click on RMsis menu in jira menu bar.");
						request.setAttribute("licenseMap", newLicense.getLicenseMap());
					}
				} catch (RMsisUpgradeException e) {
					result.put("newLicense", newLicense.getLicenseMap());
					result.put("hasErrors", true);
					result.put("error", "Invalid license");
					return new ModelAndView("upgradeLicense").addAllObjects(result);
				}
			}
		} catch (Exception e){
			Util.handleException(e, result, log);
		}		
		
		return new ModelAndView("messageTemplate").addObject("result", result);
	}
	
}
