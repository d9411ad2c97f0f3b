/*
 * Decides whether a computer may be patched and which require-attention flags an endpoint gets,
 * based on its stored readiness statuses and the readiness settings. Both public methods first
 * return early when the ENABLED setting is not true or no readiness row exists. allowedForPatching
 * returns null to allow patching or a short reason to block it, and applies different rules for
 * Windows, Linux/Solaris 11, and other systems. The private predicates isReady (strict) and
 * excludeNotReady (lenient) set how strictly each status is judged.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EndpointPatchingReadinessHelperImpl implements EndpointPatchingReadinessHelper {

    /**
     * The logger is named after the interface, not this implementation class.
     */
    Logger log = LoggerFactory.getLogger(EndpointPatchingReadinessHelper.class);

    @Autowired
    private EndpointReadinessService readinessService;
    @Autowired
    private ReadinessSettingsService settingsService;
    @Autowired
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;

    /**
     * A null result means allowed. Every path that cannot judge readiness (disabled, unsupported
     * agent, no data, unknown connector) returns null rather than blocking.
     */
    @Override
    public String allowedForPatching(PgComputer computer) {
        // Boolean.TRUE.equals treats a missing or null setting as disabled.
        if (!Boolean.TRUE.equals(settingsService.getProperty(ReadinessSettingsService.Properties.ENABLED))) {
            // not enabled
            return null;
        }

        EndpointServer endpointServer = computer.getEndpointServer();
        // The agent flags decide whether this endpoint's agent supports readiness at all. An older
        // agent is never blocked here.
        if (!branoviaAgentFeatureSupportUtil.isPatchingReadiness(endpointServer.getVlinkFlagsAsList())) {
            // not supported Branovia agent version
            return null;
        }

        EndpointReadiness readiness = readinessService.readOne(endpointServer.getId());
        if (readiness == null) {
            // no readiness data yet - allow patching like untested
            log.warn("Readiness is not available for the supported endpoint: {}. Allowing patching like untested.", endpointServer);
            return null;
        }

        // When the connector status is UNKNOWN, the rest of the criteria are not evaluated.
        if (ReadinessCriteriaStatus.UNKNOWN.equals(readiness.getConnectorReady())) {
            return null;
        }

        if (OsFamily.WINDOWS.equals(computer.getOsFamily())) {
            // For Windows, the WUA-communication criterion is left out and excludeNotReady is the
            // test passed in, so only NOT_READY statuses pull the ratio down. Anything below
            // exactly 100 blocks patching.
            short readinessRatio = readiness.calculateReadinessRatio(readiness.getCriteriaStatusesWoWuaCommunication(), this::excludeNotReady);
            int allowedPercent = 100;
            return (readinessRatio == allowedPercent ? null : "Readiness ratio WoWua " + readinessRatio + " is not " + allowedPercent);
        } else if (OsFamily.LINUX == computer.getOsFamily() || OsName.SOLARIS_11 == computer.getOsName()) {
            // With the repo exemption on, the criteria are split in two: the non-repository ones
            // must reach 100 under the lenient test, and only then are the repository ones checked
            // under the strict isReady test. The message reports the first ratio that falls short.
            boolean exemptionByRepo = Boolean.TRUE.equals(settingsService.getProperty(ReadinessSettingsService.Properties.REPO_NOT_MATCH_EXEMPTION));
            String ready = null;
            if (exemptionByRepo) {
                short woRepoRatio = readiness.calculateReadinessRatio(readiness.getCriteriaStatusesWoRepositoryRelated(), this::excludeNotReady);
                int allowedPercent = 100;
                if (woRepoRatio == allowedPercent) {
                    short repoRatio = readiness.calculateReadinessRatio(readiness.getRepositoryRelatedCriteriaStatuses(), this::isReady);
                    if (repoRatio != allowedPercent) {
                        ready = "Readiness ratio RepositoryRelated " + repoRatio + " is not " + allowedPercent;
                    }
                } else {
                    ready = "Readiness ratio WoRepository " + woRepoRatio + " is not " + allowedPercent;
                }
            } else {
                // Without the exemption, only the overall ready status is used, and it blocks only
                // when it is NOT_READY (null or UNKNOWN pass).
                ready = excludeNotReady(readiness.getReady()) ? null : "Exclude not ready is false";
            }
            return ready;
        } else {
            // Other systems need the overall status to be exactly READY; UNKNOWN or null block
            // with "Not ready".
            return ReadinessCriteriaStatus.READY.equals(readiness.getReady()) ? null : "Not ready";
        }
    }

    /**
     * Sets each failing criterion's counter on the DTO to 1 and returns true if any was set. The
     * DTO is left untouched when readiness is disabled or has no data.
     */
    @Override
    public boolean populateRequireAttention(EndpointServer endpointServer, RequireAttentionComplianceDto requireAttentionCompliance) {
        boolean requireAttention = false;

        if (!Boolean.TRUE.equals(settingsService.getProperty(ReadinessSettingsService.Properties.ENABLED))) {
            // not enabled
            return requireAttention;
        }

        EndpointReadiness readiness = readinessService.readOne(endpointServer.getId());
        if (readiness == null) {
            return requireAttention;
        }

        boolean exemptionByRepo = (Boolean) settingsService.getProperty(ReadinessSettingsService.Properties.REPO_NOT_MATCH_EXEMPTION);
        // With the exemption on, the repository checks are strict (only READY or null pass);
        // otherwise, only NOT_READY fails them.
        Predicate<ReadinessCriteriaStatus> repoReadyCondition = exemptionByRepo ? this::isReady : this::excludeNotReady;
        boolean repoConfigured = true;
        // A failed repository check stops the advisories and packages checks below, so a
        // misconfigured repository is reported once instead of also as missing advisories and
        // packages.
        if (!repoReadyCondition.test(readiness.getRepositoryReady())) {
            requireAttentionCompliance.setWrongRepositoriesConfiguration(1);
            requireAttention = true;
            repoConfigured = false;
        }

        if (repoConfigured && !repoReadyCondition.test(readiness.getAdvisoriesReady())) {
            requireAttentionCompliance.setAdvisoriesNotExist(1);
            requireAttention = true;
        }
        if (repoConfigured && !repoReadyCondition.test(readiness.getPackagesReady())) {
            requireAttentionCompliance.setPackagesNotExist(1);
            requireAttention = true;
        }

        // The subscription, PowerShell policy, WUA and WSUS checks ignore the exemption and fire
        // only on an explicit NOT_READY.
        if (ReadinessCriteriaStatus.NOT_READY == readiness.getSubscriptionReady()) {
            requireAttentionCompliance.setSubscriptionMissing(1);
            requireAttention = true;
        }

        if (ReadinessCriteriaStatus.NOT_READY == readiness.getPsPolicyReady()) {
            requireAttentionCompliance.setPowershellPolicyIsNotCompatible(1);
            requireAttention = true;
        }
        if (ReadinessCriteriaStatus.NOT_READY == readiness.getWuaCommunicationReady()) {
            requireAttentionCompliance.setWuaCommunicationProblem(1);
            requireAttention = true;
        }
        if (ReadinessCriteriaStatus.NOT_READY == readiness.getWsusAutomaticUpdatesReady()) {
            requireAttentionCompliance.setAutomaticUpdatePolicyProblem(1);
            requireAttention = true;
        }

        return requireAttention;
    }

    private boolean isReady(ReadinessCriteriaStatus criteriaStatus) {
        // null counts as ready, so a criterion that was never reported does not fail the strict
        // test.
        return criteriaStatus == null || ReadinessCriteriaStatus.READY == criteriaStatus;
    }

    private boolean excludeNotReady(ReadinessCriteriaStatus criteriaStatus) {
        // Both null and UNKNOWN pass; only NOT_READY fails.
        return ReadinessCriteriaStatus.NOT_READY != criteriaStatus;
    }
}
