/*
 * Rewrites the keys of the test cases linked to a project so they use its current project key. The
 * test cases are chosen by a subquery of ids from Util.getLinkedEntityIdCriteriaByEntityId for
 * PROJECT-to-TESTCASE links. Each key is then rebuilt and saved with the inherited update.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.Util;
import com.bravevex.jira.stateless.repo.TestCaseStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.TestCase;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseStatelessRepoImpl extends BaseStatelessRepoImpl<TestCase> implements TestCaseStatelessRepo {

	@Autowired
	StatelessSessionFactory statelessSessionFactory;
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateTestCaseKeyByProject(Project project) {
		Criteria c = statelessSessionFactory.getSession().createCriteria(TestCase.class);
    	DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(project.getId(), "PROJECT", "TESTCASE", null);
    	c.add(Property.forName("id").in(dc));
    	
		List<TestCase> testCases = (List<TestCase>)c.list();
		String projectKey = project.getProjectKey();
		for (TestCase testCase : testCases) {
			String key = testCase.getKey();
			// Keeps the part after the first dash, so with project key NEW the key OLD-7 becomes
			// NEW-7. Each existing key must contain a dash.
			String[] splitedKey = key.split("-");
			testCase.setKey(projectKey+"-"+splitedKey[1]);
			update(testCase);
		}
	}

}
