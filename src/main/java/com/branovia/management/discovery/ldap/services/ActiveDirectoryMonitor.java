/*
 * Keeps Active Directory computer records and the endpoint servers built from them in step with
 * one Active Directory discovery source. The caller calls setDiscoverySource, then init, then
 * startMonitor once, which runs a full sync. After that it calls doMonitor repeatedly, which runs
 * a full sync once the daily delay has passed and an incremental fetch otherwise. Each sync first
 * merges fetched computers into the stored AD computer table, then, if anything changed, rebuilds
 * this source's endpoint servers from the stored rows and publishes one refresh event with added,
 * changed and deleted ids. Overlapping sources with the same base DN are settled by source name
 * order, so the owner chosen stays stable across repeated syncs.
 */
package com.branovia.management.discovery.ldap.services;

import com.google.common.base.Stopwatch;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.DiscoverySourcePrioUtil;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.NonUniqueResultException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own monitor, so the timer, delay and discovery source
 * below are per-source state and are not shared between sources.
 */
@Component
@Scope("prototype")
public class ActiveDirectoryMonitor implements DiscoverySourceMonitor<ActiveDirectoryDiscoverySource> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // services
    @Autowired private EndpointServerService endpointService;
    @Autowired private EndpointServerChangePublisher eventPublisher;
    @Autowired private ActiveDirectoryComputerService activeDirectoryComputerService;
    @Autowired private ActiveDirectoryClient client;
    @Autowired private TimeService timeService;
    @Autowired private BranoviaProperties branoviaProperties;
    @Autowired private AdDsRelations dsRelations;
    @Autowired private DiscoverySourcePrioUtil discoverySourcePrioUtil;
    @Autowired private LogService logService;

    /**
     * Set once through setDiscoverySource; every read, create and delete below is scoped to it, so
     * it must be set before init.
     */
    private ActiveDirectoryDiscoverySource discoverySource;

    /**
     * Measures time since the last full sync; a Guava stopwatch keeps its elapsed time across stop
     * and start, and only reset zeroes it.
     */
    private Stopwatch fullUpdateTimer = Stopwatch.createUnstarted();
    /**
     * Minutes that must pass before the next full sync; startMonitor replaces the 24-hour default
     * with the time left until 1 AM.
     */
    private int fullUpdateDelayMin = 1440;


    /*                                Monitor lifecycle                      */

    @Override
    public void setDiscoverySource(ActiveDirectoryDiscoverySource discoverySource) {
        // Both checks throw IllegalArgumentException, so a source without an id is rejected before
        // any id-based query can run.
        Validate.notNull(discoverySource, "Discovery source is null");
        Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
        this.discoverySource = discoverySource;
    }

    @Override
    public ActiveDirectoryDiscoverySource getDiscoverySource() {
        return this.discoverySource;
    }

    public void init(Runnable notifier) {
        // Passes the source to the client, so init has to run after setDiscoverySource and before
        // startMonitor calls client.init.
        this.client.setDiscoverySource(this.discoverySource);

        if (logger.isInfoEnabled())
            logger.info("Active Directory monitor created for '{}'", this.discoverySource.getName());
    }

    /**
     * Runs once per monitor start: the client is initialised first, because the full sync right
     * after it fetches through the client.
     */
    public void startMonitor() {
        Validate.notNull(this.client, "Active Directory client instance was not created");
        try {
            this.client.init();
        } catch (IOException e) {
            // The checked IOException is wrapped so that the failure aborts the start without
            // changing the method signature.
            throw new RuntimeException("Failed to initialize an Active Directory client", e);
        }

        // Relations are cleared before the first full sync so that sub-source resolution during
        // that sync is not based on stale data.
        dsRelations.reset();

        // first time run always will be a full sync for the discovery source and fresh DS ids relations reset
        this.fetchAndSyncAll();

        // start timer to for instances de-sync checking (once a day)
        if (!this.fullUpdateTimer.isRunning())
            this.fullUpdateTimer.start();

        // The delay is recomputed after every full sync, so each later full sync is timed toward
        // the next 1 AM rather than a fixed 24 hours.
        updateFullUpdateDelay();
    }


    /**
     * The comparison is strict on whole minutes: with a delay of 300, a full sync first happens on
     * the call where elapsed reaches 301 minutes. If the timer was never started, elapsed stays 0
     * and only incremental syncs run.
     */
    public void doMonitor() {
        Validate.notNull(this.client, "Active Directory client instance wasn't initialized");

        // do full sync once a day
        if (this.fullUpdateDelayMin < this.fullUpdateTimer.elapsed(TimeUnit.MINUTES)) {
            this.fetchAndSyncAll();
            // Reset stops the stopwatch and zeroes it, so start is needed to begin counting toward
            // the next full sync.
            this.fullUpdateTimer.reset();
            this.fullUpdateTimer.start();
            updateFullUpdateDelay();
        } else {
            // else fetch and sync only the new or updated objects
            this.fetchAndSyncNewAndUpdated();
        }
    }

    /**
     * Stopping the timer keeps its elapsed minutes, so a later startMonitor continues counting
     * from where it stopped.
     */
    public void close() {
        if (this.fullUpdateTimer.isRunning())
            this.fullUpdateTimer.stop();

        if (this.client != null)
            try {
                this.client.close();
            } catch (Exception ex) {
                logger.warn("Failed to close Active Directory client", ex);
            } finally {
                // The client is cleared even if close failed, so any later startMonitor or
                // doMonitor fails the not-null check instead of reusing it.
                this.client = null;
            }
    }

    /**
     * Converts the configured minutes to milliseconds; for example 5 minutes gives 300000.
     */
    public long getSleepTimeForSuccess() {
        long sleepTimeMinutes = branoviaProperties.getAdSleepTimeMinutesForSuccess();
        return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
    }

    public long getSleepTimeForError() {
        long sleepTimeMinutes = branoviaProperties.getAdSleepTimeMinutesForError();
        return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
    }

    /**
     * Reset also stops the stopwatch, so elapsed stays 0 until something starts it again.
     */
    void resetTimer(){
        fullUpdateTimer.reset();
    }


    /*                                Internal logic                        */

    private void updateFullUpdateDelay() {
        // calculate the time offset until 1AM the next full update
        int delayHours = timeService.getHoursUntilHourOfDay(1);
        // For example, if the time service reports 5 hours, the delay is 300 minutes; a report of
        // 0 gives a delay of 0, so the next call with at least one elapsed minute runs a full
        // sync.
        fullUpdateDelayMin = delayHours * 60;
    }

    private void fetchAndSyncAll() {
        if (logger.isInfoEnabled())
            logger.info("Performing full sync for '{}'", this.discoverySource.getName());

        // A full fetch is the only source of deletions, since only the complete list shows which
        // stored computers disappeared.
        List<ActiveDirectoryComputer> allAdComputers = this.client.fetchAll();
        boolean hasChanges = this.handleNewAndUpdatedAdComputers(allAdComputers);
        // The delete call sits on the left of the OR so it always runs; with hasChanges first,
        // short-circuiting would skip removals whenever updates had been found.
        hasChanges = this.handleRemovedAdComputersByExistingList(allAdComputers) > 0 || hasChanges;
        if (hasChanges)
            this.syncToEndpointServers();
        // Runs even when nothing changed, so restoration does not depend on a change being
        // detected in this pass.
        restoreRemoved();
    }

    private void restoreRemoved() {
        // Each returned computer gets a new endpoint server; a failure is logged and the loop goes
        // on, so one bad record does not block the rest.
        List<ActiveDirectoryComputer> removedEps = activeDirectoryComputerService.readRemovedEndpoints(discoverySource);
        if (!removedEps.isEmpty()) {
            RefreshEventDetails refreshEventDetails = new EndpointServerRefreshDetailsEvent();
                for (ActiveDirectoryComputer activeDirectoryComputer : removedEps) {
                try {
                    // restore
                    EndpointServer persisted = endpointService.create(
                            createEndpointServer(activeDirectoryComputer));
                    logger.info("Endpoint {} was restored in DS {}",
                            activeDirectoryComputer.getName(), discoverySource.getName());
                    refreshEventDetails.getAdded().add(persisted.getId());
                } catch (Exception e) {
                    logger.error("Failed to restore removed endpoint: " + activeDirectoryComputer, e);
                }
            }
            // Sent only when the list was non-empty, and then even if every restore failed and the
            // added list is empty.
            eventPublisher.sendRefreshEvent(refreshEventDetails);
        }
    }

    /**
     * The incremental path never deletes stored computers or endpoints; removals are left to the
     * next full sync.
     */
    private void fetchAndSyncNewAndUpdated() {
        boolean hasChanges = this.handleNewAndUpdatedAdComputers(this.client.fetchNewAndUpdated());
        if (hasChanges)
            this.syncToEndpointServers();
        restoreRemoved();
    }

    /**
     * Returns true if at least one computer was created or updated. Each computer is handled in
     * its own try block, so an error on one is logged and the rest are still processed.
     */
    private boolean handleNewAndUpdatedAdComputers(List<ActiveDirectoryComputer> activeDirectoryComputers) {
        boolean hasChanges = false;
        for (ActiveDirectoryComputer adComputer : activeDirectoryComputers) {
            try {
                ActiveDirectoryComputer persisted;
                try {
                    // try to resolve a persistent AD computer info (may contain multiple results)
                    persisted = resolvePersistentAdComputer(adComputer);
                } catch (NonUniqueResultException | IncorrectResultSizeDataAccessException e) {
                    // AD computer with multiple results found - invalid ID - ignore it
                    String msg = "Multiple results found for objectGUID {} - ignoring incoming update";
                    // A GUID that matches more than one stored row is skipped entirely, so neither
                    // copy is changed by this update.
                    logger.warn(msg, adComputer.getObjectGuid());
                    continue;
                }

                // A null result counts as belonging to the current source, so computers outside
                // any known sub-source are taken by this one.
                ActiveDirectoryDiscoverySource resolvedDs =
                        dsRelations.resolveDiscoverySource(adComputer.getDistinguishedName(), discoverySource.getId());
                boolean resolvedSameAsCurrentDs = resolvedDs == null || Objects.equals(resolvedDs.getId(), discoverySource.getId());

                // create only if belongs to current DS
                if (persisted == null) {
                    // A new computer is stored only by the source it resolves to, so a
                    // parent-source scan does not create rows that belong to a sub-source.
                    if (resolvedSameAsCurrentDs) {
                        adComputer.setDiscoverySource(discoverySource);
                        activeDirectoryComputerService.create(adComputer);
                        hasChanges = true;
                    } else {
                        logger.warn("Computer {} belongs to sub DS: {} while calling from: {}, not created. " +
                                        "Discovery source id: {}, resolved DS id: {}, computer source id: {}",
                                adComputer.getDistinguishedName(), resolvedDs.getName(), discoverySource.getName(),
                                discoverySource.getId(), resolvedDs.getId(), adComputer.getDiscoverySource().getId());
                    }
                } else {
                    // always set resolved DSs to handle computer from sub-DS
                    // in sub DS scan we need to filter only sub DS computers,
                    // in top DS scan - only computers that's not belong to sub dss
                    // but doing so can lead to change (i.e. compOfSubDs -> top -> subDs)
                    // and cause flaky change in continuous syncs
                    // so, if resolved and found DS are from same base - resolve by alphabetical order
                    if (resolvedDs == null)
                        resolvedDs = discoverySource;
                    // Tie-break for two AD sources with the same base DN: the stored owner is kept
                    // when its name sorts first, ignoring case. For example, stored owner "Alpha"
                    // and resolved "Beta" keep "Alpha", so scans from either source agree and
                    // ownership does not flip on every sync.
                    if (!com.google.common.base.Objects.equal(persisted.getDiscoverySource().getId(), resolvedDs.getId()) &&
                            persisted.getDiscoverySource().getType() == DiscoverySourceType.AD &&
                            resolvedDs.getBaseDn().equalsIgnoreCase(
                                    ((ActiveDirectoryDiscoverySource) persisted.getDiscoverySource()).getBaseDn())
                            && persisted.getDiscoverySource().getName().compareToIgnoreCase(resolvedDs.getName()) < 0) {
                        resolvedDs = (ActiveDirectoryDiscoverySource) persisted.getDiscoverySource();
                    }
                    adComputer.setDiscoverySource(resolvedDs);


                    adComputer.setDiscoverySource(resolvedDs);
                    // The stored entity is changed in place and saved only when at least one field
                    // differs, which avoids writing rows that did not change.
                    boolean wasUpdated = updateAdComputerObject(persisted, adComputer);
                    if (wasUpdated) {
                        this.activeDirectoryComputerService.update(persisted);
                        hasChanges = true;
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to handle AD computer: " + adComputer, e);
            }
        }

        return hasChanges;
    }

    /**
     * Returns the number of stored computers deleted for this source. An empty fetch deletes every
     * computer of this source, and no empty GUID collection is passed to the query.
     */
    private int handleRemovedAdComputersByExistingList(List<ActiveDirectoryComputer> allAdComputers) {
        int numDeleted = 0;
        // check the AD computers that are not present in the new scan and remove them
        if (allAdComputers.isEmpty()) {
            numDeleted = this.activeDirectoryComputerService.deleteByDiscoverySource(this.discoverySource);
        } else {
            Collection<String> adCompGuids = getObjectGuids(allAdComputers);
            numDeleted = this.activeDirectoryComputerService.deleteByDiscoverySourceAndObjectGuidNotIn(
                    this.discoverySource, adCompGuids);
        }

        return numDeleted;
    }

    /**
     * Works from the stored rows rather than the fetched list, so the endpoint servers match the
     * table after the merge and deletions above.
     */
    private void syncToEndpointServers() {
        List<ActiveDirectoryComputer> allAdComputers = activeDirectoryComputerService.readByDiscoverySource(this.discoverySource);

        RefreshEventDetails refreshEventDetails = new EndpointServerRefreshDetailsEvent();
        this.createOrUpdateEndpointServers(allAdComputers, refreshEventDetails);
        // Create and update run before removal, and both fill the same event, so subscribers
        // receive a single refresh for the whole pass.
        this.removeEndpointServers(allAdComputers, refreshEventDetails);

        this.eventPublisher.sendRefreshEvent(refreshEventDetails);
    }

    private void createOrUpdateEndpointServers(List<ActiveDirectoryComputer> allAdComputers,
                                               RefreshEventDetails refreshEventDetails) {
        // create or update the respective endpoint instances
        for (ActiveDirectoryComputer activeDirectoryComputer : allAdComputers) {
            // try to find existing matching entity
            EndpointServer persisted = this.endpointService.readByActiveDirectoryObjectGuid(activeDirectoryComputer.getObjectGuid());

            if (persisted != null) {
                // update existing
                boolean needUpdate = this.updateEndpointServer(persisted, activeDirectoryComputer);
                if (needUpdate) {
                    this.endpointService.update(persisted);
                    refreshEventDetails.getChanged().add(persisted.getId());
                }

            } else {
                // create an endpoint entity
                persisted = this.endpointService.create(createEndpointServer(activeDirectoryComputer));
                // Only the new id goes into the event; the log falls back to UNKNOWN when the
                // saved endpoint has no source.
                refreshEventDetails.getAdded().add(persisted.getId());
                logger.info("Endpoint server {} was imported from DS {}",
                        persisted.getName(),
                        persisted.getDiscoverySource() == null ? "UNKNOWN" : persisted.getDiscoverySource().getName());
            }
        }
    }


    /**
     * The owner is always this monitor's source, not the computer's resolved one. Host name and
     * DNS name both take the AD DNS host name, and new endpoints start as standalone, powered on,
     * with unknown status.
     */
    private EndpointServer createEndpointServer(ActiveDirectoryComputer adComputer) {
        EndpointServer endpointServer = new EndpointServer();
        endpointServer.setDiscoverySource(this.discoverySource);
        endpointServer.setName(adComputer.getName());
        endpointServer.setHostName(adComputer.getDnsHostName());
        endpointServer.setDnsName(adComputer.getDnsHostName());
        endpointServer.setGuestOSFullName(adComputer.getOperatingSystem());
        endpointServer.setActiveDirectoryObjectGuid(adComputer.getObjectGuid());
        OsFamily osFamily = this.inferenceOsFamily(adComputer.getOperatingSystem());
        endpointServer.setOsFamily(osFamily);
        endpointServer.setOsName(this.inferenceOsName(adComputer.getOperatingSystem(),
                adComputer.getOperatingSystemVersion(), osFamily));
        endpointServer.setType(MachineType.STANDALONE);
        endpointServer.setPowerState(EndpointServerPowerState.ON);
        endpointServer.setStatus(EndpointServerStatus.UNKNOWN);
        return endpointServer;
    }

    /**
     * Returns true when any field was copied; every comparison uses Guava Objects.equal, which is
     * null-safe, so a null on either side counts as a change.
     */
    private boolean updateEndpointServer(EndpointServer persisted,
                                         ActiveDirectoryComputer adComputer) {
        boolean needUpdate = false;
        if (!com.google.common.base.Objects.equal(persisted.getName(), adComputer.getName())) {
            persisted.setName(adComputer.getName());
            needUpdate = true;
        }

        // Only the DNS name is compared, but both DNS name and host name are overwritten, which
        // keeps the two equal for AD-owned endpoints.
        if (!com.google.common.base.Objects.equal(persisted.getDnsName(), adComputer.getDnsHostName())) {
            persisted.setDnsName(adComputer.getDnsHostName());
            persisted.setHostName(adComputer.getDnsHostName());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getGuestOSFullName(), adComputer.getOperatingSystem())) {
            persisted.setGuestOSFullName(adComputer.getOperatingSystem());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getActiveDirectoryObjectGuid(), adComputer.getObjectGuid())) {
            persisted.setActiveDirectoryObjectGuid(adComputer.getObjectGuid());
            needUpdate = true;
        }

        // OS family and name are inferred again on each pass and compared with the stored values,
        // so a change to the inference rules reaches existing endpoints too.
        OsFamily osFamily = this.inferenceOsFamily(adComputer.getOperatingSystem());
        if (!com.google.common.base.Objects.equal(persisted.getOsFamily(), osFamily)) {
            persisted.setOsFamily(osFamily);
            needUpdate = true;
        }

        OsName osName = this.inferenceOsName(adComputer.getOperatingSystem(),
                adComputer.getOperatingSystemVersion(), osFamily);
        if (!com.google.common.base.Objects.equal(persisted.getOsName(), osName)) {
            persisted.setOsName(osName);
            needUpdate = true;
        }

        // handle EP originates from sub DSs
        Pair<DiscoverySource, MachineType> highPrioDs =
                resolvePrecedence(adComputer.getDiscoverySource(), persisted.getDiscoverySource());
        // When the winning source differs from the stored owner, the endpoint moves to it and
        // takes the machine type chosen with it.
        if (!discoverySourcePrioUtil.isSameDiscoverySource(persisted.getDiscoverySource(), highPrioDs.getFirst())) {
            logger.info("Endpoint {} was moved from DS {} to DS {}",
                    persisted.getName(),
                    persisted.getDiscoverySource().getName(),
                    adComputer.getDiscoverySource().getName());

            persisted.setDiscoverySource(highPrioDs.getFirst());
            persisted.setType(highPrioDs.getSec());
            needUpdate = true;
        }

        return needUpdate;
    }

    /**
     * Expects the current source to be an AD source, because it is cast to read its base DN. When
     * the existing owner is AD with the same base DN, the name that sorts first wins and a tie
     * goes to the current source; for example "corp" beats "Corp-East". All other pairs go to the
     * shared priority utility.
     */
    private Pair<DiscoverySource, MachineType> resolvePrecedence(DiscoverySource currentDiscoverySource,
                                                                 DiscoverySource existedDiscoverySource) {
        if (existedDiscoverySource.getType() == DiscoverySourceType.AD &&
                ((ActiveDirectoryDiscoverySource) currentDiscoverySource).getBaseDn()
                        .equalsIgnoreCase(
                                ((ActiveDirectoryDiscoverySource) existedDiscoverySource).getBaseDn())) {
            return currentDiscoverySource.getName().compareToIgnoreCase(existedDiscoverySource.getName()) <= 0
                    ? Pair.of(currentDiscoverySource, MachineType.STANDALONE)
                    : Pair.of(existedDiscoverySource, MachineType.STANDALONE);
        } else {
            return discoverySourcePrioUtil.resolvePrecedence(currentDiscoverySource, existedDiscoverySource);
        }
    }

    /**
     * Matching is on lower-cased substrings, and the checks run in order, so any string containing
     * "windows" is WINDOWS before the Linux keywords are looked at. For example, "Red Hat
     * Enterprise Linux" gives LINUX and a null string gives UNKNOWN.
     */
    private OsFamily inferenceOsFamily(String operatingSystem) {
        if (operatingSystem == null)
            return OsFamily.UNKNOWN;

        String osLowerCase = operatingSystem.toLowerCase();

        // first check windows
        if (osLowerCase.contains("windows"))
            return OsFamily.WINDOWS;

        // check linux
        if (osLowerCase.contains("linux") || osLowerCase.contains("redhat") ||
                osLowerCase.contains("red hat") || osLowerCase.contains("centos") ||
                osLowerCase.contains("suse") || osLowerCase.contains("debian") ||
                osLowerCase.contains("ubuntu"))
            return OsFamily.LINUX;

        // check others
        if (osLowerCase.contains("solaris"))
            return OsFamily.SOLARIS;
        // This is a plain substring test, so any string not matched earlier that contains "aix"
        // anywhere is classed as AIX.
        if (osLowerCase.contains("aix"))
            return OsFamily.AIX;

        return OsFamily.UNKNOWN;
    }

    /**
     * The family must come from inferenceOsFamily on the same string; a null string, or a family
     * other than LINUX or WINDOWS, gives UNKNOWN.
     */
    private OsName inferenceOsName(String operatingSystem, String operatingSystemVersion, OsFamily osFamily) {
        OsName osName = OsName.UNKNOWN;
        if (operatingSystem != null) {
            String osLowerCase = operatingSystem.toLowerCase();

            // Only the Windows branch uses this flag, to choose between the server and the client
            // name for the same version prefix.
            boolean server = osLowerCase.contains("server");

            switch (osFamily) {
                case LINUX:
                    // The first match wins. Oracle and Rocky are only reached when the family is
                    // already LINUX, so "Oracle Linux" gives LINUX_ORACLE, but a string naming
                    // Rocky without any Linux keyword never gets here.
                    if (osLowerCase.contains("ubuntu"))
                        osName = OsName.LINUX_UBUNTU;
                    else if (osLowerCase.contains("debian"))
                        osName = OsName.LINUX_DEBIAN;
                    else if (osLowerCase.contains("centos"))
                        osName = OsName.LINUX_CENTOS;
                    else if (osLowerCase.contains("redhat") || osLowerCase.contains("red hat"))
                        osName = OsName.LINUX_RED_HAT_ENTERPRISE;
                    else if (osLowerCase.contains("oracle"))
                        osName = OsName.LINUX_ORACLE;
                    else if (osLowerCase.contains("rocky"))
                        osName = OsName.LINUX_ROCKY;

                    break;
                case WINDOWS:
                    // The name comes from the version prefix alone, and a null version leaves
                    // UNKNOWN. For example, version "6.3 (9600)" with "Windows Server 2012 R2
                    // Standard" gives WINDOWS_SERVER_2012_R2, and the same version without
                    // "server" gives WINDOWS_8_1.
                    if (operatingSystemVersion != null) {
                        if (operatingSystemVersion.startsWith("10.0")) {
                            osName = server ? OsName.WINDOWS_SERVER_2016 : OsName.WINDOWS_10;
                        } else if (operatingSystemVersion.startsWith("6.3")) {
                            osName = server ? OsName.WINDOWS_SERVER_2012_R2 : OsName.WINDOWS_8_1;
                        } else if (operatingSystemVersion.startsWith("6.2")) {
                            osName = server ? OsName.WINDOWS_SERVER_2012 : OsName.WINDOWS_8;
                        } else if (operatingSystemVersion.startsWith("6.1")) {
                            osName = server ? OsName.WINDOWS_SERVER_2008_R2 : OsName.WINDOWS_7;
                        } else if (operatingSystemVersion.startsWith("6.0")) {
                            osName = server ? OsName.WINDOWS_SERVER_2008 : OsName.WINDOWS_VISTA;
                        } else if (operatingSystemVersion.startsWith("5.2") || operatingSystemVersion.startsWith("5.1")) {
                            osName = server ? OsName.WINDOWS_SERVER_2003 : OsName.WINDOWS_XP;
                        } else if (operatingSystemVersion.startsWith("4.9")) {
                            osName = OsName.WINDOWS_MILLENIUM;
                        } else if (operatingSystemVersion.startsWith("5.0")) {
                            osName = OsName.WINDOWS_2000;
                        } else if (operatingSystemVersion.startsWith("4.1")) {
                            osName = OsName.WINDOWS_98;
                        } else if (operatingSystemVersion.startsWith("4.0")) {
                            osName = OsName.WINDOWS_NT;
                        }
                    }
                    break;
                case SOLARIS:
                case AIX:
                    // After logging, execution falls through to the shared break, so these
                    // families still return UNKNOWN.
                    logger.error("SOLARIS and AIX oses are not supported in active directory");
                case UNKNOWN:
                default:
                    break;
            }
        }

        return osName;
    }

    /**
     * Deletes every endpoint of this source whose GUID is not among the stored computers, writes
     * an audit entry as the system user, and records the id as deleted in the shared event.
     */
    private void removeEndpointServers(List<ActiveDirectoryComputer> allAdComputers,
                                       RefreshEventDetails refreshEventDetails) {
        // remove endpoints that aren't present anymore in AD
        Collection<String> adCompGuids = getObjectGuids(allAdComputers);
        for (EndpointServer endpointServer : this.endpointService.readByDiscoverySource(this.discoverySource)) {
            if (!adCompGuids.contains(endpointServer.getActiveDirectoryObjectGuid())) {
                logger.info("Endpoint server {} was deleted because of removal from DS {}",
                        endpointServer.getName(),
                        endpointServer.getDiscoverySource() == null ? "UNKNOWN" : endpointServer.getDiscoverySource().getName());
                this.endpointService.delete(endpointServer);
                String message = Messages.message("ep.system.delete",
                        new String[]{endpointServer.getName(), "Active Directory"});
                logService.logBySystemUser(LogLevel.INFO, message, null);
                refreshEventDetails.getDeleted().add(endpointServer.getId());
            }
        }
    }


    /**
     * The lookup is by GUID only, not by source, so a row owned by a sibling source is found too.
     * Duplicate-result exceptions are not caught here; they reach the caller, which skips that
     * computer.
     */
    private ActiveDirectoryComputer resolvePersistentAdComputer(ActiveDirectoryComputer activeDirectoryComputer) {
        ActiveDirectoryComputer persisted;
        persisted = this.activeDirectoryComputerService.readByObjectGuid(activeDirectoryComputer.getObjectGuid());

        return persisted;
    }

    /**
     * A set makes the many contains checks during removal cheap and merges duplicate GUIDs.
     */
    private Set<String> getObjectGuids(List<ActiveDirectoryComputer> activeDirectoryComputers) {
        return activeDirectoryComputers.stream().
                map(ActiveDirectoryComputer::getObjectGuid).
                collect(Collectors.toSet());
    }

    /**
     * Copies every differing field from the fetched computer onto the stored one and returns true
     * if any were copied. The fetched computer's source must already be resolved and be an AD
     * source, since it is cast when it is copied.
     */
    private boolean updateAdComputerObject(ActiveDirectoryComputer persisted,
                                           ActiveDirectoryComputer adComputer) {
        boolean needUpdate = false;

        if (!discoverySourcePrioUtil.isSameDiscoverySource(persisted.getDiscoverySource(), adComputer.getDiscoverySource())) {
            persisted.setDiscoverySource((ActiveDirectoryDiscoverySource) adComputer.getDiscoverySource());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getName(), adComputer.getName())) {
            persisted.setName(adComputer.getName());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getDnsHostName(), adComputer.getDnsHostName())) {
            persisted.setDnsHostName(adComputer.getDnsHostName());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getDistinguishedName(), adComputer.getDistinguishedName())) {
            persisted.setDistinguishedName(adComputer.getDistinguishedName());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getOperatingSystem(), adComputer.getOperatingSystem())) {
            persisted.setOperatingSystem(adComputer.getOperatingSystem());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getOperatingSystemVersion(), adComputer.getOperatingSystemVersion())) {
            persisted.setOperatingSystemVersion(adComputer.getOperatingSystemVersion());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getObjectGuid(), adComputer.getObjectGuid())) {
            persisted.setObjectGuid(adComputer.getObjectGuid());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getObjectSid(), adComputer.getObjectSid())) {
            persisted.setObjectSid(adComputer.getObjectSid());
            needUpdate = true;
        }

        if (!com.google.common.base.Objects.equal(persisted.getLastLogonTimestamp(), adComputer.getLastLogonTimestamp())) {
            persisted.setLastLogonTimestamp(adComputer.getLastLogonTimestamp());
            needUpdate = true;
        }

        return needUpdate;
    }
}
