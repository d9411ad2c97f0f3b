/*
 * Counts the virtual agent installations that belong to a given agent package, delegating to the
 * repository's derived count query inside a read-only transaction.
 */
package com.branovia.core.installations.services;

import com.branovia.core.installations.repositories.EndpointVAgentRepository;
import com.branovia.model.AgentPackage;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VirtualInstallationCountServiceImpl implements VirtualInstallationCountService {

    @Autowired
    private EndpointVAgentRepository installationRepository;

    @Transactional(readOnly = true)
    @PermitAll
    public long countInstallationsBy(final AgentPackage agentPackage) {
        // Returns 0 rather than failing when no installation uses the package.
        return installationRepository.countByAgentPackage(agentPackage);
    }
}
