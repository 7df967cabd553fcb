/*
 * Data access for requirement statuses, where every method except getNameById takes an isPlanned
 * flag that selects which statuses it works on. Statuses also carry an active flag and an order
 * value. Create, create-if-absent and update-if-absent take all four fields, and the default
 * status id is looked up per isPlanned value.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementStatus;

import java.util.List;
import java.util.Map;

public interface RequirementStatusDao extends BaseDao<RequirementStatus, Long> {
	RequirementStatus create(String name, boolean isPlanned, boolean isActive, int order);
	RequirementStatus createIfNotExists(String name, boolean isPlanned, boolean isActive, int order);
	RequirementStatus getByName(String name, boolean isPlanned);
	List<RequirementStatus> getByNames(List<String> names, boolean isPlanned) throws RMsisException;
	Long getDefaultRequirementStatusId(boolean isPlanned);
	Long getIdByName(String name, boolean isPlanned);
	Map<Long,String> getIdNameHash(boolean isPlanned);
	List<Long> getIdsByNames(List<String> names, boolean isPlanned) throws RMsisException;
	String getNameById(Long id);
	Map getNameIdHash(boolean isPlanned);
	List<RequirementStatus> getRequirementStatusList(boolean isPlanned);
	RequirementStatus updateIfNotExists(String name, boolean isPlanned, boolean isActive, int order);
}
