/*
 * JPA entity for one row of the test_case table, using property access, so every column annotation
 * sits on a getter and Hibernate reads and writes through these accessors. It carries a version
 * number with latest and locked flags, text fields, ordering and link ids, and a creator
 * reference. It also builds display keys, makes a partial copy for a new record, and flattens its
 * state into a map.
 */
package com.bravevex.rmsis.model;

import com.bravevex.CloneableEntity;
import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.base.ChangeLogActivity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Domain class for TestCase.
 * 
 */
@Entity
@Table(name = "test_case")
public class TestCase extends BaseEntityImpl implements EntityMap, CloneableEntity, ChangeLogActivity {
	
	/**
	 * Starting version for any newly built instance, including copies made by clone.
	 */
	public static final Integer DEFAULT_VERSION = 1;
	
	private Integer version = DEFAULT_VERSION;
	private Boolean isLatest = true;
	private Boolean isLocked = false;
	private String externalId;
	private String summary;
	private String description;
	private Long testCaseStatusId;
	private Long uniqueId;
	private String key;
	private Long sortNumber;
	private Long linkedId;
	private Long creatorId;
	/**
	 * Read-only view of the same creator_id column as creatorId; the join is not insertable or
	 * updatable, so only creatorId is written.
	 */
	private User creator;
	private String keyAlias;
	
	/**
	 * Still mapped to is_commited and exported by toMap under the key isCommitted.
	 */
	@Deprecated
	private Boolean isCommited = false;

	public TestCase() {
		super();
	}

	@Column(name = "version")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Column(name = "is_latest")
	public Boolean getIsLatest() {
		return isLatest;
	}

	public void setIsLatest(Boolean isLatest) {
		this.isLatest = isLatest;
	}

	@Column(name = "is_locked")
	public Boolean getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(Boolean isLocked) {
		this.isLocked = isLocked;
	}

	@Column(name = "external_id", length = 255)
	public String getExternalId() {
		return externalId;
	}
	
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Column(name = "summary", length = 255)
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Lob
	@Column(name = "description", length = 65535)
	@Type(type="org.hibernate.type.StringType")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Because access goes through getters and setters, this trim also runs when Hibernate
		// loads the row, so stored surrounding whitespace is dropped on read.
		if(description != null) description = description.trim();
		this.description = description;
	}

	@Column(name = "test_case_status_id")
	public Long getTestCaseStatusId() {
		return testCaseStatusId;
	}

	public void setTestCaseStatusId(Long testCaseStatusId) {
		this.testCaseStatusId = testCaseStatusId;
	}

	@Column(name="unique_id")
	public Long getUniqueId() {
		return this.uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Column(name = "sort_number")
	public Long getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(Long sortNumber) {
		this.sortNumber = sortNumber;
	}

	@Column(name = "test_case_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Column(name = "is_commited")
	public Boolean getIsCommited() {
		return isCommited;
	}

	public void setIsCommited(Boolean isCommited) {
		this.isCommited = isCommited;
	}

	@Column(name="linked_id")
	public Long getLinkedId() {
		return linkedId;
	}

	public void setLinkedId(Long linkedId) {
		this.linkedId = linkedId;
	}

	@Column(name = "creator_id", insertable = true, updatable = true)
	public Long getCreatorId() {
		return creatorId;
	}
	
	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}
	
	/**
	 * Setting creator alone does not change creator_id in the database; setCreatorId must be
	 * called as well.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "creator_id", insertable = false, updatable = false)
	public User getCreator() {
		return creator;
	}
	
	public void setCreator(User creator) {
		this.creator = creator;
	}

	public String fullKey() {
		// For example, key TC-7 at version 3 gives "TC-7 {3}"; a null key gives "null {3}".
		return this.key + " {" + version + "}";
	}

	public String htmlKey() {
		// The summary goes into an HTML attribute, so markup characters are escaped.
		String title = String.valueOf(summary).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		return "<label title=\"" + title + "\" >" + key + "</label><span class=\"small td-none\"> {" + version + "}</span>";
	}

	@Override
	public TestCase clone() {
		TestCase tc = new TestCase();
		
		tc.setKey(getKey());
		tc.setUniqueId(getUniqueId());
		tc.setDescription(getDescription());
		tc.setSortNumber(getSortNumber());
		tc.setSummary(getSummary());
		tc.setCreatorId(getCreatorId());
		
		return tc;
	}

	@Override
	public Map<String, Object> toMap() {
		
		Map<String, Object> testCaseMap = new HashMap<String, Object>();
		
		testCaseMap.put("id", getId());
		testCaseMap.put("externalId", getExternalId());
		testCaseMap.put("version", getVersion());
		testCaseMap.put("isLatest", getIsLatest());
		testCaseMap.put("isLocked", getIsLocked());
		testCaseMap.put("isCommitted", getIsCommited());
		testCaseMap.put("summary", getSummary());
		testCaseMap.put("description", getDescription());
		testCaseMap.put("uniqueId", getUniqueId());
		testCaseMap.put("sortNumber", getSortNumber());
		testCaseMap.put("key", getKey());
		testCaseMap.put("linkedId", getLinkedId());
		testCaseMap.put("fullKey", fullKey());
		testCaseMap.put("htmlKey", htmlKey());
		testCaseMap.put("createdAt", getCreatedAt());
		testCaseMap.put("updatedAt", getUpdatedAt());
		testCaseMap.put("creatorId", getCreatorId());
		
		return testCaseMap;
	}

	/**
	 * Transient keeps these interface getters from being mapped as columns under property access.
	 */
	@Transient
	@Override
	public String getEntityStringValue() {
		return this.getSummary();
	}

	@Transient
	@Override
	public String getEntityValue() {
		return this.getKey();
	}

	@Transient
	@Override
	public String getEntityVersion() {
		// Concatenation turns a null version into the string "null" rather than throwing.
		return this.getVersion() + "";
	}	
	
	@Column(name="key_alias", length=255)
	@org.hibernate.annotations.Index(name="tc_k_a_idx")
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}
}
