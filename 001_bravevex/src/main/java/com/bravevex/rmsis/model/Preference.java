/*
 * A name/description entity for the preference table. It also holds string constants whose values
 * equal their own names, likely used as preference names. The SHOW_PT_ group are individual flags,
 * each named after one attribute such as attachments, effort, owner or status.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="preference")
public class Preference extends NameDescriptionEntity{
	
	/**
	 * Every constant's value is spelled exactly like its identifier. Editing a value would stop it
	 * matching names already stored under the old text.
	 */
	public static final String LAST_PROJECT_ID = "LAST_PROJECT_ID";
	public static final String LAST_URL = "LAST_URL";
	public static final String SHOW_PT_ATTACHMENTS = "SHOW_PT_ATTACHMENTS";
	public static final String SHOW_PT_BASELINE_INDICATOR = "SHOW_PT_BASELINE_INDICATOR";
	public static final String SHOW_PT_CATEGORIES = "SHOW_PT_CATEGORIES";
	public static final String SHOW_PT_DEPENDS_ON = "SHOW_PT_DEPENDS_ON";
	public static final String SHOW_PT_EFFORT = "SHOW_PT_EFFORT";
	public static final String SHOW_PT_RELEASE = "SHOW_PT_RELEASE";
	public static final String SHOW_PT_PRIORITY = "SHOW_PT_PRIORITY";
	public static final String SHOW_PT_CRITICALITY = "SHOW_PT_CRITICALITY";
	public static final String SHOW_PT_FEASIBILITY = "SHOW_PT_FEASIBILITY";
	public static final String SHOW_PT_STATUS = "SHOW_PT_STATUS";
	public static final String SHOW_PT_COMMENTS = "SHOW_PT_COMMENTS";
	public static final String SHOW_PT_TECHNICAL_RISK = "SHOW_PT_TECHNICAL_RISK";
	public static final String SHOW_PT_CREATED_ON = "SHOW_PT_CREATED_ON";
	public static final String SHOW_PT_OWNER = "SHOW_PT_OWNER";

}
