/*
 * Finds workflows by name through an HQL query on the current Hibernate session, and
 * createIfNotExists saves a new one only when none has that name. migrateWorkflow picks the basic
 * or the advanced workflow from its flag and hands that workflow's id to the config manager under
 * the WORKFLOW_ID key. It then switches four requirement statuses on for advanced or off for
 * basic, saving each one.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.WorkflowManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowManagerImpl extends GenericManagerImpl<Workflow, Long> implements WorkflowManager {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private ConfigManager configManager;

	@Autowired
	private RequirementStatusManager requirementStatusManager;

	public WorkflowManagerImpl(GenericDao<Workflow, Long> workflowDao) {
		super(workflowDao);
	}

	/**
	 * Returns the first row the query yields, or null when none matches; the query has no
	 * ordering, so the database decides which of several same-named workflows comes first.
	 */
	private Workflow getByName(String name) {
		List<Workflow> workflows = sessionFactory.getCurrentSession().createQuery("from Workflow wf where wf.name = :name")
				.setParameter("name", name).list();
		return workflows.isEmpty() ? null : workflows.get(0);
	}

	public Workflow createIfNotExists(String name, String description) {
		Workflow workflow = getByName(name);
		if (workflow == null) {
			workflow = new Workflow();
			workflow.setName(name);
			workflow.setDescription(description);
			workflow = save(workflow);
		}
		return workflow;
	}

	public void migrateWorkflow(Boolean basicWorkflow) throws RMsisException {
		// A null flag counts as advanced, since Boolean.TRUE.equals(null) is false.
		String name = Boolean.TRUE.equals(basicWorkflow) ? SimpleConstants.BASIC_WORKFLOW : SimpleConstants.ADVANCED_WORKFLOW;
		Workflow workflow = getByName(name);
		if (workflow == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Workflow");
		}
		configManager.updateIfNotExists(SimpleConstants.WORKFLOW_ID, "", String.valueOf(workflow.getId()));
		// the statuses only the advanced workflow goes through are listed while it is the workflow
		for (String status : new String[] { SC.RPT_ASSIGNED, SC.RPT_REVIEW, SC.RPT_REQUEST_APPROVAL, SC.RPT_APPROVED }) {
			RequirementStatus requirementStatus = requirementStatusManager.getByName(status, true);
			// Example: basicWorkflow true sets each of the four statuses inactive; false or null
			// sets each one active.
			requirementStatus.setIsActive(!Boolean.TRUE.equals(basicWorkflow));
			requirementStatusManager.save(requirementStatus);
		}
	}
}
