/*
 * Copies the runtime state reported in a detached EndpointVagent onto a persistent one, then tries
 * to link that entity to a stored agent package. The id overload loads the entity inside a
 * transaction and delegates to the entity overload. Linking splits the reported full package name
 * at its last whitespace into a name and a revision and looks the package up for the reported
 * agent. When recovery from the connector is enabled, it then reconciles the package signature
 * with the reported config signature or hands the entity to the recovery utility.
 */
package com.branovia.service;

import com.branovia.core.agentpackages.services.AgentPackageRecoveryUtil;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.properties.BranoviaProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointVagentRuntimeUpdater {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    @Lazy
    private NewAgentPackageService agentPackageService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private EndpointVagentDao dao;

    @Autowired
    @Lazy
    private AgentPackageRecoveryUtil recoveryUtil;

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Simple properties must be copied first, because package linking reads the agent, full
     * package name and config signature from attached, not from the detached copy.
     */
    public void updateRuntimePropertiesFrom(EndpointVagent attached, EndpointVagent detachedVagent) {
        log.debug("Updating agents for server " + detachedVagent.getAgent());

        updateSimpleProperties(attached, detachedVagent);

        updateAgentPackage(attached);
    }

    @Transactional
    public void updateRuntimePropertiesFrom(long endpointVagentId, EndpointVagent detachedVagent) {
        // Loaded inside this method's transaction, so the updates that follow run in it too.
        EndpointVagent endpointVagent = dao.get(endpointVagentId);
        updateRuntimePropertiesFrom(endpointVagent, detachedVagent);
    }

    private void updateSimpleProperties(EndpointVagent attached, EndpointVagent detachedVagent) {

        attached.setTimestamp(detachedVagent.getTimestamp());
        attached.setStatus(detachedVagent.getStatus());
        // The overview timestamp comes from the server's current time, not from the detached
        // object.
        attached.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
        attached.setAgent(detachedVagent.getAgent());

        attached.setAgentPackageFullName(detachedVagent.getAgentPackageFullName());
        attached.setAgentPackageUniqueName(detachedVagent.getAgentPackageUniqueName());
        attached.setAgentStatus(detachedVagent.getAgentStatus());
        attached.setAgentStatusMessage(detachedVagent.getAgentStatusMessage());
        attached.setConfigSignature(detachedVagent.getConfigSignature());
    }

    private void updateAgentPackage(EndpointVagent attached) {

        Agent agent = attached.getAgent();
        // A missing full name leaves any existing package link untouched; the other properties
        // have already been copied by this point.
        if (attached.getAgentPackageFullName() == null) {
            log.debug("Ignoring received null package name for {}. Vagent status is: {}", agent != null ? agent.getName() : null, attached.getStatus());
            return;
        }

        if (agent != null) {

            AgentPackage agentPackage = getAgentPackageByConfId(attached, agent);

            // A null property counts as disabled. In that case a package found by the lookup is
            // still set on attached.
            if (!Boolean.TRUE.equals(branoviaProperties.getPackageRecoveryFromConnectorEnabled())) {
                log.debug("Package recovery from connector disabled");

            } else {
                String configSignature = attached.getConfigSignature();
                // A non-null config signature is taken as the sign that the connector can take
                // part in recovery.
                boolean connectorSupportsPackageRecovery = configSignature != null;
                // When agentPackage is non-null, the lookup has already set it on attached, so
                // this reads that same package's signature.
                boolean agentPackageSignatureIsNull = (agentPackage == null) ? true :
                        (attached.getAgentPackage().getSignature() == null);

                // A stored signature that differs from the reported one rejects the match. Only
                // the local reference is cleared; attached still holds the package set during
                // lookup.
                if (!agentPackageSignatureIsNull && configSignature != null && !agentPackage.getSignature().equals(configSignature)) {
                    agentPackage = null;
                }

                // An unsigned package that matches by name and revision adopts the reported
                // signature.
                if (agentPackage != null && connectorSupportsPackageRecovery && agentPackageSignatureIsNull) {
                    agentPackage.setSignature(configSignature);
                }
                // If no usable package was found but a signature was reported, recovery is asked
                // to restore the package from the connector.
                if (agentPackage == null && connectorSupportsPackageRecovery) {
                    recoveryUtil.recoverPackage(attached);
                }
                if (agentPackage != null) {
                    attached.setAgentPackage(agentPackage);
                    recoveryUtil.setRecoverFinishedForIfNeeded(attached);
                }
            }

        }

    }

    /**
     * Returns the package found for the parsed name and revision, or null, and sets a found
     * package on attached as a side effect.
     */
    private AgentPackage getAgentPackageByConfId(EndpointVagent attached, Agent agent) {
        AgentPackage aPackage = null;
        String[] packageNameVersion = extractPackageNameVersion(agent, attached.getAgentPackageFullName(), attached.getStatus());
        if (packageNameVersion != null) {
            aPackage = agentPackageService.readByNameAndRevisionAndAgentNotSecured(packageNameVersion[0], packageNameVersion[1], agent);
            if (aPackage != null) {
                attached.setAgentPackage(aPackage);
            }
        }
        return aPackage;
    }

    private String[] extractPackageNameVersion(Agent agent, String detachedAgentPackageFullName, EndpointVagentStatus status) {        // Pick the package Name and revision pair:
        Pattern p = Pattern.compile("[^\\s]+$");      // Last sequence that has no spaces
        Matcher m = p.matcher(detachedAgentPackageFullName);
        if (m.find()){
            String packageVersion = m.group(0);
            if (packageVersion == null) {
                log.debug("Ignoring received package name for {}. name or revision is null. Vagent status is: {}", agent.getName(), status);
                return null;
            }
            // The length arithmetic drops the revision and exactly one separator character.
            // Example: "web agent 1.2" has length 13 and revision "1.2" has length 3, so endIndex
            // is 9 and the name is "web agent".
            int endIndex = detachedAgentPackageFullName.length() - packageVersion.length() - 1;
            if (endIndex > 0){
                String packageName = detachedAgentPackageFullName.substring(0, endIndex);   //everything up to the beginning of the string of revision, removing also the separator before it.
                return new String[]{packageName, packageVersion};
            }
            else{
                // Reached when nothing precedes the revision: "agent" gives endIndex 5 - 5 - 1 =
                // -1, and " 1.2" gives 0, which would be an empty name.
                log.warn("Something went wrong while trying to extract package name using full-name={} and revision={}", detachedAgentPackageFullName, packageVersion);
                return null;
            }
        }
        else{
            // No match happens when the full name is empty or ends in a space.
            log.debug("Ignoring received package name for {}. name or revision is null. Vagent status is: {}", agent.getName(), status);
            return null;
        }
    }

}
