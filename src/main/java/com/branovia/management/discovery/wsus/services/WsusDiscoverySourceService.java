/*
 * Contract for maintaining stored WSUS discovery sources: creation and testing are keyed by name,
 * update and lookup by numeric id, plus a listing of WSUS endpoints.
 */
package com.branovia.management.discovery.wsus.services;

import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.EndpointServer;

import java.util.List;

public interface WsusDiscoverySourceService {

    WsusDiscoverySource create(String endpointName, String name);

    WsusDiscoverySource update(Long discoverySourceId, String name);

    WsusDiscoverySource getById(Long discoverySourceId);

    void test(String discoverySourceName);

    List<EndpointServer> getAllWsusEndpoints();

}
