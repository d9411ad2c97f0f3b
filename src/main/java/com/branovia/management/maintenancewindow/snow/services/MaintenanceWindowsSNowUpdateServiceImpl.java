/*
 * Keeps locally stored maintenance windows, their schedule times and the computers linked to them
 * in step with ServiceNow. updatePgComputers fetches every server and matches each managed
 * computer to one, first by stored sys_id and then by lowercased short host names. It then creates
 * or refreshes the window named by that server's schedule and relinks the computer when its window
 * id changes. updateScheduleTime only touches SNOW windows already stored: it converts every
 * ServiceNow schedule entry through ScheduleTimeConverter, saving changed times and deleting stale
 * ones. removeUnusedMaintenanceWindows deletes SNOW windows that no computer is attached to.
 */
package com.branovia.management.maintenancewindow.snow.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.snow.controlers.SNowRestClient;
import com.branovia.management.maintenancewindow.snow.dto.SNowMaintenanceShedule;
import com.branovia.management.maintenancewindow.snow.dto.SNowScheduleEntry;
import com.branovia.management.maintenancewindow.snow.dto.SNowStandaloneServer;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.patchgovernance.services.PgComputerService;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class MaintenanceWindowsSNowUpdateServiceImpl implements MaintenanceWindowsSNowUpdateService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private PgComputerService pgComputerService;
    @Autowired
    private PgComputerHelper pgComputerHelper;
    @Autowired
    private MaintenanceWindowService maintenanceWindowService;
    @Autowired
    private SNowRestClient restClient;
    @Autowired
    private ScheduleTimeConverter scheduleTimeConverter;
    @Autowired
    private TimeService timeService;

    /**
     * Rebuilds the schedule times of every SNOW maintenance window from ServiceNow, writing only
     * when something changed.
     */
    @Override
    @Transactional
    @PermitAll
    public void updateScheduleTime() throws IOException, BranoviaException {
        // The bulk list is used for grouping and for sys_ids. Each entry is fetched again one by
        // one further down, and that full record is what gets converted.
        List<SNowScheduleEntry> scheduleEntries = restClient.getAllScheduleEntries();
        Map<String, List<SNowScheduleEntry>> snowScheduleEntries = new HashMap<>();
        for (SNowScheduleEntry entry : scheduleEntries) {
            // Groups entries by the sys_id of their owning schedule, which matches a window's
            // external id. Each group keeps fetch order.
            List<SNowScheduleEntry> entryList = snowScheduleEntries.computeIfAbsent
                    (entry.maintenanceSchedule.sysId, (key) -> new LinkedList<>());
            entryList.add(entry);
        }

        List<MaintenanceWindow> maintenanceWindows =
                maintenanceWindowService.getAllMaintenanceWindowsBySource(MaintenanceWindowSource.SNOW);
        for (MaintenanceWindow mw : maintenanceWindows) {
            // A window with no entries in ServiceNow is skipped entirely, so its stored schedule
            // times are neither saved nor deleted.
            List<SNowScheduleEntry> entryList =  snowScheduleEntries.get(mw.getExternalId());
            if (entryList == null) {
                logger.warn("Schedule entries were not found for the maintenance window with externalId={}", mw.getExternalId());
                continue;
            }
            List<ScheduleTime> scheduleTimeList2Save = new LinkedList<>();
            // Starts as every stored time of the window. Each one matched to a converted entry is
            // taken out, so whatever remains at the end is deleted.
            List<ScheduleTime> scheduleTimeList2Remove = maintenanceWindowService.getScheduleTimes(mw);
            for (SNowScheduleEntry entry : entryList) {
                SNowScheduleEntry fullEntry = restClient.getScheduleEntry(entry.sysId);
                ScheduleTime newScheduleTime;
                try {
                    // A conversion failure skips only this entry. Because the skip comes before
                    // the match step, a stored time for this entry stays in the remove list and
                    // gets deleted.
                    newScheduleTime = scheduleTimeConverter.toScheduleTime(mw, fullEntry);
                } catch (BranoviaException e) {
                    // Most probably unsupported repeat type is used => just log an error message
                    logger.error(e.getMessage());
                    continue;
                }
                // Looks up the stored time by the entry's sys_id, and only the first match is
                // used.
                List<ScheduleTime> scheduleTimes = maintenanceWindowService.findScheduleTimeByExternalId(entry.sysId);
                ScheduleTime scheduleTime = scheduleTimes.isEmpty() ? null : scheduleTimes.get(0);
                if (scheduleTime != null) {
                    // The stored row's ids are copied onto the new time and its schedule entry, so
                    // that the comparison and the save refer to the same rows.
                    newScheduleTime.setId(scheduleTime.getId());
                    newScheduleTime.getScheduleEntry().setId(scheduleTime.getScheduleEntry().getId());
                    scheduleTimeList2Remove.remove(scheduleTime);
                }
                // New entries, where scheduleTime is null, always differ and are saved. Matched
                // entries are saved only when some field changed.
                if (!Objects.equals(newScheduleTime, scheduleTime)) {
                    scheduleTimeList2Save.add(newScheduleTime);
                }
            }
            // Nothing added, changed or removed, so the window is left as it is.
            if (scheduleTimeList2Save.isEmpty() && scheduleTimeList2Remove.isEmpty()) {
                continue;
            }
            maintenanceWindowService.saveScheduleTimes(scheduleTimeList2Save);
            maintenanceWindowService.deleteScheduleTimes(scheduleTimeList2Remove);
            // Clears the stored next time slot whenever the window's schedule times were saved or
            // deleted, so no slot from the old times stays on the window.
            mw.setNextTimeSlotEnd(null);mw.setNextTimeSlotStart(null);
            maintenanceWindowService.saveDirectly(mw);
        }
    }

    /**
     * Links each managed computer to the maintenance window of its matching ServiceNow server,
     * creating or updating that window as needed.
     */
    @Override @Transactional @PermitAll
    public void updatePgComputers() throws IOException, BranoviaException {
        logger.info("Getting SNowStandaloneServer list from Service Now");
        List<SNowStandaloneServer> snowServers = restClient.getAllStandaloneServers();
        // Both maps are sized to the server count. A later server with the same lowercased name or
        // sys_id replaces an earlier one.
        Map<String, SNowStandaloneServer> snowServerByNameMap = new HashMap<>(snowServers.size());
        Map<String, SNowStandaloneServer> snowServerBySysIdMap = new HashMap<>(snowServers.size());

        for (SNowStandaloneServer snowServer : snowServers) {
            // Names are lowercased here because lookupByName looks up lowercased candidate names.
            snowServerByNameMap.put(snowServer.name.toLowerCase(), snowServer);
            snowServerBySysIdMap.put(snowServer.sysId, snowServer);
        }

        for (PgComputer computer : pgComputerService.readAllManagedWithEPSrvs()) {
            MaintenanceWindow cmw = computer.getMaintenanceWindow();
            // match computer with snow servers by sys_id, falling back to name
            SNowStandaloneServer snowServer = getSnowServer(computer, snowServerByNameMap, snowServerBySysIdMap);

            // An unmatched computer loses its window only if that window came from SNOW. A window
            // from another source is kept.
            if (snowServer == null) {
                if (cmw != null && cmw.getSource() == MaintenanceWindowSource.SNOW) {
                    updateMW(null, computer);
                }
                continue;
            }
            // A server with no schedule or an empty schedule id is treated like an unmatched
            // server.
            String snowMwId = snowServer.maintenanceSchedule == null ? null : snowServer.maintenanceSchedule.sysId;
            if (snowMwId == null || snowMwId.isEmpty()) {
                if (cmw != null && cmw.getSource() == MaintenanceWindowSource.SNOW) {
                    updateMW(null, computer);
                }
                continue;
            }
            // Get MaintenanceWindow for this server and update links, if it's necessary
            SNowMaintenanceShedule mSchedule = restClient.getMaintenanceSchedule(snowMwId);
            // Converted before the local lookup, so it can either be saved as a new window or
            // compared with the stored one.
            MaintenanceWindow newMaintenanceWin = mSchedule.toMaintenanceWindow();

            MaintenanceWindow maintenanceWin = maintenanceWindowService.findByExternalId(snowMwId);
            // A new window gets the same current date as both its creation and modification time.
            if (maintenanceWin == null) {
                // new maintenance window
                Date curr = timeService.readCurrentDate();
                newMaintenanceWin.setCreationTime(curr);
                newMaintenanceWin.setModificationTime(curr);
                maintenanceWin = maintenanceWindowService.saveDirectly(newMaintenanceWin);
                logger.info("Created new MaintenanceWindow " + maintenanceWin);
            } else {
                // The stored id is copied before comparing, so the comparison and any save apply
                // to the stored row.
                newMaintenanceWin.setId(maintenanceWin.getId());
                if (!maintenanceWin.equals(newMaintenanceWin)) {
                    // When content differs, the original creation time is kept and only the
                    // modification time moves to now. An unchanged window is not saved.
                    newMaintenanceWin.setCreationTime(maintenanceWin.getCreationTime());
                    newMaintenanceWin.setModificationTime(timeService.readCurrentDate());
                    maintenanceWin = maintenanceWindowService.saveDirectly(newMaintenanceWin);
                    logger.info("Updated MaintenanceWindow " + maintenanceWin);
                }
            }
            // mwId is null for a computer with no window. Since newMWId.equals(null) is false,
            // such a computer is always relinked, while one already on window 42 is left alone
            // when newMWId is 42.
            Long mwId = cmw == null ? null : cmw.getId();
            Long newMWId = maintenanceWin.getId();
            if (!newMWId.equals(mwId)) {
                updateMW(maintenanceWin, computer);
            }
        }
    }

    /**
     * Candidates start as every SNOW window, and the ones still attached to computers are removed
     * from that list. The windows left over are deleted, with their schedules removed before the
     * window row itself.
     */
    @Override
    @Transactional @PermitAll
    public void removeUnusedMaintenanceWindows() {
        // Remove the MaintenanceWindow's that are not needed anymore
        List<MaintenanceWindow> mwToRemoveCandidates =
                maintenanceWindowService.getAllMaintenanceWindowsBySource(MaintenanceWindowSource.SNOW);
        Collection<MaintenanceWindow> existingMws =
                maintenanceWindowService.validateMWAttachedToComputers(mwToRemoveCandidates);

        mwToRemoveCandidates.removeAll(existingMws);

        for (MaintenanceWindow toRemove : mwToRemoveCandidates) {
            maintenanceWindowService.deleteMaintenanceWindowSchedules(toRemove.getId());
            maintenanceWindowService.deleteMaintenanceWindow(toRemove.getId());
        }
    }

    /**
     * A null window detaches the computer. The computer is updated first, and only then is the
     * change logged.
     */
    private void updateMW(MaintenanceWindow maintenanceWindow, PgComputer computer) {
        pgComputerHelper.setComputerMaintenanceWindow(computer, maintenanceWindow);
        pgComputerService.update(computer);
        pgComputerService.logMaintenanceWindowChanged(computer, false);
    }

    /**
     * Tries the stored external id first. If it is null, or no longer matches any server, it falls
     * back to name matching.
     */
    private SNowStandaloneServer getSnowServer(PgComputer computer, Map<String, SNowStandaloneServer> snowServerByNameMap, Map<String, SNowStandaloneServer> snowServerBySysIdMap) {
        String sysId = computer.getExternalId();
        if (sysId == null) {
            return lookupByName(computer, snowServerByNameMap);
        }
        SNowStandaloneServer server = snowServerBySysIdMap.get(sysId);
        if (server == null) {
            return lookupByName(computer, snowServerByNameMap);
        }
        return server;
    }

    /**
     * Tries host name, then DNS name, then name, stopping at the first hit. Each name is cut at
     * its first dot, so "web01.example.com" is looked up as "web01". The computer's external id is
     * set to the matched sys_id, or cleared when nothing matches, so a later run can match by
     * sys_id directly.
     */
    private SNowStandaloneServer lookupByName(PgComputer computer, Map<String, SNowStandaloneServer> snowServerByNameMap) {
        SNowStandaloneServer snowServer = null;
        List<String> computerNamesToMatch = getComputerNamesToMatch(computer);
        for (String computerNameToMatch : computerNamesToMatch) {
            computerNameToMatch = StringUtils.substringBefore(computerNameToMatch, ".");
            snowServer = snowServerByNameMap.get(computerNameToMatch);
            if (snowServer != null) {
                break;
            }
        }
        if (snowServer != null) {
            computer.setExternalId(snowServer.sysId);
        } else if (computer.getExternalId() != null) {
            computer.setExternalId(null);
        }
        return snowServer;
    }

    /**
     * Builds the candidate names in the order host name, DNS name, name, lowercased and with nulls
     * skipped. Duplicates are kept, and an empty list simply gives no match.
     */
    private List<String> getComputerNamesToMatch(PgComputer computer) {
        EndpointServer endpointServer = computer.getEndpointServer();
        List<String> computerNames = new LinkedList<>();
        if (endpointServer.getHostName() != null) {
            computerNames.add(endpointServer.getHostName().toLowerCase());
        }
        if (endpointServer.getDnsName() != null) {
            computerNames.add(endpointServer.getDnsName().toLowerCase());
        }
        if (endpointServer.getName() != null) {
            computerNames.add(endpointServer.getName().toLowerCase());
        }
        return computerNames;
    }
}
