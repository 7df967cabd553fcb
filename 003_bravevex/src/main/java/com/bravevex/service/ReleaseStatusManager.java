/*
 * Declares the service operations on ReleaseStatus records keyed by Long, with lookups by name and
 * id and a separate default-status accessor.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ReleaseStatus;

import java.util.Map;

import com.bravevex.service.GenericManager;

public interface ReleaseStatusManager extends GenericManager<ReleaseStatus, Long> {
	public Long getDefaultReleaseStatusId();
	public ReleaseStatus getDefaultReleaseStatus();
	public Long getIdByName(String name);
	public ReleaseStatus getByName(String name);
    public ReleaseStatus create(String status);
    public ReleaseStatus createIfNotExists(String status);
    /**
     * The two maps are inverse views: id to name, and name to id.
     */
    public Map<Long, String> getIdNameHash();
    public Map<String, Long> getNameIdHash();
    public String getNameById(Long id);
}
