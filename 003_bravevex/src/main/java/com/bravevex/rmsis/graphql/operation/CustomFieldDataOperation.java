/*
 * GraphQL data fetchers that read and write the custom field values attached to requirements, test
 * cases and test steps. The read fetchers take the parent DTO from the environment source and load
 * its stored values as a map from custom field id to strings. They then resolve the owning project
 * and pass both to getCustomFields, which turns each enabled field of that project and entity type
 * into a DTO through CustomFieldDataBuilder. The update fetchers validate the entity, find the
 * field with getEffectiveCustomField, refuse edits on locked or committed entities unless the
 * field allows them, normalise the input with processCustomFieldInputValue, and store it through
 * the matching field manager. A checked RMsisException is logged at debug level and rethrown as a
 * GraphQLException.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.graphql.dto.CustomFieldDataDTO;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.dto.TestCaseDTO;
import com.bravevex.rmsis.graphql.dto.TestStepDTO;
import com.bravevex.rmsis.graphql.helper.CustomFieldType;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseTestStepManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldDataOperation {
	private final Log log = LogFactory.getLog(getClass());

	@Autowired
	RequirementFieldManager requirementFieldManager;
	@Autowired
	TestCaseFieldManager testCaseFieldManager;
	@Autowired
	TestStepFieldManager testStepFieldManager;
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired
	OrganizationManager organizationManager;
	@Autowired
	RequirementManager requirementManager;
	@Autowired
	FieldOptionManager fieldOptionManager;
	@Autowired
	EntityLinkManager entityLinkManager;
	@Autowired
	TestCaseTestStepManager testCaseTestStepManager;

	@Autowired
	InputValidators validators;
	@Autowired
	RelatedValidators relatedValidators;

	/**
	 * Resolves the custom fields of a requirement, using the requirement manager to find its
	 * project; "REQUIREMENT" selects which enabled fields are listed.
	 */
	public DataFetcher<List<CustomFieldDataDTO>> getByRequirementSource() {
		return new DataFetcher<List<CustomFieldDataDTO>>() {
			@Override
			public List<CustomFieldDataDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				RequirementDTO requirement = dataFetchingEnvironment.getSource();
				Long id = requirement.getId();

				try {
					MultiValueMap<Long, String> fieldMap = requirementFieldManager.getMapByEntityId(id);
					Long projectId = requirementManager.getProjectIdByRequirementId(id);

					return getCustomFields("REQUIREMENT", projectId, fieldMap);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error fetching custom fields for requirement: " + id);
				}
			}
		};
	}

	public DataFetcher<List<CustomFieldDataDTO>> getByTestCaseSource() {
		return new DataFetcher<List<CustomFieldDataDTO>>() {
			@Override
			public List<CustomFieldDataDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				TestCaseDTO testCase = dataFetchingEnvironment.getSource();
				Long id = testCase.getId();

				try {
					MultiValueMap<Long, String> fieldMap = testCaseFieldManager.getMapByEntityId(id);
					// A test case's project comes from an entity link from PROJECT to TESTCASE. A
					// null result means there is no link and is reported as an error;
					// GraphQLException is unchecked, so the catch below does not intercept it.
					Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "TESTCASE");

					if (projectId == null) {
						throw new GraphQLException("Error fetching custom fields for test case: " + id);
					}

					return getCustomFields("TESTCASE", projectId, fieldMap);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error fetching custom fields for test case: " + id);
				}
			}
		};
	}

	public DataFetcher<List<CustomFieldDataDTO>> getByTestStepSource() {
		return new DataFetcher<List<CustomFieldDataDTO>>() {
			@Override
			public List<CustomFieldDataDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				TestStepDTO testStep = dataFetchingEnvironment.getSource();
				Long id = testStep.getId();

				try {
					MultiValueMap<Long, String> fieldMap = testStepFieldManager.getMapByEntityId(id);
					// A test step reaches its project in two hops, step to test case and then test
					// case to project link, and a gap at either hop gives the same error.
					Long testCaseId = testCaseTestStepManager.getTestCaseIdByTestStep(id);

					if (testCaseId == null) {
						throw new GraphQLException("Error fetching custom fields for test step: " + id);
					}

					Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(testCaseId, "PROJECT", "TESTCASE");

					if (projectId == null) {
						throw new GraphQLException("Error fetching custom fields for test step: " + id);
					}

					return getCustomFields("TESTSTEP", projectId, fieldMap);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error fetching custom fields for test step: " + id);
				}
			}
		};
	}

	/**
	 * Lists every enabled field of the project for the entity type, in the order the manager
	 * returns them, including fields with no stored value. For example, with enabled fields 5 and
	 * 7 and a fieldMap holding {5: ["42"]}, it returns two DTOs: field 5 built from "42" and field
	 * 7 built from null.
	 */
	private List<CustomFieldDataDTO> getCustomFields(String type, Long projectId, MultiValueMap<Long, String> fieldMap) throws RMsisException {
		List<CustomFieldDataDTO> list = new ArrayList<CustomFieldDataDTO>();
		List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(
				organizationManager.getOrganization().getId(), projectId, type);

		for (CustomField customField : customFieldList) {
			// Stays null when there is no map, and the builder then leaves the DTO value null.
			List<String> values = null;

			if (fieldMap != null) {
				values = fieldMap.get(customField.getId());
			}

			CustomFieldDataBuilder customFieldBuilder = new CustomFieldDataBuilder(customField);
			list.add(customFieldBuilder.build(values));
		}

		return list;
	}

	/**
	 * Sets one custom field value on a requirement from the arguments customFieldId, id and value.
	 * The lock check runs before the value is parsed, so a locked requirement is refused whatever
	 * the value is. It returns true on success, and each failure path throws.
	 */
	public DataFetcher<Boolean> updateByRequirement() {
		return new DataFetcher<Boolean>() {
			@Override
			public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long customFieldId = dataFetchingEnvironment.getArgument("customFieldId");
				Long id = dataFetchingEnvironment.getArgument("id");

				Requirement requirement = validators.validateRequirement(id);
				Long projectId = requirement.getProjectId();
				CustomField customField = getEffectiveCustomField(customFieldId, projectId, "REQUIREMENT");

				// Boolean.TRUE.equals treats a null flag as false. A null lock flag therefore
				// counts as unlocked, and a null editable flag on a locked requirement leads to
				// refusal.
				if (Boolean.TRUE.equals(requirement.getIsLocked())) {
					if (!Boolean.TRUE.equals(customField.getIsEditableForCommitted())) {
						throw new GraphQLException("Custom field not editable for committed requirement");
					}
				}

				Object value = dataFetchingEnvironment.getArgument("value");
				String customFieldValue = processCustomFieldInputValue(customField, value);

				try {
					requirementFieldManager.updateEntityCustomAttribute(projectId, id, customFieldId, customFieldValue, true);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Unable to set value of custom field: " + e.getMessage());
				}

				return true;
			}
		};
	}

	public DataFetcher<Boolean> updateByTestCase() {
		return new DataFetcher<Boolean>() {
			@Override
			public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long customFieldId = dataFetchingEnvironment.getArgument("customFieldId");
				Long id = dataFetchingEnvironment.getArgument("id");

				TestCase testCase = validators.validateTestCase(id);
				// Unlike the read path, the project here comes from relatedValidators rather than
				// from a direct entity link lookup.
				Long projectId = relatedValidators.getProjectIdByTestCaseId(id);
				CustomField customField = getEffectiveCustomField(customFieldId, projectId, "TESTCASE");

				if (Boolean.TRUE.equals(testCase.getIsLocked())) {
					if (!Boolean.TRUE.equals(customField.getIsEditableForCommitted())) {
						throw new GraphQLException("Custom field not editable for committed test case");
					}
				}

				Object value = dataFetchingEnvironment.getArgument("value");
				String customFieldValue = processCustomFieldInputValue(customField, value);

				try {
					testCaseFieldManager.updateEntityCustomAttribute(projectId, id, customFieldId, customFieldValue, true);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Unable to set value of custom field: " + e.getMessage());
				}

				return true;
			}
		};
	}

	public DataFetcher<Boolean> updateByTestStep() {
		return new DataFetcher<Boolean>() {
			@Override
			public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long customFieldId = dataFetchingEnvironment.getArgument("customFieldId");
				Long id = dataFetchingEnvironment.getArgument("id");

				TestStep testStep = validators.validateTestStep(id);
				Long testCaseId = relatedValidators.getTestCaseIdByTestStepId(id);
				Long projectId = relatedValidators.getProjectIdByTestCaseId(testCaseId);
				CustomField customField = getEffectiveCustomField(customFieldId, projectId, "TESTSTEP");

				// Test steps are gated by their committed flag, whereas requirements and test
				// cases use their locked flag.
				if (Boolean.TRUE.equals(testStep.getIsCommitted())) {
					if (!Boolean.TRUE.equals(customField.getIsEditableForCommitted())) {
						throw new GraphQLException("Custom field not editable for committed test step");
					}
				}

				Object value = dataFetchingEnvironment.getArgument("value");
				String customFieldValue = processCustomFieldInputValue(customField, value);

				try {
					testStepFieldManager.updateEntityCustomAttribute(projectId, id, customFieldId, customFieldValue, true);
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Unable to set value of custom field: " + e.getMessage());
				}

				return true;
			}
		};
	}

	/**
	 * Matches by id against the enabled fields of the project and entity type only. A field that
	 * is disabled, belongs to another entity type or is outside the project gives the same "Custom
	 * field not found" as a manager failure; a null customFieldId never matches.
	 */
	private CustomField getEffectiveCustomField(Long customFieldId, Long projectId, String type) {
		List<CustomField> customFieldList = null;

		try {
			customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationManager.getOrganization().getId(), projectId, type);
		} catch (RMsisException e) {
			log.debug("API ERROR: ", e);
			throw new GraphQLException("Custom field not found");
		}

		if (customFieldList != null && !customFieldList.isEmpty()) {
			for (CustomField customField : customFieldList) {
				if (customField.getId().equals(customFieldId)) {
					return customField;
				}
			}
		}

		throw new GraphQLException("Custom field not found");
	}

	/**
	 * Converts the raw GraphQL argument into the string that gets stored, choosing the rule by
	 * field type name. Integers become decimal text, reals become Double text, text fields pass
	 * through unchanged, select fields store one validated option id, and dates store epoch
	 * milliseconds. A type name outside these branches leaves the result null and ends in the
	 * generic error.
	 */
	private String processCustomFieldInputValue(CustomField customField, Object value) {
		String type = customField.getFieldType().getName();
		String processedValue = null;

		if (SimpleConstants.INTEGER_FIELD.equals(type)) {
			Integer intValue = null;

			// Conversion exceptions are only logged, so unparsable input and null input both reach
			// the same null check and the same client message.
			try {
				intValue = DataUtils.getInteger(value);
			} catch (Exception e) {
				log.debug("Invalid input value, integer value required", e);
			}

			if (intValue == null) {
				throw new GraphQLException("Invalid input value, integer value required");
			}

			processedValue = intValue.toString();
		} else if (SimpleConstants.REAL_VALUE_FIELD.equals(type)) {
			Double daoubleValue = null;

			try {
				daoubleValue = DataUtils.getDouble(value, null);
			} catch (Exception e) {
				log.debug("Invalid input value, real value required", e);
			}

			if (daoubleValue == null) {
				throw new GraphQLException("Invalid input value, real value required");
			}

			processedValue = daoubleValue.toString();
		} else if (SimpleConstants.TEXT_FIELD.equals(type) || SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type)) {
			String stringValue = DataUtils.getString(value);

			if (stringValue == null) {
				throw new GraphQLException("Invalid input value, string value required");
			}

			processedValue = stringValue;
		} else if (SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(type) || SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(type)
				|| SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(type)) {
			Long longValue = null;

			try {
				longValue = DataUtils.getLong(value);
			} catch (Exception e) {
				log.debug("Invalid input value, option id required", e);
			}

			if (longValue == null) {
				throw new GraphQLException("Invalid input value, option id required");
			}

			// the option id must belong to this custom field
			List<FieldOption> options = fieldOptionManager.getByFieldId(customField.getId());

			// Only one option id is accepted per call, even for multi-select and hierarchical
			// fields. If the id is not among this field's options, processedValue stays null.
			for (FieldOption option : options) {
				if (longValue.equals(option.getId())) {
					processedValue = longValue.toString();
				}
			}

			if (processedValue == null) {
				throw new GraphQLException("Invalid input value, option id required");
			}
		} else if (SimpleConstants.DATE_FIELD.equals(type)) {
			try {
				// The stored milliseconds string is what processValue later reads back with
				// getLong and formats as "dd MMM yyyy". A null parse result leaves processedValue
				// null and falls to the generic error.
				Date dateValue = DataUtils.strToDate(value.toString());

				if (dateValue != null) {
					processedValue = dateValue.getTime() + "";
				}
			} catch (ParseException e) {
				throw new GraphQLException("Invalid input value, date in format yyyy-MM-dd required");
			}
		}

		// Catches field types that none of the branches handle and date inputs that parsed to
		// null.
		if (processedValue == null) {
			throw new GraphQLException("Invalid input value");
		}

		return processedValue;
	}

	/**
	 * Non-static inner class, so it can use the outer instance's fieldOptionManager to resolve
	 * option labels for one custom field.
	 */
	private class CustomFieldDataBuilder {
		CustomField customField;

		public CustomFieldDataBuilder(CustomField customField) {
			this.customField = customField;
		}

		public CustomFieldDataDTO build(List<String> value) {
			CustomFieldDataDTO dto = new CustomFieldDataDTO();
			dto.setId(customField.getId());
			dto.setName(customField.getName());
			dto.setUnit(customField.getFieldUnit());
			CustomFieldType type = CustomFieldType.getType(customField.getFieldType().getName());
			dto.setType(type);
			dto.setValue(processValue(type, value));

			return dto;
		}

		/**
		 * For scalar types only the first stored string is used, and multi-select types use every
		 * string. Text and any unmatched type return the raw string. If a single-select option no
		 * longer exists, the raw id string stays as the value, while missing options in a
		 * multi-select list are dropped.
		 */
		private Object processValue(CustomFieldType type, List<String> values) {
			Object object = null;

			if (values != null) {
				String value = values.get(0);
				object = value;

				if (CustomFieldType.DATE.equals(type)) {
					object = DataUtils.getFormattedDate(new Date(DataUtils.getLong(value)), "dd MMM yyyy");
				} else if (CustomFieldType.INTEGER.equals(type)) {
					object = DataUtils.getInteger(value);
				} else if (CustomFieldType.REAL.equals(type)) {
					object = DataUtils.getDouble(value);
				} else if (CustomFieldType.SINGLE_SELECT.equals(type)) {
					Long optionId = DataUtils.getLong(value);

					// option id 0 stands for no selection
					if (0 != optionId) {
						// When the lookup returns null, the value stays as the raw id string and
						// is not wrapped in an OptionFieldDTO.
						FieldOption option = fieldOptionManager.get(optionId);

						if (option != null) {
							object = new OptionFieldDTO(option.getId(), option.getOption());
						}
					} else {
						object = new OptionFieldDTO(0L, "---");
					}
				} else if (CustomFieldType.MULTI_SELECT.equals(type) || CustomFieldType.HIERARCHICAL_MULTI_SELECT.equals(type)) {
					List<Long> ids = DataUtils.getListOfLongs(values);
					List<OptionFieldDTO> dtos = new ArrayList<OptionFieldDTO>();

					if (ids != null) {
						for (Long id : ids) {
							FieldOption option = fieldOptionManager.get(id);

							if (option != null) {
								dtos.add(new OptionFieldDTO(option.getId(), option.getOption()));
							}
						}
					}

					object = dtos;
				}
			}

			return object;
		}
	}
}
