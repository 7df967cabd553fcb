/*
 * Builds and updates model entities for create, update and copy operations through static helpers
 * that share no state. Most helpers take an existing entity or null, create an empty one when
 * given null, copy the arguments onto it with setters and return that same object, leaving any
 * saving to the caller. Some fields are written only when the object is newly created, such as a
 * comment's author or a test case's creator, so later updates keep them. fillChangeGroup,
 * fillChangeItem, fillTestCaseTestStep and fillTestCycleTestStep always build a fresh object.
 */
package com.bravevex.rmsis;

import com.bravevex.Util;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.model.UserPreference;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fills a new (when null is passed) or given entity with the values of a create or update.
 * A "copy" flag means the caller sets the links (ids) of the new row itself, through the related objects.
 */
public class EntityFiller {

	/**
	 * A null category gets a new one; name and description are overwritten even when the passed
	 * values are null.
	 */
	public static Category fillCategory(Category category, String name, String description) {
		if(category == null) {
			category = new Category();
		}
		category.setName(name);
		category.setDescription(description);
		return category;
	}

	/**
	 * Always a new group holding who changed which entity in which project; fillChangeItem rows
	 * point back to it through changeGroupId.
	 */
	public static ChangeGroup fillChangeGroup(Long userId, Long projectId, Long entityTypeId, Long entityId) {
		ChangeGroup cg = new ChangeGroup();
		cg.setUserId(userId);
		cg.setProjectId(projectId);
		cg.setEntityTypeId(entityTypeId);
		cg.setEntityId(entityId);
		return cg;
	}

	/**
	 * Always a new row; the old and new forms of the field (value, string, database id, version)
	 * are copied as passed, so pairs the caller leaves out stay null.
	 */
	public static ChangeItem fillChangeItem(Long entityTypeId, String fieldName, String operation, String oldValue, String newValue, String oldString, String newString, Long oldDBId, Long newDBId, String oldVersion, String newVersion, Long changeGroupId) {
		ChangeItem ci = new ChangeItem();
		ci.setEntityTypeId(entityTypeId);
		ci.setFieldName(fieldName);
		ci.setOperation(operation);
		ci.setOldValue(oldValue);
		ci.setNewValue(newValue);
		ci.setOldString(oldString);
		ci.setNewString(newString);
		ci.setOldDBId(oldDBId);
		ci.setNewDBId(newDBId);
		ci.setOldVersion(oldVersion);
		ci.setNewVersion(newVersion);
		ci.setChangeGroupId(changeGroupId);
		return ci;
	}

	/**
	 * Author and reply target are set only when the comment is created, so editing an existing
	 * comment changes its text and nothing else.
	 */
	public static Comment fillComment(Comment comment, String text, Long userId, Long replyToId) {
		if(comment == null) {
			comment = new Comment();
			comment.setUserId(userId);
			comment.setReplyToId(replyToId);
		}
		comment.setText(text);
		return comment;
	}

	/**
	 * Same as the full form with copy false, so the entity id is always written.
	 */
	public static <T extends EntityField> T fillEntityField(Class entityFieldClass, T ef, Long entityId, Long fieldId, String value, boolean isTextAreaField) {
		return fillEntityField(entityFieldClass, ef, entityId, fieldId, value, isTextAreaField, false);
	}

	/**
	 * A null ef is created by reflection from entityFieldClass, which needs an accessible
	 * no-argument constructor; any failure is rethrown as IllegalArgumentException. The cast to T
	 * is unchecked, so entityFieldClass has to match T.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EntityField> T fillEntityField(Class entityFieldClass, T ef, Long entityId, Long fieldId, String value, boolean isTextAreaField, boolean copy) {
		if(ef == null) {
			try {
				ef = (T) entityFieldClass.newInstance();
			} catch(Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		// With copy true the entity id is left unset, for the caller to link later.
		if(!copy) {
			ef.setEntityIdValue(entityId);
		}
		ef.setFieldId(fieldId);
		// Text-area fields keep the value in textValue and a plain-text form from
		// Util.getHTMLToPlainText beside it; other fields use value. On an existing ef the column
		// not chosen keeps its old content.
		if(isTextAreaField) {
			ef.setTextValue(value);
			ef.setPlainTextValue(Util.getHTMLToPlainText(value));
		} else {
			ef.setValue(value);
		}
		return ef;
	}

	/**
	 * Defaults isExported to false.
	 */
	public static EntityLink fillEntityLink(EntityLink el, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId) {
		return fillEntityLink(el, entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, false);
	}

	public static EntityLink fillEntityLink(EntityLink el, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Boolean isExported) {
		if(el == null) {
			el = new EntityLink();
		}
		el.setEntityId(entityId);
		el.setEntityTypeId(entityTypeId);
		el.setLinkedEntityId(linkedEntityId);
		el.setLinkedEntityTypeId(linkedEntityTypeId);
		// isExported is a Boolean, so a null passed through this form is stored as null.
		el.setIsExported(isExported);
		return el;
	}

	public static FieldOption fillFieldOption(FieldOption fo, Long fieldId, String option, Integer sortNumber) {
		if(fo == null) {
			fo = new FieldOption();
		}
		fo.setFieldId(fieldId);
		fo.setOption(option);
		fo.setSortNumber(sortNumber);
		return fo;
	}

	/**
	 * name, description, isPublic and filterId are always overwritten; visibleColumnsConf changes
	 * only when a list is given.
	 */
	public static NamedFilter fillNamedFilter(NamedFilter nf, String name, String description, boolean isPublic, Long filterId, List<String> visibleColumns) {
		if(nf == null) {
			nf = new NamedFilter();
		}
		nf.setName(name);
		nf.setDescription(description);
		nf.setIsPublic(isPublic);
		nf.setFilterId(filterId);
		// The list is stored as a JSON array, e.g. the list name, status becomes the string
		// ["name","status"]; a null list leaves the stored configuration as it was, and a
		// serialization error becomes IllegalArgumentException.
		if(visibleColumns != null) {
			try {
				nf.setVisibleColumnsConf(new ObjectMapper().writeValueAsString(visibleColumns));
			} catch(Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		return nf;
	}

	public static ProjectCustomField fillProjectCustomField(ProjectCustomField pcf, Long projectId, Long fieldId, Boolean isEnabled) {
		if(pcf == null) {
			pcf = new ProjectCustomField();
		}
		pcf.setProjectId(projectId);
		pcf.setFieldId(fieldId);
		pcf.setIsEnabled(isEnabled);
		return pcf;
	}

	public static ProjectRelease fillRelease(ProjectRelease release, String name, Long releaseStatusId) {
		if(release == null) {
			release = new ProjectRelease();
		}
		release.setName(name);
		release.setReleaseStatusId(releaseStatusId);
		return release;
	}

	/**
	 * Passes the concrete class so a null rf yields a new RequirementField; copy stays false.
	 */
	public static RequirementField fillRequirementField(RequirementField rf, Long requirementId, Long fieldId, String value, boolean isTextAreaField) {
		return fillEntityField(RequirementField.class, rf, requirementId, fieldId, value, isTextAreaField);
	}

	/**
	 * Partial update: projectId is set only on creation and each other argument is written only
	 * when non-null. E.g. passing only isEnabled false for an existing rule disables it and keeps
	 * its determinor and status id.
	 */
	public static StatusComputeRule fillStatusComputeRule(StatusComputeRule scr, Long projectId, String determinor, Long testCaseStatusId, Boolean isEnabled) {
		if(scr == null) {
			scr = new StatusComputeRule();
			scr.setProjectId(projectId);
		}
		if(determinor != null) {
			scr.setDeterminor(determinor);
		}
		if(testCaseStatusId != null) {
			scr.setTestCaseStatusId(testCaseStatusId);
		}
		if(isEnabled != null) {
			scr.setIsEnabled(isEnabled);
		}
		return scr;
	}

	/**
	 * creatorId is set only for a new test case; every other field is overwritten, nulls included.
	 */
	public static TestCase fillTestCase(TestCase tc, String summary, String description, Long sortNumber, Long uniqueId, String key, Long creatorId) {
		if(tc == null) {
			tc = new TestCase();
			tc.setCreatorId(creatorId);
		}
		tc.setSummary(summary);
		tc.setDescription(description);
		tc.setSortNumber(sortNumber);
		tc.setUniqueId(uniqueId);
		tc.setKey(key);
		return tc;
	}

	public static TestCaseCategory fillTestCaseCategory(TestCaseCategory category, String name) {
		if(category == null) {
			category = new TestCaseCategory();
		}
		category.setName(name);
		return category;
	}

	/**
	 * Passes the concrete class so a null tcf yields a new TestCaseField; copy stays false.
	 */
	public static TestCaseField fillTestCaseField(TestCaseField tcf, Long testCaseId, Long fieldId, String value, boolean isTextAreaField) {
		return fillEntityField(TestCaseField.class, tcf, testCaseId, fieldId, value, isTextAreaField);
	}

	/**
	 * Always a new link row; with copy true testStepId stays unset for the caller to set.
	 */
	public static TestCaseTestStep fillTestCaseTestStep(Long testCaseId, Long testStepId, Integer sortNumber, boolean copy) {
		TestCaseTestStep tcts = new TestCaseTestStep();
		tcts.setTestCaseId(testCaseId);
		if(!copy) {
			tcts.setTestStepId(testStepId);
		}
		tcts.setSortNumber(sortNumber);
		return tcts;
	}

	/**
	 * Always a new row built from the arguments as given.
	 */
	public static TestCycleTestStep fillTestCycleTestStep(Long testCycleId, Long testCaseTestStepId, String actualResults, Long statusId) {
		TestCycleTestStep trts = new TestCycleTestStep();
		trts.setTestCycleId(testCycleId);
		trts.setTestCaseTestStepId(testCaseTestStepId);
		trts.setActualResults(actualResults);
		trts.setStatusId(statusId);
		return trts;
	}

	public static TestStep fillTestStep(TestStep ts, String action, String expectedResults, String externalId, boolean copy) {
		if(ts == null) {
			ts = new TestStep();
		}
		ts.setAction(action);
		ts.setExpectedResults(expectedResults);
		// With copy true the external id is not written, so a new step has none and a given step
		// keeps its own.
		if(!copy) {
			ts.setExternalId(externalId);
		}
		return ts;
	}

	/**
	 * All three fields are overwritten on an existing preference.
	 */
	public static UserPreference fillUserPreference(UserPreference up, Long userId, Long preferenceId, String value) {
		if(up == null) {
			up = new UserPreference();
		}
		up.setUserId(userId);
		up.setPreferenceId(preferenceId);
		up.setValue(value);
		return up;
	}
}
