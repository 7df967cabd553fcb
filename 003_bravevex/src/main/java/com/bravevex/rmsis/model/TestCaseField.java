/*
 * Maps one custom field value on a test case. It links to the test case, the current CustomField
 * through custom_field_id and an older TestCaseCustomField through field_id. Each link has a
 * writable Long id and a lazy, read-only association over the same column. Setting value or
 * textValue also sets uniqueKey, which is part of the unique constraint with the test case and
 * custom field. As a result, one test case can hold several different values for the same field
 * but not the same value twice. The EntityField methods make the test case id available under a
 * generic name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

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
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "test_case_field", uniqueConstraints = { @UniqueConstraint(columnNames = { "test_case_id",
    "custom_field_id", "unique_key" }) })
public class TestCaseField extends BaseEntityImpl implements EntityField {

  Long testCaseId;
  TestCase testCase;

  // Writable column field_id, kept apart from fieldId, which writes custom_field_id; the two point
  // to different entity types.
  Long oldFieldId;
  TestCaseCustomField oldField;

  Long fieldId;
  CustomField field;

  String value;
  String textValue;

  // Set from the String.hashCode of the last non-null value or textValue passed in. It stays null
  // if neither has been set yet.
  Integer uniqueKey;
  String plainTextValue;

  @Column(name = "test_case_id", insertable = true, updatable = true)
  public Long getTestCaseId() {
    return testCaseId;
  }

  public void setTestCaseId(Long testCaseId) {
    this.testCaseId = testCaseId;
  }

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "test_case_id", insertable = false, updatable = false)
  public TestCase getTestCase() {
    return testCase;
  }

  public void setTestCase(TestCase testCase) {
    this.testCase = testCase;
  }

  @Column(name = "custom_field_id", insertable = true, updatable = true)
  public Long getFieldId() {
    return fieldId;
  }

  public void setFieldId(Long fieldId) {
    this.fieldId = fieldId;
  }

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "custom_field_id", insertable = false, updatable = false)
  public CustomField getField() {
    return field;
  }

  public void setField(CustomField field) {
    this.field = field;
  }

  @Column(name = "field_id", insertable = true, updatable = true)
  public Long getOldFieldId() {
    return oldFieldId;
  }

  public void setOldFieldId(Long fieldId) {
    this.oldFieldId = fieldId;
  }

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "field_id", insertable = false, updatable = false)
  public TestCaseCustomField getOldField() {
    return oldField;
  }

  public void setOldField(TestCaseCustomField oldField) {
    this.oldField = oldField;
  }

  @Column(name = "value", length = 255)
  public String getValue() {
    return value;
  }

  // Keys the row by value, so for example setValue("High") sets uniqueKey to "High".hashCode().
  // Passing null keeps the old key. Two different strings with the same hash get the same key, so
  // the constraint treats them as equal.
  public void setValue(String value) {
    this.value = value;
    if (value != null) {
      setUniqueKey(value.hashCode());
    }
  }

  @Column(name = "text_value", length = 65535)
  @Lob
  @Type(type = "org.hibernate.type.StringType")
  public String getTextValue() {
    return textValue;
  }

  // Also overwrites uniqueKey, so when both value and textValue are set, the key follows whichever
  // setter ran last with a non-null argument.
  public void setTextValue(String textValue) {
    this.textValue = textValue;
    if (textValue != null) {
      setUniqueKey(textValue.hashCode());
    }
  }

  // Stored as a LOB read through Hibernate's StringType, like textValue, but it never changes
  // uniqueKey.
  @Column(name = "p_text_value", length = 65535)
  @Lob
  @Type(type = "org.hibernate.type.StringType")
  public String getPlainTextValue() {
    return plainTextValue;
  }

  public void setPlainTextValue(String plainTextValue) {
    this.plainTextValue = plainTextValue;
  }

  @Column(name = "unique_key")
  public Integer getUniqueKey() {
    return uniqueKey;
  }

  public void setUniqueKey(Integer uniqueKey) {
    this.uniqueKey = uniqueKey;
  }

  @Transient
  public String getEntityIdName() {
    return "testCaseId";
  }

  @Transient
  public Long getEntityIdValue() {
    return getTestCaseId();
  }

  @Transient
  public void setEntityIdValue(Long entityId) {
    this.testCaseId = entityId;
  }

  // Puts in the test case id under getEntityIdName(), the new custom field id, and both value and
  // textValue. It leaves out oldFieldId, plainTextValue and uniqueKey.
  public Map toMap() {
    Map tcf = new HashMap();
    tcf.put("id", getId());
    tcf.put(getEntityIdName(), getEntityIdValue());
    tcf.put("fieldId", getFieldId());
    tcf.put("value", getValue());
    tcf.put("textValue", getTextValue());
    return tcf;
  }
}
