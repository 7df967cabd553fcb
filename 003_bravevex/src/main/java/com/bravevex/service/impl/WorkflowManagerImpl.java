package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.WorkflowManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowManagerImpl extends GenericManagerImpl<Workflow, Long> implements WorkflowManager {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private ConfigManager configManager;

	public WorkflowManagerImpl(GenericDao<Workflow, Long> workflowDao) {
		super(workflowDao);
	}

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
		String name = Boolean.TRUE.equals(basicWorkflow) ? SimpleConstants.BASIC_WORKFLOW : SimpleConstants.ADVANCED_WORKFLOW;
		Workflow workflow = getByName(name);
		if (workflow == null) {
			throw new RMsisException(2, "Workflow");
		}
		configManager.updateIfNotExists(SimpleConstants.WORKFLOW_ID, "", String.valueOf(workflow.getId()));
	}
}
