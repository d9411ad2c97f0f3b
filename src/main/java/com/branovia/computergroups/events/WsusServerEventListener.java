/*
 * Handles WSUS server change events on a separate thread because of @Async, so the publisher does
 * not wait. Each event's entity and action are passed to the smart group service as the system
 * user, and any failure is logged here instead of being rethrown.
 */
package com.branovia.computergroups.events;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.model.events.EntityAction;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.events.PgWsusServerEntityChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class WsusServerEventListener {

  private Logger logger = LoggerFactory.getLogger(this.getClass());
  private final SmartGroupService smartGroupService;
  private final AsyncContext asyncContext;

  @Autowired
  public WsusServerEventListener(SmartGroupService smartGroupService,
      AsyncContext asyncContext) {
    this.smartGroupService = smartGroupService;
    this.asyncContext = asyncContext;
  }

  @EventListener
  @Async
  public void onEntityChangeEvent(PgWsusServerEntityChangeEvent event) {
    // The raw event goes to the shared event log, while progress and failures below use this
    // class's own logger.
    EventLogger.get().info("Event: " + event);
    try {
        asyncContext.runAsSystemUser(() -> {
            PgWsusServer wsusServer = event.getEntity();
            EntityAction action = event.getAction();
            logger.info("PgWsusServer {} is going to be {}", wsusServer, action);
            // Makes concurrent events take turns, so only one WSUS group update runs at a time on
            // this listener.
            synchronized(this) {
              // The entity and action are passed through unchanged, so the service decides what
              // each action means for the group.
              smartGroupService.updateWsusServerGroup(wsusServer, action);
            }
        });
    } catch (Exception e) {
      logger.error("WSUS entity change event processing failed", e);
    }
  }
}
