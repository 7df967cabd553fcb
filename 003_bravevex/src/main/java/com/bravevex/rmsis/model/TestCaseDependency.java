/*
 * Links two test cases as a directed pair, test case and dependency. Each side is mapped as a
 * writable id column plus a read-only lazy association.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "test_case_dependency", uniqueConstraints = { @UniqueConstraint(columnNames = { "test_case_id", "dependency_id" }) })
public class TestCaseDependency extends BaseEntityImpl {
	private Long testCaseId;
	private TestCase testCase;
	private Long dependencyId;
	private TestCase dependency;

	@Column(name = "test_case_id", insertable = true, updatable = true)
	public Long getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(Long testCaseId) {
		this.testCaseId = testCaseId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "test_case_id", insertable = false, updatable = false)
	public TestCase getTestCase() {
		return testCase;
	}

	public void setTestCase(TestCase testCase) {
		this.testCase = testCase;
	}

	@Column(name = "dependency_id", insertable = true, updatable = true)
	public Long getDependencyId() {
		return dependencyId;
	}

	public void setDependencyId(Long dependencyId) {
		this.dependencyId = dependencyId;
	}

	// Second association to TestCase, on dependency_id. Like getTestCase, its value is ignored on
	// write, so setDependencyId is what stores the link.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "dependency_id", insertable = false, updatable = false)
	public TestCase getDependency() {
		return dependency;
	}

	public void setDependency(TestCase dependency) {
		this.dependency = dependency;
	}
}
