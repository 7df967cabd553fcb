/*
 * Lists a project's enabled custom field definitions for one entity type, which is fixed when the
 * fetcher is created. The fetcher validates the projectId argument and asks
 * ProjectCustomFieldManager for the enabled fields of the current organization. It maps each field
 * to a DTO through CustomFieldBuilder, which adds the option list only for option-based field
 * types. Manager failures are logged at debug level and surface as a GraphQLException.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.graphql.dto.CustomFieldDTO;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.helper.CustomFieldType;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectCustomFieldManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldOperation {
	private final Log log = LogFactory.getLog(getClass());

	@Autowired
	InputValidators validators;
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired
	OrganizationManager organizationManager;

	/**
	 * The anonymous fetcher captures entityType, so each entity type needs its own fetcher. The
	 * string goes to the manager in the same form CustomFieldDataOperation passes, such as
	 * "TESTCASE".
	 */
	public DataFetcher<List<CustomFieldDTO>> getListByEntityType(String entityType) {
		return new DataFetcher<List<CustomFieldDTO>>() {
			@Override
			public List<CustomFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				List<CustomFieldDTO> list = new ArrayList<CustomFieldDTO>();
				Long projectId = dataFetchingEnvironment.getArgument("projectId");
				validators.validateProject(projectId);

				try {
					List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(
							organizationManager.getOrganization().getId(), projectId, entityType);

					for (CustomField customField : customFieldList) {
						CustomFieldBuilder customFieldBuilder = new CustomFieldBuilder(customField);
						list.add(customFieldBuilder.build());
					}
				} catch (RMsisException e) {
					log.debug("API Error: ", e);
					throw new GraphQLException("Error fetching list of available custom fields");
				}

				return list;
			}
		};
	}

	private class CustomFieldBuilder {
		private final CustomField customField;

		public CustomFieldBuilder(CustomField customField) {
			this.customField = customField;
		}

		public CustomFieldDTO build() {
			CustomFieldDTO dto = new CustomFieldDTO();
			dto.setId(customField.getId());
			dto.setName(customField.getName());
			CustomFieldType type = CustomFieldType.getType(customField.getFieldType().getName());
			dto.setType(type);
			dto.setUnit(customField.getFieldUnit());
			dto.setEditableAfterEntityCommit(customField.getIsEditableForCommitted());
			dto.setGlobal(customField.getIsGlobal());

			// Only types in OPTION_FIELD_TYPES get options, and for other types the options stay
			// unset on the DTO. The option ids listed here are the ones that
			// CustomFieldDataOperation accepts as select values.
			if (CustomFieldType.OPTION_FIELD_TYPES.contains(type)) {
				List<OptionFieldDTO> options = new ArrayList<OptionFieldDTO>();
				List<FieldOption> fieldOptions = customField.getFieldOptions();

				for (FieldOption fieldOption : fieldOptions) {
					options.add(new OptionFieldDTO(fieldOption.getId(), fieldOption.getOption()));
				}

				dto.setOptions(options);
			}

			return dto;
		}
	}
}
