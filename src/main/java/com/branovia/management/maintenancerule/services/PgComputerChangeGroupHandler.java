/*
 * Gives computers that join groups the window of the rule ranking highest for them. The
 * asynchronous listener receives the change event and keeps the computers whose group property
 * changed. For each one it reads the added groups and passes them to a helper, which looks up
 * rules through the repository and sets the window through PgComputerService. Each computer runs
 * in its own try block, so one failure is logged and the others still proceed.
 */
package com.branovia.management.maintenancerule.services;

import com.branovia.event.EventLogger;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancerule.repositories.MaintenanceRuleRepository;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.changeaware.ChangeAwareSetChange;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class PgComputerChangeGroupHandler {
    private static final Logger log = LoggerFactory.getLogger(PgComputerChangeGroupHandler.class);
    private final MaintenanceRuleRepository repository;
    private final BranoviaProperties branoviaProperties;
    private final PgComputerService pgComputerService;

    @Async
    @EventListener
    public void onApplicationEvent(final PgComputerChangeEvent event) {
        // Nothing is done for the JetAgent product type or when the event carries no changed
        // computers.
        if ("JetAgent".equals(branoviaProperties.getProductType()) || event.getChanged() == null) {
            return;
        }
        EventLogger.get().info("Event: " + event);
        // Computers whose other properties changed are ignored, and the set drops repeated
        // computers.
        Set<PgComputer> computers = event.getChanged().stream()
                .filter(computer -> computer.propertyChanged("group"))
                .collect(Collectors.toSet());
        for (PgComputer computer : computers) {
            try {
                // Only the added part of the group change is used, so removing a computer from a
                // group leaves its window as it is.
                final ChangeAwareSetChange<ComputerToGroupStatus> groupChanges = (ChangeAwareSetChange<ComputerToGroupStatus>) computer.getChanges().get("group");
                final List<ComputerToGroupStatus> added = groupChanges.getAdded();
                Set<ComputerGroup> groupsAdded = added.stream()
                        .map(ComputerToGroupStatus::getGroup)
                        .collect(Collectors.toSet());
                assignMaintenanceWindowToComputerByGroups(computer, groupsAdded);
            } catch (Exception ex) {
                // The error is logged with the computer id and swallowed, so the loop continues
                // with the next computer.
                log.error("Error while processing PgComputerChangeEvent. Computer id = " + computer.getId(), ex);
            }
        }
    }

    /**
     * filters come from the newly added groups and allFilters from every group the computer
     * reports. Example: X is added with a rule of priority 5, and group Y has a rule of priority
     * 9, so the Y rule's window is set. If no enabled rule covers X, nothing changes even though Y
     * has one.
     */
    private void assignMaintenanceWindowToComputerByGroups(PgComputer computer, Set<ComputerGroup> groupsAdded) {
        Set<SavedFilter> filters = groupsAdded.stream()
                .map(ComputerGroup::getSavedFilter)
                .collect(Collectors.toSet());
        Set<SavedFilter> allFilters = computer.getGroups().stream()
                .map(ComputerGroup::getSavedFilter)
                .collect(Collectors.toSet());
        // A rule of an added group applies, unless a rule of another of the computer's groups ranks above it.
        Optional<MaintenanceRule> ruleToApply = repository.findFirstBySavedFiltersInAndEnabledTrueOrderByPriorityDesc(filters)
                .flatMap(rule -> repository.findFirstBySavedFiltersInAndEnabledTrueOrderByPriorityDesc(allFilters));
        // The window is set by ids, so no window entity is loaded here.
        ruleToApply.ifPresent(rule -> pgComputerService.setComputerMaintenanceWindow(computer.getId(), rule.getMaintenanceWindow().getId()));
    }

    public PgComputerChangeGroupHandler(final MaintenanceRuleRepository repository,
                                        final BranoviaProperties branoviaProperties,
                                        final PgComputerService pgComputerService) {
        this.repository = repository;
        this.branoviaProperties = branoviaProperties;
        this.pgComputerService = pgComputerService;
    }
}
