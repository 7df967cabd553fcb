/*
 * Runs methods annotated with CreateJiraIssueSync only after a lock manager grants a lock, and
 * rejects the call with an exception when the lock is refused. The aspect instance is built once
 * in the static initializer and owns the manager, so every intercepted call contends for the same
 * lock. aspectOf hands out that instance and fails if building it threw.
 */
package com.bravevex.aspects;

import com.bravevex.exception.RMsisException;
import com.bravevex.locks.CreateJiraIssueLockManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * This Aspect is introduced to synchronize creation of jira issues.
 */
@Aspect
public class CreateJiraIssueAspect {
	private final Log log = LogFactory.getLog(this.getClass());
  
	/**
	 * One manager per aspect instance, and only one instance is created, so this lock is shared
	 * across all intercepted calls.
	 */
	private CreateJiraIssueLockManager locksManager = new CreateJiraIssueLockManager();

	@Around("@annotation(com.bravevex.annotation.CreateJiraIssueSync)")
	public Object sync(ProceedingJoinPoint joinPoint) throws Throwable {
		Object retValue = null;
		try {
			log.debug("Acquiring lock for create jira issue sync");
			// A false result does not run the target; the caller gets an RMsisException instead.
			if(locksManager.acquireLock()) {
				retValue = joinPoint.proceed();
			} else {
				log.debug("Lock could not be acquired for create jira issue sync");
				throw new RMsisException("Too many sync request, Please try after some time!");
			}
		} catch(InterruptedException e) {
			// The InterruptedException is logged and not rethrown, so the caller receives null.
			log.debug("Lock Thread Interrupted ", e);
		} finally {
			log.debug("Releasing create jira issue sync lock...");
			locksManager.releaseLock();
			log.debug("Create jira issue sync lock released...");
		}
		return retValue;
	}
	/**
	 * Returns the instance created during class initialization; if that creation threw, the stored
	 * cause is wrapped in NoAspectBoundException.
	 */
	public static CreateJiraIssueAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com.bravevex.aspects.CreateJiraIssueAspect", initFailureCause);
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

    public static CreateJiraIssueAspect perSingletonInstance;

    private static void postClinit() {
        perSingletonInstance = new CreateJiraIssueAspect();
    }
}
