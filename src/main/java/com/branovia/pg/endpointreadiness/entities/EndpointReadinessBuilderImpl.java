/*
 * Implements the readiness builder contract as a Spring bean. It hands out OS-specific builders
 * wired back to itself for settings lookups, reads enabled repository settings, and merges one
 * readiness or repository into another. copyReadiness copies each differing field from source to
 * target. For criterion statuses it first records, from the target's old value, whether the change
 * leaves READY or leaves another state. When the overall ready status flips, it writes an INFO or
 * WARN entry plus an AUDIT entry built from those records. Both copy methods return whether the
 * target changed.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.LogLevel;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService.Properties;
import com.branovia.utils.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus.READY;
import static com.branovia.pg.endpointreadiness.services.ReadinessSettingsService.Properties.CHECK_DELAY_READY_MIN;
import static com.branovia.pg.endpointreadiness.services.ReadinessSettingsService.Properties.WSUS_COMMUNICATION_DELAY_CRITERIA_MIN;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

@Component
public class EndpointReadinessBuilderImpl implements EndpointReadinessBuilder {

    @Autowired
    private ReadinessSettingsService readinessSettingsService;
    @Autowired
    private LogService logService;
    @Autowired
    private EndpointServerService endpointService;
    @Autowired
    private SystemUserService systemUserService;

    /**
     * Only WSUS endpoints read the communication delay setting, and others get 0. The setting is
     * cast from Object to int, so it must hold an Integer.
     */
    @Override
    public EndpointReadinessWindowsBuilder newForWindows(EndpointServer endpointServer, boolean isWSUS) {
        int wsusCommDelayMin = isWSUS
                ? (int) getSetting(WSUS_COMMUNICATION_DELAY_CRITERIA_MIN)
                : 0;
        return new EndpointReadinessWindowsBuilder(endpointServer, this)
                .setWsusCommunicationDelayMin(wsusCommDelayMin)
                .setWsus(isWSUS);
    }

    @Override
    public EndpointReadinessLinuxBuilder newForLinux(EndpointServer endpointServer) {
        return new EndpointReadinessLinuxBuilder(endpointServer, this);
    }

    @Override
    public EndpointReadinessSolarisAixBuilder newForSolarisAndAix(EndpointServer endpointServer) {
        return new EndpointReadinessSolarisAixBuilder(endpointServer, this);
    }

    /**
     * Fetches repository settings for the OS and endpoint IPs from the settings service, then
     * keeps only the enabled ones.
     */
    @Override
    public List<EndpointRdySettingsRepo> getEnabledConfiguredRepos(OsName osName, List<String> endpointIps) {
        return readinessSettingsService.readRepoSettingsByOsAndIp(osName, endpointIps)
                .stream()
                .filter(EndpointRdySettingsRepo::getEnabled)
                .collect(toList());
    }

    /**
     * source supplies the new values and target is modified in place.
     */
    @Override
    public boolean copyReadiness(EndpointReadiness source, EndpointReadiness target, boolean withRepositories) {

        // Both readings must belong to one endpoint; otherwise Validate throws
        // IllegalArgumentException before anything is changed.
        Validate.isTrue(source.getEndpointId().equals(target.getEndpointId()),
                "Supposed readiness for the same endpoint server");

        // The server is read for its name, which goes into every per-criterion message, and for
        // the log entries below.
        EndpointServer endpointServer = endpointService.readNotSecured(source.getEndpointId());
        String endpointName = endpointServer.getName();
        boolean changed = false;
        // Each entry pairs a flag with a message: true when a criterion changed away from a
        // non-READY value, false when it changed away from READY.
        List<Pair<Boolean, String>> changedFromReady = new LinkedList<>();

        // Raw facts such as subscription, PowerShell version and the WSUS settings are copied
        // without messages; only the criterion statuses below feed changedFromReady.
        if (!Objects.equals(source.getHasSubscription(), target.getHasSubscription())) {
            target.setHasSubscription(source.getHasSubscription());
            changed = true;
        }
        if (!Objects.equals(source.getPsVersion(), target.getPsVersion())) {
            target.setPsVersion(source.getPsVersion());
            changed = true;
        }
        if (!Objects.equals(source.getPsExecPolicy(), target.getPsExecPolicy())) {
            target.setPsExecPolicy(source.getPsExecPolicy());
            changed = true;
        }

        if (!Objects.equals(source.getWsusAutomaticUpdates(), target.getWsusAutomaticUpdates())) {
            target.setWsusAutomaticUpdates(source.getWsusAutomaticUpdates());
            changed = true;
        }
        if (!Objects.equals(source.getHasUpdateServiceLocation(), target.getHasUpdateServiceLocation())) {
            target.setHasUpdateServiceLocation(source.getHasUpdateServiceLocation());
            changed = true;
        }
        if (!Objects.equals(source.getWsusUrl(), target.getWsusUrl())) {
            target.setWsusUrl(source.getWsusUrl());
            changed = true;
        }
        // saveIfChangedFromReady must run before the setter, because it judges the target's old
        // value; swapping them would classify every change by the new value. Example: old READY
        // and new NOT_READY adds a false pair carrying exemption.added.
        if (!Objects.equals(source.getConnectorReady(), target.getConnectorReady())) {
            saveIfChangedFromReady(target.getConnectorReady(), message("ep.readiness.connector_state"),
                    endpointName, changedFromReady);
            target.setConnectorReady(source.getConnectorReady());
            changed = true;
        }
        if (!Objects.equals(source.getAdvisoriesReady(), target.getAdvisoriesReady())) {
            saveIfChangedFromReady(target.getAdvisoriesReady(), message("ep.readiness.advirories"),
                    endpointName, changedFromReady);
            target.setAdvisoriesReady(source.getAdvisoriesReady());
            changed = true;
        }
        if (!Objects.equals(source.getPackagesReady(), target.getPackagesReady())) {
            saveIfChangedFromReady(target.getPackagesReady(), message("ep.readiness.packages"),
                    endpointName, changedFromReady);
            target.setPackagesReady(source.getPackagesReady());
            changed = true;
        }
        if (!Objects.equals(source.getRepositoryReady(), target.getRepositoryReady())) {
            saveIfChangedFromReady(target.getRepositoryReady(), message("ep.readiness.reposotiry"),
                    endpointName, changedFromReady);
            target.setRepositoryReady(source.getRepositoryReady());
            changed = true;
        }
        if (!Objects.equals(source.getSubscriptionReady(), target.getSubscriptionReady())) {
            saveIfChangedFromReady(target.getSubscriptionReady(), message("ep.readiness.subscription"),
                    endpointName, changedFromReady);
            target.setSubscriptionReady(source.getSubscriptionReady());
            changed = true;
        }
        if (!Objects.equals(source.getPsPolicyReady(), target.getPsPolicyReady())) {
            saveIfChangedFromReady(target.getPsPolicyReady(), message("ep.readiness.powershell.policy"),
                    endpointName, changedFromReady);
            target.setPsPolicyReady(source.getPsPolicyReady());
            changed = true;
        }
        if (!Objects.equals(source.getWuaCommunicationReady(), target.getWuaCommunicationReady())) {
            saveIfChangedFromReady(target.getWuaCommunicationReady(), message("ep.readiness.wua.communication"),
                    endpointName, changedFromReady);
            target.setWuaCommunicationReady(source.getWuaCommunicationReady());
            changed = true;
        }
        if (!Objects.equals(source.getWsusAutomaticUpdatesReady(), target.getWsusAutomaticUpdatesReady())) {
            saveIfChangedFromReady(target.getWsusAutomaticUpdatesReady(), message("ep.readiness.wsus.automatic.update"),
                    endpointName, changedFromReady);
            target.setWsusAutomaticUpdatesReady(source.getWsusAutomaticUpdatesReady());
            changed = true;
        }
        // Only a change in the overall ready status produces log entries, and they use only the
        // pairs collected above during this call.
        if (!Objects.equals(source.getReady(), target.getReady())) {
            target.setReady(source.getReady());
            // Becoming READY logs INFO with the check interval, then audits only the true pairs
            // (criteria that left a non-READY state) under exemption.removed.title.
            if (READY == source.getReady()) {
                logService.log(LogLevel.INFO, endpointServer.getObjectDescription(),
                        endpointServer.getMachineId(), message("ep.readiness.now_ready"),
                        message("ep.readiness.interval",
                                String.valueOf(readinessSettingsService.getProperty(CHECK_DELAY_READY_MIN))),
                        systemUserService.readSystemUser());

                String details = changedFromReady.stream()
                        .filter(Pair::getFirst)
                        .map(Pair::getSec)
                        .collect(joining("\n"));
                logService.logBySystemUser(LogLevel.AUDIT,
                        message("exemption.removed.title", endpointServer.getName()),
                        details);
            } else {
                // Any other new value, including NOT_READY, UNKNOWN or null, logs a WARN and
                // audits the false pairs (criteria that left READY). details is empty if no
                // criterion left READY.
                String details = changedFromReady.stream()
                        .filter(p -> !p.getFirst())
                        .map(Pair::getSec)
                        .collect(joining("\n"));
                logService.log(LogLevel.WARN, endpointServer.getObjectDescription(),
                        endpointServer.getMachineId(), message("ep.readiness.now_not_ready"),
                        message("ep.readiness.criteria.changed", details), systemUserService.readSystemUser());
                logService.logBySystemUser(LogLevel.AUDIT,
                        message("exemption.added.title", endpointServer.getName()),
                        details);
            }
            changed = true;
        }
        // lastTimeReady is only ever overwritten with a non-null value, so a source without one
        // keeps the target's, while lastTimeTested follows source even to null. Neither timestamp
        // sets changed, so an update that touches only timestamps returns false.
        if (source.getLastTimeReady() != null) {
            target.setLastTimeReady(source.getLastTimeReady());
        }
        if (!Objects.equals(source.getLastTimeTested(), target.getLastTimeTested())) {
            target.setLastTimeTested(source.getLastTimeTested());
        }

        // Repositories are copied whenever requested and always count as a change, even if they
        // are equal.
        if (withRepositories) {
            target.setRepositories(source.getRepositories());
            changed = true;
        }

        // The ratio is copied only alongside another change, so it is never updated on its own.
        if (changed) {
            target.setReadinessRatio(source.getReadinessRatio());
        }

        return changed;
    }

    /**
     * Classifies by the old status: READY gives (false, exemption.added), and any other value,
     * null included, gives (true, exemption.removed).
     */
    private void saveIfChangedFromReady(ReadinessCriteriaStatus readinessStatus, String exemptionName,
            String endpointName,
            List<Pair<Boolean, String>> changedFromReady) {
        if (READY == readinessStatus) {
            changedFromReady.add(Pair.of(false, message("exemption.added", exemptionName, endpointName)));
        } else {
            changedFromReady.add(Pair.of(true, message("exemption.removed", exemptionName, endpointName)));
        }
    }

    /**
     * Follows the same pattern as copyReadiness without logging. Both repositories must belong to
     * one endpoint server. Each differing field among repo id, enabled flag, update-info flag and
     * package count is copied, and the result tells whether any differed.
     */
    @Override
    public boolean copyRepository(EndpointRepository source, EndpointRepository target) {
        Validate.isTrue(source.getEndpointServer().getId().equals(target.getEndpointServer().getId()),
                "Supposed repository for the same endpoint server");

        boolean changed = false;

        if (!Objects.equals(source.getRepoId(), target.getRepoId())) {
            target.setRepoId(source.getRepoId());
            changed = true;
        }
        if (!Objects.equals(source.getEnabled(), target.getEnabled())) {
            target.setEnabled(source.getEnabled());
            changed = true;
        }
        if (!Objects.equals(source.getHasUpdateInfo(), target.getHasUpdateInfo())) {
            target.setHasUpdateInfo(source.getHasUpdateInfo());
            changed = true;
        }
        if (!Objects.equals(source.getNumPackages(), target.getNumPackages())) {
            target.setNumPackages(source.getNumPackages());
            changed = true;
        }

        return changed;
    }

    /**
     * Returns the raw setting as Object, and callers cast it: newForWindows to int,
     * epIsInExcludedList to String.
     */
    @Override
    public Object getSetting(Properties propertyName) {
        return readinessSettingsService.getProperty(propertyName);
    }
}
