package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="test_case_status")
public class TestCaseStatus extends NameEntity {

    public static final String PASS = "Pass";
    public static final String FAIL = "Fail";
    public static final String DEFAULT = "???";

}
