package com.bravevex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that method invocation need to be synchronized
 * Synchronization is attained using shared (read) & exclusive (write) locks.
 * The lock is chosen according to the class name and the method param value.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleSync {
	/**
	 * Names the method parameter whose Long value, or BaseEntity id, keys the lock.
	 */
	public String param() default "id";
	/**
	 * Object.class makes SyncAspect skip the method.
	 */
	public Class<?> className() default Long.class;
	/**
	 * False takes the shared lock, true the exclusive one.
	 */
	public boolean write() default true;
}
