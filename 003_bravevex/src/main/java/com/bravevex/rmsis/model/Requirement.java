/*
 * Persists one requirement row with its project, version and branch counters, effort figures, text
 * in several forms, and links to lookup entities and users. Each foreign key is mapped twice: a
 * Long id property that Hibernate writes, and a read-only @ManyToOne on the same column for
 * navigation. To change a reference in the database, set the id rather than the object. Some
 * setters normalise their input, turning blank text into null and a null effort into 0. clone
 * builds a fresh copy that points back at this row through originId, and compareTo orders
 * requirements by their hierarchy placement.
 */
package com.bravevex.rmsis.model;

import com.bravevex.CloneableEntity;
import com.bravevex.rmsis.model.base.SoftDeletableEntityImpl;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Type;

@Entity
@Table(name="requirement")
public class Requirement extends SoftDeletableEntityImpl implements Serializable, CloneableEntity, Comparable {

	/**
	 * Starting value for both version and sequentialVersion. Clones also start at 1, because clone
	 * copies neither counter.
	 */
	public static final Integer DEFAULT_VERSION = 1;
    /**
     * Clones begin at this branch number too, since clone does not copy branchNumber.
     */
    public static final Integer DEFAULT_BRANCH_NUMBER = 1;

	private Long projectId;
	private Long uniqueId;
    private Integer branchNumber = DEFAULT_BRANCH_NUMBER;
	private Integer version = DEFAULT_VERSION;
    private Integer sequentialVersion = DEFAULT_VERSION;
	private String requirementKey;
	private Long originId;
    private String text;
	/**
	 * Starts at 0, and setEffort turns null into 0, so a null column also loads as 0 through the
	 * property setter.
	 */
	private Double effort = 0D;
    private String description;
    private Long technicalRiskId;
    private Long priorityId;
    private Long criticalityId;
    private Long feasibilityId;
    private Long requirementStatusId;
    /**
     * A new instance is unplanned, unlocked and marked latest. clone carries over only isPlanned,
     * so every clone is unlocked and latest.
     */
    private Boolean isPlanned = false;
    private Boolean isLocked = false;
    private Boolean isLatest = true;
	/**
	 * Both baseline counters start at 0, and their getters report 0 even when null is stored.
	 */
	private Integer baselineStatus = 0;
    private Integer markedBaselineStatus = 0;
	private Long ownerId;
	private Long requirementHierarchyId;
	
	/**
	 * These association fields share columns with the id fields above. Their join columns are not
	 * insertable or updatable, so only the ids are persisted.
	 */
	private Project project;
    private Requirement origin;
    private TechnicalRisk technicalRisk;
    private Priority priority;
    private RequirementStatus requirementStatus;
    private Feasibility feasibility;
    private Criticality criticality;
	private User owner;
	private RequirementHierarchy requirementHierarchy;
	private Long assigneeId;
	private User assignee;
	/**
	 * Both default to 0, but unlike setEffort their setters store null as given.
	 */
	private Double actualEffort = 0D;
	private Double remainingEffort = 0D;
	/**
	 * Has no default, so size stays null until set, unlike the effort figures.
	 */
	private Double size;
	private String htmlText;
	private String plainText;
	private String plainDescription;
	private String externalId;
	private String keyAlias;
	/**
	 * Separate from originId, which clone fills. clone does not copy sourceRequirementId, so a
	 * clone has none.
	 */
	private Long sourceRequirementId;
	private Requirement sourceRequirement;
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "criticality_id", insertable = false, updatable = false)
    public Criticality getCriticality() {
        return criticality;
    }

    public void setCriticality(Criticality criticality) {
        this.criticality = criticality;
    }

    @Column(name="owner_id", insertable=true, updatable=true)
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	
	@Column(name="requirement_hierarchy_id",insertable=true, updatable=true)
	public Long getRequirementHierarchyId() {
		return requirementHierarchyId;
	}

	public void setRequirementHierarchyId(Long requirementHierarchyId) {
		this.requirementHierarchyId = requirementHierarchyId;
	}

	/**
	 * The owner has no fetch type, so JPA loads it eagerly. With PERSIST cascade, persisting a
	 * requirement that holds a new, unsaved User also persists that user.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "owner_id", insertable=false, updatable=false)
	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "requirement_hierarchy_id", insertable=false, updatable=false)
	public RequirementHierarchy getRequirementHierarchy() {
		return requirementHierarchy;
	}

	public void setRequirementHierarchy(RequirementHierarchy requirementHierarchy) {
		this.requirementHierarchy = requirementHierarchy;
	}

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "feasibility_id", insertable = false, updatable = false)
    public Feasibility getFeasibility() {
        return feasibility;
    }

    public void setFeasibility(Feasibility feasibility) {
        this.feasibility = feasibility;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "priority_id", insertable = false, updatable = false)
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Column(name = "is_planned")
    public Boolean getIsPlanned() {
        return isPlanned;
    }

    public void setIsPlanned(Boolean isPlanned) {
        this.isPlanned = isPlanned;
    }

	@Column(name = "is_locked")
	public Boolean getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(Boolean locked) {
		isLocked = locked;
	}

    @Column(name = "is_latest")
	public Boolean getIsLatest() {
		return isLatest;
	}

	public void setIsLatest(Boolean latest) {
		isLatest = latest;
	}

    /**
     * Turns a stored null into 0 so callers can unbox safely; the setter still accepts and stores
     * null.
     */
    @Column(name = "baseline_status", insertable = true, updatable = true)
	public Integer getBaselineStatus() {
		if(baselineStatus == null)
			return 0;
		else
			return baselineStatus;
	}
	
	public void setBaselineStatus(Integer baselineStatus) {
		this.baselineStatus = baselineStatus;
	}

    @Column(name = "marked_baseline_status", insertable = true, updatable = true)
	public Integer getMarkedBaselineStatus() {
		if(markedBaselineStatus == null)
			return 0;
		else
			return markedBaselineStatus;
	}
	
	public void setMarkedBaselineStatus(Integer markedBaselineStatus) {
		this.markedBaselineStatus = markedBaselineStatus;
	}

    @Column(name="effort")
	public Double getEffort() {
		return effort;
	}

	/**
	 * A null argument becomes 0.0, so effort is never null after this setter, including when
	 * Hibernate loads a null column.
	 */
	public void setEffort(Double effort) {
		if(effort == null)
			effort = 0D;
		this.effort = effort;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "requirement_status_id", insertable = false, updatable = false)
    public RequirementStatus getRequirementStatus() {
        return requirementStatus;
    }

    public void setRequirementStatus(RequirementStatus requirementStatus) {
        this.requirementStatus = requirementStatus;
    }

	/**
	 * Declared as a LOB of length 65535, but read and written as a plain String through
	 * Hibernate's StringType.
	 */
	@Column(name="text", length=65535)
    @Lob
    @Type(type = "org.hibernate.type.StringType")
    public String getText() {
        return text;
    }

    public void setText(String text) {
    	// Input that is only whitespace becomes null, so "  \n" is stored as null, while non-blank
    	// text keeps its surrounding spaces because the trim only serves the check.
    	if(text != null && text.trim().equals("")) {
    		text = null;
    	}
        this.text = text;
    }

    @Column(name="description", length=65535)
    @Lob
    @Type(type = "org.hibernate.type.StringType")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
    	// Same rule as setText: whitespace-only descriptions are stored as null.
    	if(description != null && description.trim().equals(""))
    		description = null;
        this.description = description;
    }

    @Column(name = "version_number")
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Column(name="sequential_version")
    public Integer getSequentialVersion() {
        return sequentialVersion;
    }

    public void setSequentialVersion(Integer sequentialVersion) {
        this.sequentialVersion = sequentialVersion;
    }

    @Column(name="branch_number")
    public Integer getBranchNumber() {
        return branchNumber;
    }

    public void setBranchNumber(Integer branchNumber) {
        this.branchNumber = branchNumber;
    }

    @Column(name="technical_risk_id", insertable=true, updatable=true)
    public Long getTechnicalRiskId() {
        return technicalRiskId;
    }

    public void setTechnicalRiskId(Long technicalRiskId) {
        this.technicalRiskId = technicalRiskId;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "technical_risk_id", insertable = false, updatable = false)
    public TechnicalRisk getTechnicalRisk() {
        return technicalRisk;
    }

    public void setTechnicalRisk(TechnicalRisk technicalRisk) {
        this.technicalRisk = technicalRisk;
    }

    @Column(name="criticality_id", insertable=true, updatable=true)
    public Long getCriticalityId() {
        return criticalityId;
    }

    public void setCriticalityId(Long criticalityId) {
        this.criticalityId = criticalityId;
    }

    @Column(name="feasibility_id", insertable=true, updatable=true)
    public Long getFeasibilityId() {
        return feasibilityId;
    }

    public void setFeasibilityId(Long feasibilityId) {
        this.feasibilityId = feasibilityId;
    }

    @Column(name="priority_id", insertable=true, updatable=true)
    public Long getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(Long priorityId) {
        this.priorityId = priorityId;
    }

    @Column(name="requirement_status_id", insertable=true, updatable=true)
    public Long getRequirementStatusId() {
        return requirementStatusId;
    }

    public void setRequirementStatusId(Long requirementStatusId) {
        this.requirementStatusId = requirementStatusId;
    }

    @Column(name="project_id", insertable=true, updatable=true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	/**
	 * Lazy, with no cascade. The schema foreign key deletes requirement rows when their project
	 * row is deleted.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade={})
    @JoinColumn(name = "project_id", insertable=false, updatable=false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Indexed as unique_id_index. clone copies uniqueId, so an original and its clones share one
     * value across several rows.
     */
    @Column(name = "unique_id")
    @Index(name = "unique_id_index")
    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Column(name="origin_id")
    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    /**
     * Lazy self-reference with no cascade. clone sets originId to the id of the row it was copied
     * from.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="origin_id", insertable=false, updatable=false)
    public Requirement getOrigin() {
        return origin;
    }

    public void setOrigin(Requirement origin) {
        this.origin = origin;
    }

    @Column(name="requirement_key", length = 50)
    public String getRequirementKey() {
        return requirementKey;
    }

    public void setRequirementKey(String requirementKey) {
        this.requirementKey = requirementKey;
    }

    @Column(name="assignee_id", insertable=true, updatable=true)
    public Long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(Long assigneeId) {
        this.assigneeId = assigneeId;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "assignee_id", insertable=false, updatable=false)
    public User getAssignee() {
        return assignee;
    }

    public void setAssignee(User assignee) {
        this.assignee = assignee;
    }

    @Column(name="actual_effort")
    public Double getActualEffort() {
        return actualEffort;
    }

    public void setActualEffort(Double actualEffort) {
        this.actualEffort = actualEffort;
    }

    @Column(name="remaining_effort")
    public Double getRemainingEffort() {
        return remainingEffort;
    }

    public void setRemainingEffort(Double remainingEffort) {
        this.remainingEffort = remainingEffort;
    }

    @Column(name="req_size")
    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    @Column(name="html_text", length=65535)
    @Lob
    @Type(type = "org.hibernate.type.StringType")
    public String getHtmlText() {
        return htmlText;
    }

    /**
     * Also passes the value through setText, so text becomes the HTML value, or null if that value
     * is blank.
     */
    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
        setText(htmlText);
    }

    @Column(name="plain_text", length=65535)
    @Lob
    @Type(type = "org.hibernate.type.StringType")
    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    @Column(name="plain_desc", length=65535)
    @Lob
    @Type(type = "org.hibernate.type.StringType")
    public String getPlainDescription() {
        return plainDescription;
    }

    public void setPlainDescription(String plainDescription) {
        this.plainDescription = plainDescription;
    }

    @Column(name="external_id", length=255)
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Column(name="key_alias", length=255)
    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    @Column(name="source_requirement_id")
    public Long getSourceRequirementId() {
        return sourceRequirementId;
    }

    public void setSourceRequirementId(Long sourceRequirementId) {
        this.sourceRequirementId = sourceRequirementId;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="source_requirement_id", insertable=false, updatable=false)
    public Requirement getSourceRequirement() {
        return sourceRequirement;
    }

    public void setSourceRequirement(Requirement sourceRequirement) {
        this.sourceRequirement = sourceRequirement;
    }

    @Override
	public Requirement clone() {
		Requirement req = new Requirement();
		req.setProjectId(this.getProjectId());
		req.setUniqueId(this.getUniqueId());
		req.setRequirementKey(this.getRequirementKey());
		req.setOriginId(this.getId());
		req.setText(this.getText());
		req.setEffort(this.getEffort());
        req.setDescription(this.getDescription());
		req.setTechnicalRiskId(this.getTechnicalRiskId());
		req.setPriorityId(this.getPriorityId());
		req.setCriticalityId(this.getCriticalityId());
		req.setFeasibilityId(this.getFeasibilityId());
        req.setRequirementStatusId(this.getRequirementStatusId());
		req.setIsPlanned(this.getIsPlanned());
		req.setOwnerId(this.getOwnerId());
		req.setRequirementHierarchyId(this.getRequirementHierarchyId());
		req.setHtmlText(this.getHtmlText());
		req.setPlainText(this.getPlainText());
		req.setPlainDescription(this.getPlainDescription());
		req.setSize(this.getSize());
		req.setAssigneeId(this.getAssigneeId());
		return req;
	}
	
	/**
	 * Casts the argument to Requirement and compares the two hierarchy nodes, so both requirements
	 * must have a non-null hierarchy. Siblings, meaning both have no parent or both share one
	 * parent id, sort by the difference of their order values: orders 2 and 5 give -3. A top-level
	 * node sorts before a nested one. Otherwise nodes sort by parent id, so children of parent 4
	 * come before children of parent 9.
	 */
	public int compareTo(Object obj) {
		RequirementHierarchy rh1 = getRequirementHierarchy();
		Requirement r = (Requirement) obj;
		RequirementHierarchy rh2 = r.getRequirementHierarchy();
		if((rh1.getParentId() == null && rh2.getParentId() == null) ||
				(rh1.getParentId() != null && rh2.getParentId() != null && rh1.getParentId().equals(rh2.getParentId()))) {
			return rh1.getOrder().intValue() - rh2.getOrder().intValue();
		}
		else if(rh1.getParentId() == null) {
			return -1;
		}
		else if(rh2.getParentId() == null) {
			return 1;
		}
		else {
			return rh1.getParentId().compareTo(rh2.getParentId());
		}
	}
}
