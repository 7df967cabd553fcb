/*
 * Turns a license key string into a LicenseKey and checks it. The key is decrypted with AES/CBC,
 * using a key derived from the md5 of the system code, and the plaintext is parsed as a JSON map;
 * if that fails, a fixed-position legacy layout is read instead. The constructor runs this chain
 * at once when both key and system code are given. setLicenseKey then checks the map's expiry,
 * support expiry and user limit against the clock and the current user count, and writes the
 * outcome into the LicenseKey the constructor created. getPasscode shares only the cipher setup
 * with parsing.
 */
package com.bravevex.rmsis.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import com.bravevex.Util;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Decodes a license key for a system code and fills a LicenseKey with the result.
 */
public class KeyParser {
	String licenseKey;
	String systemCode;
	Long currentNoOfUsers;
	Boolean isKeyInstalled;
	/**
	 * Created before any parsing, so getLicenseKey returns an object even when parsing is skipped
	 * or fails.
	 */
	LicenseKey license = null;

	public KeyParser(String licenseKey, String systemCode, Long currentNoOfUsers) {
		
		this(licenseKey, systemCode, currentNoOfUsers, null);
	}
	public KeyParser(String licenseKey, String systemCode, Long currentNoOfUsers, Boolean isKeyInstalled) {
		// The trimmed copy is what parseKey and parseOldKey read, which matters for the legacy
		// layout's fixed character offsets; the LicenseKey below still gets the key as passed.
		if(licenseKey != null) {
			this.licenseKey = licenseKey.trim();
		} else {
			this.licenseKey = licenseKey;
		}
		this.systemCode = systemCode;
		this.currentNoOfUsers = currentNoOfUsers;
		if(isKeyInstalled == null) {
			if(licenseKey != null) {
				this.isKeyInstalled = true;
			} else {
				this.isKeyInstalled = false;
			}
		} else {
			this.isKeyInstalled = isKeyInstalled;
		}
		
		license = new LicenseKey(systemCode, licenseKey, currentNoOfUsers, this.isKeyInstalled);
		// Without both inputs nothing is parsed, so the LicenseKey keeps its defaults: both
		// validity flags false and every limit null.
		if(licenseKey != null && systemCode != null) {
			setLicenseKey(parseKey());
		}
	}
	
	public static boolean isValidPasscode(String systemCode, String licenseKey, String passcode) {
		String genPasscode = getPasscode(systemCode, licenseKey);
		if(genPasscode == null || passcode == null) {
			return false;
		}
		return passcode.equals(genPasscode);
	}

	public static String getPasscode(String systemCode, String licenseKey) {
		try {
			// get the first 16 digits of the md5 (2aa4eb7f9f3c479dca656652b8f248de)
			String iv = Util
					.md5("2aa4eb7f9f3c479dca656652b8f248de")
					.substring(0,16);
			// The AES-128 key is the first 16 characters of the system code's md5, and the IV is
			// derived the same way from a fixed input, so both sides get identical parameters
			// without storing them.
			String key = Util.md5(systemCode).substring(0, 16);
			SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			int length = licenseKey.length();
			// Takes the 16 characters just before the last one; for a 44-character key these are
			// indices 27 to 42. NoPadding needs exactly this one 16-byte block, and a key under 17
			// characters throws, which returns null.
			byte[] base64key = licenseKey.substring(length - 17, length - 1).getBytes();
			
			byte[] encrypted = cipher.doFinal(base64key, 0, 16);

			// in order to rebuild the encrypted string there is one extra step. The encrypted byte array must be converted to
			// a Base 64 String like this:
			return Base64.encodeBase64String(encrypted).substring(0,16);
		} catch (Exception e) {
			// Any failure, including a null key, gives null, which isValidPasscode treats as no
			// match.
			return null;
		}
	}
	
	private Map parseKey() {
		try {
			// get the first 16 digits of the md5 (2aa4eb7f9f3c479dca656652b8f248de)
			String iv = Util
					.md5("2aa4eb7f9f3c479dca656652b8f248de")
					.substring(0,16);
			String key = Util.md5(systemCode).substring(0, 16);
			SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			
			// The decoded bytes must fill whole 16-byte blocks for NoPadding to accept them;
			// otherwise, as with bad JSON, the catch hands the key to parseOldKey.
			byte[] decrypted = cipher.doFinal(Base64.decodeBase64(licenseKey.getBytes()));
			
			ObjectMapper mapper = new ObjectMapper();
			Map privilegesMap = mapper.readValue(new String(decrypted), HashMap.class);
			
			return privilegesMap;
		} catch (Exception e) {
			return parseOldKey();
		}
	}
	
	// Legacy key format: the md5 of the system code interleaved with the time and user limit flags and values.
	private Map parseOldKey() {
		
		Map licenseMap = new HashMap();
		Boolean isTimeLimited = null;
		Boolean isUserLimited = null;
		Long expiryTimestamp = null;
		Long noOfUsers = null;
		
		try {
			String code = this.systemCode;
			String codeMd5 = Util.md5(code);
			// The 32 md5 characters sit in four 8-character slots at 0, 9, 19 and 30; the gaps
			// hold the time flag at 8, a two-digit expiry length at 17 and expiry digits at 27 and
			// 38.
			String md5md5key = licenseKey.substring(0, 8) + licenseKey.substring(9, 17) + licenseKey.substring(19, 27)
					+ licenseKey.substring(30, 38);
			
			if (!codeMd5.equals(md5md5key)) {
				throw new Exception("Invalid Key");
			}
			String timeLimitFlag = licenseKey.substring(8, 9);
			int expirySize = Integer.parseInt(licenseKey.substring(17, 19));
			// Nine expiry digits sit in the fixed slots at 27, 38 and 49, and the rest start at
			// 56; for a length of 10, remainingExpSize is 1 and a single character at 56 completes
			// the expiry.
			int remainingExpSize = expirySize - 9;
			if (timeLimitFlag.equals("g")) {
				String expiry = licenseKey.substring(27, 30) + licenseKey.substring(38, 41) + licenseKey.substring(49, 52)
						+ licenseKey.substring(56, 56 + remainingExpSize);
				isTimeLimited = true;
				expiryTimestamp = Long.parseLong(expiry);
			} else if (timeLimitFlag.equals("s")) {
				isTimeLimited = false;
				expiryTimestamp = 0L;
			} else {
				throw new Exception("Invalid Key");
			}

			// The length field is read even for an "s" key, so it still sets where the user flag
			// sits. With remainingExpSize 1, the flag is at 65, the one-digit user length at 74
			// and the count at 83.
			int afterTimeOne = remainingExpSize + 64;
			String userLimitFlag = licenseKey.substring(afterTimeOne, afterTimeOne + 1);
			if (userLimitFlag.equals("g")) {
				isUserLimited = true;
				int afterTimeTwo = (afterTimeOne + 1) + 8;
				int afterTimeThree = (afterTimeTwo + 1) + 8;
				int userSize = Integer.parseInt(licenseKey.substring(afterTimeTwo, afterTimeTwo + 1));
				// The count is read in base 6, so the digits 21 give 13 users.
				noOfUsers = Long.parseLong(licenseKey.substring(afterTimeThree, afterTimeThree + userSize), 6);
			} else if (userLimitFlag.equals("s")) {
				isUserLimited = false;
				noOfUsers = 0L;
			} else {
				throw new Exception("Invalid Key");
			}
			
			// Legacy keys are always stored as trial licences whose support expires with the
			// licence, and they carry no licence_id.
			licenseMap.put("is_trial_licence", true);
			licenseMap.put("is_expiry_time_limited", isTimeLimited);
			licenseMap.put("is_number_of_user_limited", isUserLimited);
			licenseMap.put("expiry_timestamp", expiryTimestamp);
			licenseMap.put("number_of_user", noOfUsers);
			licenseMap.put("is_support_expiry_time_limited", true);
			licenseMap.put("support_expiry_timestamp", expiryTimestamp);
			
			return licenseMap;
		} catch (Exception e) {
			// A hash mismatch, a short key or a bad number gives null, which setLicenseKey records
			// as an invalid key.
			return null;
		}
	}
	
	public LicenseKey getLicenseKey() {
		return this.license;
	}
	
	/**
	 * Updates license in place; the constructor ignores the returned reference.
	 */
	private LicenseKey setLicenseKey(Map licenseMap) {
		Boolean isTimeLimited = null;
		Boolean isUserLimited = null;
		Boolean isSupportTimeLimited = null;
		Boolean isTrialLicense = null;
		Boolean hasTimeExpired = null;
		Boolean hasSupportExpired = null;
		Boolean userLimitExceeded = null;
		Boolean isLicenseValid = false;
		Boolean isKeyValid = false;
		
		Long licenseId = null;
		Long expiryTimestamp = null;
		Long supportExpiryTimestamp = null;
		Long noOfUsers = null;
		if(licenseMap != null) {
			try {
				// This is cleared only by the null check below, so an exception before that check
				// leaves it true while isLicenseValid stays false.
				isKeyValid = true;
				
				licenseId = Util.getLong(licenseMap.get("licence_id"));
				
				isTimeLimited = Util.getBooleanIfNotNull(licenseMap.get("is_expiry_time_limited"));
				expiryTimestamp = Util.getLong(licenseMap.get("expiry_timestamp"));
				
				isSupportTimeLimited = Util.getBooleanIfNotNull(licenseMap.get("is_support_expiry_time_limited"));
				supportExpiryTimestamp = Util.getLong(licenseMap.get("support_expiry_timestamp"));
				
				noOfUsers = Util.getLong(licenseMap.get("number_of_user"));
				
				isUserLimited = Util.getBooleanIfNotNull(licenseMap.get("is_number_of_user_limited"));
				isTrialLicense = Util.getBooleanIfNotNull(licenseMap.get("is_trial_licence"));
				if(isTrialLicense == null) {
					isTrialLicense = true;
				}
				license.setIsDevelopmentLicense(Util.getBooleanIfNotNull(licenseMap.get("is_development_licence")));
				license.setHasConfluenceSupport(Util.getBooleanIfNotNull(licenseMap.get("has_confluence_support")));
				
				if(isTimeLimited != null) {
					if(isTimeLimited) {
						if(expiryTimestamp != null) {
							// Map timestamps are in seconds and become milliseconds here, so 1000
							// becomes 1000000. A time-limited map without a timestamp leaves
							// hasTimeExpired null.
							expiryTimestamp = expiryTimestamp * 1000;
							if(new Date().getTime() > expiryTimestamp) {
								hasTimeExpired = true;
							} else {
								hasTimeExpired = false;
							}
						}
					} else {
						hasTimeExpired = false;
					}
				}
				
				if(isUserLimited != null) {
					if(isUserLimited) {
						// If either count is missing, userLimitExceeded stays null. Only a
						// strictly larger count exceeds the limit, so 10 users against a limit of
						// 10 pass.
						if(noOfUsers != null && currentNoOfUsers != null) {
							if(isUserLimited && currentNoOfUsers > noOfUsers) {
								userLimitExceeded = true;
							} else {
								userLimitExceeded = false;
							}
						}
					} else {
						userLimitExceeded = false;
					}
				}
				
				// Support expiry is worked out the same way, but it affects neither validity flag.
				if(isSupportTimeLimited != null) {
					if(isSupportTimeLimited) {
						if(supportExpiryTimestamp != null) {
							supportExpiryTimestamp = supportExpiryTimestamp * 1000;
							if(new Date().getTime() > supportExpiryTimestamp) {
								hasSupportExpired = true;
							} else {
								hasSupportExpired = false;
							}
						}
					} else {
						hasSupportExpired = false;
					}
				}
				
				if(isTimeLimited == null || isUserLimited == null || hasTimeExpired == null || userLimitExceeded == null) {
					isKeyValid = false;
				}
				
				// The licence is valid only when both checks resolved to false; an unresolved
				// check counts as invalid.
				if(hasTimeExpired == null || userLimitExceeded == null || hasTimeExpired || userLimitExceeded) {
					isLicenseValid = false;
				} else {
					isLicenseValid = true;
				}
				
				
				
			} catch(Exception e) {
				//keep whatever was parsed before the failure.
			}
		}
		// For a null map, every value passed here is null except the two validity flags, which are
		// false.
		return license.add(licenseId, isTimeLimited, expiryTimestamp, isSupportTimeLimited, supportExpiryTimestamp, isUserLimited, noOfUsers, userLimitExceeded, isTrialLicense, isKeyValid, isLicenseValid, hasTimeExpired, hasSupportExpired);
	}
}
