/*
 * Locks method calls in two ways, both backed by one LocksManager. Methods annotated with
 * SingleExec go through sync, which takes a single lock without a key and throws when the lock is
 * unavailable. Methods annotated with SingleSync go through syncAny, which reads an id from the
 * named argument and takes a read or write lock keyed by the annotation's class and that id. When
 * one of syncAny's checks fails, it only logs and returns null, and the target does not run.
 */
package com.bravevex.aspects;

import com.bravevex.annotation.SingleSync;
import com.bravevex.exception.RMsisException;
import com.bravevex.locks.LocksManager;
import com.bravevex.rmsis.model.base.BaseEntity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * This Aspect is introduced to synchronize multiple concurrent report requests.
 * 
 */
@Aspect
public class SyncAspect {
  
	private final Log log = LogFactory.getLog(this.getClass());
	/**
	 * Both advices share this manager, so the single-execution lock and the keyed locks are
	 * handled by the same object.
	 */
	private LocksManager locksManager = new LocksManager();

	@Around("@annotation(com.bravevex.annotation.SingleExec)")
	public Object sync(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		Object retValue = null;
		try {
			log.debug("Acquiring lock for processing");
			// A false result does not run the target; the caller gets an RMsisException instead.
			if(locksManager.acquireLock()) {
				retValue = proceedingJoinPoint.proceed();
			} else {
				log.debug("Lock could not be acquired for processing");
				throw new RMsisException("Another report request is in progress, please try after some time!");
			}
		} catch(InterruptedException e) {
			// The interruption is logged and not rethrown, so the caller gets null.
			log.debug("Lock Thread Interrupted ", e);
		} finally {
			log.debug("Releasing lock...");
			locksManager.releaseLock();
			log.debug("Lock released...");
		}
		return retValue;
	}
	
	@Around("@annotation(singleSync)")
	public Object syncAny(ProceedingJoinPoint proceedingJoinPoint, SingleSync singleSync) throws Throwable {
		Object retValue = null;
		if(singleSync != null) {
			String param = singleSync.param();
			Class className = singleSync.className();
			List<String> paramNames = getParamNames(proceedingJoinPoint);
			// A method without parameters gives nothing to key the lock on, so the target is not
			// run.
			if(!paramNames.isEmpty()) {
				int indx = paramNames.indexOf(param);
				Object[] args = proceedingJoinPoint.getArgs();
				if(indx > -1 && indx < args.length) {
					Object paramValue = args[indx];
					if(paramValue != null) {
						// The id is null when the argument is neither a Long nor a BaseEntity, and
						// the lock is then keyed by a null id.
						Long id = getIdValue(paramValue);
						// An annotation value cannot be null, and the default is Long.class, so
						// this branch is reached only when className is set explicitly to
						// Object.class.
						if(className == null || Object.class.equals(className)) {
							log.debug("ClassName cannot be left blank");
						} else {
							// write() defaults to true, so a method annotated without options
							// takes the exclusive lock.
							boolean readOnly = !singleSync.write();
							try {
								log.debug("Acquiring lock for sync");
								// When acquireLock returns false, the target is skipped and null
								// is returned without an exception.
								if(locksManager.acquireLock(className, id, readOnly)) {
									retValue = proceedingJoinPoint.proceed();
								}
								
							} catch(InterruptedException e) {
								log.debug("Sync wait interrupted", e);
							} finally {
								log.debug("Releasing sync lock..");
								locksManager.releaseLock(className, id, readOnly);
								log.debug("Sync lock released..");
							}
						}
					} else {
						log.debug("Specified param value is null:" + param);
					}
				} else {
					log.debug("Specified param name not found: " + param);
				}
			} else {
				log.debug("Annotation cannot function on methods with no params");
			}
		} else {
			log.debug("SingleSync Annotaion not found ");
		}
		
		return retValue;
	}
	/**
	 * Example: a Long 42 gives 42, a BaseEntity gives its getId(), and a String gives null.
	 */
	private Long getIdValue(Object paramValue) {
		Long retValue = null;
		if(paramValue instanceof Long) {
			retValue = (Long) paramValue;
		}else if(paramValue instanceof BaseEntity) {
			retValue = ((BaseEntity) paramValue).getId();
		}
		return retValue;
	}
	/**
	 * Names follow declaration order, so an index in this list matches the position in getArgs().
	 */
	private List<String> getParamNames(ProceedingJoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		return Arrays.asList(methodSignature.getParameterNames());
	}
	/**
	 * Returns the instance created during class initialization; if that creation threw, the stored
	 * cause is wrapped in NoAspectBoundException.
	 */
	public static SyncAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com.bravevex.aspects.SyncAspect", initFailureCause);
        }
        return perSingletonInstance;
    }
    
    public static boolean hasAspect() {
        if (perSingletonInstance != null) {
          return true; }
        else {
          return false; }
    }
    
    private static Throwable initFailureCause;
    
    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    public static SyncAspect perSingletonInstance;

    /**
     * Static accessors that expose the aspect's private log and lock manager from outside the
     * instance.
     */
    public static Log getLog(SyncAspect aspect) {
        return aspect.log;
    }

    public static LocksManager getLocksManager(SyncAspect aspect) {
        return aspect.locksManager;
    }

    private static void postClinit() {
        perSingletonInstance = new SyncAspect();
    }
}
