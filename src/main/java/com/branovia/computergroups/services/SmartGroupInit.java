/*
 * Runs the smart-group startup and restore sequence as a patching component initialization. It
 * calls the group service's import, continue-deletion and delete steps, default-group assignment
 * and filter normalization in a fixed order. Unless jetAgent is set, it then makes each WSUS
 * server's endpoint carry the group attribute for a main server or a replica. Finally it calls the
 * cleanup that excludes the current WSUS endpoints. All of this runs in one transaction.
 */
package com.branovia.computergroups.services;

import com.branovia.event.PatchingComponentInitialization;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.events.EntityAction;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartGroupInit implements PatchingComponentInitialization {

    private static final Logger log = LoggerFactory.getLogger(SmartGroupInit.class);
    private final SmartGroupService smartGroupService;
    private final PgWsusServerService pgWsusServerService;
    private final PgComputerService pgComputerService;

    @Autowired
    public SmartGroupInit(SmartGroupService smartGroupService,
                          PgWsusServerService pgWsusServerService,
                          PgComputerService pgComputerService) {
        this.smartGroupService = smartGroupService;
        this.pgWsusServerService = pgWsusServerService;
        this.pgComputerService = pgComputerService;
    }

    public int order() {
        return -100;
    }

    @Transactional
    public void init(boolean jetAgent) {
        try {
            smartGroupService.importSmartGroups();
            smartGroupService.importComputerGroups();
            smartGroupService.continueBrokenDeletions();
            pgComputerService.assignDefaultGroup();
            smartGroupService.deleteDeletingGroups();
            smartGroupService.normalizeFilterExpression();
            // With jetAgent set, the WSUS group reconciliation is skipped entirely.
            if(jetAgent)
                return;
            List<PgWsusServer> wsusServers = pgWsusServerService.readAll();
            // Collects the endpoint id of every WSUS server, including those already correctly
            // grouped, so the final cleanup excludes all current WSUS servers.
            Set<Long> endpointIds = new HashSet<>();
            for(PgWsusServer server: wsusServers){
                EndpointServer endpointServer = server.getEndpointServer();
                endpointIds.add(endpointServer.getId());
                // A server without a parent counts as the main WSUS and belongs in "WSUS Server";
                // one with a parent belongs in "WSUS Replicas". The group is updated only when the
                // expected attribute is absent.
                if(!isInProperWsusGroup(endpointServer, server.getParentWsus() == null)) {
                    smartGroupService.updateWsusServerGroup(server, EntityAction.PERSIST);
                }
            }
            smartGroupService.removeWsusServersGroupAttrExcluding(endpointIds);
        } catch (Exception e) {
            log.error("Failure on smart group initialization/restore", e);
        }
    }

    public String name() {
        return "SmartGroupInit";
    }

    /**
     * Builds a group attribute with the expected value and asks the endpoint whether it already
     * has it.
     */
    private boolean isInProperWsusGroup(EndpointServer endpointServer, boolean isMainWsus) {
        EndpointAttribute groupAttribute = EndpointAttribute.groupAttr()
                .setValue(isMainWsus ? "WSUS Server" : "WSUS Replicas");
        return endpointServer.hasAttribute(groupAttribute);
    }
}
