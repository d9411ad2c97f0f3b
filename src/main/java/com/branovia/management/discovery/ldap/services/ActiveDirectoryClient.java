/*
 * Client contract for reading computers from a directory, and AutoCloseable so it fits
 * try-with-resources. fetchAll and fetchNewAndUpdated take no source, so they work against the one
 * given to setDiscoverySource, while fetchOne is given its source directly.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;

import java.io.IOException;
import java.util.List;

import org.springframework.security.core.AuthenticationException;

public interface ActiveDirectoryClient extends AutoCloseable {

    void init() throws AuthenticationException, IOException;

    ActiveDirectoryComputer fetchOne(ActiveDirectoryDiscoverySource discoverySource, String objectGuid);

    List<ActiveDirectoryComputer> fetchAll();
    List<ActiveDirectoryComputer> fetchNewAndUpdated();

    void close() throws Exception;

    void setDiscoverySource(ActiveDirectoryDiscoverySource discoverySource);
}
