package com.branovia.core.discovery.backend.services;

import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.io.InputStream;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Backend discovery processing service.
 */
 public interface BackendDiscoveryService {

    /**
     * Creates discovery entries for backends.
     *
     * @param backendIds Backend IDs to create discovery entry for.
     * @return Generated discovery ID.
     */
    Long createDiscovery(Long... backendIds);

    /**
     * Returns the discovery status.
     *
     * @param discoveryId Discovery ID we are asking for.
     * @return Discovery status.
     */
    DiscoveryStatus readDiscoveryStatus(Long discoveryId);

    /**
     * Searches data for discovery Id.
     *
     * @param discoveryId Discovery Id.
     * @param pageable Pageable specifying required data page.
     * @return Paged data result.
     */
    Page<BackendDiscoveryEntry> readByDiscoveryId(Long discoveryId, Pageable pageable);

    /**
     * Searches data for backend Ids.
     *
     * @param backendIds Specific backend IDs.
     * @param pageable Pageable specifying required data page.
     * @return Paged data result.
     */
    Page<BackendDiscoveryEntry> readByBackendIds(List<Long> backendIds, Pageable pageable);

    /**
     * Searches backend discovery data from JSON-Query.
     *
     * @param jsonQuery JSON-Query specifying search criteria to perform.
     * @return Search result.
     */
    SearchResult<BackendDiscoveryEntry> search(JsonQuery jsonQuery);

    /**
     * Updates backend discovery.
     *
     * @param discoveryId Discovery ID.
     * @param discoveryDataInputStream Discovery data input stream.
     * @throws Exception In case data reading or discovery update fails.
     */
    void updateDiscoveryData(Long discoveryId, InputStream discoveryDataInputStream) throws Exception;
}
