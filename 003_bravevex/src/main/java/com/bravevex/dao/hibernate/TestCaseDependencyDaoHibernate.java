/*
 * Stores directed dependency rows between test cases, each pairing a testCaseId with the
 * dependencyId it depends on. The query methods return one side of matching rows, either as flat
 * lists or grouped into maps. create runs validate first, which rejects a link that already exists
 * in either direction and any link that would close a cycle; the cycle check uses the transitive
 * walk in getDisabled. copy recreates links for cloned test cases, and removeAllLinks deletes
 * every row touching the given ids.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TestCaseDependencyDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("testCaseDependencyDao")
public class TestCaseDependencyDaoHibernate extends BaseDaoHibernate<TestCaseDependency, Long> implements TestCaseDependencyDao {

    public TestCaseDependencyDaoHibernate() {
		super(TestCaseDependency.class);
	}

    /**
     * Reads rows whose testCaseId is id and returns their dependencyIds, meaning what id depends
     * on.
     */
    public List<Long> getDependsOn(Long id) {
        Criteria c = getCriteria();
        c.add(Restrictions.eq("testCaseId", id));
        return getListOfOne(c.list(), true);
    }

    /**
     * Reads rows whose dependencyId is id and returns their testCaseIds, meaning what depends on
     * id.
     */
    public List<Long> getDependentOf(Long id) {
        Criteria c = getCriteria();
        c.add(Restrictions.eq("dependencyId", id));
        return getListOfOne(c.list(), false);
    }

    public List<TestCase> getDependencies(Long id) {
    	return (List<TestCase>) getHibernateTemplate().find("select tcd.dependency from TestCaseDependency tcd where tcd.testCaseId=?",new Object[] { id });
    }

    public List<TestCase> getDependents(Long id) {
    	return (List<TestCase>)getHibernateTemplate().find("select tcd.testCase from TestCaseDependency tcd where tcd.dependencyId=?",new Object[] { id });
    }

	/**
	 * Groups rows by testCaseId, with dependencyIds as values. For example, rows (1,2) and (1,3)
	 * give {1:[2,3]}. Ids without rows get no key. A non-null allIds is changed in place and gains
	 * every value, here 2 and 3.
	 */
	public Map<Long, List<Long>> getDependsOnMap(List<Long> ids, Set<Long> allIds) {
		Criteria c = getCriteria();
		c.add(SQLRestrictions.in("testCaseId", ids));
		return getKeysMap(c.list(),true, allIds);
	}

	public Map<Long, List<Long>> getDependentOfMap(List<Long> ids, Set<Long> allIds) {
		Criteria c = getCriteria();
		c.add(SQLRestrictions.in("dependencyId", ids));
		return getKeysMap(c.list(), false, allIds);
	}

	/**
	 * Validation runs before the row is built, so duplicates, reverse duplicates and cycles never
	 * reach save.
	 */
	public void create(Long testCaseId, Long dependencyId) throws RMsisException {
		validate(testCaseId, dependencyId);
		TestCaseDependency tcd = new TestCaseDependency();
		tcd.setTestCaseId(testCaseId);
    	tcd.setDependencyId(dependencyId);
    	save(tcd);
	}

	/**
	 * Matches only this exact direction. The reverse pair does not count, and a missing row throws
	 * instead of being ignored.
	 */
	public void remove(Long testCaseId, Long dependencyId) throws RMsisException {
		TestCaseDependency testCaseDependency = get(testCaseId, dependencyId);
		if(testCaseDependency == null){
			throw new RMsisException("Given Test Cases are not dependents", null);
		}
		getHibernateTemplate().delete(testCaseDependency);
	}


    /**
     * Transitive walk from id. It repeatedly fetches rows touching the ids found so far and keeps
     * the side chosen by way, stopping when a round adds nothing new. With rows 2→1 and 3→2,
     * getDisabled(1, true) finds {1,2}, then {3}, then nothing, and returns 1, 2 and 3 in hash
     * order. The result always includes id.
     */
    public List<Long> getDisabled(Long id, Boolean way){
    	Set<Long> allIds = new HashSet<Long>();
    	allIds.add(id);
    	allIds.addAll(getSetOfBothIds(getFullLinks(id), way));
    	Set<Long> newIds = new HashSet<Long>();
    	newIds.addAll(allIds);
    	while(!newIds.isEmpty()){
			Set<Long> xIds = getSetOfBothIds(getFullLinks(newIds), way);
			newIds.addAll(xIds);
			// Removing ids already known leaves only the ids found in this round. This ensures the
			// loop ends once the graph stops growing.
			newIds.removeAll(allIds);
			allIds.addAll(newIds);
    	}
		return new ArrayList(allIds);
    }

    /**
     * For each row touching an old id, a copied dependent keeps the original dependency (if
     * copyDependency), and a copied dependency gains the original dependent (if copyDependents).
     * With map {10→20}, row (10,5) yields (20,5), and row (7,10) yields (7,20). With map {10→20,
     * 11→21}, row (10,11) yields (20,11) and (10,21), not (20,21).
     */
    public void copy(Map<Long, Long> oldIdNewIdMap, Boolean copyDependency, Boolean copyDependents) throws RMsisException {
    	if(oldIdNewIdMap == null || oldIdNewIdMap.isEmpty()){
    		throw new RMsisException("Nothing to copy", null);
    	}
    	List<Long> oldIds = new ArrayList(oldIdNewIdMap.keySet());
		List<TestCaseDependency> links = getFullLinks(oldIds);
		// No rows to copy ends the call quietly. Only an empty or null map throws.
		if(links == null || links.isEmpty()){
			return;
		} else {
			List<TestCaseDependency> copies = new ArrayList<TestCaseDependency>();
			for (TestCaseDependency link : links) {
				Long testCaseId = link.getTestCaseId();
				Long dependencyId = link.getDependencyId();

				Long copyTestCaseId = oldIdNewIdMap.get(testCaseId);
				Long copyDependencyId = oldIdNewIdMap.get(dependencyId);
				if(copyTestCaseId != null && Boolean.TRUE.equals(copyDependency)){
					TestCaseDependency copy = new TestCaseDependency();
					copy.setTestCaseId(copyTestCaseId);
					copy.setDependencyId(dependencyId);
					copies.add(copy);
				}
				if(copyDependencyId != null && Boolean.TRUE.equals(copyDependents)){
					TestCaseDependency copy = new TestCaseDependency();
					copy.setTestCaseId(testCaseId);
					copy.setDependencyId(copyDependencyId);
					copies.add(copy);
				}
			}

			saveOrUpdateAll(copies);
		}
	}

    private Criteria getCriteria() {
    	return getSessionFactory().getCurrentSession().createCriteria(TestCaseDependency.class);
	}

    /**
     * When isTestCaseId is true, the key is testCaseId and the value is dependencyId; when false,
     * they are swapped. Values are appended in row order, so the same value can repeat in a list.
     */
    private Map<Long,List<Long>> getKeysMap(List<TestCaseDependency> list, Boolean isTestCaseId, Set<Long> allIds) {
    	Map<Long,List<Long>> map = new HashMap<Long,List<Long>>();
    	Iterator<TestCaseDependency> iter = list.iterator();
    	while(iter.hasNext()){
    		TestCaseDependency dependency = iter.next();
    		Long key;
    		Long value;
    		if(isTestCaseId){
    			key = dependency.getTestCaseId();
    			value = dependency.getDependencyId();
    		} else {
    			key = dependency.getDependencyId();
    			value = dependency.getTestCaseId();
    		}
    		List<Long> dependencies = map.get(key);
    		if(dependencies == null){
    			dependencies = new ArrayList<Long>();
    			map.put(key, dependencies);
    		}
			if(allIds != null){
	    		allIds.add(value);
	    	}
			dependencies.add(value);
		}
    	return map;
    }

	/**
	 * The duplicate check runs before the more costly cycle walk.
	 */
	private void validate(Long testCaseId, Long dependencyId) throws RMsisException {
		if(isAlredyLinked(testCaseId, dependencyId)){
			throw new RMsisException("Given Test cases already have dependency relationship", null);
		}
		if(isCyclicDependent(testCaseId, dependencyId)){
			throw new RMsisException("Given Test cases are cyclic dependent", null);
		}
	}

	/**
	 * True when a row exists in either direction, so A→B blocks creating B→A as well as a second
	 * A→B.
	 */
	private Boolean isAlredyLinked(Long testCaseId, Long dependencyId) {
		Criteria c = getCriteria();
		c.add(Restrictions.or(
					Restrictions.and(
							Restrictions.eq("testCaseId", testCaseId),
							Restrictions.eq("dependencyId", dependencyId)),
					Restrictions.and(
							Restrictions.eq("testCaseId", dependencyId),
							Restrictions.eq("dependencyId", testCaseId))
				)
			);
		List<TestCaseDependency> list = c.list();
		return !list.isEmpty();
	}

	/**
	 * getDisabled(testCaseId, true) gives testCaseId plus everything that transitively depends on
	 * it. If dependencyId is in that set, the new row would close a loop. With 2→1 already stored,
	 * create(1,2) finds {1,2}, which contains 2, and is rejected; create(5,5) is rejected too.
	 */
	private Boolean isCyclicDependent(Long testCaseId, Long dependencyId) {
		List<Long> ids = getDisabled(testCaseId, true);
		return ids.contains(dependencyId);
	}

	/**
	 * way true keeps testCaseIds, false keeps dependencyIds, and null keeps both. A null or empty
	 * input gives an empty set.
	 */
	private Set<Long> getSetOfBothIds(List<TestCaseDependency> testCaseDependencies, Boolean way) {
		Set<Long> ids = new HashSet<Long>();
		if(testCaseDependencies == null || testCaseDependencies.isEmpty()){
			return ids;
		}
		for (TestCaseDependency testCaseDependency : testCaseDependencies) {
			if(way == null || way){
				ids.add(testCaseDependency.getTestCaseId());
			}
			if(way == null || !way){
				ids.add(testCaseDependency.getDependencyId());
			}
		}
		return ids;
	}

	private List<Long> getListOfOne(List<TestCaseDependency> testCaseDependencies, Boolean ifDependency) {
		List<Long> ids = new ArrayList<Long>();
		if(testCaseDependencies == null || testCaseDependencies.isEmpty()){
			return ids;
		}
		for (TestCaseDependency testCaseDependency : testCaseDependencies) {
			if(ifDependency){
				ids.add(testCaseDependency.getDependencyId());
			} else {
				ids.add(testCaseDependency.getTestCaseId());
			}
		}
		return ids;
	}

    /**
     * Rows where id appears on either side.
     */
    private List<TestCaseDependency> getFullLinks(Long id){
    	Criteria c = getCriteria();
    	c.add(Restrictions.or(Restrictions.eq("testCaseId", id), Restrictions.eq("dependencyId", id)));
    	return c.list();
    }

    /**
     * Rows where any of ids appears on either side, through the project's SQLRestrictions.in.
     */
    private List<TestCaseDependency> getFullLinks(Collection<Long> ids){
    	Criteria c = getCriteria();
    	c.add(Restrictions.or(SQLRestrictions.in("testCaseId", ids), SQLRestrictions.in("dependencyId", ids)));
    	return c.list();
    }

	@Override
	public Collection<Long> removeAllLinks(Collection<Long> testCaseIds) {
		Set<Long> affectedTestCaseIds = new HashSet<Long>();
		if(testCaseIds == null || testCaseIds.isEmpty()){
			return affectedTestCaseIds;
		}
		List<TestCaseDependency> tcds = getFullLinks(testCaseIds);
		if(!tcds.isEmpty()){
			for (TestCaseDependency tcd : tcds) {
				affectedTestCaseIds.add(tcd.getTestCaseId());
				affectedTestCaseIds.add(tcd.getDependencyId());
			}
			affectedTestCaseIds.removeAll(testCaseIds);
			getHibernateTemplate().deleteAll(tcds);
		}
		return affectedTestCaseIds;
	}

	/**
	 * Exact-direction lookup returning the first match or null. Here get takes two arguments and
	 * shadows nothing from the base class's single-id get.
	 */
	private TestCaseDependency get(Long testCaseId, Long dependencyId) {
		Criteria c = getCriteria();
		c.add(Restrictions.eq("testCaseId", testCaseId));
		c.add(Restrictions.eq("dependencyId", dependencyId));
		List<TestCaseDependency> list = c.list();
		if(!list.isEmpty()){
			return list.get(0);
		}
		return null;
	}
}
