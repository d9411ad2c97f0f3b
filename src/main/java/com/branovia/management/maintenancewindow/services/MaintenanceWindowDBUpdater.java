/*
 * Recomputes and stores the next time slot of every maintenance window once at startup, but only
 * when the "mw.recalc-slots" configuration flag is set. The work runs inside the transactional
 * executor. Each window gets its slot from the service relative to a single "now" and is saved and
 * flushed. The flag is then written back as "false", so later startups skip the pass until
 * something sets it again.
 */
package com.branovia.management.maintenancewindow.services;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.repositories.MaintenanceWindowRepository;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceWindowDBUpdater {

    private static final String UPDATE_KEY = "mw.recalc-slots";

    @Autowired
    private TransactionalExecutor executor;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private MaintenanceWindowRepository maintenanceWindowRepository;

    @PostConstruct
    private void init() {
        // Runs during bean initialization, so the recalculation happens before the bean is handed
        // to other callers.
        executor.execute(this::process);
    }

    private Void process() {
        // A missing key reads as false, so nothing is recalculated unless the flag was set
        // explicitly.
        boolean config = configurationService.readBoolean(UPDATE_KEY, false);
        if (!config) return null;

        List<MaintenanceWindow> allMaintenanceWindows = maintenanceWindowService.getAllMaintenanceWindows();
        // One timestamp shared by all windows keeps their slots computed from the same instant.
        Date fromTime = new Date();
        for (MaintenanceWindow mw : allMaintenanceWindows) {
            AbsoluteTimesPair atp = maintenanceWindowService.getNextAggregatedTimeSlotFrom(mw, fromTime, true);
            // When there is no upcoming slot, both stored bounds are cleared so stale values don't
            // remain.
            if (atp == null) {
                mw.setNextTimeSlotStart(null);
                mw.setNextTimeSlotEnd(null);
            } else {
                mw.setNextTimeSlotStart(atp.getStart());
                mw.setNextTimeSlotEnd(atp.getEnd());
            }
            //update
            maintenanceWindowRepository.saveAndFlush(mw);
        }
        // Reached only after the loop finishes; an exception inside the loop skips this write.
        configurationService.saveOrUpdate(UPDATE_KEY, Boolean.FALSE.toString());
        return null;
    }
}
