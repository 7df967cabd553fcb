/*
 * Maps test case statuses to table test_case_status and adds three public string constants, PASS,
 * FAIL and DEFAULT, for other code to use.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="test_case_status")
public class TestCaseStatus extends NameEntityImpl {

    public static final String PASS = "Pass";
    public static final String FAIL = "Fail";
    public static final String DEFAULT = "???";

}
