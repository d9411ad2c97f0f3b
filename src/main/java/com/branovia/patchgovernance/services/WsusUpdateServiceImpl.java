/*
 * Loads the update catalogue of WSUS servers by running a PowerShell automation task on each WSUS
 * host and storing the JSON list it writes. The task is found or created when the bean starts and
 * kept in fetchUpdatesTask, which fetchWsusUpdates(EndpointServer) uses. Each run registers
 * callbacks: file output is parsed and stored as the system user, and a failure is only logged.
 * Storing makes two passes over the parsed list, so every patch exists before references between
 * patches are set.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.wsus.services.WsusDiscoverySourceService;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Brings the updates a WSUS server holds: the WSUS host's connector runs the built-in WSUS updates
 * script (an automation task, made at start when missing), whose output file lists the updates;
 * they are kept as update patches of the WSUS server's origin, with the links between them, and
 * the time of the run is kept under WSUS_FULL_UPDATE_LAST_RUN_PARAM.
 */
@Service
public class WsusUpdateServiceImpl implements WsusUpdateService {

    private static final String FETCH_UPDATES_SCRIPT_NAME = "wsus get updates";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationTaskHelper taskHelper;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    @Lazy
    private WsusDiscoverySourceService wsusDiscoverySourceService;

    /**
     * Built-in script file used to find or create the task; overridable by property.
     */
    @Value("${pg.wsus.fetch-updates.script.file.name:wsus-get-updates.ps1}")
    private String fetchUpdatesFileName;

    /**
     * Set only by createTaskIfMissing, so it is null until that has run.
     */
    private AutomationTask fetchUpdatesTask;

    @PostConstruct
    private void createTaskIfMissing() {
        // Runs as the system user; the task is looked up by name and built-in script file and
        // created only when that lookup returns null.
        asyncContext.runAsSystemUser(() -> {
            fetchUpdatesTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(FETCH_UPDATES_SCRIPT_NAME, fetchUpdatesFileName);
            if (fetchUpdatesTask == null) {
                fetchUpdatesTask = taskHelper.createAutomationTaskOfPowershellType(FETCH_UPDATES_SCRIPT_NAME, "Get updates from WSUS",
                        FETCH_UPDATES_SCRIPT_NAME, "Run ps command that prints the updates WSUS holds", fetchUpdatesFileName,
                        new ArrayList<>(), false);
            }
        });
    }

    /** Runs the given task on every WSUS server's host. */
    @Override
    public void fetchWsusUpdates(AutomationTask task) {
        // Uses the task passed in, not the cached one, once per WSUS endpoint.
        for (EndpointServer server : wsusDiscoverySourceService.getAllWsusEndpoints()) {
            run(task, server);
        }
    }

    @Override
    public void fetchWsusUpdates(EndpointServer endpointServer) {
        run(fetchUpdatesTask, endpointServer);
    }

    private void run(AutomationTask task, EndpointServer server) {
        // Callbacks are bound to this server, so output and failures are attributed to it; a
        // failure stores nothing.
        taskHelper.runTaskActivityWithCallable(task, new TaskResultListener()
                        .setOnFileOutput((taskItemId, content) -> asyncContext.runAsSystemUser(() -> store(server, content)))
                        .setOnFail((taskItemId, message) -> logger.error("Fetching the updates of WSUS {} failed: {}", server.getName(), message)),
                Collections.singletonList(server.getId()), true);
    }

    private void store(EndpointServer server, String content) {
        List<WsusUpdateDto> updates;
        try {
            // Unknown JSON fields are ignored; any read failure is logged and leaves the stored
            // data untouched.
            updates = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(content, new TypeReference<List<WsusUpdateDto>>() { });
        } catch (Exception e) {
            logger.error("The updates WSUS {} reported could not be read", server.getName(), e);
            return;
        }
        // One timestamp is used for both the origin's update time and the configuration value.
        Date now = new Date();
        UpdateOrigin origin = updatesService.createOriginForWsusEndpoint(server);
        HashMap<String, Pair<String, UpdatePatch>> patchesByKey = new HashMap<>();
        // First pass: creates or updates every patch and fills patchesByKey.
        for (WsusUpdateDto update : updates) {
            updatesService.updatePatchFromWsus(origin, update, patchesByKey);
        }
        // Second pass: references are resolved through patchesByKey, which the first pass must
        // have completed.
        for (WsusUpdateDto update : updates) {
            updatesService.setReferencesBetweenPatches(update, patchesByKey);
        }
        updatesService.updateLastUpdateTimeForOrigin(origin, now);
        // Stored as epoch milliseconds in text form.
        configurationService.saveOrUpdate(WSUS_FULL_UPDATE_LAST_RUN_PARAM, String.valueOf(now.getTime()));
        logger.info("{} updates of WSUS {} stored", updates.size(), server.getName());
    }
}
