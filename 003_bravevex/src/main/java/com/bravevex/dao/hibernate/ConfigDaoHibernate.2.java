package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.QueryConstants;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Config;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.model.ProjectArtifactType;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.TestStepField;
import com.bravevex.rmsis.model.base.ExternalEntity;
import com.bravevex.rmsis.model.base.NameUniqueSoftDeletableEntityImpl;
import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntity;
import com.bravevex.service.EntityFieldManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate<Config, Long> implements ConfigDao, ApplicationContextAware {
	
	@Autowired
	StatelessSessionFactory statelessSessionFactory;
	
	/** Fills the plain text value of rich text test step custom fields, page by page. ***/
	public void migrateTestStepCustomFieldDescriptionToPlainText () throws RMsisException {
		
		statelessSessionFactory.getSession().beginTransaction();
		
		try {
			
			Criteria countCriteria = statelessSessionFactory.getSession().createCriteria(TestStepField.class);
			countCriteria.createAlias("field", "f").createAlias("f.entityType", "et")
				.createAlias("f.fieldType", "ft")
				.add(Restrictions.conjunction()
						.add(Restrictions.eq("et.name", "TESTSTEP"))
						.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
			 countCriteria.add(Restrictions.isNotNull("textValue"));
			countCriteria.setProjection(Projections.rowCount());

			
			Long totalCount = (Long) countCriteria.uniqueResult();
			int rowCount = 50;
			int offset = 0;
			log.debug("Total Number of TestStepField Rows to update: "+totalCount);
			
			while (offset < totalCount) {
				Criteria criteria = statelessSessionFactory.getSession().createCriteria(TestStepField.class);
				criteria.createAlias("field", "f").createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					.add(Restrictions.conjunction()
							.add(Restrictions.eq("et.name", "TESTSTEP"))
							.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
				criteria.add(Restrictions.isNotNull("textValue"));
				criteria.setProjection(
						Projections.projectionList()
								.add(Projections.property("id"))
								.add(Projections.property("textValue"))
								);
				criteria.setFirstResult(offset);
				criteria.setMaxResults(rowCount);
					
				List<Object[]> testStepFields = criteria.list();

				for (Object[] testStepField : testStepFields) {
					Query query = statelessSessionFactory.getSession().createQuery("UPDATE TestStepField tsf SET tsf.plainTextValue = :desc WHERE tsf.id = :id");
					query.setParameter("desc", Util.getHTMLToPlainText((String)testStepField[1]));
					query.setParameter("id", testStepField[0]);
					try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: "+testStepField[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(testStepField[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of test step custom fields updated: "+(offset+rowCount));
				offset += rowCount;
			}
		} catch (Exception ex) {
			log.error("Error updating test step fields rte field", ex);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(ex.getMessage(), ex);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();

		log.debug("TestStepFields updated ...");
	}
	
	/** Fills the plain text value of rich text requirement custom fields, page by page. ***/
	public void migrateRequirementCustomFieldDescriptionToPlainText () throws RMsisException{
		
		statelessSessionFactory.getSession().beginTransaction();
		
		try {
			
			Criteria countCriteria = statelessSessionFactory.getSession().createCriteria(RequirementField.class);
			countCriteria.createAlias("field", "f").createAlias("f.entityType", "et")
				.createAlias("f.fieldType", "ft")
				.add(Restrictions.conjunction()
						.add(Restrictions.eq("et.name", "REQUIREMENT"))
						.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
			 countCriteria.add(Restrictions.isNotNull("textValue"));
			countCriteria.setProjection(Projections.rowCount());

			
			Long totalCount = (Long) countCriteria.uniqueResult();
			int rowCount = 50;
			int offset = 0;
			log.debug("Total Number of RequirementField Rows to update: "+totalCount);
			
			while (offset < totalCount) {
				Criteria criteria = statelessSessionFactory.getSession().createCriteria(RequirementField.class);
				criteria.createAlias("field", "f").createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					.add(Restrictions.conjunction()
							.add(Restrictions.eq("et.name", "REQUIREMENT"))
							.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
				criteria.add(Restrictions.isNotNull("textValue"));
				criteria.setProjection(
						Projections.projectionList()
								.add(Projections.property("id"))
								.add(Projections.property("textValue"))
								);
				criteria.setFirstResult(offset);
				criteria.setMaxResults(rowCount);
					
				List<Object[]> requirementFields = criteria.list();

				for (Object[] requirementField : requirementFields) {
					Query query = statelessSessionFactory.getSession().createQuery("UPDATE RequirementField rf SET rf.plainTextValue = :desc WHERE rf.id = :id");
					query.setParameter("desc", Util.getHTMLToPlainText((String)requirementField[1]));
					query.setParameter("id", requirementField[0]);
					try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: "+requirementField[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(requirementField[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of requirement custom fields updated: "+(offset+rowCount));
				offset += rowCount;
			}
		} catch (Exception ex) {
			log.error("Error updating requirement fields rte field", ex);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(ex.getMessage(), ex);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();

		log.debug("TestCaseFields updated ...");
	}
	
	
	/** Points entity field values at the replacing field options, or deletes them when there is none. **/
	public void migrateUCinEFDuetoFieldOption(String className, Set<Long> fieldIds,List<Long>toDeleteFOIds,
			Map<String,String> oldIdNewIdMap) {
		
		List<EntityField> efList = (List<EntityField>) getHibernateTemplate().find("from "+className+" ef where "+SQLRestrictions.inQuery("ef.fieldId", fieldIds)+" and "+
				SQLRestrictions.inQuery("ef.value", toDeleteFOIds));
				
		if(!efList.isEmpty()) {
			List<EntityField> toDeleteEFs = new ArrayList<EntityField>();
			List<EntityField> toSaveEFs = new ArrayList<EntityField>();
			for (EntityField ef : efList) {
				if(oldIdNewIdMap.get(ef.getValue()) == null) {
					toDeleteEFs.add(ef);
				} else {
					ef.setValue(oldIdNewIdMap.get(ef.getValue()));
					toSaveEFs.add(ef);
				}
			}
		
			
			if(!toSaveEFs.isEmpty()) {
				log.debug("Migrating (Save) for field \"value\" in "+className+" table for "+toSaveEFs.size()+" records");
				saveOrUpdateAll(toSaveEFs);
			}
			
			if(!toDeleteEFs.isEmpty()) {
				log.debug("Migrating (Delete) for field \"value\" in "+className+" table for "+toDeleteEFs.size()+" records");
				getHibernateTemplate().deleteAll(toDeleteEFs);
			}
		}
	}
	
	/** Cleans up rich text of requirements and custom fields so it renders in PDF; failed conversions go into the given maps. **/
	@Override
	public void migrateRichTextInPDF(Map<Long,String> unsuccessfulReqIdDescMap,
			Map<Long,String> unsuccessfulReqFieldIdTextMap, Map<Long,String> unsuccessfulTCFieldIdTextMap,
			Map<Long,String> unsuccessfulTSFieldIdTextMap) {
		boolean hasWarnings = false;
		log.debug("Rich Text in PDF migration starts ...");
		List<Requirement> reqs = (List<Requirement>) getHibernateTemplate().find("from Requirement r where r.description is not null");
		if(!reqs.isEmpty()) {
			for (Requirement req : reqs) {
				try{
					req.setDescription(migrateRichTextPdfException(req.getDescription()));
				} catch(Exception e) {
					log.error(e.getMessage(), e);
					unsuccessfulReqIdDescMap.put(req.getId(), req.getDescription());
				}
			}
			saveOrUpdateAll(reqs);
		}
		
		final String[] types = {"Requirement","TestCase","TestStep"};
		
		for (String type : types) {
			List<EntityField> dbrfs = (List<EntityField>) getHibernateTemplate().find("from "+type+"Field ef where ef.textValue is not null");
			if(!dbrfs.isEmpty()) {
				for (EntityField dbrf : dbrfs) {
					try {
						dbrf.setTextValue(migrateRichTextPdfException(dbrf.getTextValue()));
					} catch(Exception e) {
						log.error(e.getMessage(), e);
						hasWarnings = true;
						Long entityFieldId = dbrf.getId();
							if(type.equals("Requirement")) {
								unsuccessfulReqFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							} else if(type.equals("TestCase")) {
								unsuccessfulTCFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							} else if(type.equals("TestStep")) {
								unsuccessfulTSFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							}
					}
				}
				saveOrUpdateAll(dbrfs);
			}
		}
		if(hasWarnings) {
			log.debug("Rich Text in PDF migration completed with warnings ...");
		} else {
			log.debug("Rich Text in PDF migration completed ...");
		}
	}
	
	private void removeEmptyNodes(Node mainNode) {
		if( mainNode.hasChildNodes() ) {
			NodeList allNodes = mainNode.getChildNodes();
			Node node;
			int nodeCount = allNodes.getLength();
			for( int i=0; i<nodeCount; i++ ) {
				node = allNodes.item(i);
				if(node != null)
				{
					if(node.getNodeName() == null)
					{
							mainNode.removeChild(node);
					}
					else
					{
							removeEmptyNodes(node);
					}
				}
			}
		}
	}
	
	@Override
	@Transactional(rollbackForClassName = "java.lang.Exception", propagation=Propagation.REQUIRED, isolation=Isolation.DEFAULT)
    public void postMigrateData() throws Exception {
        try { 
        	migrateUCinEF(QueryConstants.UCinEFEntities.ARTIFACT.value(),
        		QueryConstants.UCinEFEntities.ARTIFACT_STATUS.value());
        	migrateUCinEF(QueryConstants.UCinEFEntities.ARTIFACT.value(), 
        		QueryConstants.UCinEFEntities.ARTIFACT_TYPE.value());
        	migrateUCinEF(QueryConstants.UCinEFEntities.ARTIFACT.value(), 
        		QueryConstants.UCinEFEntities.ARTIFACT_PRIORITY.value());
        	migrateUCinEF(QueryConstants.UCinEFEntities.PROJECT_ARTIFACT_TYPE.value(),
        		QueryConstants.UCinEFEntities.ARTIFACT_TYPE.value());
        }  catch(Exception e) {
	            getSessionFactory().getCurrentSession().getTransaction().rollback();
	            throw new Exception("Cannot apply post migration on data. Error: " + e.getMessage(), e);
        }
    }
	
	/** Marks requirements that have children as non-leaf. **/
	@Override
	public void migrateNonContainerRequirements() {
		List<RequirementHierarchy> rhs = (List<RequirementHierarchy>) getSessionFactory().getCurrentSession().createQuery("select rh from Requirement r inner join r.requirementHierarchy rh where r.id in (select distinct reqh.parentId from RequirementHierarchy reqh where reqh.parentId is not null) and rh.isLeaf is true").list();
		if(!rhs.isEmpty()) {
			for (RequirementHierarchy rh : rhs) {
				rh.setIsLeaf(false);
			}
			saveOrUpdateAll(rhs);
		}
	}
	
	private void migrateUniqueEntityFieldEntities(String tableName, EntityFieldManager entityFieldManager) {
		log.debug("Migrating "+tableName+" Table ...");
		
		List<EntityField> efs = (List<EntityField>) entityFieldManager.getAll();
		MultiKeyMap entityFieldMap = new MultiKeyMap();
		List<EntityField> toDeleteEFs = new ArrayList<EntityField>();
		for (EntityField ef : efs) {
			ef.setValue(ef.getValue());
			ef.setTextValue(ef.getTextValue());
			// the first entity field per (entity, field, unique key) is kept, later ones are duplicates
			if(entityFieldMap.get(ef.getEntityIdValue(), ef.getFieldId(), ef.getUniqueKey())!=null) {
				toDeleteEFs.add(ef);
			} else {
				entityFieldMap.put(ef.getEntityIdValue(), ef.getFieldId(), ef.getUniqueKey(), ef);
			}
		}
		if(!efs.isEmpty()) {
			log.debug("Migrating records("+efs.size()+")");
			saveOrUpdateAll(efs);
		}
		if(!toDeleteEFs.isEmpty()) {
			log.debug("Found duplicated records("+toDeleteEFs.size()+")");
			getHibernateTemplate().deleteAll(toDeleteEFs);
		}
	}
		
	private void migrateNameUniqueEntities(String tableName, String fieldName, List<? extends NameUniqueSoftDeletableEntityImpl> entities) {
		log.debug("Migrating "+tableName+" Table ...");
		
		if(!entities.isEmpty()) {
			Map<String, NameUniqueSoftDeletableEntityImpl> nameEntityMap = new HashMap<String, NameUniqueSoftDeletableEntityImpl>();
			Map<Long, Long> oldNewIdMap = new HashMap<Long, Long>();
			NameUniqueSoftDeletableEntityImpl nameEntity = null;
			List<Long> eeIds = new ArrayList<Long>();
			
			// duplicates by name are soft deleted and mapped to the first active entity of that name
			for (NameUniqueSoftDeletableEntityImpl entity : entities) {
				entity.setRemove(entity.getRemove());
				if(entity.getRemove()!= null && !entity.getRemove()) {
					nameEntity = nameEntityMap.get(entity.getName());
					if(nameEntity == null) {
						nameEntityMap.put(entity.getName(), entity);
					} else {
						entity.setRemove(true);
						oldNewIdMap.put(entity.getId(), nameEntity.getId());
						eeIds.add(entity.getId());
					}
				}
			}
			
			if(!eeIds.isEmpty()) {
				log.debug("Found duplicated records("+eeIds.size()+")");
				List<Requirement> reqs = (List<Requirement>) getHibernateTemplate().find("from Requirement req where "+SQLRestrictions.inQuery("req."+fieldName, eeIds));
				if(!reqs.isEmpty()) {
					log.debug("Migrating for field "+fieldName+" in requirement table for "+reqs.size()+" records");
					for (Requirement req : reqs) {
						if(fieldName.equals("priorityId")) {
							req.setPriorityId(oldNewIdMap.get(req.getPriorityId()));
						} else if(fieldName.equals("criticalityId")) {
							req.setCriticalityId(oldNewIdMap.get(req.getCriticalityId()));
						} else if(fieldName.equals("feasibilityId")) {
							req.setFeasibilityId(oldNewIdMap.get(req.getFeasibilityId()));
						} else if(fieldName.equals("technicalRiskId")) {
							req.setTechnicalRiskId(oldNewIdMap.get(req.getTechnicalRiskId()));
						}
					}
					saveOrUpdateAll(reqs);
				}
			}
			
			saveOrUpdateAll(entities);
		}
	}
	
	private void migrateUniqueExternalEntities(String tableName, String fieldName, List<? extends UniqueSoftDeletableEntity> entities) {
		log.debug("Migrating table "+tableName+" ...");
		
		List<UniqueSoftDeletableEntity> toDeleteEEs = new ArrayList<UniqueSoftDeletableEntity>();
		Map<Object, UniqueSoftDeletableEntity> entityMap = new HashMap<Object, UniqueSoftDeletableEntity>();
		Map<Long, Long> oldNewIdMap = new HashMap<Long, Long>();
		
		if(!entities.isEmpty()) {
			// duplicates by external id are soft deleted and their references moved to the first active entity
			for (UniqueSoftDeletableEntity entity : entities) {
				ExternalEntity ee = (ExternalEntity) entity;
				ee.setRemove(ee.getRemove());
				if(entity.getRemove()!= null && entity.getRemove()) {
					continue;
				}
				if(entityMap.get(ee.getExternalId()) == null) {
					entityMap.put(ee.getExternalId(), entity);
				} else {
					toDeleteEEs.add(entity);
				}
			}
			if(!toDeleteEEs.isEmpty()) {
				log.debug("duplicate records("+toDeleteEEs.size()+") found");
				List<Long> eeIds = new ArrayList<Long>();
				for (UniqueSoftDeletableEntity entity : toDeleteEEs) {
					ExternalEntity ee = (ExternalEntity)entity;
					eeIds.add(ee.getId());
					oldNewIdMap.put(ee.getId(), entityMap.get(ee.getExternalId()).getId());
					
					entity.setRemove(true);
				}
				if(fieldName != null) {
					log.debug("Migrating records in table artifact for field name "+fieldName+" ...");
					List<Artifact> artifacts = (List<Artifact>) getHibernateTemplate().find("from Artifact a where "+SQLRestrictions.inQuery("a."+fieldName, eeIds));
					if(!artifacts.isEmpty()) {
						for (Artifact artifact : artifacts) {
							if(fieldName.equals("artifactPriorityId")) {
								artifact.setArtifactPriorityId(oldNewIdMap.get(artifact.getArtifactPriorityId()));
								
							} else if(fieldName.equals("artifactStatusId")) {
								artifact.setArtifactStatusId(oldNewIdMap.get(artifact.getArtifactStatusId()));
								
							} else if(fieldName.equals("artifactTypeId")) {
								artifact.setArtifactTypeId(oldNewIdMap.get(artifact.getArtifactTypeId()));
								
							} 
						}
						saveOrUpdateAll(artifacts);
					}
					
					if(fieldName.equals("artifactTypeId")) {
						log.debug("Migrating records in table project_artifact_type for field name "+fieldName+" ...");
						List<ProjectArtifactType> pats = (List<ProjectArtifactType>) getHibernateTemplate().find("from ProjectArtifactType pat where "+SQLRestrictions.inQuery("pat.artifactTypeId", eeIds));
						if(!pats.isEmpty()) {
							for (ProjectArtifactType pat : pats) {
								pat.setArtifactTypeId(oldNewIdMap.get(pat.getArtifactTypeId()));
							}
							saveOrUpdateAll(pats);
						}
					}
					
				}
			}
			saveOrUpdateAll(entities);
		}
	}
		
	/** Tidies the HTML and moves the style of list items onto a span wrapping their content. **/
	private String migrateRichTextPdfException(String description) throws Exception {
		if(description == null || description.trim().isEmpty()) {
			return description;
		}

		Tidy tidy =  new Tidy();
		InputStream is = new ByteArrayInputStream(description.getBytes("UTF-8"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setXmlOut(true);
		tidy.setQuiet(true);
		tidy.setTidyMark(false);
		tidy.setForceOutput(true);
		tidy.setShowWarnings(false);
		tidy.setMakeClean(true);
		tidy.setMakeBare(true);
		tidy.setSpaces(1);
		Document doc = tidy.parseDOM(is, os);
		if(doc != null) {
			removeEmptyNodes(doc);
			NodeList nodes = doc.getElementsByTagName("li");
			int listNodesCount = nodes.getLength();
			for( int iter=0; iter<listNodesCount; iter++ ) {
				Element node = (Element)nodes.item(iter);
				if(node.hasAttributes()) {
					Attr attr = node.getAttributeNode("style");
					if(attr != null) {
						Element span = doc.createElement("span");
						span.setAttributeNode(attr);
						node.removeAttribute("style");
						List<Node> childs = new ArrayList<Node>();
						Node curChild = node.getFirstChild(), nextTempChild;
						while (curChild != null) {
							nextTempChild = curChild.getNextSibling();
							node.removeChild(curChild);
							childs.add(curChild);
							curChild = nextTempChild;
						}
						for (Node child : childs) {
							span.appendChild(child);
						}
						node.appendChild(span);
					}
				}
			}
			String domStr = Util.domToString(doc.getElementsByTagName("body").item(0));
			domStr = domStr.replaceAll("</body>","").replaceAll("<body>","");
			domStr = domStr.replaceAll("<\\?xml.*\\?>", "");
			return domStr;
		} else {
			return description;
		}
	}
}
