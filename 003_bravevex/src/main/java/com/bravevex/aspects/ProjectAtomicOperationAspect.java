/*
 * Runs methods annotated with ProjectAtomicExec under a per-project lock. The project id is read
 * from the named argument, checked to be positive, and passed to a ProjectAtomicLockManager
 * together with the annotation's read-only and test-case flags. The target runs only after the
 * lock is granted. A refused lock or an invalid id ends in an RMsisException. The same id and
 * flags are used again on release, and the lock is released only if it was granted.
 */
package com.bravevex.aspects;

import com.bravevex.annotation.ProjectAtomicExec;
import com.bravevex.annotation.helper.ProjectValueType;
import com.bravevex.exception.RMsisException;
import com.bravevex.locks.ProjectAtomicLockManager;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.importer.TestCaseImporter;
import com.bravevex.rmsis.model.Project;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class ProjectAtomicOperationAspect {

	/**
	 * These labels appear only in debug log messages.
	 */
	public static final String READ_LOCK = "READ LOCK";
	public static final String WRITE_LOCK = "WRITE LOCK";
	private final Log log = LogFactory.getLog(this.getClass());
	private ProjectAtomicLockManager lockManager = new ProjectAtomicLockManager();

	@Around("@annotation(projectAtomicExec)")
	public Object operation(ProceedingJoinPoint joinPoint, ProjectAtomicExec projectAtomicExec) throws Throwable {
		Object retVal = null;
		// The id can come back null when the argument is missing or has the wrong type;
		// validateProject then rejects it.
		Long project = getProjectValue(joinPoint, projectAtomicExec);
		String lockType = projectAtomicExec.isReadOnly() ? READ_LOCK : WRITE_LOCK;
		// Guards the finally block so that only a lock that was actually granted is released; an
		// invalid id or a refused lock releases nothing.
		boolean isLocked = false;
		try {
			if(validateProject(project)) {
				log.debug("Acquiring Atomic Project Lock, Type: " + lockType);
				if(lockManager.acquireLock(project, projectAtomicExec.isReadOnly(), projectAtomicExec.isTestCaseLock())) {
					isLocked = true;
					log.debug("Atomic Project Lock acquired, Type: " + lockType);
					retVal = joinPoint.proceed();
				}else {
					log.debug("Atomic Project Lock could not be acquired, Type: " + lockType);
					throw new RMsisException("Too many request to process project hierarchy, please try after some time!");
				}
			} else {
				// Example: a null id produces the message "Project with id null not defined".
				throw new RMsisException("Project with id " + project + " not defined");
			}
		} catch(InterruptedException e) {
			// The interruption is logged and not rethrown, so the method returns null without
			// running the target.
			log.debug("Lock thread interrupted, Type: " + lockType, e);
		}finally {
			if(isLocked) {
				log.debug("Releasing Atomic Project Lock, Type: " + lockType);
				// Must use the same project and flags as acquireLock so that the matching lock is
				// released.
				lockManager.releaseLock(project, projectAtomicExec.isReadOnly(), projectAtomicExec.isTestCaseLock());
				log.debug("Atomic Project Lock released, Type: " + lockType);
			}
		}
		return retVal;
	}
	/**
	 * Finds the argument by its parameter name and converts it according to paramType. Example:
	 * paramName "project" with PROJECT_OBJ on a method (Long x, Project project) gives index 1 and
	 * returns project.getId().
	 */
	private Long getProjectValue(ProceedingJoinPoint joinPoint, ProjectAtomicExec projectAtomicExec) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		List<String> paramNames = Arrays.asList(methodSignature.getParameterNames());
		Object[] parameterValues = joinPoint.getArgs();
		Long id = null;
		int index = paramNames.indexOf(projectAtomicExec.paramName());
		ProjectValueType valueType = projectAtomicExec.paramType();
		// Covers a name that is not found (-1) as well as an index beyond the supplied arguments;
		// both leave the id null.
		if(index > -1 && index < parameterValues.length) {
			Object value = parameterValues[index];
			try {
				if(ProjectValueType.ID_VALUE.equals(valueType)) {
					id = (Long) value;
				}else if(ProjectValueType.PROJECT_OBJ.equals(valueType)) {
					id = ((Project) value).getId();
				}else if(ProjectValueType.IMPORTER_OBJ.equals(valueType)) {
					// For IMPORTER_OBJ, the isTestCaseLock flag decides which importer type the
					// argument is cast to.
					if(projectAtomicExec.isTestCaseLock()) {
						id = ((TestCaseImporter) value).getProjectId();
					}else {
						id = ((RequirementImporter) value).getProjectId();
					}
				}
					
			}catch(Exception e) {
				// an unexpected param value leaves the id null
			}
		}
		return id;
	}
	private boolean validateProject(Long project) {
		// Accepts only non-null ids above zero; for example, 0 and -5 are both treated as
		// undefined projects.
		return project == null || project <= 0 ? false : true;
	}
	public static ProjectAtomicOperationAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com.bravevex.aspects.ProjectAtomicOperationAspect", initFailureCause);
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

    public static ProjectAtomicOperationAspect perSingletonInstance;

    private static void postClinit() {
        perSingletonInstance = new ProjectAtomicOperationAspect();
    }
}
