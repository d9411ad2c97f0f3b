/*
 * Writes smart-group events to the log service, with localized messages built from message keys.
 * Endpoint assignment and removal are logged at AUDIT level against the endpoint; creation, update
 * and deletion at INFO; creation and sync failures at WARN. The acting user is the logged-in user,
 * falling back to the system user when that lookup throws. The exceptions are creation, which uses
 * the group's creator, and update, which prefers the group's updater. Create and update details
 * list each of the group's filters, read by name through the lazily injected filter utility.
 */
package com.branovia.computergroups.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.branovia.core.localization.services.Messages.message;

@Component
public class SmartGroupLoggerImpl implements SmartGroupLogger{

    Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    @Lazy
    private SmartGroupFilterUtil filterUtil;

    public void logEndpointAssigned(SavedFilter savedFilter, EndpointServer endpointServer) {
        String name = endpointServer.getName();
        logService.log(LogLevel.AUDIT, endpointServer.getObjectDescription(), endpointServer.getMachineId(),
                message("log.smart-group.endpoint.assign", name, savedFilter.getName()),
                message("log.smart-group.endpoint.assign.details", name, savedFilter.getName()),
                getUser());
    }

    public void logEndpointRemoved(SavedFilter savedFilter, EndpointServer endpointServer) {
        String name = endpointServer.getName();
        logService.log(LogLevel.AUDIT, endpointServer.getObjectDescription(), endpointServer.getMachineId(),
                message("log.smart-group.endpoint.remove", name, savedFilter.getName()),
                message("log.smart-group.endpoint.remove.details", name, savedFilter.getName()),
                getUser());
    }

    @Override
    public void logCreated(SavedFilter savedFilter) {
        logService.log(LogLevel.INFO, message("log.smart-group.create", savedFilter.getName()),
                buildFilterCreateUpdateDetailsMsg(savedFilter), savedFilter.getCreator());
    }

    @Override
    public void logUpdated(SavedFilter savedFilter) {
        // Falls back to the current or system user when the entity has no updater.
        AppUser user = savedFilter.getUpdatedBy() == null ? getUser() : savedFilter.getUpdatedBy();
        logService.log(LogLevel.INFO, message("log.smart-group.update", savedFilter.getName()),
                buildFilterCreateUpdateDetailsMsg(savedFilter), user);
    }

    @Override
    public void logDeleted(SavedFilter savedFilter) {
        // The same resolved user fills both the details message and the log entry.
        AppUser user = getUser();
        logService.log(LogLevel.INFO, message("log.smart-group.delete", savedFilter.getName()),
                message("log.smart-group.delete.details", savedFilter.getName(), user.getFullName()),
                user);
    }

    @Override
    public void logCreationFailed(SavedFilter savedFilter, String message) {
        logService.log(LogLevel.WARN, message("log.smart-group.create.failed", savedFilter.getName()),
                message("log.smart-group.create.failed.details", savedFilter.getName(), message),
                getUser());
    }

    @Override
    public void logSyncFailed(SavedFilter savedFilter, String message) {
        logService.log(LogLevel.WARN, message("log.smart-group.sync.failed", savedFilter.getName()),
                message("log.smart-group.sync.failed.details", savedFilter.getName(), message),
                getUser());
    }

    /**
     * Any exception from the logged-in user lookup is logged as a warning, and the system user is
     * returned instead.
     */
    private AppUser getUser(){
        try {
            return authorizationService.readLoggedInUser();
        } catch (Exception e) {
            logger.warn("Failed to log as logged in user: " + e.getMessage());
            logger.warn("Retrying as system user");
            return systemUserService.readSystemUser();
        }
    }

    private String buildFilterCreateUpdateDetailsMsg(SavedFilter savedFilter) {

        return message("log.smart-group.create-update.details",
                savedFilter.getName(),
                savedFilter.getDescription(),
                buildFiltersDetailsMsg(savedFilter));
    }

    /**
     * Each filter becomes one line, its key followed by its values. Lines are joined with
     * newlines, and a group with no filters gives an empty string.
     */
    private String buildFiltersDetailsMsg(SavedFilter savedFilter) {
        return filterUtil.readFilters(savedFilter.getName())
                .stream().map(flt -> message("log.smart-group.filter.name", flt.getKey()) +
                        message("log.smart-group.filter.description", getValues(flt.getValues())))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Each entry shows its second element when present and non-null, otherwise its first. Example:
     * {"os"} gives "os", {"1", "Windows"} gives "Windows", {"1", null} gives "1". The results are
     * comma-separated.
     */
    private String getValues(List<String[]> values) {
        return values.stream()
                .map(val -> val.length == 1 || val[1] == null ? val[0] : val[1])
                .collect(Collectors.joining(", "));
    }
}
