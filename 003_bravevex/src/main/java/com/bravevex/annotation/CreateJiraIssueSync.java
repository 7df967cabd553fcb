package com.bravevex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that method invocations need to be synchronized. The
 * synchronization is done by CreateJiraIssueAspect, which rejects the call
 * when the lock cannot be acquired.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CreateJiraIssueSync {
}
