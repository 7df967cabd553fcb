/*
 * Marks a method whose calls run under a per-project read or write lock; paramName names the
 * argument holding the project, and paramType says how its id is read.
 */
package com.bravevex.annotation;

import com.bravevex.annotation.helper.ProjectValueType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProjectAtomicExec {
	public String paramName();
	public ProjectValueType paramType() default ProjectValueType.ID_VALUE;
	public boolean isReadOnly() default false;
	public boolean isTestCaseLock() default false;
}
