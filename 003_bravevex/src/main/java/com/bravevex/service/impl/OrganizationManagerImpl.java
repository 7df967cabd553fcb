package com.bravevex.service.impl;

import com.bravevex.dao.OrganizationDao;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OperationManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class OrganizationManagerImpl extends ExternalNameDescriptionEntityManagerImpl<Organization, Long> implements OrganizationManager {

	private final OrganizationDao organizationDao;

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private OrganizationUserManager organizationUserManager;

	@Autowired
	private OperationManager operationManager;

	public OrganizationManagerImpl(OrganizationDao organizationDao) {
		super(organizationDao);
		this.organizationDao = organizationDao;
	}

	public Organization create(String name, String externalId, String description) {
		Organization organization = new Organization();
		organization.setName(name);
		organization.setExternalId(externalId);
		organization.setDescription(description);
		return organizationDao.save(organization);
	}

	public Organization getOrganization() {
		List<Organization> organizations = sessionFactory.getCurrentSession().createCriteria(Organization.class)
				.add(Restrictions.eq("remove", false)).addOrder(Order.asc("id")).setMaxResults(1).list();
		return organizations.isEmpty() ? null : organizations.get(0);
	}

	public Boolean isAdmin(Long organizationId, Long userId) {
		OrganizationUser organizationUser = organizationUserManager.get(organizationId, userId);
		return organizationUser != null && Boolean.TRUE.equals(organizationUser.getIsAdmin());
	}

	public User getAdmin(Long organizationId) {
		List<OrganizationUser> admins = sessionFactory.getCurrentSession().createCriteria(OrganizationUser.class)
				.add(Restrictions.eq("organizationId", organizationId))
				.add(Restrictions.eq("isAdmin", true)).addOrder(Order.asc("id")).setMaxResults(1).list();
		return admins.isEmpty() ? null : admins.get(0).getUser();
	}

	public List<Operation> getAdminOperations(Long organizationId) {
		return operationManager.getOperationsByResourceType("ORGANIZATION");
	}

	public List<Operation> getProjectAdminOperations(Long organizationId) {
		return operationManager.getOperationsByResourceType("PROJECT");
	}
}
