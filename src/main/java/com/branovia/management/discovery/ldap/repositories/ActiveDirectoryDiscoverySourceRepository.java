/*
 * Spring Data JPA repository for AD discovery sources.
 */
package com.branovia.management.discovery.ldap.repositories;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActiveDirectoryDiscoverySourceRepository extends JpaRepository<ActiveDirectoryDiscoverySource, java.lang.Long> {

    /**
     * Derived query requiring exact equality on all four fields. It returns an empty list when
     * none match.
     */
    List<ActiveDirectoryDiscoverySource> findByHostnameAndUserNameAndBaseDnAndQuery(String hostname, String userName, String baseDn, String query);

}
