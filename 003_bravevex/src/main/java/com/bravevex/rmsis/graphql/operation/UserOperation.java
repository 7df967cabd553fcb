/*
 * Supplies GraphQL data fetchers that list active users, look a user up by id or by external id,
 * and resolve the users linked to a parent requirement. Each fetcher returns UserDTO objects.
 * Validation, link lookup and user loading are delegated to injected validators and managers.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.UserStatus;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.dto.UserDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.UserManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserOperation {
	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	InputValidators validators;

	@Autowired
	private UserManager userManager;

	@Autowired
	private EntityLinkManager entityLinkManager;

	public DataFetcher<List<UserDTO>> getUsers() {
		return new DataFetcher<List<UserDTO>>() {
			@Override
			public List<UserDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
				List<UserDTO> users = new ArrayList<>();
				// Each row comes back as an untyped Object array. Its first three positions are
				// read as a long and two strings and passed in that order to the UserDTO
				// constructor.
				for (Object o: userManager.getAllActiveInternalExternalPair()) {
					Object[] values = (Object[])o;
					users.add(new UserDTO(DataUtils.getLong(values[0]), DataUtils.getString(values[1]), DataUtils.getString(values[2])));
				}

				return users;
			}
		};
	}

	public DataFetcher<UserDTO> getById() {
		return new DataFetcher<UserDTO>() {
			@Override
			public UserDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
				Long id =  dataFetchingEnvironment.getArgument("id");
				// The validator both checks the id and returns the entity, so this fetcher does no
				// lookup of its own.
				User user = validators.validateUser(id);
				return new UserDTO(user);
			}
		};
	}

		/**
		 * The type argument fixes, at wiring time, which kind of link from a requirement is
		 * followed.
		 */
		public DataFetcher<List<UserDTO>> getByRequirementSource(String type) {
			return new DataFetcher<List<UserDTO>>() {
				@Override
				public List<UserDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
					List<UserDTO> list = new ArrayList<>();

					// The parent object must be a RequirementDTO, because its id is the source
					// side of the link lookup.
					RequirementDTO requirement = (RequirementDTO) dataFetchingEnvironment.getSource();
					try {
						List<Long> ids = entityLinkManager.getLinkedEntityIds(requirement.getId(), "REQUIREMENT", type);
                        // When nothing is linked, the empty list is returned at once and the user
                        // manager is never queried.
                        if (ids.isEmpty()) return list;
                        Collection<User> users = userManager.getByIds(ids);

						for(User user: users) {
							list.add(new UserDTO(user));
						}
					} catch (RMsisException e) {
						log.debug("API Error: ", e);
						// The cause is only logged, and the client receives a generic message.
						throw new GraphQLException("Unable to fetch data");
					}
					return list;
				}
			};
		}

	public DataFetcher<UserDTO> getByExternalId() {
		return new DataFetcher<UserDTO>() {
			@Override
			public UserDTO get(DataFetchingEnvironment dataFetchingEnvironment) throws RMsisException {
				String externalId = dataFetchingEnvironment.getArgument("externalId");

				User user = userManager.getByExternalId(externalId);

				if (user == null) {
					throw new GraphQLException("User with externalId: " + externalId + " not found");
				} else if (Boolean.TRUE.equals(user.getRemove()) || !UserStatus.ACTIVE.equals(user.getStatus())) {
					throw new GraphQLException("User with externalId: " + externalId + " is not active");
				}

				return new UserDTO(user);
			}
		};
	}
}
