/*
 * Stateless repository for TestCase that adds a key update applied to one whole Project.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.TestCase;

public interface TestCaseStatelessRepo extends BaseStatelessRepo<TestCase>{
	void updateTestCaseKeyByProject(Project project);
}
