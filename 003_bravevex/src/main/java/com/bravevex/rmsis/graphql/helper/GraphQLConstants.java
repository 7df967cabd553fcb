/*
 * Date pattern strings: two display formats and a yyyy-MM-dd input format.
 */
package com.bravevex.rmsis.graphql.helper;

public class GraphQLConstants {
    public static final String DATE_TIME_FORMAT = "dd MMM yyyy HH:mm a";
    public static final String DATE_FORMAT = "dd MMM yyyy";
    public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd";
}
