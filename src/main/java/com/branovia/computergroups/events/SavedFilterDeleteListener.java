/*
 * Logs saved filter deletions for smart groups. Both the plain and the forced delete callbacks
 * take the same path: they write to the event log and then record the deletion in the smart group
 * log.
 */
package com.branovia.computergroups.events;

import com.branovia.computergroups.services.SmartGroupLogger;
import com.branovia.core.filters.services.SavedFilterCallback;
import com.branovia.event.EventLogger;
import com.branovia.model.SavedFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SavedFilterDeleteListener implements SavedFilterCallback {

  private SmartGroupLogger smartGroupLogger;

  @Autowired
  public void setSmartGroupLogger(SmartGroupLogger smartGroupLogger) {
    this.smartGroupLogger = smartGroupLogger;
  }

  public void onDelete(SavedFilter filter) {
    logDeletion(filter);
  }

  @Override
  public void onForceDelete(SavedFilter filter) {
    logDeletion(filter);
  }

  private void logDeletion(SavedFilter filter) {
    EventLogger.get().info("Delete SavedFilter: " + filter);
    // A null filter is still written to the event log, but the smart group log is skipped.
    if (filter == null) {
      return;
    }
    smartGroupLogger.logDeleted(filter);
  }
}
