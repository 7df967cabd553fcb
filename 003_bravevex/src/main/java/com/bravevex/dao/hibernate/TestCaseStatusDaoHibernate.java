/*
 * Stores and looks up test case statuses by name. create and update both set the name and save
 * through update. Name lookups return the first match or null. createIfNotExists reuses an
 * existing status with that name before creating one.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TestCaseStatusDao;
import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("testCaseStatusDao")
public class TestCaseStatusDaoHibernate extends BaseDaoHibernate<TestCaseStatus, Long> implements TestCaseStatusDao {
	
	
	public TestCaseStatusDaoHibernate() {
		super(TestCaseStatus.class);
	}
	
	@Override
	public TestCaseStatus create(String name) {
		TestCaseStatus tcs = new TestCaseStatus();
		// Delegating to update keeps name assignment and saving in one place.
		return update(tcs, name);
	}
	
	@Override
	public TestCaseStatus update(TestCaseStatus tcs, String name) {
		tcs.setName(name);
		return save(tcs);
	}

	@Override
	public Map<Long, String> getIdNameHash() {
		List<TestCaseStatus> tcsList = getAll();
		Map<Long, String> tcsHash = new HashMap<Long, String>();
		for(TestCaseStatus tcs:tcsList){
			tcsHash.put(tcs.getId(), tcs.getName());
		}
		return tcsHash;
	}

	@Override
	public Long getIdByName(String name) {
		TestCaseStatus tcs = this.getByName(name);
		if(tcs != null){
			return tcs.getId();
		}
		return null;
	}
	
	@Override
	public TestCaseStatus getByName(final String name) {
		// Bound as a positional parameter; if several statuses share a name, the first row
		// returned wins.
		List<TestCaseStatus> objects = (List<TestCaseStatus>) getHibernateTemplate().find("from TestCaseStatus tcs where tcs.name=?", name);
		if(!objects.isEmpty())
			return objects.get(0);
		else
			return null;
	}

	@Override
	public TestCaseStatus createIfNotExists(String name) {
		TestCaseStatus tcs = this.getByName(name);
		if(tcs != null){
			return tcs;
		}
		return this.create(name);
	}

	@Override
	public String getNameById(Long id) {
		TestCaseStatus tcs = get(id);
		if(tcs != null){
			return tcs.getName();
		}
		return null;
	}

	@Override
	public Long getDefaultTestCaseStatusId() {
		// Id of the status with this fixed name, or null when no status has that name.
		return getIdByName("???");
	}
}
