/*
 * Converts loosely typed Object values into Strings, numbers, booleans, lists and maps, returning
 * null or a caller-supplied default when input is absent. It also parses and formats dates, rounds
 * doubles, splits and joins strings, and builds MD5-based random strings. Every method is static
 * and keeps no shared state, and the private constructor blocks instances. The list converters
 * apply the scalar converters to each element, and getRandomPassword feeds getRandomString into
 * md5.
 */
package com.bravevex.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravevex.exception.RMsisException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DataUtils {

	private DataUtils() {}
	
	public static Date strToDate(String strDate) throws ParseException {
		// A new SimpleDateFormat is built on each call because that class is not thread-safe. This
		// format is lenient, unlike the one in getTimestamp.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.parse(strDate.trim());
	}

	/**
	 * Returns the string form of the object as is, without trimming.
	 */
	public static String getTrimmedString(Object obj) {
		if(obj != null)
			return obj.toString();
	
		return null;
	}


	public static String getString(Object obj) {
		if(obj != null)
			return obj.toString();
		
		return null;
	}


	public static String getString(Object obj, String defaultStr) {
		// defaultStr is used only when obj is null, so a non-null object whose text is empty still
		// returns "".
		String str = getString(obj);
		
		if(str == null)
			return defaultStr;
		
		return str;
	}
	
	public static Long getLong(Object obj) {
		// An empty string gives null instead of a NumberFormatException, but padded text such as "
		// 5" still throws because it is not trimmed.
		if(obj != null && !obj.toString().isEmpty())
			return Long.parseLong(obj.toString());
		
		return null;
	}
	
	public static Integer getInteger(Object obj) {
		// Unlike getLong, an empty string reaches Integer.valueOf and throws
		// NumberFormatException.
		if(obj != null)
			return Integer.valueOf(obj.toString());
		
		return null;
	}
	
	public static boolean getBoolean(Object obj) {
		// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" yield false.
		if(obj != null && Boolean.parseBoolean(obj.toString()))
			return true;
		
		return false;
	}
	
	public static boolean getBoolean(Object obj, boolean defaultValue) {
		if(obj != null) {
			try {
				// defaultValue is returned only for a null obj, since any non-null text parses to
				// true or false.
				return Boolean.parseBoolean(obj.toString());
			} catch(Exception e) { }
		}
		
		return defaultValue;
	}
	
	public static Boolean getBooleanIfNotNull(Object obj) {
		Boolean result = null;
		if(obj != null) {
			try {
				result = Boolean.parseBoolean(obj.toString());
			} catch(Exception e) {}
		}
		
		return result;
	}
	
	public static List getList(Object obj) {
		if(obj != null && obj instanceof List)
			return (List)obj;
		
		return null;
	}
	
	public static Date getDate(Object obj) {
		if(obj != null && obj instanceof Date)
			return (Date)obj;
		
		return null;
	}
	
	public static double getDouble(Object obj)  {
		if(obj != null) {
			try {
				// Non-numeric text yields 0.0, which cannot be told apart from a real zero.
				return Double.parseDouble(obj.toString());
			}
			catch (Exception e) {
			}
		}
		return 0D;
	}
	
	public static Double getDouble(Object obj, Double defaultValue)  {
		if(obj != null) {
			try {
				return Double.parseDouble(obj.toString());
			}
			catch (Exception e) {
			}
		}
		return defaultValue;
	}

	public static List<Long> getListOfLongs(Object obj)  {
		if(obj != null && obj instanceof List) {
			List tempList = (List)obj;	
			List<Long> newList = new ArrayList<Long>();
			for(Object aTempList : tempList) {
				// Null and empty elements are dropped, while non-numeric strings throw out of this
				// method.
				Long value = DataUtils.getLong(aTempList);
				if(value!=null) {
					newList.add(value);
				}
			}
			return newList;
		}
		else {
			return null;
		}	
	}
	
	public static List<String> getListOfStrings(Object obj)  {
		if(obj != null && obj instanceof List) {
			List tempList = (List)obj;	
			List<String> newList = new ArrayList<String>();
			for(Object aTempList : tempList) {
				// Null elements stay as null entries, so the result is as long as the input.
				newList.add(DataUtils.getString(aTempList));
			}
			return newList;
		}
		else {
			return null;
		}	
	}
	
	public static List<Integer> getListOfIntegers(Object obj)  {
		if(obj != null && obj instanceof List) {
			List tempList = (List)obj;	
			List<Integer> newList = new ArrayList<Integer>();
			for(Object aTempList : tempList) {
				// Null elements are dropped, but empty or non-numeric strings throw
				// NumberFormatException.
				Integer value = DataUtils.getInteger(aTempList);
				if(value != null) {
					newList.add(value);
				}
			}
			return newList;
		}
		else {
			return null;
		}	
	}
	
	public static <K, V> Map<K, V> getMap(Object obj) {
		if(obj != null && obj instanceof Map) {
			// The cast is unchecked, so a mismatched K or V shows up only later as a
			// ClassCastException where the entries are used.
			return (Map<K, V>)obj;
		}
		return null;
	}
	
	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Return a random number between min and max inclusive.
	 */
	public static int getRandomNumber(int min, int max) {
		// For min=3 and max=5, Math.random()*3 lies in [0,3), truncation gives 0, 1 or 2, and
		// adding 3 gives 3 to 5.
		return ((int) (Math.random() * (max - min + 1)) + min);
	}
	
	public static List subList(List list, int sublistLength) {
		List subList = null;
		if(list != null) {
			// A shorter list is returned as the same instance, not a copy. Otherwise a new list
			// holds the first sublistLength elements, and a null list gives an empty list.
			if (list.size() < sublistLength)
				return list;
			
			subList = new ArrayList();
			for (int i = 0; i < sublistLength && i < list.size(); i++) {
				subList.add(list.get(i));
			}
		}
		else {
			subList = new ArrayList();
		}
		return subList;
	}
	
	public static double roundDBL(double targetDBL, int decimalPlace) {
		BigDecimal bd = BigDecimal.valueOf(targetDBL);
		// ROUND_UP rounds away from zero, so 1.231 at two places becomes 1.24 and -1.231 becomes
		// -1.24. BigDecimal.valueOf goes through Double.toString, so 1.23 stays 1.23.
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_UP);
		return bd.doubleValue();
	}
	
	public static List convertToList(String json) throws RMsisException {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(json, List.class);
		} catch (Exception e) {
			throw new RMsisException("Unable to convert to list.", e);
		}
	}

	public static <K,V> Map<K,V> convertToMap(String json) throws RMsisException {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return (Map<K,V>) mapper.readValue(json, Map.class);
		} catch (Exception e) {
			throw new RMsisException("Unable to convert to map.", e);
		}
	}
	
	public static boolean isNumeric(String str) {
		// Only digit characters pass, so "-5" and "1.5" are false even though they are numbers.
		if(str == null || str.trim().isEmpty())
			return false;
		
		str = str.trim();
		
		for(int i=0;i<str.length();i++) {
			if(!Character.isDigit(str.charAt(i)))
				return false;
		}
		
		return true;
	}
	
	public static boolean isInteger(String str) {
		try {
			// A null str makes parseInt throw NumberFormatException, so it returns false.
			Integer.parseInt(str);
		}
		catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	public static boolean isReal(String str) {
		try {
			Double.parseDouble(str);
		}
		catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	public static boolean isNotNullOrBlank(Object valueObj) {
		if(valueObj != null) {
		
			String value = valueObj.toString().trim();
			// The literal text "null" in any case, for example "  NULL ", counts as blank.
			return (!value.equals("") && !value.equalsIgnoreCase("null"));
		}
		
		return false;
	}
	
	public static String md5(String str) {
		try {		
	        MessageDigest m=MessageDigest.getInstance("MD5");
	        m.update(str.getBytes(),0,str.length());
	        // BigInteger.toString drops leading zeros: a digest starting with byte 0x0a gives 31
	        // hex characters, and the loop pads it back to 32.
	        String hash= new BigInteger(1,m.digest()).toString(16);
	        
	        while(hash.length() < 32) {
	        	hash = "0" + hash;
	        }
	        
	        return hash;
		} catch (Exception e) {			
			return null;
		}
    }
	
	/**
	 * Generate a string of length determined by the underneath datatype 
	 */
	public static String getRandomString() {
		Random r = new SecureRandom();		
		// A base-36 rendering of the long has no fixed width, so the length varies with the value
		// drawn.
		return Long.toString(Math.abs(r.nextLong()), 36);
	}
	
	/**
	 * Generate a 32 character long password using md5
	 */
	public static String getRandomPassword() {
		String random = DataUtils.getRandomString();		
		// The result is 32 lowercase hex characters whenever md5 succeeds.
		return DataUtils.md5(random);
	}
	
	public static String getFormattedDate(Date date, String format) {
		if(date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			return dateFormat.format(date);
		}
		
		return null;
	}
	
	/**
	 * Get formatted date from the current date object
	 */
	public static String getCurrentDate(String format) {
		Date date = new Date();		
		return getFormattedDate(date, format);
	}
	
	public static Long getTimestamp(String dateString, String format) throws ParseException {
		if(dateString != null && !dateString.trim().equals("")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			// Non-lenient parsing rejects impossible dates such as day 30 of February with a
			// ParseException instead of rolling them into the next month.
			dateFormat.setLenient(false);
			
			Date date = dateFormat.parse(dateString);
			
			return date.getTime();
		}
		
		return null;
	}
	
	public static String truncateToSingleDecimalPointIfDouble(Double d) {
		// The "0.#" pattern keeps at most one fractional digit and drops a zero one, so 2.0
		// becomes "2" and 2.46 becomes "2.5".
		DecimalFormat df = new DecimalFormat("0.#"); 
		
		return df.format(d);
	}
	
	public static double roundToDecimals(Double d, int c) {
		if(d != null) {
			// For d=1.2345 and c=2, 123.45 rounds to 123, which divided by 100 gives 1.23. A null
			// d gives 0.
			long temp=Math.round(d*Math.pow(10,c));
			return (((double)temp)/Math.pow(10,c));
		}
		
		return 0;
	}
	
	public static Map<String, Object> copyMap(Map<String, Object> sourceMap)
	{
		// The copy is shallow, so the values are shared with sourceMap, and HashMap does not keep
		// the source's iteration order.
		Map<String, Object> targetMap = new HashMap<String, Object>(); 
	    for (Map.Entry<String, Object> pairs : sourceMap.entrySet()) 
	    {
	    	targetMap.put(pairs.getKey(), pairs.getValue());
	    }
	    
		return targetMap;
	}
	
	public static String getValueStringByListMapAndKey(List<Map<String, Object>> listMap, String key)
	{
		StringBuilder str = new StringBuilder();
		if(listMap != null) {
			int size = listMap.size();
			
			for(int j = 0;j<size;j++) {
				
				// A missing key appends the text "null", and the separator goes only between
				// entries.
				str.append(listMap.get(j).get(key));
				
				if(j != size-1) {
					str.append(", ");
				}
			}
		}
		 
		return str.toString();
	}
	
	public static Collection<Long> removeAll(Collection<Long> collection, Collection<Long> removables) {
		List<Long> list =  new ArrayList<Long>(collection);
		// Every occurrence of each removable value is removed, from a new list, so neither
		// argument is changed.
		list.removeAll(removables);
		
		return list;
	}
	
	public static List<Long> exclude(List<Long> list, boolean zero, boolean minusOne) {
		
		if(list != null) {
			// The list is changed in place and the same instance is returned. Decrementing i after
			// a removal rechecks the element shifted into slot i, so [0,0,5] with zero set becomes
			// [5].
			for(int i=0;i<list.size();i++) {
				if(zero && list.get(i).equals(0L)) {
					list.remove(i);
					--i;
				}
				else if(minusOne && list.get(i).equals(-1L)) {
					list.remove(i);
					--i;
				}
			}
		
			return list;
		}
		
		return list;
	}
	
	public static <T> String getValueStringByIdsAndMap(List<T> ids, Map<T, String> map)
	{
		StringBuilder result = new StringBuilder();
		if(ids != null && map != null) {
			int j =0;
			for(T id : ids) {				
				String value = map.get(id);
				
				// Missing or blank values are skipped, and j counts only appended values, so ids
				// [1,2,3] with 2 unmapped give "a, c".
				if(value != null && !value.trim().equals("")) {
					if(j != 0) {
						result.append(", ");
					}
					
					result.append(value);
					
					j++;
				}
			
			}
		}
		 
		return result.toString();
	}
	
	public static String getProcessedString(String str, Boolean toLower) {
		if(str != null) {
			// Blank input returns null rather than "", whatever toLower is.
			String trimmed = str.trim();
			
			if(trimmed.equals("")) {
				return null;
			}
			
			if(toLower) {
				return trimmed.toLowerCase();
			}
			else {
				return trimmed;
			}
		}
		
		return null;
	}	
	
	public static List<String> split(String str, String separator) {
		return split(str, separator, false);
	}
	
	public static List<String> split(String str, String separator, boolean ignoreBlankOrNull) {
		List<String> list = new ArrayList<String>();
				
		if(str != null) {
			// The separator is a regular expression, so "." or "|" must be escaped. String.split
			// drops trailing empty tokens, so "a,,b," gives "a", "", "b", and ignoreBlankOrNull
			// removes the middle one.
			String[] tokens = str.split(separator);
			
			for(String token1:tokens) {
				String token = token1.trim();
				
				if(token.equals("") && ignoreBlankOrNull) {					
					continue;
				}
				else {
					list.add(token);
				}
			}
			
			return list;
		}
		
		return list;
	}
	
}
