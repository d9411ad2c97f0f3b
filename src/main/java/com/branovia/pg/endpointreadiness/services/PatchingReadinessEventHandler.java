/*
 * Turns each readiness change event into a stored readiness record for one endpoint server. The
 * handler runs on an async thread, after the publishing transaction commits, in a new transaction
 * of its own. It first drops error reports (logged and audited), timestamp-only reports, reports
 * when readiness is disabled, and data-less requests for unsupported operating systems. It then
 * builds an OS-family-specific record through EndpointReadinessBuilder and fills in probe results
 * only when the report carries a polling delay. It stamps the tested and ready times, persists the
 * record, links it to the endpoint's computer and publishes a record event when the update reports
 * a change. Any exception is logged and answered with a ReadinessPropertyChangeEvent for the
 * endpoint.
 */
package com.branovia.pg.endpointreadiness.services;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.event.dtos.PatchingReadinessDto.Status.ERROR;
import static com.branovia.os.OsFamily.AIX;
import static com.branovia.os.OsFamily.LINUX;
import static com.branovia.os.OsFamily.SOLARIS;
import static com.branovia.os.OsFamily.WINDOWS;
import static com.branovia.os.OsName.ALL_WINDOWS;
import static com.branovia.os.OsName.SOLARIS_11;

import com.branovia.core.auditing.services.LogService;
import com.branovia.event.EventLogger;
import com.branovia.event.PatchingReadinessChangeEvent;
import com.branovia.event.PatchingReadinessRecordEvent;
import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.event.dtos.SoftwareRepositoryDto;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.SupportedOsForMgmtHelper;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.EndpointReadinessBuilder;
import com.branovia.pg.endpointreadiness.entities.EndpointReadinessLinuxBuilder;
import com.branovia.pg.endpointreadiness.entities.EndpointReadinessSolarisAixBuilder;
import com.branovia.pg.endpointreadiness.entities.EndpointReadinessWindowsBuilder;
import com.branovia.pg.endpointreadiness.entities.EndpointRepository;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;
import com.branovia.utils.Pair;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Handles changes of patching readiness, updates data structures, and publishes new events.
 */
@Component
public class PatchingReadinessEventHandler {

    final Logger log = LoggerFactory.getLogger(PatchingReadinessEventHandler.class);

    @Autowired
    private EndpointReadinessBuilder readinessBuilder;

    @Autowired
    private EndpointReadinessService readinessService;

    @Autowired
    private PgComputerService pgComputerService;

    @Autowired
    private SupportedOsForMgmtHelper supportedOsHelper;

    @Autowired
    private ReadinessSettingsService settingsService;

    @Autowired
    private LogService logService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * With TransactionalEventListener's default phase this runs only after the publishing
     * transaction commits, so the data it reads is committed, and REQUIRES_NEW gives it a separate
     * transaction on the async thread.
     */
    @Async
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onChangeEvent(PatchingReadinessChangeEvent readinessChangeEvent) {
        EventLogger.get().info("Event: " + readinessChangeEvent);
        EndpointServer endpointServer = readinessChangeEvent.getEndpointServer();
        try {
            PatchingReadinessDto readinessData = readinessChangeEvent.getReadinessData();
            // A null DTO is allowed: the branches below then build a record from server state
            // alone and skip the timestamp and polling-delay steps.
            boolean noReadinessData = (readinessData == null);
            // An ERROR report is only logged and audited under the system user; no readiness
            // record is built or changed.
            if (!noReadinessData && readinessData.getStatus() == ERROR) {
                String errorDetails = readinessData.getErrorDetails();
                String msg = message("ep.readiness.error.collecting_data");
                log.error(msg + ": {}", errorDetails);
                logService.logBySystemUser(LogLevel.ERROR, endpointServer.getObjectDescription(),
                        endpointServer.getMachineId(), msg, errorDetails);
                return;
            }

            // A report with no delay but with a test time only refreshes the stored last-tested
            // value, for example delay null and lastTested 1000 updates that field and stops here.
            if (!noReadinessData && readinessData.getDelay() == null && readinessData.getLastTested() != null) {
               readinessService.updateLastTested(endpointServer.getId(), readinessData.getLastTested());
               return;
            }

            // The delay is null both when there is no DTO and when the DTO carries none; in that
            // case the global ENABLED setting decides whether to continue.
            Long readinessPollingDelay = (noReadinessData ? null : readinessData.getDelay());
            if (readinessPollingDelay == null && !(boolean)settingsService.getProperty(ReadinessSettingsService.Properties.ENABLED)) {
                return;
            }

            // Without probe data, only fully supported OS names or any Windows name go on; others
            // are skipped silently.
            if (noReadinessData && !supportedOsHelper.isFullySupported(endpointServer.getOsName())
                && !endpointServer.getOsName().isOfOsType(ALL_WINDOWS)) {
                return;
            }

            EndpointReadiness readiness = null;
            List<PgComputer> computers = pgComputerService.readByEndpointServer(endpointServer);
            // Only the first computer linked to the endpoint is used; null when there is none.
            PgComputer computer = computers.isEmpty() ? null : computers.get(0);

            if (LINUX.equals(endpointServer.getOsFamily())) {
                EndpointReadinessLinuxBuilder builder = readinessBuilder.newForLinux(endpointServer);
                // Probe results are copied only when a polling delay came with the data; otherwise
                // the builder's own defaults stand.
                if (!noReadinessData && readinessPollingDelay != null) {
                    builder
                        .setHasSubscription(readinessData.getHasSubscription())
                        .setRepositories(convertRepositories(endpointServer, readinessData.getRepositories()));
                }

                readiness = builder.build();
            } else if (WINDOWS.equals(endpointServer.getOsFamily())) {
                // The computer's own WSUS flag wins; without a computer the endpoint's discovery
                // source decides, and a missing source counts as not WSUS.
                boolean isWsusComputer = (computer != null) ? computer.ofWsusDiscoverySource()
                    : ((endpointServer.getDiscoverySource() != null)
                    && (endpointServer.getDiscoverySource().getType() == DiscoverySourceType.WSUS));
                EndpointReadinessWindowsBuilder builder = readinessBuilder.newForWindows(endpointServer, isWsusComputer);
                if (!noReadinessData && readinessPollingDelay != null) {
                    builder
                        .setHasUpdateServiceLocation(readinessData.getHasUpdateServiceLocation())
                        .setCanReachMicrosoftUpdate(readinessData.getCanReachMicrosoftUpdate())
                        .setHasMicrosoftUpdateService(readinessData.getHasMicrosoftUpdateService())
                        .setPsExecPolicy(readinessData.getPsExecPolicy())
                        .setPsVersion(readinessData.getPsVersion())
                        .setWsusAutomaticUpdates(readinessData.getWsusAutomaticUpdates())
                        .setWsusUrl(readinessData.getWsusUrl())
                        .setWuaLastCommunicated((computer == null) ? null : computer.getLastSyncTime());
                }

                readiness = builder.build();
            } else if (SOLARIS.equals(endpointServer.getOsFamily())
                || AIX.equals(endpointServer.getOsFamily())) {
                EndpointReadinessSolarisAixBuilder builder = readinessBuilder.newForSolarisAndAix(endpointServer);
                // Among Solaris and AIX, only Solaris 11 gets subscription and repository data;
                // every other name in these families keeps the builder defaults.
                if (!noReadinessData && readinessPollingDelay != null && SOLARIS_11.equals(endpointServer.getOsName())) {
                    builder
                    .setHasSubscription(readinessData.getHasSubscription())
                    .setRepositories(convertRepositories(endpointServer, readinessData.getRepositories()));
                }
                readiness = builder.build();
            } else {
                // No exception is thrown here, so readiness stays null, nothing is stored and no
                // property-change event is published.
                log.error("Not supported OS for patching readiness: " + endpointServer.getOsFamily().camelCaseName());
            }

            if (readiness != null) {
                if (readinessData != null) {
                    // Tested time must be set first, because setLastTimeReady copies it into the
                    // ready time.
                    setLastTimeTested(readinessData, readiness);
                    setLastTimeReady(readiness);
                }
                // The returned pair holds the stored record and a flag; the stored instance
                // replaces the local one so later steps use the persisted entity.
                Pair<EndpointReadiness, Boolean> updateResult = readinessService.update(readiness);
                readiness = updateResult.getFirst();
                // An existing link on the computer is kept; only a computer without readiness gets
                // the stored record.
                if (computer != null && computer.getPatchingReadiness() == null) {
                    computer.setPatchingReadiness(readiness);
                }

                // The record event goes out only when the update's flag is true.
                if (updateResult.getSec().equals(true)) {
                    eventPublisher.publishEvent(
                            new PatchingReadinessRecordEvent(this).setObject(readiness));
                }

                if (readinessData != null) {
                    // The delay passed here may be null when the DTO carried none.
                    readinessService.updatePollingDelayAndScriptIfNeeded(readiness, readinessPollingDelay, readinessData.getScriptDigest());
                }
            }
        } catch (Exception e) {
            // The unsupported-OS script exception is logged with its message only; every other
            // exception is logged with its stack trace.
            if (e instanceof ReadinessScriptUnsupportedOSException) {
                log.error("Failed to process endpoint readiness change event for EP server name {} with IP {}. {}",
                        endpointServer.getName(),
                        endpointServer.getIps(),
                        e.getMessage());
            } else {
                log.error("Failed to process endpoint readiness change event for EP server name {} with IP {}",
                        endpointServer.getName(),
                        endpointServer.getIps(),
                        e);
            }

            // Every failure, whatever its type, publishes a property-change event for the endpoint
            // server.
            eventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this).setObject(endpointServer));

        }
    }

    /**
     * Converts epoch milliseconds to a Date, for example 1000 becomes one second after the epoch;
     * a null test time overwrites the field with null.
     */
    private void setLastTimeTested(PatchingReadinessDto readinessData, EndpointReadiness readiness) {
        Long lastTimeTested = readinessData.getLastTested();
        readiness.setLastTimeTested((lastTimeTested == null) ? null : new Date(lastTimeTested));
    }

    /**
     * Only a READY record gets its ready time moved to the tested time; otherwise the previous
     * ready time is kept.
     */
    private void setLastTimeReady(EndpointReadiness readiness) {
        if (ReadinessCriteriaStatus.READY == readiness.getReady()) {
            readiness.setLastTimeReady(readiness.getLastTimeTested());
        }
    }

    /**
     * Builds one new EndpointRepository per DTO, in list order, each tied to the given endpoint
     * server.
     */
    private List<EndpointRepository> convertRepositories(EndpointServer endpointServer,
                                                        List<SoftwareRepositoryDto> repositories) {
        return repositories
                .stream()
                .map(r -> new EndpointRepository()
                        .setEndpointServer(endpointServer)
                        .setRepoId(r.getRepoId())
                        .setEnabled(r.getEnabled())
                        .setHasUpdateInfo(r.getHasUpdateInfo())
                        .setNumPackages(r.getNumPackages()))
                .collect(Collectors.toList());
    }

}
