/*
 * Carries a requirement's editable fields between a Requirement model and an edit form, and works
 * out what an edit changed. getRequirementForm takes a snapshot of a requirement together with its
 * release and category ids, and keeps a second copy of the release and categories so the original
 * values survive later setter calls. Effort values are held as display strings produced by
 * TimeTracking and are parsed back to numbers only when needed. updateRequirementAttributes writes
 * the text, the description and the lookup ids back to a model, and getChangeMap compares the form
 * with the stored requirement.
 */
package com.bravevex.forms;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Requirement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequirementForm implements Serializable{
  public Long id;
  public String text;
  public Long technicalRiskId;
  public Long priorityId;
  public Long criticalityId;
  public Long feasibilityId;
  public Long requirementStatusId;
  public Long projectId;
  public Boolean isPlanned;
  public Boolean isLocked;
  public Long ownerId;
  public Long uniqueId;
  public String description;
  public Long releaseId;
  public Long baselineId;
  public Double size;
  public String effort;
  public String actualEffort;
  public String remainingEffort;
  public List<Long> categoryIds;
  
  /**
   * Set only by getRequirementForm and has no setter, so it keeps the release the form started
   * with; getChangeMap compares the current releaseId against it.
   */
  private Long oldReleaseId;
  private Long assigneeId;
  private List<Long> oldCategoryIds;
  private String comment;
  /**
   * Assigned only by getRequirementForm, so the *EffortValue methods need a form built by that
   * factory or they dereference null.
   */
  private TimeTracking timeTracking;
  
  /**
   * Leaves every field null; the getters then fall back to 0, an empty string or an empty list,
   * but timeTracking stays null.
   */
  public RequirementForm(){
  }
  
  /**
   * Each effort goes through timeTracking.getEffortValue and Util.getString, so the form stores
   * text rather than numbers; timeTracking must be non-null or this throws.
   */
  public static RequirementForm getRequirementForm(Requirement req, Long releaseId, List<Long> categoryIds, TimeTracking timeTracking) throws RMsisException{
    RequirementForm rf = new RequirementForm();
    rf.id = req.getId();
    rf.text = req.getText();
    rf.technicalRiskId = req.getTechnicalRiskId();
    rf.priorityId = req.getPriorityId();
    rf.criticalityId = req.getCriticalityId();
    rf.feasibilityId = req.getFeasibilityId();
    rf.requirementStatusId = req.getRequirementStatusId();
    rf.projectId = req.getProjectId();
    rf.isPlanned = req.getIsPlanned();
    rf.isLocked = req.getIsLocked();
    rf.ownerId = req.getOwnerId();
    rf.uniqueId = req.getUniqueId();
    rf.description = req.getDescription();
    rf.releaseId = releaseId;
    // Storing the same release twice lets getChangeMap detect a later setReleaseId call.
    rf.oldReleaseId = releaseId;
    rf.size = req.getSize();
    rf.effort = Util.getString(timeTracking.getEffortValue(req.getEffort()));
    rf.actualEffort = Util.getString(timeTracking.getEffortValue(req.getActualEffort()));
    rf.remainingEffort = Util.getString(timeTracking.getEffortValue(req.getRemainingEffort()));
    rf.categoryIds = categoryIds;
    // Both fields refer to the same list object; setCategoryIds replaces the reference and leaves
    // oldCategoryIds alone, but in-place edits to the list show in both.
    rf.oldCategoryIds = categoryIds;
    rf.timeTracking = timeTracking;
    rf.assigneeId = req.getAssigneeId();
    return rf;
  }
  
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Long getTechnicalRiskId() {
    return technicalRiskId;
  }

  public void setTechnicalRiskId(Long technicalRiskId) {
    this.technicalRiskId = technicalRiskId;
  }

  public Long getPriorityId() {
    return priorityId;
  }

  public void setPriorityId(Long priorityId) {
    this.priorityId = priorityId;
  }

  public Long getCriticalityId() {
    return criticalityId;
  }

  public void setCriticalityId(Long criticalityId) {
    this.criticalityId = criticalityId;
  }

  public Long getFeasibilityId() {
    return feasibilityId;
  }

  public void setFeasibilityId(Long feasibilityId) {
    this.feasibilityId = feasibilityId;
  }

  public Long getRequirementStatusId() {
    return requirementStatusId;
  }

  public void setRequirementStatusId(Long requirementStatusId) {
    this.requirementStatusId = requirementStatusId;
  }

  public Long getProjectId() {
    return projectId;
  }

  public void setProjectId(Long projectId) {
    this.projectId = projectId;
  }

  public Boolean getIsPlanned() {
    return isPlanned;
  }

  public void setIsPlanned(Boolean isPlanned) {
    this.isPlanned = isPlanned;
  }

  public Boolean getIsLocked() {
    return isLocked;
  }

  public void setIsLocked(Boolean isLocked) {
    this.isLocked = isLocked;
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(Long ownerId) {
    this.ownerId = ownerId;
  }

  public Long getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(Long uniqueId) {
    this.uniqueId = uniqueId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getReleaseId() {
    // Null maps to 0, so a form with no release and an original with no release compare equal (0L
    // vs 0L) in getChangeMap.
    if(releaseId != null){
      return releaseId;
    }
    return 0L;
  }

  public void setReleaseId(Long releaseId) {
    this.releaseId = releaseId;
  }

  public Long getOldReleaseId() {
    if(oldReleaseId != null){
      return oldReleaseId;
    }
    return 0L;
  }

  public Long getBaselineId() {
    return baselineId;
  }

  public void setBaselineId(Long baselineId) {
    this.baselineId = baselineId;
  }

  public String getEffort() {
    // Returns "" for null, so parseEffort gets a string rather than null.
    if(effort == null){
      return "";
    }
    return effort;
  }

  public void setEffort(String effort) {
    this.effort = effort;
  }
  
  /**
   * Parses the effort text back to a number through the TimeTracking captured by the factory;
   * getChangeMap compares the result with the stored effort.
   */
  public Double getEffortValue() throws RMsisException{
    return timeTracking.parseEffort(getEffort());
  }

  public String getActualEffort() {
    if(actualEffort == null){
      return "";
    }
    return actualEffort;
  }

  public void setActualEffort(String actualEffort) {
    this.actualEffort = actualEffort;
  }
  
  public Double getActualEffortValue() throws RMsisException{
    return timeTracking.parseEffort(getActualEffort());
  }

  public String getRemainingEffort() {
    if(remainingEffort == null){
      return "";
    }
    return remainingEffort;
  }

  public void setRemainingEffort(String remainingEffort) {
    this.remainingEffort = remainingEffort;
  }
  
  public Double getRemainingEffortValue() throws RMsisException{
    return timeTracking.parseEffort(getRemainingEffort());
  }

  public Double getSize() {
    // Defaults to 0.0, so getChangeMap can call equals without a null check; a stored size of null
    // still differs from 0.0 and is reported as changed.
    if(size == null){
      return 0d;
    }
    return size;
  }

  public void setSize(Double size) {
    this.size = size;
  }
  
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public List<Long> getCategoryIds() {
    if(categoryIds == null){
      // The empty list is new on each call and is not stored, so adding to it does not change the
      // form.
      return new ArrayList<Long>();
    }
    return categoryIds;
  }

  public void setCategoryIds(List<Long> categoryIds) {
    // After this setter the field is never null: a null argument is stored as an empty list.
    if(categoryIds != null){
      this.categoryIds = categoryIds;
    } else {
      this.categoryIds = new ArrayList<Long>();
    }
  }
  
  /**
   * Has no setter; it holds the categories passed to getRequirementForm, or a fresh empty list
   * when none were passed.
   */
  public List<Long> getOldCategoryIds() {
    if(oldCategoryIds == null){
      return new ArrayList<Long>();
    }
    return oldCategoryIds;
  }
  
  public Long getAssigneeId() {
    return assigneeId;
  }

  public void setAssigneeId(Long assigneeId) {
    this.assigneeId = assigneeId;
  }

  /**
   * Writes the HTML text and description along with their plain-text conversions, plus the five
   * lookup ids; release, size, efforts, categories, owner and assignee are not written here.
   */
  public void updateRequirementAttributes(Requirement req){
    req.setHtmlText(text);
    req.setPlainText(Util.getHTMLToPlainText(text));
    req.setDescription(description);
    req.setPlainDescription(Util.getHTMLToPlainText(description));
    req.setTechnicalRiskId(technicalRiskId);
    req.setPriorityId(priorityId);
    req.setCriticalityId(criticalityId);
    req.setFeasibilityId(feasibilityId);
    req.setRequirementStatusId(requirementStatusId);
  }
  
  /**
   * Reads from the rf argument, not this, and returns a map whose keys are the changed fields,
   * each set to true; unchanged fields are absent rather than false. Text and the id fields call
   * equals on the form's value, so those values must be non-null. The effort checks use
   * Double.equals, which holds only when the stored value is a Double of the same value.
   */
  public Map<String, Boolean> getChangeMap(RequirementForm rf, Requirement req) throws RMsisException{
    Map<String, Boolean> cMap = new HashMap<String, Boolean>();
        
    if(!rf.getReleaseId().equals(rf.getOldReleaseId())){
      cMap.put("release", true);
    }
    
    if(!rf.getSize().equals(req.getSize())){
      cMap.put("size", true);
    }
    
    if(!rf.getEffortValue().equals(req.getEffort())){
      cMap.put("effort", true);
    }
    
    if(!rf.getActualEffortValue().equals(req.getActualEffort())){
      cMap.put("actualEffort", true);
    }
    
    if(!rf.getRemainingEffortValue().equals(req.getRemainingEffort())){
      cMap.put("remainingEffort", true);
    }
    
    if(!rf.getText().equals(req.getText())){
      cMap.put("text", true);
    }
    
    if(!rf.getTechnicalRiskId().equals(req.getTechnicalRiskId())){
      cMap.put("technicalRiskId", true);
    }
    
    if(!rf.getPriorityId().equals(req.getPriorityId())){
      cMap.put("priorityId", true);
    }
    
    if(!rf.getCriticalityId().equals(req.getCriticalityId())){
      cMap.put("criticalityId", true);
    }
    
    if(!rf.getFeasibilityId().equals(req.getFeasibilityId())){
      cMap.put("feasibilityId", true);
    }
    
    if(!rf.getRequirementStatusId().equals(req.getRequirementStatusId())){
      cMap.put("requirementStatusId", true);
    }
    
    // A missing stored description only counts as changed when the form's one is not blank
    String desc = rf.getDescription();
    // A null description is treated as "". For example, stored null and form "  " trim to empty
    // and count as no change, while stored "a" and form null give "" ≠ "a" and count as changed. A
    // stored value is compared without trimming.
    if(desc == null){
      desc = "";
    }
    if((req.getDescription() == null && !desc.trim().isEmpty()) || (req.getDescription() != null && !desc.equals(req.getDescription()))){
      cMap.put("description", true);
    }
    
    // A comment is flagged whenever it has non-blank text; there is no stored comment to compare
    // it with.
    if(rf.getComment() != null && !rf.getComment().trim().equals("")){
      cMap.put("comment", true);
    }
    
    return cMap;
  }
}
