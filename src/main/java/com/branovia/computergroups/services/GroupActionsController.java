/*
 * Serves two GET endpoints under /experimental/patch-governance that start the computer-group and
 * smart-group import jobs through SmartGroupService. Each replies with a one-key JSON object that
 * holds a message.
 */
package com.branovia.computergroups.services;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.branovia.model.shared.exceptions.PermissionException;

import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = APPLICATION_JSON_VALUE)
public final class GroupActionsController {
    private static final String JOBS_IMPORT_COMPUTER_GROUPS = "jobs/import-computer-groups/run";
    private static final String JOBS_IMPORT_SMART_GROUPS = "jobs/import-smart-groups/run";

    private SmartGroupService smartGroupService;

    /**
     * Setter injection leaves smartGroupService null until Spring calls this, so the handlers
     * depend on container wiring.
     */
    @Autowired
    public void setSmartGroupService(SmartGroupService smartGroupService) {
        this.smartGroupService = smartGroupService;
    }

    @RequestMapping(value = JOBS_IMPORT_COMPUTER_GROUPS, method = RequestMethod.GET)
    public TreeMap<String, String> importComputerGroups() throws PermissionException {
        smartGroupService.importComputerGroups();
        // Double-brace initialization creates an anonymous TreeMap subclass holding one entry,
        // which serializes as {"message": "..."}. The reply is sent only after
        // importComputerGroups returns.
        return new TreeMap<String, String>() {{
            put("message", "Import computer groups job running");
        }};
    }

    @RequestMapping(value = JOBS_IMPORT_SMART_GROUPS, method = RequestMethod.GET)
    public TreeMap<String, String> importSmartGroups() {
        smartGroupService.importSmartGroups();
        // Same single-entry response shape as the computer-group handler, sent after
        // importSmartGroups returns.
        return new TreeMap<String, String>() {{
            put("message", "Import smart groups job running");
        }};
    }
}
