/*
 * Registers a Spring repository bean named organizationDao for Organization, with persistence
 * inherited from ExternalNameDescriptionEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.OrganizationDao;
import com.bravevex.rmsis.model.Organization;

import org.springframework.stereotype.Repository;

@Repository("organizationDao")
public class OrganizationDaoHibernate extends ExternalNameDescriptionEntityDaoHibernate<Organization, Long> implements OrganizationDao {

	public OrganizationDaoHibernate() {
		super(Organization.class);
	}

	/**
	 * Returns a new, unsaved Organization on each call.
	 */
	public Organization createInstance() {
		return new Organization();
	}
}
