/*
 * Maps one choice offered by an older TestCaseCustomField, with a display string and a sort
 * number. The class is marked @Deprecated. The field link uses a writable fieldId and a lazy,
 * read-only association over field_id. toArray returns exactly what toMap builds, so both ways of
 * serializing it give the same keys.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.ToArrayMethod;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "test_case_field_option")
@Deprecated
public class TestCaseFieldOption extends BaseEntityImpl implements EntityMap, ToArrayMethod {

  Long fieldId;
  TestCaseCustomField field;
  /**
   * Stored in option_value and limited to 255 characters by the column length.
   */
  String option;
  /**
   * Orders choices within a field. Nothing here checks for gaps or duplicates in the numbers.
   */
  Integer sortNumber;

  @Column(name = "field_id", insertable = true, updatable = true)
  public Long getFieldId() {
    return fieldId;
  }

  public void setFieldId(Long fieldId) {
    this.fieldId = fieldId;
  }

  @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "field_id", insertable = false, updatable = false)
  public TestCaseCustomField getField() {
    return field;
  }

  public void setField(TestCaseCustomField field) {
    this.field = field;
  }

  @Column(name = "option_value", length = 255)
  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  @Column(name = "sort_number")
  public Integer getSortNumber() {
    return sortNumber;
  }

  public void setSortNumber(Integer sortNumber) {
    this.sortNumber = sortNumber;
  }

  public Map toMap() {
    Map fo = new HashMap();
    fo.put("id", getId());
    fo.put("fieldId", getFieldId());
    fo.put("option", getOption());
    fo.put("sortNumber", getSortNumber());
    return fo;
  }

  /**
   * Returns a new map from toMap each time, with the keys id, fieldId, option and sortNumber.
   */
  public Map toArray() {
    return toMap();
  }
}
