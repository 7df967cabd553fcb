/*
 * Supplies the fixed REST paths that the interface classes append to the session's base URL.
 */
package com.bravevex.jira.sync.custom.helper;

public class ConfigUtil {

    /**
     * The fieldName argument is ignored; every field shares one path.
     */
    public static String getAutoCompleteUrl(String fieldName) {
        return "/rest/marketserv/1.0/issues/autoComplete/";
    }

    public static String getValidateUrl(String fieldName) {
        return "/rest/marketserv/1.0/issue/validate/";
    }

    public static String getFieldUpdateUrl(String fieldName) {
        return "/rest/marketserv/1.0/update/singleTextField/";
    }

    public static String getSubProjectListUrl() {
        return "/rest/subproject/1.0/cf/list/";
    }

}
