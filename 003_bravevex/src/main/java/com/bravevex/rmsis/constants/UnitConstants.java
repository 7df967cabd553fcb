/*
 * Maps stored unit ids to display labels for requirement size and for effort. Ordered arrays drive
 * the list builders, because HashMap iteration order is undefined. Each unit therefore needs an
 * entry in both its array and its map, and an id in the array but not the map gets a null label.
 */
package com.bravevex.rmsis.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitConstants {
    public static String FUNCTION_POINTS = "FUNCTION_POINTS";
    /**
     * The value is copied when the class initialises, so it is "FUNCTION_POINTS". Reassigning
     * FUNCTION_POINTS later would not change it.
     */
    public static String DEFAULT_REQ_SIZE_UNIT = FUNCTION_POINTS;
    public static String FEATURE_POINTS = "FEATURE_POINTS";
    public static String STORY_POINTS = "STORY_POINTS";

    /**
     * Double-brace initialisation reads the unit fields while this static initialiser runs, so
     * those fields must be declared above it.
     */
    static final Map<String, String> sizeUnitMap = new HashMap<String, String>(){{
        put(FUNCTION_POINTS, "Function Points");
        put(FEATURE_POINTS, "Feature Points");
        put(STORY_POINTS, "Story Points");
    }};

    static String[] sizeUnitList = new String[] {
            FUNCTION_POINTS,
            FEATURE_POINTS,
            STORY_POINTS
    };

    public static String MAN_WEEKS = "WEEK";
    public static String MAN_DAYS = "DAY";
    public static String DEFAULT_EFFORT_UNIT = MAN_DAYS;
    public static String MAN_HOURS = "HOUR";
    public static String MAN_MINUTES = "MINUTE";

    static final Map<String, String> effortUnitMap = new HashMap<String, String>() {{
        put(MAN_WEEKS, "weeks");
        put(MAN_DAYS, "days");
        put(MAN_HOURS, "hours");
        put(MAN_MINUTES, "minutes");
    }};

    static String[] effortUnitList = new String[] {
            MAN_WEEKS,
            MAN_DAYS,
            MAN_HOURS,
            MAN_MINUTES
    };

    /**
     * Builds a fresh list on every call, one new map per array entry, with keys "id" and "label".
     * For example, the first element is {id=FUNCTION_POINTS, label=Function Points}, and three
     * elements come back in array order.
     */
    public static List getRequirementSizeUnitList() {
        List<Map<String, String>> unitList = new ArrayList<Map<String, String>>();
        for(String aSizeUnitList : sizeUnitList) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", aSizeUnitList);
            map.put("label", sizeUnitMap.get(aSizeUnitList));
            unitList.add(map);
        }
        return unitList;
    }

    /**
     * The same method for effort gives four maps in the order WEEK, DAY, HOUR, MINUTE, for example
     * {id=DAY, label=days}.
     */
    public static List getRequirementEffortUnitList() {
        List<Map<String, String>> unitList = new ArrayList<Map<String, String>>();
        for(String anEffortUnitList : effortUnitList) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", anEffortUnitList);
            map.put("label", effortUnitMap.get(anEffortUnitList));
            unitList.add(map);
        }
        return unitList;
    }

    /**
     * Returns the label for a stored id, or null for an id not in the map.
     */
    public static String getSizeUnit(String id) {
        return sizeUnitMap.get(id);
    }

    /**
     * Ids are the short values, not the field names: getEffortUnit("HOUR") gives "hours", while
     * getEffortUnit("MAN_HOURS") gives null.
     */
    public static String getEffortUnit(String id) {
        return effortUnitMap.get(id);
    }
}
