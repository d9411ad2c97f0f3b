package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.utils.ComputerManagement;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The only writer of a computer's maintenance window and suspension (PgComputer checks that the
 * caller is a helper), and the place where a computer's group for a smart group is chosen.
 */
@Service
public class PgComputerHelperImpl implements PgComputerHelper {

    @Autowired
    @Lazy
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    @Lazy
    private ComputerGroupsService computerGroupsService;

    @Value("${pg.maintenance-window.required:false}")
    private boolean maintenanceWindowRequired;

    @Override
    public void setComputerMaintenanceWindow(PgComputer computer, MaintenanceWindow maintenanceWindow) {
        computer.setMaintenanceWindow(maintenanceWindow, this);
        updateMwDependentProperties(computer);
    }

    @Override
    public void setComputerSuspension(PgComputer computer, ComputerSuspension suspension) {
        if (suspension != null) {
            suspension.setComputer(computer);
        }
        computer.setSuspension(suspension, this);
    }

    @Override
    public boolean isMaintenanceWindowAMust() {
        return maintenanceWindowRequired;
    }

    @Override
    public boolean isSuspendedForNoMaintenanceWindow(PgComputer computer) {
        return isMaintenanceWindowAMust() && computer.getMaintenanceWindow() == null;
    }

    /**
     * A between-dates suspension whose end has passed is removed from the computer. A skip-next
     * suspension holds while skips are left.
     */
    @Override
    public boolean updateSuspensionByCurrentTimeAndCheckIfSuspended(PgComputer computer) {
        ComputerSuspension suspension = computer.getSuspension();
        if (suspension == null) {
            return false;
        }
        if (suspension.getType() == SuspensionType.SKIP_NEXT) {
            Integer left = suspension.getSkipNextMaintenanceQty();
            if (left == null || left <= 0) {
                setComputerSuspension(computer, null);
                return false;
            }
            return true;
        }
        Date toDate = suspension.getToDate();
        if (toDate != null && !new Date().before(toDate)) {
            setComputerSuspension(computer, null);
            return false;
        }
        return computer.isSuspended();
    }

    /**
     * A window is in the past when, after its next slot is brought up to date, it has no slot
     * ending after now.
     */
    @Override
    public boolean isMaintenanceWindowInPast(MaintenanceWindow maintenanceWindow) {
        if (maintenanceWindow == null) {
            return false;
        }
        maintenanceWindowService.updateNextTimeSlotIfNeeded(maintenanceWindow);
        Date end = maintenanceWindow.getNextTimeSlotEnd();
        return end == null || end.before(new Date());
    }

    /**
     * Recomputes the cached maintenance-window flags; returns whether any of them changed.
     */
    @Override
    public boolean updateMwDependentProperties(PgComputer computer) {
        MaintenanceWindow mw = computer.getMaintenanceWindow();
        Boolean noEntry = mw == null;
        Boolean required = isSuspendedForNoMaintenanceWindow(computer);
        Boolean expired = mw != null && isMaintenanceWindowInPast(mw);
        boolean changed = !Objects.equals(computer.getMaintenanceWindowNoEntry(), noEntry)
                || !Objects.equals(computer.getMaintenanceWindowRequiredCached(), required)
                || !Objects.equals(computer.getMaintenanceWindowExpiredCached(), expired);
        computer.setMaintenanceWindowNoEntry(noEntry);
        computer.setMaintenanceWindowRequiredCached(required);
        computer.setMaintenanceWindowExpiredCached(expired);
        return changed;
    }

    /**
     * Fully supported: a managed computer with an endpoint server whose OS is one the update scan
     * supports. A null osName falls back to the computer's own.
     */
    @Override
    public boolean isFullySupported(PgComputer computer, OsName osName) {
        OsName os = osName != null ? osName : computer.getOsName();
        if (os == null || computer.getEndpointServer() == null
                || computer.getComputerManagement() != ComputerManagement.MANAGED) {
            return false;
        }
        return Arrays.stream(SupportedOsForMgmt.values()).anyMatch(s -> os.isOfOsType(s.getOsName()));
    }

    @Override
    public String getCoreServerId(PgComputer computer) {
        EndpointServer endpointServer = computer.getEndpointServer();
        return endpointServer == null ? null : endpointServer.getCoreServerId();
    }

    /**
     * Copies the discovered data of source onto target; ids, groups, window and suspension of the
     * target stay.
     */
    @Override
    public void merge(PgComputer source, PgComputer target) {
        target.setUid(source.getUid())
                .setExternalId(source.getExternalId())
                .setFullDomainName(source.getFullDomainName())
                .setIpAddress(source.getIpAddress())
                .setOsFamily(source.getOsFamily())
                .setOsName(source.getOsName())
                .setOsArchitecture(source.getOsArchitecture())
                .setOsFullName(source.getOsFullName())
                .setDiscoverySource(source.getDiscoverySource())
                .setLastSyncTime(source.getLastSyncTime())
                .setLastSyncResult(source.getLastSyncResult())
                .setLastReportedStatusTime(source.getLastReportedStatusTime())
                .setLastReportedInventoryTime(source.getLastReportedInventoryTime())
                .setComputerManagement(source.getComputerManagement())
                .setWsusUid(source.getWsusUid())
                .setWsusTargeting(source.getWsusTargeting())
                .setDeleted(source.getDeleted());
        if (source.getAssetId() != null) {
            target.setAssetId(source.getAssetId());
        }
        if (source.getEndpointServer() != null) {
            target.setEndpointServer(source.getEndpointServer());
        }
    }

    /**
     * A computer of a WSUS discovery source takes the smart group's WSUS group, any other computer
     * its internal group. Without such a group (or without a smart group) the default group of
     * that source is used. The group is added to the computer and returned.
     */
    @Override
    public ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter savedFilter, boolean setInTransaction)
            throws PermissionException {
        ComputerGroupSource source = computer.ofWsusDiscoverySource() ? ComputerGroupSource.WSUS : ComputerGroupSource.INTERNAL;
        ComputerGroup group = null;
        if (savedFilter != null && savedFilter.getStatus() != GroupStatus.DELETING && savedFilter.getStatus() != GroupStatus.DELETED) {
            Set<ComputerGroup> groups = savedFilter.getComputerGroups();
            group = groups.stream().filter(g -> g.getSource() == source && isAlive(g)).findFirst()
                    .orElse(null);
        }
        if (group == null) {
            String name = source == ComputerGroupSource.WSUS ? ComputerGroup.DEFAULT_WSUS_GROUP_NAME
                    : ComputerGroup.DEFAULT_INTERNAL_GROUP_NAME;
            group = computerGroupsService.getOrCreateByNameAndSource(name, source);
        }
        computer.addGroup(group);
        return group;
    }

    private static boolean isAlive(ComputerGroup group) {
        return group.getStatus() != GroupStatus.DELETED && group.getStatus() != GroupStatus.DELETING;
    }
}
