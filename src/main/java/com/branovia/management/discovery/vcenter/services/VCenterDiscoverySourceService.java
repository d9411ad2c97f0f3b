/*
 * Declares query-based search, password replacement, connection testing and activation switching
 * for vSphere discovery sources; testConnection takes raw credentials, while the others address a
 * source by its primitive id.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

public interface VCenterDiscoverySourceService {

    SearchResult<VCenterDiscoverySource> search(JsonQuery query);

    void updatePassword(long id, String password);

    void testConnection(String host, String userName, String password);
    
    void activate(long id);
    
    void deactive(long id);
}
