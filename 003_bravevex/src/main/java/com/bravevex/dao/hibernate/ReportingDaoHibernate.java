/*
 * Stores saved report definitions and ties each one to a project through entity links rather than
 * through a column on the report. Every project lookup builds a Criteria that keeps only report
 * ids linked from the given PROJECT id, and an optional owner filter then hides other users'
 * private reports. Create saves the report and then adds the project link, while removal deletes
 * the link before the report. Create and update check the fields and that the name is unique
 * within the project, and update and remove also check ownership, where force loosens those
 * checks.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ReportingDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.service.EntityLinkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("reportingDao")
public class ReportingDaoHibernate extends BaseDaoHibernate<Reporting, Long> implements ReportingDao {

	/*------------------------------------------------------------------------------------------------------------------
	 * -- Variables
	 *-----------------------------------------------------------------------------------------------------------------*/

	@Autowired
	private EntityLinkManager entityLinkManager;

	/*------------------------------------------------------------------------------------------------------------------
	 * -- Constructor
	 *-----------------------------------------------------------------------------------------------------------------*/

	public ReportingDaoHibernate() {
		super(Reporting.class);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * -- Public Interface Methods
	 *-----------------------------------------------------------------------------------------------------------------*/

	public List<Reporting> getByProjectId(Long projectId) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId);
		// Newest first by creation time, with no owner filter, so private reports of every user
		// are included.
		c.addOrder(Order.desc("createdAt"));
		return c.list();
	}

	public List<Reporting> getByProjectId(Long projectId, Long ownerId) throws RMsisException {
		// Same listing, but when ownerId is positive the private reports of other users are left
		// out.
		Criteria c = getByProjectIdCriteria(projectId, ownerId);
		c.addOrder(Order.desc("createdAt"));
		return c.list();
	}

	public Reporting getLatestByProjectId(Long projectId, Long ownerId) throws RMsisException {
		// Prefers the newest private report; only when there is none does it fall back to the
		// newest public one. With a positive ownerId the private report can only be the caller's
		// own.
		Reporting latestReport = getLatestPrivateReport(projectId, ownerId);
		if(latestReport == null) {
			latestReport = getLatestPublicReport(projectId, ownerId);	
		}
		if(latestReport == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Latest Reporting");
		}
		return latestReport;
	}

	public Reporting getById(Long reportId) throws RMsisException {
		// Null, zero and negative ids are all rejected before the database is queried.
		if(reportId == null || 0 >= reportId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Report ID");
		}
		Reporting r = get(reportId);
		if(r == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Report");
		}
		return r;
	}

	public Reporting create(Long projectId, Long ownerId, String name, String domain, String columns, String filters, 
													String sorts, Boolean isPrivate, Boolean force) throws RMsisException {
		// A null reportId marks this as a creation, so the public-report permission check applies
		// and any report with the same name in the project counts as a clash.
		validate(projectId, null, name, domain, columns, filters, sorts, isPrivate, force);

		Reporting r = new Reporting();
		r.setName(name);
		r.setDomain(domain);
		r.setColumns(columns);
		r.setFilters(filters);
		r.setSorts(sorts);
		r.setOwnerId(ownerId);
		r.setIsPrivate(isPrivate);
		// The report must be saved first so that r.getId() is assigned before the project link is
		// created; without the link the report would not show up in any project query.
		r = save(r);
		entityLinkManager.create(projectId, projectId, "PROJECT", r.getId(), "REPORTING", false, null);
		return r;
	}

	public Reporting update(Long projectId, Long userId, Long reportId, String name, String domain, String columns, String filters, 
		String sorts, Boolean isPrivate, Boolean force) throws RMsisException {
		// Loading first makes a missing or invalid id fail before any field validation runs.
		Reporting r = getById(reportId);
		// Passing reportId lets the report keep its own name, because the duplicate check skips a
		// match with the same id.
		validate(projectId, reportId, name, domain, columns, filters, sorts, isPrivate, force);
		validateUpdate(r, userId, isPrivate, force);

		r.setName(name);
		r.setDomain(domain);
		r.setColumns(columns);
		r.setFilters(filters);
		r.setSorts(sorts);
		// The owner is never changed here; only the content and the access type are updated.
		r.setIsPrivate(isPrivate);
		r = save(r);

		return r;
	}

	public void removeById(Long reportId, Long userId, Boolean force) throws RMsisException {
		Reporting r = getById(reportId);
		validateRemove(r, userId, force);

		// The project link is removed before the entity, so no link is left pointing at a deleted
		// report.
		entityLinkManager.removeByLinkedEntityId("REPORTING", reportId);
		getHibernateTemplate().delete(r);
	}

	public void setReportsOwnerToManager(Long projectId, Long managerId) throws RMsisException {
		// Uses the unfiltered listing so that every report in the project is reassigned, including
		// other users' private ones, which all become public under the manager.
		List<Reporting> reports = getByProjectId(projectId);
		if(reports == null || reports.isEmpty()) {
			return;
		}

		for (Reporting report : reports) {
			report.setOwnerId(managerId);
			report.setIsPrivate(false);
		}
		saveOrUpdateAll(reports);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * -- Helper Methods
	 *-----------------------------------------------------------------------------------------------------------------*/

	private void validate(Long projectId, Long reportId, String name, String domain, String columns, String filters, String sorts, Boolean isPrivate, Boolean force) 
	throws RMsisException {
		// Checks run in order and the first failure throws. Name and domain must be non-empty and
		// at most 255 characters; columns, filters and sorts only need to be non-empty.
		if(name == null || name.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED,"Report Name");
		}
		if(name.length() > 255){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Report name"); map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		if(domain == null || domain.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED,"Report Domain");
		}
		if(domain.length() > 255){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Report Domain"); map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		if(columns == null || columns.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED,"Report Columns");
		}
		if(filters == null || filters.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED,"Report Filters");
		}
		if(sorts == null || sorts.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED,"Report Sorting Order");
		}
		// This applies only on creation: a new report may be public only when force is set.
		if(reportId == null && !isPrivate && !force) {
			throw new RMsisException("You do not have permission to create public report", null);
		}
		// Example: updating report 7 without renaming it finds report 7, the ids match and the
		// check passes; on creation reportId is null, so any match throws.
		Reporting r = getByName(projectId, name);
		if(r != null && !r.getId().equals(reportId)) {
			throw new RMsisException("Report with this name already exists", null);
		}
	}

	private Reporting getByName(Long projectId, String name) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId);
		c.add(Restrictions.eq("name", name));

		List<Reporting> reports = c.list();
		if(reports == null || reports.isEmpty()) {
			return null;
		}
		// If several reports share the name, only the first row returned is used.
		return reports.get(0);
	}

	private Criteria getByProjectIdCriteria(Long projectId) throws RMsisException {
		if(projectId == null || 0 >= projectId) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}

		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Reporting.class);

		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "REPORTING");
		c.add(Property.forName("id").in(dc));
		
		return c;
	}

	private Criteria getByProjectIdCriteria(Long projectId, Long ownerId) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId);
		// Drops rows that are private and owned by someone else. Example with ownerId 5: a public
		// report of user 3 is kept, a private report of user 5 is kept, and a private report of
		// user 3 is dropped. A null or non-positive ownerId applies no filter.
		if(ownerId != null && 0 < ownerId) {
			c.add(Restrictions.not(
						Restrictions.and(
							Restrictions.eq("isPrivate", true), 
							Restrictions.not(Restrictions.eq("ownerId", ownerId))
					)));
		}

		return c;
	}

	private void validateUpdate(Reporting report, Long userId, Boolean isPrivate, Boolean force) throws RMsisException {
		// Without force, only the owner may update.
		if(!report.getOwnerId().equals(userId) && !force) {
			throw new RMsisException("You do not have permission to update report owned by other user", null);
		}
		// Without force, the requested access type must match the stored one.
		if(!force && isPrivate != report.getIsPrivate()) {
			throw new RMsisException("You do not have permission change report access type", null);
		}
		// Even with force, a non-owner may not turn a public report into a private one.
		if(force && !userId.equals(report.getOwnerId()) && isPrivate && !report.getIsPrivate()) {
			throw new RMsisException("Only owner of report can transform access type from public to private", null);
		}
	}

	private void validateRemove(Reporting report, Long userId, Boolean force) throws RMsisException {
		// Only the owner may delete, unless force is set.
		if(!report.getOwnerId().equals(userId) && !force) {
			throw new RMsisException("You do not have permission to delete report owned by other user", null);
		}
	}

	private Reporting getLatestPrivateReport(Long projectId, Long ownerId) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, ownerId);
		c.addOrder(Order.desc("createdAt"));
		c.add(Restrictions.eq("isPrivate", true));
		// Combined with the newest-first order, this returns only the most recent private report
		// that is visible to ownerId.
		c.setMaxResults(1);

		List latest = c.list();
		if(latest == null || latest.isEmpty()) {
			return null;
		}
		return (Reporting)latest.get(0);
	}

	private Reporting getLatestPublicReport(Long projectId, Long ownerId) throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, ownerId);
		c.addOrder(Order.desc("createdAt"));
		c.add(Restrictions.eq("isPrivate", false));
		// Same as the private lookup, but restricted to public reports.
		c.setMaxResults(1);

		List latest = c.list();
		if(latest == null || latest.isEmpty()) {
			return null;
		}
		return (Reporting)latest.get(0);
	}
}
