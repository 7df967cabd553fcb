/*
 * Converts task effort between a stored number of seconds and text shown to users, using a
 * configurable number of hours per day and days per week. A TimeTracking is built either from
 * explicit values or from a JSON configuration string plus the RMsis default unit. parseEffort
 * turns text such as "1w 2d 3h" into seconds, and formatEffort renders seconds back in pretty,
 * days or hours mode. getEffortValue and getEffortInDays give rounded values in a single unit. All
 * conversions read the same hoursPerDay and daysPerWeek fields, so changing either one shifts
 * every result.
 */
package com.bravevex.rmsis;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.TimeTrackingMode;
import com.bravevex.rmsis.constants.UnitConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class TimeTracking{
	/**
	 * Maps each unit constant to the short suffix that getSingleEffort accepts; parseEffort uses
	 * it to attach the RMsis default unit to a bare number.
	 */
	private static final Map<String, String> unitNameMap = new HashMap<String, String>(){
		{
			put(UnitConstants.MAN_WEEKS,"w");
			put(UnitConstants.MAN_DAYS,"d");
			put(UnitConstants.MAN_HOURS,"h");
			put(UnitConstants.MAN_MINUTES,"m");
		}
	};

	/**
	 * Holds singular unit words, read only by getDefaultUnitType.
	 */
	private static final Map<String, String> unitTypeMap = new HashMap<String, String>(){
		{
			put(UnitConstants.MAN_WEEKS,"week");
			put(UnitConstants.MAN_DAYS,"day");
			put(UnitConstants.MAN_HOURS,"hour");
			put(UnitConstants.MAN_MINUTES,"minute");
		}
	};
	
	/**
	 * These defaults apply when the JSON configuration is null or lacks a key; hoursPerDay and
	 * daysPerWeek drive every day and week conversion in this class.
	 */
	private Double hoursPerDay = 8d;
	private Double daysPerWeek = 5d;
	private String timeFormat = TimeTrackingMode.PRETTY;
	private String defaultUnit = UnitConstants.MAN_MINUTES;
	private String rmsisDefaultUnit = UnitConstants.MAN_DAYS;

	/**
	 * Takes every setting as given; nothing here puts the field defaults back for null arguments.
	 */
	public TimeTracking(Double hoursPerDay, Double daysPerWeek, String timeFormat, String defaultUnit, String rmsisDefaultUnit){
		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;
		this.timeFormat = timeFormat;
		this.defaultUnit = defaultUnit;
		this.rmsisDefaultUnit = rmsisDefaultUnit;
	}

	/**
	 * Reads hoursPerDay, daysPerWeek, timeFormat and defaultUnit from a JSON object, passing each
	 * field's current value to Util as the fallback, and a null string keeps all four defaults.
	 * Any parse or conversion failure is rethrown as RMsisException with the original message and
	 * cause.
	 */
	@SuppressWarnings("unchecked")
	public TimeTracking(String confStr, String rmsisDefaultUnit) throws RMsisException{
		try{
			if(confStr!=null){
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> conf = (Map<String, Object>) mapper.readValue(confStr, HashMap.class);

				hoursPerDay = Util.getDouble(conf.get("hoursPerDay"), hoursPerDay);
				daysPerWeek = Util.getDouble(conf.get("daysPerWeek"), daysPerWeek);
				timeFormat = Util.getString(conf.get("timeFormat"), timeFormat);
				defaultUnit = Util.getString(conf.get("defaultUnit"), defaultUnit);
			}
			// Assigned whether or not a configuration string was given.
			this.rmsisDefaultUnit = rmsisDefaultUnit;
		}catch(Exception e){
			throw new RMsisException(e.getMessage(), e);
		}
	}

	public Double getHoursPerDay(){
		return hoursPerDay;
	}

	public Double getDaysPerWeek(){
		return daysPerWeek;
	}

	public String getTimeFormat(){
		return timeFormat;
	}

	public String getDefaultUnit(){
		return defaultUnit;
	}
	
	public String getRMsisEffortUnit(){
		return UnitConstants.getEffortUnit(rmsisDefaultUnit);
	}

	/**
	 * Returns null when the default unit is not one of the four mapped constants.
	 */
	public String getDefaultUnitName(){
		return unitNameMap.get(getDefaultUnit());
	}

	public String getDefaultUnitType(){
		return unitTypeMap.get(getDefaultUnit());
	}

	public String formatEffort(Double effortValue){
		return formatEffort(effortValue, null);
	}
	
	/**
	 * A null Long yields an empty string before the mode is looked at.
	 */
	public String formatEffort(Long effortValue, String mode){
		if(effortValue==null) return "";
		return formatEffort(effortValue.doubleValue(), mode);
	}

	/**
	 * effortValue is in seconds. A null mode falls back to the configured time format, and a null
	 * value or an unrecognised mode yields an empty string.
	 */
	public String formatEffort(Double effortValue, String mode){
		if(mode==null) mode = getTimeFormat();

		if(effortValue!=null){
			//converting in to minutes
			Double totalMinutes = effortValue/60;
			//converting in to hours
			Double totalHours = totalMinutes/60;
			//converting in to days
			Double totalDays = totalHours/getHoursPerDay();
			//converting in to weeks
			Double totalWeeks = totalDays/getDaysPerWeek();

			// Takes off whole weeks, then days, hours and minutes, subtracting what the larger
			// units used up; seconds below a minute are dropped. With 8-hour days and 5-day weeks,
			// 201600 seconds is 1.4 weeks: 1 week, then 7-5=2 days, then 56-56=0 hours and 0
			// minutes, giving "1w 2d". 5400 seconds gives "1h 30m".
			if(mode.equals(TimeTrackingMode.PRETTY)){
				int weeks = totalWeeks.intValue();
				double consumedDays = weeks*getDaysPerWeek();
				totalDays -= consumedDays;
				
				int days = totalDays.intValue();
				// consumedDays + days is the whole-day total already shown, turned into hours here
				// so that only the remainder is left.
				double consumedHours = (consumedDays + days)*getHoursPerDay();
				totalHours -= consumedHours;
				
				int hours = totalHours.intValue();
				double consumedMinutes = (consumedHours + hours)*60; 
				totalMinutes -= consumedMinutes;
				
				int minutes = totalMinutes.intValue();
				
				// Zero parts are left out, so zero seconds formats as an empty string; trim
				// removes the space after the last part.
				String format = "";
				
				if(weeks!=0) format += "" + weeks + "w ";
				if(days!=0) format += "" + days + "d ";
				if(hours!=0) format += "" + hours + "h ";
				if(minutes!=0) format += "" + minutes + "m"; 
				
				return format.trim();
			}else if(mode.equals(TimeTrackingMode.DAYS)){
				// Rounded to one decimal, e.g. 43200 seconds with 8-hour days gives "1.5d"; HOURS
				// mode below is not rounded.
				return Util.roundToDecimals(totalHours/getHoursPerDay(), 1) + "d";
			}else if(mode.equals(TimeTrackingMode.HOURS)){
				return totalHours + "h"; 
			}
		}

		return "";
	}

	/**
	 * Converts seconds to days at one decimal and returns 0 for null; 14400 seconds with 8-hour
	 * days gives 0.5.
	 */
	public Double getEffortInDays(Double effortValue){
		if(effortValue!=null){
			return Util.roundToDecimals((effortValue/(60*60*getHoursPerDay())), 1);
		}else return 0d;
	}

	/**
	 * Returns whole seconds. A comma splits the input if there is one, otherwise a space does.
	 * Input with neither is one token, and a bare number there is read in the RMsis default unit.
	 * Null or blank input gives 0.
	 */
	public Double parseEffort(String effortStr) throws RMsisException{
		Long effort = 0l;

		if(effortStr!=null){
			effortStr = effortStr.trim().toLowerCase();
			if(!effortStr.equals("")){
				String splitter = null; 
				if(effortStr.contains(",")){
					splitter = ",";
				}else if(effortStr.contains(" ")){
					splitter = " ";
				}

				if(splitter!=null){
					String[] inputChunks = effortStr.split(splitter);

					List<String> chunks = new ArrayList<String>();

					// Empty pieces from repeated separators are dropped, so neighbouring chunks
					// line up as number and unit.
					for(String inputChunk: inputChunks){
						if(!inputChunk.trim().equals("")){
							chunks.add(inputChunk.trim());
						}
					}

					for(int i=0;i<chunks.size();i++){
						String chunk = chunks.get(i);

						// A trailing d is rewritten as day before any test, so "2d" is handled as
						// "2day".
						if(chunk.endsWith("d")){
							chunk += "ay";
						}

						// A number followed by an all-letter chunk is one quantity, and the unit
						// chunk is then skipped, e.g. "1.5 h" gives 5400. Otherwise the chunk must
						// carry its own unit and hold only letters, digits and spaces, so "3h"
						// passes but "1.5h" is rejected when other chunks are present. With
						// defaults, "1w, 2d, 3h" gives 144000+57600+10800 = 212400.
						if(Util.isReal(chunk) && (i<(chunks.size()-1)) && StringUtils.isAlpha(chunks.get(i+1))){
							effort += getSingleEffort(chunk, chunks.get(i+1));
							i++;
						}else if(!Util.isReal(chunk) && !StringUtils.isAlpha(chunk) && StringUtils.isAlphanumericSpace(chunk)){
							effort += getSingleEffort(chunk);
						}else{
							throw new RMsisException(ET.EFFORT_FORMAT_NOT_VALID, null);
						}
					}
				}else{
					if(effortStr.endsWith("d")){
						effortStr += "ay";
					}
					
					// In this single-token path a decimal with its unit attached, such as "1.5h",
					// is accepted through the suffix parser.
					if(Util.isReal(effortStr)){
						effort += getSingleEffort(effortStr, unitNameMap.get(rmsisDefaultUnit));
					}else{
						effort += getSingleEffort(effortStr);
					}					
				}
			}
		}
		return new Double(effort.toString());
	}

	/**
	 * Splits a token at the first suffix in types that it ends with; since endsWith needs the
	 * whole suffix, "3hours" matches only "hours". A token with no known suffix, or with a
	 * non-numeric remainder, throws EFFORT_FORMAT_NOT_VALID.
	 */
	private Long getSingleEffort(String effortStr) throws RMsisException{
		String[] types = new String[]{"w", "week", "weeks", "d", "day", "days", "h", "hour", "hours", "m", "minute", "minutes"};
		String type = null;

		for(String candidate: types){
			if(effortStr.endsWith(candidate)){
				type = candidate; break;
			}
		}

		if(type!=null){
			String effort = effortStr.substring(0, effortStr.length() - type.length());
			effort = effort.trim();
			if(Util.isReal(effort)){
				return getSingleEffort(effort,type);
			}else{
				throw new RMsisException(ET.EFFORT_FORMAT_NOT_VALID, null);
			}			
		}else{
			throw new RMsisException(ET.EFFORT_FORMAT_NOT_VALID, null);
		}
	}

	/**
	 * Converts one quantity to seconds using hoursPerDay and daysPerWeek, truncated to a whole
	 * second; with defaults, 1.5 and "d" give 1.5*8*3600 = 43200. An unparseable number or an
	 * unknown unit throws.
	 */
	private Long getSingleEffort(String digit, String type) throws RMsisException{
		Double effortPart = null;
		if(Util.isReal(digit)){
			effortPart = Util.getDouble(digit);
		}

		Double effort;
		if(effortPart!=null){
			type = type.trim();
			if(type.equals("w") || type.equals("week") || type.equals("weeks")){
				effort = effortPart*getDaysPerWeek()*getHoursPerDay()*60*60;
			}else if(type.equals("d") || type.equals("day") || type.equals("days")){
				effort = effortPart*getHoursPerDay()*60*60;
			}else if(type.equals("h") || type.equals("hour") || type.equals("hours")){
				effort = effortPart*60*60;
			}else if(type.equals("m") || type.equals("minute") || type.equals("minutes")){
				effort = effortPart*60;
			}else{
				throw new RMsisException(ET.EFFORT_FORMAT_NOT_VALID, null);
			}

			return effort.longValue();
		}

		throw new RMsisException(ET.EFFORT_FORMAT_NOT_VALID, null);
	}

	/**
	 * Reverses parseEffort into the RMsis default unit, rounded to one decimal: 43200 seconds is
	 * 1.5 man-days with 8-hour days. A unit outside the four constants throws
	 * EFFORT_UNIT_NOT_SUPPORTED.
	 */
	public double getEffortValue(double effortInSeconds) throws RMsisException{
		Double effort;
		
		String unit = rmsisDefaultUnit;
		if(unit.equals(UnitConstants.MAN_WEEKS)){
			effort = effortInSeconds/(60*60*getHoursPerDay()*getDaysPerWeek());
		}else if(unit.equals(UnitConstants.MAN_DAYS)){
			effort = effortInSeconds/(60*60*getHoursPerDay());
		}else if(unit.equals(UnitConstants.MAN_HOURS)){
			effort = effortInSeconds/(60*60);
		}else if(unit.equals(UnitConstants.MAN_MINUTES)){
			effort = effortInSeconds/60;
		}else{
			throw new RMsisException(ET.EFFORT_UNIT_NOT_SUPPORTED, null);
		}
				
		return Util.roundToDecimals(effort, 1); 
	}

}
