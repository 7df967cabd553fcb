/*
 * Orders Baseline objects by ascending id, boxing the first id as a Long and comparing it with the
 * second, so id 3 sorts before id 7.
 */
package com.bravevex.webapp.controller;

import com.bravevex.rmsis.model.Baseline;

import java.util.Comparator;

class BaselineIdComparator implements
		Comparator<Baseline> {
	
	final ReportingController reportingController;
	
	BaselineIdComparator(ReportingController reportingController){
		this.reportingController = reportingController;
	}
	
	public int compare(Baseline o1, Baseline o2) {
		return ((Long)o1.getId()).compareTo(o2.getId());
	}
}
