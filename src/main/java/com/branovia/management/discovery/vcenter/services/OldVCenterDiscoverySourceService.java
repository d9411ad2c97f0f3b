/*
 * Declares operations to create, look up by id or name, list and update vSphere discovery sources,
 * taking the password as a plain string and the call rate limit as a boxed Integer.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;

import java.util.List;

public interface OldVCenterDiscoverySourceService {
    
    VCenterDiscoverySource create(String name, String host, String userName, String password, Integer callRateLimit);

    VCenterDiscoverySource readById(Long id);

    VCenterDiscoverySource readByName(String name);

    List<VCenterDiscoverySource> readAll();

    VCenterDiscoverySource update(Long id, String host, String userName, String password, Integer callRateLimit);
}
