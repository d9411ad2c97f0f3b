/*
 * Service for Active Directory source settings that takes the password as a plain String, while
 * the entity stores a SecureString. update finds the source by id and has no name parameter.
 * testConnection takes the settings with no id or name, and puts port after password, so check
 * positional arguments.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;

public interface ActiveDirectoryDiscoverySourceService {
    ActiveDirectoryDiscoverySource create(String name, String hostname, String domain, Integer port, String userName, String password, Boolean ssl, Boolean sslSelfSignCertificate, String domainRoot, String query);

    ActiveDirectoryDiscoverySource update(
            Long id, String hostname, String domain, Integer port, String userName, String password, Boolean ssl, Boolean sslSelfSignCertificate, String baseDn, String query);

    ActiveDirectoryDiscoverySource getById(Long id);

    void testConnection(String hostname, String domain, String userName, String password, Integer port, Boolean ssl, Boolean sslSelfSignCertificate, String baseDn, String query);
}
