/*
 * Hands out revision strings for new agent packages from a stored counter per package name and
 * agent, and can delete that counter. Callers need the MANAGE_LIBRARY authority.
 */
package com.branovia.core.agentpackages.services;

import com.google.common.base.Strings;
import com.branovia.core.agentpackages.repositories.AgentPackageRevisionRepository;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageRevision;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AgentPackageRevisionServiceImpl implements AgentPackageRevisionService {

    private static final int INITIAL_REVISION = 0;

    @Autowired
    private AgentPackageRevisionRepository agentPackageRevisionRepository;

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public String generateRevisionForNewPackage(AgentPackage agentPackage) {
        return generateRevisionForNewPackage(agentPackage, null);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deleteAgentPackageRevision(AgentPackage agentPackage) {
        AgentPackageRevision agentPackageRevision =
                agentPackageRevisionRepository.findByPackageNameAndAgent(agentPackage.getName(), agentPackage.getAgent());
        // With no counter stored, nothing happens. After a deletion, the next package with that
        // name starts again from "0.1" unless a higher latest revision is passed.
        if (agentPackageRevision != null) {
            agentPackageRevisionRepository.delete(agentPackageRevision);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public String generateRevisionForNewPackage(AgentPackage agentPackage, String latestRevision) {
        Validate.notNull(agentPackage, "Agent package is null");
        Validate.notNull(agentPackage.getName(), "Package name is null");
        Validate.notNull(agentPackage.getAgent(), "Agent is null");

        AgentPackageRevision revision = readOrCreate(agentPackage.getName(), agentPackage.getAgent());

        int lastCurrentRevision = 0;
        if (!Strings.isNullOrEmpty(latestRevision)) {
            // Only the last dot-separated part counts, so "0.7" gives 7; a non-numeric part throws
            // NumberFormatException.
            String[] els = latestRevision.split("\\.");
            lastCurrentRevision = Integer.valueOf(els[els.length - 1]);
        }

        // Taking the larger value keeps revisions rising even if the counter lags. A stored 4 and
        // a latest "0.7" give "0.8"; a fresh counter with no latest revision gives "0.1".
        int lastRevision = Math.max(revision.getLastRevision(), lastCurrentRevision);
        int newRevision = lastRevision + 1;
        // No explicit save follows; the new value relies on the entity being managed within this
        // transaction.
        revision.setLastRevision(newRevision);

        return AgentPackageRevisionConstants.REVISION_PREFIX + newRevision;
    }

    private AgentPackageRevision readOrCreate(String packageName, Agent agent) {
        AgentPackageRevision versioning = agentPackageRevisionRepository.findByPackageNameAndAgent(packageName, agent);
        if (versioning == null) {
            versioning = create(packageName, agent);
        }
        return versioning;
    }

    private AgentPackageRevision create(String packageName, Agent agent) {
        AgentPackageRevision agentPackageRevision = new AgentPackageRevision();
        agentPackageRevision.setAgent(agent);
        agentPackageRevision.setPackageName(packageName);
        agentPackageRevision.setLastRevision(INITIAL_REVISION);
        // The counter is saved at zero, so the caller's increment makes the first revision 1.
        agentPackageRevisionRepository.save(agentPackageRevision);
        return agentPackageRevision;
    }

}
