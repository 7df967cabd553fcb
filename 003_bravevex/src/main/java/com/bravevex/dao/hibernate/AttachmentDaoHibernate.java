/*
 * Stores attachments, which are either uploaded files or named URL links, and ties each one to a
 * project entity through entity links of linked type "ATTACHMENT". Attaching or linking checks
 * permission through the passed AttachmentService, saves the attachment, creates the entity link
 * using the new id, and then hands the result map to postDocumentAttach. Saving and removing
 * publish a pre event and a post event through the Spring ApplicationContext, so ctx must be
 * injected before either runs. Most lookups go through EntityLink rows whose remove flag is false.
 * The batch methods fetch all linked ids in one call, load the attachments in one query, and then
 * build per-entity output sorted by attachment id.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.AttachmentDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.Document;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.utils.EntityUtils;
import com.bravevex.webapp.event.AttachmentEvent;
import com.bravevex.webapp.event.EventType;
import com.bravevex.webapp.util.RequestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * This class interacts with Spring's HibernateTemplate to save/delete and
 * retrieve Attachment objects.
 */

@Repository("attachmentDao")
public class AttachmentDaoHibernate extends BaseDaoHibernate<Attachment, Long> implements AttachmentDao, ApplicationContextAware {
	/**
	 * Creates and removes the links between attachments and their owning entities, and resolves
	 * attachment ids per entity for the batch methods.
	 */
	@Autowired
	private EntityLinkManager entityLinkManager;

	/**
	 * Supplies the "LINK" type id given to URL attachments in createLink.
	 */
	@Autowired
	private AttachmentTypeManager attachmentTypeManager;

	/**
	 * Injected by Spring through setApplicationContext; save and remove publish every attachment
	 * event through it.
	 */
	private ApplicationContext ctx;

	public AttachmentDaoHibernate() {
		super(Attachment.class);
	}

	public void setApplicationContext(ApplicationContext ctx){
		this.ctx = ctx;
	}

	@Override
	public Attachment createLink(Long projectId, Long entityId, String entityType, Long userId, String title, String url, Long changeGroupId, AttachmentService attachmentService, Map<String, Object> result) throws RMsisException {
		// The permission check runs before any validation or write. Its return value is unused, so
		// it can only stop the call by throwing.
		attachmentService.hasAttachPermission(projectId, entityId, entityType, userId, "LINK");
		
		// A whitespace-only value such as "  " trims to "" and is rejected, so nothing is saved
		// without both a title and a URL.
		if(title == null || title.trim().equals("")){
			throw new RMsisException(ET.ENTITY_REQUIRED, "Document name");
		}
		
		if(url == null || url.trim().equals("")){
			throw new RMsisException(ET.ENTITY_REQUIRED, "Document link");
		}
		
		// A link attachment carries no Document content. Its url is what getAttachmentCSVMap
		// prints in place of a local download address.
		Attachment attachment = new Attachment();
		attachment.setUserId(userId);
		attachment.setFileName(title);
		attachment.setAttachmentTypeId(attachmentTypeManager.getIdByName("LINK"));
		attachment.setUrl(url);
				
		// The save must come before the link, because the link needs the generated attachment id.
		// The save also fires the create events.
		attachment = save(attachment);
		// The linked type "ATTACHMENT" is the value every lookup query in this class filters on.
		entityLinkManager.create(projectId, entityId, entityType, attachment.getId(), "ATTACHMENT", true, changeGroupId);
		
		attachmentService.postDocumentAttach(projectId, entityId, entityType, userId, "LINK", result);
		
		return attachment;
	}

	@Override
	public Attachment attachDocument(Long projectId, Long entityId, String entityType, Long userId, String fileName, String fileType, Long size, Long attachmentTypeId, byte[] content, AttachmentService attachmentService, Long changeGroupId, Map<String, Object> result) throws RMsisException {
		attachmentService.hasAttachPermission(projectId, entityId, entityType, userId, "LINK");
		Attachment attachment = new Attachment();
		attachment.setUserId(userId);
		
		// The uploaded bytes are held in a Document hung off the attachment.
		// getAttachmentWithAllAttributes loads it through a fetch join.
		Document doc = new Document();
		doc.setContent(content);
		attachment.setDocument(doc);
		attachment.setSize(size);
		attachment.setFileName(fileName);
		attachment.setFileType(fileType);
		attachment.setAttachmentTypeId(attachmentTypeId);
		// A null event source is passed, the same as the one-argument save.
		attachment = save(attachment, null);
		entityLinkManager.create(projectId, entityId, entityType, attachment.getId(), "ATTACHMENT", true, changeGroupId);
		
		attachmentService.postDocumentAttach(projectId, entityId, entityType, userId, "LINK", result);
		
		return attachment;
	}
	
	@Override
	public void removeDocumentLink(Long projectId, Long entityId, String entityType, Long userId, Long attachmentId, AttachmentService attachmentService, Map<String, Object> result) throws RMsisException {
		attachmentService.hasAttachPermission(projectId, entityId, entityType, userId, "UNLINK");
			
		// Only the entity link is removed. This method never calls remove on the attachment, so
		// the attachment row itself stays.
		entityLinkManager.remove(projectId, entityId, entityType, attachmentId, "ATTACHMENT", true, null);
		
		attachmentService.postDocumentAttach(projectId, entityId, entityType, userId, "UNLINK", result);
	}
	
	@Override
	public Attachment save(Attachment attachment) {
		return save(attachment, null);
	}
	
	@Override
	public Attachment save(Attachment attachment, Integer eventSourceId) {
		Long preEventType, postEventType;
		String preDesc, postDesc;
		
		// A null id marks a new row and selects the create event pair. Any existing id selects the
		// update pair.
		if(attachment.getId() == null) {
			preEventType = EventType.ATTACHMENT_PRE_CREATE;
			preDesc = "attachment elfore creation";
			postEventType = EventType.ATTACHMENT_POST_CREATE;
			postDesc = "attachment created";
		} else {
			preEventType = EventType.ATTACHMENT_PRE_UPDATE;
			preDesc = "attachment elfore updation";
			postEventType = EventType.ATTACHMENT_POST_UPDATE;
			postDesc = "attachment updated";
		}
		
		// The pre event carries the instance as passed in. The post event carries the instance
		// that super.save returns.
		AttachmentEvent preEvent = new AttachmentEvent(attachment, preEventType, eventSourceId, preDesc);
		ctx.publishEvent(preEvent);
		
		attachment = super.save(attachment);
		
		AttachmentEvent postEvent = new AttachmentEvent(attachment, postEventType, eventSourceId, postDesc);
		ctx.publishEvent(postEvent);

		return attachment;
	}

	@Override
	public void remove(Long id) {
		try {
			this.remove(id, null);
		} catch(RMsisException e) {
			//invalid ids are silently ignored
		}
	}
	
	@Override
	public void remove(Long id, Integer eventSourceId) throws RMsisException {
		// Ids such as 0 or -5 are rejected before any lookup or event is published.
		if (id == null || id <= 0L) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Attachment");
		}
		
		// The attachment is loaded before deletion so that the post-delete event can still carry
		// it after the row is gone.
		Attachment attachment = get(id);
		
		AttachmentEvent preEvent = new AttachmentEvent(attachment, EventType.ATTACHMENT_PRE_DELETE, eventSourceId, "attachment elfore deletion");
		ctx.publishEvent(preEvent);
		
		super.remove(id);
		
		AttachmentEvent postEvent = new AttachmentEvent(attachment, EventType.ATTACHMENT_POST_DELETE, eventSourceId, "attachment deleted");
		ctx.publishEvent(postEvent);
	}
	
	@Override
	public Attachment getAttachmentWithAllAttributes(Long attachmentId) {
		// The document, user and attachment type are fetched in the same query rather than loaded
		// later. uniqueResult yields null when no row matches.
		Query q = getSessionFactory().getCurrentSession().createQuery("select a from Attachment a left join fetch a.document left join fetch a.user left join fetch a.attachmentType where a.id=" + attachmentId);
		Object result = q.uniqueResult();
		if(result != null) {
			return (Attachment)result;
		} else {
			return null;
		}
	}
	
	@Override
	public Attachment getAttachmentByEntityId(Long attachmentId, Long entityId,String entityType) {
			// The array elements bind in order to ?0 through ?4. Binding false to el.remove skips
			// links that are marked removed. The result is the lowest-id match, or null.
			Object[] values = new Object[] {attachmentId, entityId, entityType, "ATTACHMENT", false};
			List<Attachment> result = (List<Attachment>) this.getHibernateTemplate().find("from Attachment a where a.id in (select el.linkedEntityId from EntityLink el where el.linkedEntityId=?0 and el.entityId=?1 and el.entityType.name=?2 and el.linkedEntityType.name=?3 and el.remove=?4) order by a.id asc", values);
			if(result.size() > 0) {
				return result.get(0);
			} else {
				return null;
			}
	}
		
	@Override
	public Attachment getAttachmentById(Long attachmentId) {
		// Returns the attachment only when at least one live link points to it. If every link to
		// an existing row is marked removed, the method returns null.
		Object[] values = new Object[] {attachmentId, "ATTACHMENT", false};
		List<Attachment> result = (List<Attachment>) this.getHibernateTemplate().find("from Attachment a where a.id in (select el.linkedEntityId from EntityLink el where el.linkedEntityId=?0 and el.linkedEntityType.name=?1 and el.remove=?2)", values);
		if(result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	@Override
	public List<Attachment> getAttachmentsByIds(Collection<Long> ids) {
		// A null or empty id collection returns a new empty list and runs no query.
		if(ids == null || ids.isEmpty()) {
			return new ArrayList<Attachment>();
		} else {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Attachment.class)
										.add(Restrictions.in("id", ids));
			c.addOrder(Order.asc("id"));
			return c.list();
		}
	}
	
	@Override
	public Integer getAttachmentsCount() {
		// Counts every attachment row, whether or not it is linked to anything.
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Attachment.class);
		return getCriteriaCount(c);
	}
	
	@Override
	public List<Attachment> getByRequirementId(Long requirementId) throws RMsisException{
		// The query is the same as in getByEntityId, with the entity type fixed to "REQUIREMENT".
		Object[] values = new Object[] {requirementId, "REQUIREMENT", "ATTACHMENT", false};
		return (List<Attachment>) this.getHibernateTemplate().find("from Attachment a where a.id in (select el.linkedEntityId from EntityLink el where el.entityId=?0 and el.entityType.name=?1 and el.linkedEntityType.name=?2 and el.remove=?3) order by a.id asc", values);
	}
	
	@Override
	public List<Attachment> getByTestCaseId(Long testCaseId) throws RMsisException{
		Object[] values = new Object[] {testCaseId, "TESTCASE", "ATTACHMENT", false};
		return (List<Attachment>) this.getHibernateTemplate().find("from Attachment a where a.id in (select el.linkedEntityId from EntityLink el where el.entityId=?0 and el.entityType.name=?1 and el.linkedEntityType.name=?2 and el.remove=?3) order by a.id asc", values);
	}
	
	@Override
	public List<Attachment> getByEntityId(Long entityId, String entityType) throws RMsisException {
		// A null type is checked first, so a call with both values null fails with
		// ENTITY_NAME_NOT_SUPPORTED.
		if(entityType == null) {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, null);
		}
		if(entityId == null) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, entityType);
		}
		
		Object[] values = new Object[] {entityId, entityType, "ATTACHMENT", false};
		return (List<Attachment>) this.getHibernateTemplate().find("from Attachment a where a.id in (select el.linkedEntityId from EntityLink el where el.entityId=?0 and el.entityType.name=?1 and el.linkedEntityType.name=?2 and el.remove=?3) order by a.id asc", values);
	}
	
	@Override
	public List<Map<String, Object>> getAttachmentsMapByEntityId(Long entityId, String entityType) throws RMsisException {
		List<Attachment> attachments = this.getByEntityId(entityId, entityType);
		// Each attachment is turned into a map by EntityUtils, keeping the ascending id order of
		// the query.
		return (List<Map<String, Object>>)EntityUtils.getDomainHashMap((Collection)attachments);
	}
	
	@Override
	public Map<Long, List<Map<String, Object>>> getEntityIdAttachmentsMapByEntityIds(List<Long> entityIds, String entityType) throws RMsisException {
		Map<Long, List<Map<String, Object>>> entityIdAMap = new HashMap<Long, List<Map<String, Object>>>();
		if(entityIds == null || entityIds.isEmpty()) {
			return entityIdAMap;
		}
		
		Set<Long> allAttachmentIds = new HashSet<Long>();
		// allAttachmentIds goes in empty and is then used as the id set to load, so this call is
		// what fills it.
		Map<Long, List<Long>> map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(entityIds, entityType, "ATTACHMENT", allAttachmentIds, null);
		List<Attachment> as = this.getAttachmentsByIds(allAttachmentIds);
		
		Map<Long, Map<String, Object>> aMap = new HashMap<Long, Map<String, Object>>();
		for(Attachment a: as) {
			aMap.put(a.getId(), a.toMap());
		}
		
		// Every requested entity gets an entry, including an empty list when it has no links. For
		// example, entity 7 linked to attachments 12 and 5 gets the maps of 5 and then 12. The
		// sort reorders the list held in the returned map in place.
		for(Long entityId: entityIds) {
			List<Long> attachmentIds = map.get(entityId);
			List<Map<String, Object>> maplist = new ArrayList<Map<String, Object>>();
			if(attachmentIds != null) {
				Collections.sort(attachmentIds);
				for(Long attachmentId: attachmentIds) {
					maplist.add(aMap.get(attachmentId));
				}
			}
			
			entityIdAMap.put(entityId, maplist);
		}
		return entityIdAMap;
	}
	
	@Override
	public Map<Long, String> getAttachmentCSVMap(Long projectId, List<Long> entityIds, String entity, Map<Long, Integer> counts, HttpServletRequest request) throws RMsisException{
		Map<Long, String> map = new HashMap<Long, String>();
		if(entityIds == null || entityIds.isEmpty()) {
			return map;
		}
		
		Set<Long> allAttachmentIds = new HashSet<Long>();
		Map<Long, List<Long>> entityLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(entityIds, entity, "ATTACHMENT", allAttachmentIds, null);
		List<Attachment> attachments = this.getAttachmentsByIds(allAttachmentIds);
				
		Map<Long, Attachment> attachmentHashMap = new HashMap<Long, Attachment>();
		for(Attachment attachment: attachments) {
			attachmentHashMap.put(attachment.getId(), attachment);
		}
		
		// Example: entity 3 linked to attachment 9 ("a.pdf", no url) and attachment 4 ("Spec", url
		// "u") gives "Spec: u, a.pdf: <local url for 9>", and counts gets 3 → 2.
		for(Long entityId: entityIds) {
			List<Long> attachmentIds = entityLinkMap.get(entityId);
			StringBuilder sb = new StringBuilder();
			int cnt = 0;
			if(attachmentIds != null) {
				cnt = attachmentIds.size();
				Collections.sort(attachmentIds);
				for(Long attachmentId: attachmentIds) {
					// The separator goes before every item except the first.
					if(sb.length() != 0) {
						sb.append(", ");
					}
					Attachment attachment = attachmentHashMap.get(attachmentId);
					String url = attachment.getUrl();
					// A null url marks an uploaded file, so a local download address is built from
					// the request, entity and project.
					if(url == null) {
						url = RequestUtil.getLocalAttachmentUrl(request, entity, entityId, projectId, attachment.getId());
					}
					sb.append(attachment.getFileName()).append(": ").append(url);
				}
			}
			counts.put(entityId, cnt);
			map.put(entityId, sb.toString());
		}
		return map;
	}
}
