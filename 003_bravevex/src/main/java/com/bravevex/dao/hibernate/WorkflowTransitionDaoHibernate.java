/*
 * Stores and queries workflow transition rows through Hibernate HQL. Each row is identified by
 * workflow id, source status, target status, permission id and a planned flag. create,
 * createIfNotExists and removeIfExists build rows with fill or look them up with get, using those
 * same five values. canDoTransition reads the distinct permission names for a source and target
 * pair, may throw or mark the requirement locked, and then lets Util.hasTransitionPermission
 * decide. The map methods load a workflow's rows and group target ids, or permission names
 * resolved in one OperationManager lookup, by source status.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.WorkflowManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;

@Repository("workflowTransitionDao")
public class WorkflowTransitionDaoHibernate extends
		BaseDaoHibernate<WorkflowTransition, Long> implements
		WorkflowTransitionDao {

	@Autowired
	ConfigManager configManager;
	
	/**
	 * Used only in canDoTransition, which looks up the workflowManager bean by name on each call.
	 */
	@Autowired
	ApplicationContext ctx;
	
	@Autowired
	private SecurityHelper security;

	@Autowired
	private RequirementStatusManager statusManager;
	
	@Autowired
	private OperationManager operationManager;
	
	public WorkflowTransitionDaoHibernate() {
		super(WorkflowTransition.class);
	}

	/**
	 * Builds an unsaved entity and never touches the database. A null in any of the four ids
	 * throws INVALID_ARGS with a null second argument. isPlanned is primitive, so it cannot be
	 * null.
	 */
	private WorkflowTransition fill(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		
		if ((workflowId != null) && (sourceStatusId != null) && (targetStatusId != null) && (permissionId != null)) {
			WorkflowTransition wt = new WorkflowTransition();
			wt.setWorkflowId(workflowId);
			wt.setSourceStatusId(sourceStatusId);
			wt.setTargetStatusId(targetStatusId);
			wt.setPermissionId(permissionId);
			wt.setIsPlanned(isPlanned);
			return wt;
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}
	
	@Override
	public WorkflowTransition create(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		WorkflowTransition wt = fill(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
		return save(wt);
	}
	
	@Override
	public WorkflowTransition createIfNotExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		// An existing row is returned only when all five values match, including isPlanned. A row
		// that differs only in the planned flag is not a match, so a second row is created for it.
		WorkflowTransition wt = get(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
		if(wt == null) {
			return create(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
		}
		return wt;
	}
	
	private WorkflowTransition get(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		
		if ((workflowId != null) && (sourceStatusId != null) && (targetStatusId != null) && (permissionId != null)) {
			Object values[] = {workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned};
			// The order of the positional ? parameters must match the order of the values array.
			// When several rows match, only the first one returned is used.
			List<WorkflowTransition> wts = (List<WorkflowTransition>) getHibernateTemplate().find("from WorkflowTransition wt where " +
					"wt.workflowId=? and wt.sourceStatusId=? and wt.targetStatusId=? and wt.permissionId=? and wt.isPlanned=?", values);
			
			if(!wts.isEmpty()) {
				return wts.get(0);
			}
			
			return null;
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}

	/**
	 * isPlanned is not filtered here, so planned and unplanned rows for the pair both add their
	 * permission names. distinct keeps each name only once.
	 */
	private List<String> getTransitionPermissions(Long workflowId, Long sourceStatusId, Long targetStatusId) throws RMsisException {
		if ((workflowId != null) && (sourceStatusId != null) && (targetStatusId != null)) {
			Object values[] = {workflowId, sourceStatusId, targetStatusId};
			return  (List<String>) getHibernateTemplate().find("select distinct wt.permission.name from WorkflowTransition wt where " +
					"wt.workflowId=? and wt.sourceStatusId=? and wt.targetStatusId=?", values);
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}
	
	@Override
	public boolean canDoTransition(Requirement req, Long workflowId, Long sourceStatusId, Long targetStatusId, Long newAssigneeId, boolean wfUnDefinedError) throws RMsisException {
		
		// Identical source and target ids return true before any query or permission check.
		// sourceStatusId must be non-null because equals is called on it.
		if(sourceStatusId.equals(targetStatusId)) return true;
		
		List<String> permissions = getTransitionPermissions(workflowId, sourceStatusId, targetStatusId);
		
		// An empty list with wfUnDefinedError false skips the status checks below, and Util is
		// then given the empty list.
		if(permissions.isEmpty() && wfUnDefinedError) {
			throw new RMsisException(ET.WORKFLOW_TRANSITION_NOT_DEFINED, null);
		}

		if(!permissions.isEmpty()) {
			String targetStatus = statusManager.getNameById(targetStatusId);
			// If the target id has no status name, the assignee and locking checks are skipped.
			if(targetStatus != null) {
				// Moving to the assigned status needs either an existing assignee or a new one
				// passed in. Otherwise the requirement is attached to the thrown exception.
				if(targetStatus.equals(SC.RPT_ASSIGNED) && req.getAssigneeId() == null && newAssigneeId == null) {
					throw new RMsisException(ET.REQUIREMENT_MUST_BE_ASSIGNED, req);
				}
				
				WorkflowManager workflowManager = (WorkflowManager)ctx.getBean("workflowManager");
        		boolean isBasicWF = configManager.isBasicWorkflow(workflowManager);
    			// Approved always locks. Completed and Closed lock only when the workflow is not
    			// basic, so a move to Closed locks under a non-basic workflow but not under a
    			// basic one. The flag is set on req before the permission result below is known,
    			// and nothing is saved here.
    			if(targetStatus.equals(SC.RPT_APPROVED) || (!isBasicWF && (targetStatus.equals(SC.RPT_COMPLETED) || targetStatus.equals(SC.RPT_CLOSED)) )) {
    				req.setIsLocked(true);
    			}
			}
		}
		
		return Util.hasTransitionPermission(req, permissions, security);
	}

	private List<WorkflowTransition> getWorkflowTransitions(Long workflowId, boolean isPlanned) {
		return (List<WorkflowTransition>) getHibernateTemplate().find("from WorkflowTransition wt where wt.workflowId=? and wt.isPlanned=?", new Object[] {workflowId, isPlanned});
	}

	private List<WorkflowTransition> getWorkflowTransitions(Long workflowId, Long sourceStatusId, boolean isPlanned) {
		return (List<WorkflowTransition>) getHibernateTemplate().find("from WorkflowTransition wt where wt.workflowId=? and wt.sourceStatusId=? and wt.isPlanned=?", new Object[] {workflowId, sourceStatusId, isPlanned});
	}

	@Override
	public Map<Long, MultiValueMap<Long, String>> getWorkflowTransitionPermissionMap(Long workflowId, boolean isPlanned) throws RMsisException {
		List<WorkflowTransition> wts = getWorkflowTransitions(workflowId, isPlanned);
		Set<Long> permissionIds = new HashSet<Long>();
		for (WorkflowTransition wt: wts) {
			permissionIds.add(wt.getPermissionId());
		}
		Map<Long, String> permissionMap = operationManager.getIdNameHash(permissionIds);
		Map<Long, MultiValueMap<Long, String>> map = new HashMap<Long, MultiValueMap<Long, String>>();
		for (WorkflowTransition wt: wts) {
			MultiValueMap<Long, String> tMap = map.get(wt.getSourceStatusId());
			if (tMap == null) {
				tMap = new MultiValueMap<Long, String>();
				map.put(wt.getSourceStatusId(), tMap);
			}
			tMap.put(wt.getTargetStatusId(), permissionMap.get(wt.getPermissionId()));
		}

		return map;
	}
	
	@Override
	public MultiValueMap<Long, String> getWorkflowTransitionPermissionMap(Long workflowId, Long sourceStatusId, boolean isPlanned) throws RMsisException {
		List<WorkflowTransition> wts = getWorkflowTransitions(workflowId, sourceStatusId, isPlanned);
		Set<Long> permissionIds = new HashSet<Long>();
		for (WorkflowTransition wt: wts) {
			permissionIds.add(wt.getPermissionId());
		}
		Map<Long, String> permissionMap = operationManager.getIdNameHash(permissionIds);
		MultiValueMap<Long, String> tMap = new MultiValueMap<Long, String>();
		for (WorkflowTransition wt: wts) {
			tMap.put(wt.getTargetStatusId(), permissionMap.get(wt.getPermissionId()));
		}

		return tMap;
	}

	@Override
	public void removeIfExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		WorkflowTransition wt = get(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
		if(wt != null) {
			getHibernateTemplate().delete(wt);
		}
	}


	@Override
	public MultiValueMap<Long, Long> getWorkflowTransitionMap(Long workflowId, boolean isPlanned) {
		List<WorkflowTransition> wts = getWorkflowTransitions(workflowId, isPlanned);
		MultiValueMap<Long, Long> map = new MultiValueMap<Long, Long>();
		for (WorkflowTransition wt : wts) {
			map.put(wt.getSourceStatusId(), wt.getTargetStatusId());
		}
		return map;
	}
}
