package com.branovia.es.server.service;

import com.branovia.vmanage.server.events.BaseVlinkStateRemoveEvent;

/**
 * Notification that a BaseVlinkState has been removed.
 */
public interface BaseVlinkStateChangeListener {

  /**
   * Receives the removal event, which carries the core server id of the removed state.
   */
  void onBaseVlinkStateRemove(BaseVlinkStateRemoveEvent event);

}
