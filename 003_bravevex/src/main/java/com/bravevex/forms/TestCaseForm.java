/*
 * Mutable, serializable holder for test case edit values, filled from a TestCase by
 * getTestCaseForm and then by setters. The category getters never return null, and a second list
 * keeps the categories the form started with beside the edited ones.
 */
package com.bravevex.forms;

import com.bravevex.rmsis.model.TestCase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of the test case edit form (editTestCase), kept in the session between GET and POST.
 */
public class TestCaseForm implements Serializable {
  private Long id;
  private Long projectId;
  private String name;
  private String description;
  private String externalId;
  private Boolean isLocked;
  private List<Long> categoryIds;
  private List<Long> oldCategoryIds;

  public TestCaseForm() {
  }

  /**
   * The case's summary becomes name, and projectId stays null until setProjectId. Both category
   * fields get the same list reference, so changing the argument, or the list returned by
   * getCategoryIds, also changes oldCategoryIds until setCategoryIds replaces categoryIds.
   */
  public static TestCaseForm getTestCaseForm(TestCase tc, List<Long> categoryIds) {
    TestCaseForm tf = new TestCaseForm();
    tf.id = tc.getId();
    tf.name = tc.getSummary();
    tf.description = tc.getDescription();
    tf.externalId = tc.getExternalId();
    tf.isLocked = tc.getIsLocked();
    tf.categoryIds = categoryIds;
    tf.oldCategoryIds = categoryIds;
    return tf;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getProjectId() {
    return projectId;
  }

  public void setProjectId(Long projectId) {
    this.projectId = projectId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public Boolean getIsLocked() {
    return isLocked;
  }

  public List<Long> getCategoryIds() {
    // A null list yields a fresh empty list that is not stored, so items added to it are lost.
    return categoryIds == null ? new ArrayList<Long>() : categoryIds;
  }

  public void setCategoryIds(List<Long> categoryIds) {
    // Null is turned into an empty list here, so after this call getCategoryIds returns the stored
    // list.
    this.categoryIds = categoryIds != null ? categoryIds : new ArrayList<Long>();
  }

  public List<Long> getOldCategoryIds() {
    // No setter exists, so this holds only what getTestCaseForm gave it; null reads as an empty
    // list.
    return oldCategoryIds == null ? new ArrayList<Long>() : oldCategoryIds;
  }
}
