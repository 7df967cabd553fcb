/*
 * Holds two Hibernate DetachedCriteria objects, set once in the constructor and only read back
 * through the two getters.
 */
package com.bravevex.rmsis.helper;

import org.hibernate.criterion.DetachedCriteria;

public class CustomMultiDetachedCriteria {
	
	DetachedCriteria one; 
	DetachedCriteria two;
	
	public CustomMultiDetachedCriteria(DetachedCriteria one, DetachedCriteria two) {
		super();
		this.one = one;
		this.two = two;
	}
	
	public DetachedCriteria getOne() {
		return one;
	}
	
	public DetachedCriteria getTwo() {
		return two;
	}
	
}
