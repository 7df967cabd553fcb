/*
 * Enumerates the custom field kinds the GraphQL layer distinguishes, maps type strings from
 * SimpleConstants onto them, and groups the three select kinds as the types that carry options.
 */
package com.bravevex.rmsis.graphql.helper;

import com.bravevex.rmsis.constants.SimpleConstants;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum CustomFieldType {
    TEXT, INTEGER, REAL, DATE, RICH_TEXT, SINGLE_SELECT, MULTI_SELECT, HIERARCHICAL_MULTI_SELECT;

    /**
     * A read-only view of an EnumSet, so callers can test membership but cannot add or remove
     * kinds.
     */
    public static final Set<CustomFieldType> OPTION_FIELD_TYPES;

    static {
        OPTION_FIELD_TYPES = Collections.unmodifiableSet(EnumSet.of(SINGLE_SELECT, MULTI_SELECT, HIERARCHICAL_MULTI_SELECT));
    }

    /**
     * Compares type against each constant in turn with equals on the constant, so a null or
     * unrecognised string falls through to TEXT rather than failing.
     */
    public static CustomFieldType getType(String type) {
        if(SimpleConstants.INTEGER_FIELD.equals(type))
            return INTEGER;
        if(SimpleConstants.REAL_VALUE_FIELD.equals(type))
            return REAL;
        if(SimpleConstants.TEXT_FIELD.equals(type))
            return TEXT;
        if (SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type))
            return RICH_TEXT;
        if(SimpleConstants.DATE_FIELD.equals(type))
            return DATE;
        if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(type))
            return SINGLE_SELECT;
        if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(type))
            return MULTI_SELECT;
        if (SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(type))
            return HIERARCHICAL_MULTI_SELECT;
        else
            return TEXT;
    }
}
