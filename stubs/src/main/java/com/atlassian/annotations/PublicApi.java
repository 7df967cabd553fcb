// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.annotations;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {
}
