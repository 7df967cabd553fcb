/*
 * Base contract for stateless repositories whose records carry an external id, mapping external
 * ids to internal ids or objects and syncing raw Map records.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.User;

import java.util.List;
import java.util.Map;

public interface ExternalStatelessRepo<T> extends BaseStatelessRepo<T>{

	List<Long> getInternalIdsByExternalIds(List externalIds);

	List<User> getByExternalIds(final List<String> externalIds);

	Long getIdByExternalId(String externalId);

	T getByExternalId(String externalId);
	List<T> sync(List<Map> records);
}
