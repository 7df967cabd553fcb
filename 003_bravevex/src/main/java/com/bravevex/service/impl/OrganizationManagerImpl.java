/*
 * Organization service built on the external-entity chain, with one OrganizationDao behind every
 * inherited call. sync adds a role-copy step after the DAO's own sync, and getAll narrows the
 * inherited list. The admin lookups read OrganizationUser rows and Role queries through the
 * Hibernate session of the current context, while the role copying itself is left to
 * RoleOperationManager.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.OrganizationDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.RoleOperationManager;

import java.util.List;
import java.util.Map;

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
	private RoleManager roleManager;

	@Autowired
	private RoleOperationManager roleOperationManager;

	public OrganizationManagerImpl(OrganizationDao organizationDao) {
		super(organizationDao);
		this.organizationDao = organizationDao;
	}

	/**
	 * Saves directly through the DAO; unlike sync, it copies no roles.
	 */
	public Organization create(String name, String externalId, String description) {
		Organization organization = new Organization();
		organization.setName(name);
		organization.setExternalId(externalId);
		organization.setDescription(description);
		return organizationDao.save(organization);
	}

	/** An organization that Jira brings gets its own copy of the roles and their operations, as a new one does on the organizations page */
	@Override
	public Organization sync(Map externalEntityMap) throws RMsisException {
		Organization organization = super.sync(externalEntityMap);
		// The copy runs only when the organization has no PROJECT roles yet, so syncing the same
		// organization again does not copy the roles a second time.
		if(organization != null && roleManager.getRolesByResourceType("PROJECT", organization.getId()).isEmpty()) {
			roleOperationManager.copyOrganizationLevelRolesAndOperations(organization.getId());
		}
		return organization;
	}

	/** The organizations that are not deleted (removing one only flags it) */
	@Override
	public List<Organization> getAll() {
		return organizationDao.getAllExceptDeleted();
	}

	/**
	 * Returns the first organization not removed, lowest id first. It returns null when there are
	 * no organizations or every one is removed.
	 */
	public Organization getOrganization() {
		List<Organization> organizations = sessionFactory.getCurrentSession().createCriteria(Organization.class)
				.add(Restrictions.eq("remove", false)).addOrder(Order.asc("id")).setMaxResults(1).list();
		return organizations.isEmpty() ? null : organizations.get(0);
	}

	public Boolean isAdmin(Long organizationId, Long userId) {
		OrganizationUser organizationUser = organizationUserManager.get(organizationId, userId);
		// A missing membership row and a null isAdmin both give false.
		return organizationUser != null && Boolean.TRUE.equals(organizationUser.getIsAdmin());
	}

	/**
	 * Returns the user of the admin membership with the lowest id, or null if the organization has
	 * no admin membership.
	 */
	public User getAdmin(Long organizationId) {
		List<OrganizationUser> admins = sessionFactory.getCurrentSession().createCriteria(OrganizationUser.class)
				.add(Restrictions.eq("organizationId", organizationId))
				.add(Restrictions.eq("isAdmin", true)).addOrder(Order.asc("id")).setMaxResults(1).list();
		return admins.isEmpty() ? null : admins.get(0).getUser();
	}

	/**
	 * Both admin-operation lookups share getAdminRoleOperations and differ only by resource type:
	 * ORGANIZATION here, PROJECT below.
	 */
	public List<Operation> getAdminOperations(Long organizationId) {
		return getAdminRoleOperations(organizationId, "ORGANIZATION");
	}

	public List<Operation> getProjectAdminOperations(Long organizationId) {
		return getAdminRoleOperations(organizationId, "PROJECT");
	}

	/** The operations of the organization's Admin role of the resource type, as the roles page sets them */
	private List<Operation> getAdminRoleOperations(Long organizationId, String resourceType) {
		// Matches the role on the ADMIN name constant, the resource type name and the organization
		// id, and returns its operations ordered by id. An organization with no such role gives an
		// empty list.
		return sessionFactory.getCurrentSession().createQuery("select o from Role r join r.operations o where r.name = :name"
				+ " and r.resourceType.name = :resourceType and r.organizationId = :organizationId order by o.id")
				.setParameter("name", RoleConstants.ADMIN).setParameter("resourceType", resourceType)
				.setParameter("organizationId", organizationId).list();
	}
}
