/*
 * Declares fetching of WSUS updates, started from an AutomationTask or for one EndpointServer, and
 * names a parameter key.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.model.EndpointServer;

public interface WsusUpdateService {

    String WSUS_FULL_UPDATE_LAST_RUN_PARAM = "wsus.update.full.last.run";

    void fetchWsusUpdates(AutomationTask task);

    void fetchWsusUpdates(EndpointServer endpointServer);

}
