package com.bravevex.utils;

import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.util.ResponseUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.springframework.context.ApplicationContext;

public class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * Null gives an empty string. 500 gives "500 bytes", and 1536 gives 1.5 before one-place
	 * rounding plus " KB". The MB threshold 1048576 is 1024 * 1024.
	 */
	public static String getAttachmentSize(Long size){
	    String aSize="";
	    if(size!=null){
	        if(size>=1024){
	            if(size>=1048576){
	            	aSize = DataUtils.roundDBL((size / (1024 * 1024.0)), 1) + " MB";
	            }else{
	                aSize = DataUtils.roundDBL((size / 1024.0), 1) + " KB";
	            }
	        }else{
	            aSize = size + " bytes";
	        }
	    }
	    return aSize;
	}
	
	public static String getRMsisLogFilePath(String rmsisHome){
		return rmsisHome + "/logs/rmsis";
	}
	
	public static String getDBConfFilePath(String rmsisHome){
		return rmsisHome + "/conf/jdbc.properties";
	}
	
	public static String getMailConfFilePath(String rmsisHome){
		return rmsisHome + "/conf/mail.properties";
	}

	/**
	 * Publishing failures are not rethrown; they are recorded into result through ResponseUtils.
	 */
	public static void publishEvent(Long projectId, ApplicationContext ctx, String desc, Long eventType, Integer eventSource, Map<String, Object> result, Log log) {
		try {
			DomainEvent event = new DomainEvent(projectId, eventType, eventSource, desc);
			ctx.publishEvent(event);
		} catch (Exception e) {
			ResponseUtils.handleException(e, result, log);
		}
	}
	
	/**
	 * compares two version.
	 * Returns a negative integer if first version is smaller than second version
	 * returns a positive integer if first version is greater than second version.
	 * This will return 0 if both version are same.
	 * 
	 * @param firstVersion
	 * @param secondVersion
	 * @param isGreaterThanEqualTo - it is used for >= operand
	 * @return
	 */
	public static int compareVersion(String firstVersion, String secondVersion, boolean isGreaterThanEqualTo) {
		// A null version or a parse failure yields 1 for a >= check and 0 otherwise, so such a
		// check passes.
		try {
			if(firstVersion != null && secondVersion != null) {
				int result = versionCompare(firstVersion, secondVersion);
			
				// if we are dealing with >= operand, we have to return a positive value if both versions are equal.
				if(isGreaterThanEqualTo && result == 0) {
					return 1;
				}
			
				return result;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return isGreaterThanEqualTo ? 1 : 0;
	}
	
	private static int versionCompare(String firstVersion, String secondVersion) {
	    String[] vals1 = firstVersion.split("\\.");
	    String[] vals2 = secondVersion.split("\\.");
	    int i = 0;
	    // set index to first non-equal ordinal or length of shortest version string
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    // compare first non-equal ordinal number
	    if (i < vals1.length && i < vals2.length) {
	        // Parts are compared as numbers, so "1.10" is greater than "1.9". A non-numeric part
	        // throws NumberFormatException, which compareVersion catches.
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        return Integer.signum(diff);
	    }
	    else {
	        // the strings are equal or one string is a prefix of the other
	        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
	        return Integer.signum(vals1.length - vals2.length);
	    }
	}
}
